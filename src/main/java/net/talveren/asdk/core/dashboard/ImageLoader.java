package net.talveren.asdk.core.dashboard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.ui.CommandInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks an image from the gallery or the camera for the dashboard page and the posting screens.
 * Images are decoded, turned upright by their EXIF orientation and scaled down to at most
 * MAX_SIZE pixels on their longer side.
 *
 * The page's take_photo command gives {"callback", "source": "camera" or "library" (default),
 * "preview": true to confirm the image on ImagePreviewActivity first}. The page's callback then
 * gets {"result": "success", "image": base64 JPEG} or {"result": "error"}.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";

    private static final int MAX_SIZE = 640;

    private static final int JPEG_QUALITY = 85;

    private Activity activity;

    private Fragment fragment;

    // Callback id of the take_photo command waiting for its image.
    private String pendingCallback;

    public ImageLoader(Activity activity) {
        this(activity, null);
    }

    /**
     * With a fragment, pickers are started from the fragment so that their results reach its
     * onActivityResult.
     */
    public ImageLoader(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public class DecodedImage {
        public Bitmap bitmap;

        public DecodedImage(Uri uri, int exifOrientation) {
            // decodeUri has already scaled the image down, so only the smaller bitmap is rotated.
            bitmap = rotate(decodeUri(uri), exifOrientation);
        }

        public DecodedImage(Bitmap source, int exifOrientation) {
            // Scaling first keeps the rotation to at most MAX_SIZE pixels on a side.
            bitmap = rotate(scaleDown(source), exifOrientation);
        }
    }

    public void takePhoto(CommandInterface cmdInterface, JSONObject params) {
        // A later take_photo replaces a callback still waiting; without "callback" no result is
        // ever sent.
        pendingCallback = params.optString("callback", null);
        boolean preview = params.optBoolean("preview");
        Intent intent;
        String requestName;
        if ("camera".equals(params.optString("source"))) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The request code tells the caller's onActivityResult which picker returned and
            // whether a preview comes first.
            requestName = preview ? "gree_request_code_capture_image_with_preview"
                    : "gree_request_code_capture_image";
        } else {
            intent = createPickIntent();
            requestName = preview ? "gree_request_code_get_image_with_preview"
                    : "gree_request_code_get_image";
        }
        // Request codes come from integer resources, so handlers compare against the same resource
        // names.
        int requestCode = activity.getResources().getInteger(ResourceIds.getIntegerId(requestName));
        try {
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "no activity for " + intent.getAction());
            // With no app to pick or capture, the page still gets its callback, as an error.
            sendResult(cmdInterface, null);
        }
    }

    public void onImageSelected(CommandInterface cmdInterface, Intent data) {
        sendResult(cmdInterface, decode(data));
    }

    public void onImageCaptured(CommandInterface cmdInterface, Intent data) {
        sendResult(cmdInterface, decode(data));
    }

    /**
     * @return an intent that lets the user choose an image from the gallery
     */
    public static Intent createPickIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return intent;
    }

    /**
     * Decodes the image a picker returned: the intent's data URI, or else its "data" bitmap extra
     * (camera thumbnail or preview result).
     *
     * @return the image, or null when the intent holds none or it cannot be decoded
     */
    public DecodedImage decode(Intent data) {
        if (data == null) {
            return null;
        }
        DecodedImage image = null;
        if (data.getData() != null) {
            Uri uri = data.getData();
            image = new DecodedImage(uri, readOrientation(uri));
        } else if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            // A bitmap extra carries no EXIF data, so it is taken as upright.
            image = new DecodedImage((Bitmap) data.getExtras().get("data"), 0);
        }
        // A DecodedImage holds null when decoding failed, and the caller then gets null as for no
        // image.
        if (image == null || image.bitmap == null) {
            return null;
        }
        return image;
    }

    /**
     * Writes the image as a JPEG file in the cache directory.
     *
     * @return the file's path, or null when it could not be written
     */
    public String save(DecodedImage image, String name) {
        // The same name overwrites the earlier file.
        File file = new File(activity.getCacheDir(), name + ".jpg");
        try {
            FileOutputStream os = new FileOutputStream(file);
            image.bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os);
            os.close();
            return file.getPath();
        } catch (IOException e) {
            Logger.printStackTrace(TAG, e);
            return null;
        }
    }

    private void sendResult(CommandInterface cmdInterface, DecodedImage image) {
        if (pendingCallback == null) {
            return;
        }
        try {
            JSONObject result = new JSONObject();
            if (image != null) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                image.bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os);
                result.put("result", "success");
                // NO_WRAP keeps the base64 on one line, with no line breaks inside the JSON
                // string.
                result.put("image", Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP));
            } else {
                result.put("result", "error");
            }
            cmdInterface.executeCallback(pendingCallback, result);
        } catch (JSONException e) {
            Logger.printStackTrace(TAG, e);
        }
        // Cleared even when building the JSON fails, so one command gets at most one answer.
        pendingCallback = null;
    }

    private int readOrientation(Uri uri) {
        try {
            InputStream is = activity.getContentResolver().openInputStream(uri);
            // Without a stream, orientation 0 leaves the image as it is.
            if (is == null) {
                return 0;
            }
            try {
                return new ExifInterface(is).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            // Unreadable EXIF data counts as no rotation.
            return 0;
        }
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps the longer side at or above
     * MAX_SIZE, then scales the rest of the way.
     */
    private Bitmap decodeUri(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the size, so the full image is never held in memory.
            options.inJustDecodeBounds = true;
            InputStream is = activity.getContentResolver().openInputStream(uri);
            if (is == null) {
                return null;
            }
            BitmapFactory.decodeStream(is, null, options);
            is.close();

            int longer = Math.max(options.outWidth, options.outHeight);
            int sampleSize = 1;
            // E.g. a 3000 pixel side: 1500 and 750 stay at or above 640, 375 does not, so
            // sampleSize is 4 and decodes to 750.
            while (longer / (sampleSize * 2) >= MAX_SIZE) {
                sampleSize *= 2;
            }
            // Fresh options so inJustDecodeBounds is off for the real decode.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            is = activity.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
            return scaleDown(bitmap);
        } catch (IOException e) {
            Logger.printStackTrace(TAG, e);
        }
        return null;
    }

    private static Bitmap scaleDown(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Images at or below MAX_SIZE are returned as they are, never scaled up.
        if (longer <= MAX_SIZE) {
            return bitmap;
        }
        float scale = (float) MAX_SIZE / longer;
        // E.g. 1500x1000 scales by 640/1500 to 640x427.
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * Turns the bitmap upright for EXIF orientations 3 (180 degrees), 6 (90) and 8 (270); other
     * values leave it as it is.
     */
    private static Bitmap rotate(Bitmap bitmap, int exifOrientation) {
        if (bitmap == null) {
            return null;
        }
        int degrees;
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A turn of 90 or 270 degrees swaps width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                true);
    }
}
