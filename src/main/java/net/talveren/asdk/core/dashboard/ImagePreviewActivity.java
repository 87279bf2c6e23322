/*
 * Shows a title-less preview of an image passed in as a "uri" or a "bmp" extra and reports the
 * user's choice to the caller. OK returns RESULT_OK with the bitmap under "data" when a bitmap was
 * given, otherwise with the uri as the intent data; Cancel returns RESULT_CANCELED. The image is
 * decoded in onStart through ImageLoader.DecodedImage, with the EXIF orientation passed only in
 * the uri case.
 */
package net.talveren.asdk.core.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import net.talveren.asdk.core.ResourceIds;

import java.io.IOException;

public class ImagePreviewActivity extends Activity{
    private ImageView previewView = null;
    /**
     * Set in onCreate from the extras; at most one of imageUri and imageBitmap is set.
     */
    private Uri imageUri = null;
    private Bitmap imageBitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(ResourceIds.getLayoutId("gree_image_preview"));
        previewView = (ImageView) findViewById(ResourceIds.getIdResId("gree_image_preview"));
        final ImageButton btnOk = (ImageButton) findViewById(ResourceIds.getIdResId("gree_button_ok"));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                if (imageBitmap != null) {
                    intent.putExtra("data", imageBitmap);
                }
                else {
                    // Reached for a uri extra; OK is hidden when neither extra is present.
                    intent.setData(imageUri);
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        ImageButton btnCancel = (ImageButton) findViewById(ResourceIds.getIdResId("gree_button_cancel"));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Intent intent = getIntent();
        boolean hasImage = true;
        if (intent == null) {
            hasImage = false;
        }
        else if (intent.hasExtra("uri")) {
            // Checked before bmp, so a uri wins when both extras are present.
            imageUri = intent.getParcelableExtra("uri");
        }
        else if (intent.hasExtra("bmp")) {
            imageBitmap = intent.getParcelableExtra("bmp");
        }
        else {
            hasImage = false;
        }
        // Without an image only Cancel is offered.
        if (!hasImage) {
            btnOk.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        ImageLoader.DecodedImage decodedImage = null;
        if (imageUri != null) {
            int orientation = 0;
            try {
                // Treats the uri's path as a file path; any read or parse failure leaves
                // orientation 0.
                ExifInterface exifInterface = new ExifInterface(imageUri.getPath());
                String orientationStr = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
                if (orientationStr != null) {
                    orientation = Integer.parseInt(orientationStr);
                }
            }
            catch (IOException e) {
            }
            catch (NumberFormatException e) {
            }
            // DecodedImage is an inner class of ImageLoader, hence the outer instance; decoding
            // repeats on every onStart.
            decodedImage = new ImageLoader(this).new DecodedImage(imageUri, orientation);
        }
        else if (imageBitmap != null) {
            // A passed bitmap gets orientation 0.
            decodedImage = new ImageLoader(this).new DecodedImage(imageBitmap, 0);
        }
        else {
            // Nothing to show, so the preview stays empty.
            return;
        }
        previewView.setImageBitmap(decodedImage.bitmap);
    }
}
