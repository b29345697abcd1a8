/*
 * Builds view intents for this app's store page from a market URI with the app's own package name.
 * The Google Play variant pins the intent to the Play Store package.
 */
package app.ratedialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class IntentFactory {

	private static final String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";

	static Intent createGooglePlayIntent(Context context){
		Intent intent = createStoreIntent(context);
		intent.setPackage(GOOGLE_PLAY_PACKAGE_NAME);
		return intent;
	}

	static Intent createStoreIntent(Context context){
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
	}

}
