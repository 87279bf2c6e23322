/*
 * Decodes a response body into a Bitmap; a null body gives null, and BitmapFactory also returns
 * null for bytes it cannot decode, such as an empty body.
 */
package net.talveren.asdk.core.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Parse data from HTTP response to Bitmap.
 */
public class BitmapResponseReader extends ResponseReader<Bitmap> {
    @Override
    protected Bitmap convert(byte[] data) {
        return toBitmap(data);
    }

    protected Bitmap toBitmap(final byte[] data) {
        if (null == data) {
            return null;
        }

        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
