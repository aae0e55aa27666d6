/*
 * Shows one message image full screen. It reads an image URI string from the intent and loads a
 * resized bitmap into a zoomable TouchImageView. If the image cannot be read, it shows a toast and
 * closes itself.
 */
package com.talrevia.apps.chatsim;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.talrevia.apps.chatsim.util.ImageUtils;
import com.talrevia.apps.chatsim.view.TouchImageView;

import java.io.IOException;

public class PictureActivity extends AppCompatActivity {
    private final static String TAG  = PictureActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        // Hides the action bar so the image fills the screen.
        getSupportActionBar().hide();
        TouchImageView imgView = (TouchImageView)findViewById(R.id.message_img);
        String imgPath = getIntent().getStringExtra("com.talrevia.apps.chatsim.message_img");
        // Without the extra nothing is loaded and the screen stays empty.
        if(imgPath != null) {

            Uri u = Uri.parse(imgPath);
            try {

                Bitmap b = ImageUtils.getBitmapAndResize(this, u, true);
                imgView.setImageBitmap(b);
            } catch (IOException e) {
                Log.e(TAG, "Couldn't get image resource");
                Toast.makeText(this, getString(R.string.error_image_not_found), Toast.LENGTH_LONG).show();
                // Closing after the error toast means no blank viewer is left on screen.
                finish();
            }
        }
    }
}
