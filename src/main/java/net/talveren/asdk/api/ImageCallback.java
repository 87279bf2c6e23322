/*
 * Receives either the loaded bitmap or the failed response's status, headers and body.
 */
package net.talveren.asdk.api;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Map;

public interface ImageCallback {
    public void onSuccess(Bitmap bitmap);
    public void onFailure(int statusCode, Map<String, List<String>> headers, String body);
}
