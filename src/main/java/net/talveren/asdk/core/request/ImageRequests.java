/*
 * Loads images by pairing a BitmapResponseReader with a DefaultResponseHandler and passing both to
 * a RequestBuilder, which sends the request and hands the result to the callback. The variants
 * differ in several ways: whether the method is given by name or by code, whether headers are
 * sent, whether the call is synchronous, and whether it is signed.
 */
package net.talveren.asdk.core.request;

import android.graphics.Bitmap;

import java.util.Map;

import net.talveren.asdk.core.request.RequestConstants.AuthType;
import net.talveren.asdk.core.request.util.HttpMethodParser;

/**
 * fetch image from URL or options including json, oauth header and so on.
 */
public class ImageRequests {

    /**
     * The method comes from its name and the caller's headers are sent; the builder defaults
     * apply, so the request is 3-legged and asynchronous.
     */
    public void loadImageByUrl(String url, String method,
            Map<String, String> headers, boolean sync, ResponseCallback<Bitmap> callback) {

        ResponseReader<Bitmap> reader =
                new BitmapResponseReader();

        DefaultResponseHandler<Bitmap> handler = new DefaultResponseHandler<Bitmap>(callback);

        new RequestBuilder(url, HttpMethodParser.fromName(method))
                .setHeaders(headers).execute(reader, handler);
    }

    public void loadImageOptions(String url, int httpMethod, Object object,
            boolean post, ResponseCallback<Bitmap> callback) {

        ResponseReader<Bitmap> reader =
                new BitmapResponseReader();

        DefaultResponseHandler<Bitmap> handler =
                new DefaultResponseHandler<Bitmap>(callback);

        // Only the URL and method code reach the builder, so the request goes out asynchronously,
        // 3-legged and without headers or body.
        new RequestBuilder(url, HttpMethodParser.fromCode(httpMethod))
                .execute(reader, handler);
    }

    public void loadImage(String url, int httpMethod, Object object,
            ResponseCallback<Bitmap> callback) {

        ResponseReader<Bitmap> reader =
                new BitmapResponseReader();

        DefaultResponseHandler<Bitmap> handler =
                new DefaultResponseHandler<Bitmap>(callback);

        // Synchronous unless called on the main thread, where BaseClient moves it to the pool.
        new RequestBuilder(url, HttpMethodParser.fromCode(httpMethod)).setSync(true)
                .execute(reader, handler);
    }

    public void loadImageUnauthenticated(String url, int httpMethod, Object object,
            ResponseCallback<Bitmap> callback) {
        ResponseReader<Bitmap> reader =
                new BitmapResponseReader();

        DefaultResponseHandler<Bitmap> handler =
                new DefaultResponseHandler<Bitmap>(callback)
                    .setAuthType(AuthType._NONE);

        // _NONE is set on both handler and builder, so BaseClient skips the login check and
        // signing.
        new RequestBuilder(url, HttpMethodParser.fromCode(httpMethod)).setSync(true)
                .setAuthType(AuthType._NONE).execute(reader, handler);
    }
}
