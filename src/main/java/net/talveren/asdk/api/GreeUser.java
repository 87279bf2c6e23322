package net.talveren.asdk.api;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.request.ImageRequests;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.ui.AvatarView.AvatarView;

/**
 * A user of the platform, as the people API gives it: fields are filled from the JSON keys of
 * the same names ("userGrade", "thumbnailUrl", "thumbnailUrlSmall",
 * "thumbnailUrlLarge", "thumbnailUrlHuge").
 */
public class GreeUser {

    /**
     * Thumbnail sizes: 25, 48, 76 and 190 pixels square.
     */
    public static final int THUMBNAIL_SIZE_SMALL = 1;
    public static final int THUMBNAIL_SIZE_STANDARD = 2;
    public static final int THUMBNAIL_SIZE_LARGE = 3;
    public static final int THUMBNAIL_SIZE_HUGE = 4;

    /**
     * Stays 0 when the user's JSON has no "userGrade".
     */
    private int userGrade;
    /**
     * The standard (48 pixel) URL, also used for any size number not known here.
     */
    private String thumbnailUrl;
    private String thumbnailUrlSmall;
    private String thumbnailUrlLarge;
    private String thumbnailUrlHuge;

    public interface GreeUserListener {
        void onSuccess(int statusCode, int totalResults, GreeUser[] users);

        void onFailure(int statusCode, Map<String, List<String>> headers, String response);
    }

    /**
     * @return 1 for a guest (lite) user, 2 for a registered one, 3 for a fully registered one
     */
    public int getUserGrade() {
        return userGrade;
    }

    private String getThumbnailUrl(int size) {
        switch (size) {
            case THUMBNAIL_SIZE_SMALL:
                return thumbnailUrlSmall;
            case THUMBNAIL_SIZE_LARGE:
                return thumbnailUrlLarge;
            case THUMBNAIL_SIZE_HUGE:
                return thumbnailUrlHuge;
            // Covers THUMBNAIL_SIZE_STANDARD and every unknown size.
            default:
                return thumbnailUrl;
        }
    }

    private static int getThumbnailPixels(int size) {
        switch (size) {
            case THUMBNAIL_SIZE_SMALL:
                return 25;
            case THUMBNAIL_SIZE_LARGE:
                return 76;
            case THUMBNAIL_SIZE_HUGE:
                return 190;
            default:
                // Kept in step with getThumbnailUrl's default, so an unknown size gives the
                // standard URL at 48 pixels.
                return 48;
        }
    }

    /**
     * @return the avatar image of the given THUMBNAIL_SIZE_ with its size in pixels; its URL is ""
     *         when the user has none
     */
    public AvatarView.AvatarGif createAvatarGif(int size) {
        String url = getThumbnailUrl(size);
        int pixels = getThumbnailPixels(size);
        return new AvatarView.AvatarGif(url != null ? url : "", pixels, pixels);
    }

    /**
     * Downloads the avatar image of the given THUMBNAIL_SIZE_; the callback runs on the main
     * thread.
     */
    public void loadThumbnail(int size, final ImageCallback callback) {
        String url = getThumbnailUrl(size);
        if (url == null) {
            // No request is made; the failure runs at once on the calling thread, with status 0
            // and null headers.
            callback.onFailure(0, null, "no thumbnail");
            return;
        }
        new ImageRequests().loadImageUnauthenticated(url, 0, null, new ResponseCallback<Bitmap>() {
            public void onSuccess(int statusCode, Map<String, List<String>> headers, Bitmap bitmap) {
                callback.onSuccess(bitmap);
            }

            public void onFailure(int statusCode, Map<String, List<String>> headers, String response) {
                callback.onFailure(statusCode, headers, response);
            }
        });
    }
}
