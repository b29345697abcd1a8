package com.velterix.bluetoothearphone;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Saves the image picked in AppPreferenceFragment (a Uri under "IMAGE_URI") as
 * widget_background.png among the app's files, where DeviceInfoDialog reads it, and finishes.
 */
public class CreateCustomWidgetActivity extends SystemBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getParcelableExtra("IMAGE_URI");
        if (uri != null) {
            try {
                InputStream inputStream = getContentResolver().openInputStream(uri);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                if (inputStream != null) inputStream.close();
                // An unreadable image leaves the previous background in place.
                if (bitmap != null) {
                    FileOutputStream outputStream = openFileOutput("widget_background.png", MODE_PRIVATE);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
