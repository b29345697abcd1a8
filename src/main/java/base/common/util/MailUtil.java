/*
 * Opens a mail app with the recipients, subject and body filled in. ACTION_SENDTO with mailto:
 * data limits handlers to email apps, and with none installed the exception is only printed.
 */
package base.common.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MailUtil {

	public static void sendMail(Context context, String[] to, String subject, String body){
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

}
