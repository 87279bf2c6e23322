/*
 * Reads the whole body of an executed connection into bytes and passes them to the subclass's
 * convert. Error statuses are read through the error stream and gzip bodies are inflated. I/O
 * failures are logged and give null or a partial body instead of an exception.
 */
package net.talveren.asdk.core.request;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

import net.talveren.asdk.core.Logger;

public abstract class ResponseReader<T> implements ResponseParser<T> {
    private static final String LOG_TAG = "ResponseReader";

    @Override
    public T parse(HttpURLConnection connection) {
        InputStream input = null;
        if (null == connection) {
            return null;
        } else {
            // Get an input stream containing the HTTP response.
            try {
                // For error statuses such as 404, HttpURLConnection throws FileNotFoundException
                // here, so the body comes from the error stream.
                input = connection.getInputStream();
            } catch (FileNotFoundException e) {
                input = connection.getErrorStream();
            } catch (IOException e) {
                Logger.printStackTrace(LOG_TAG, e);
                // Other error statuses, such as 500, throw a plain IOException; their body is read
                // the same way.
                input = connection.getErrorStream();
            }
        }

        byte[] result = null;
        try {
            if (null != input) {
                long length = -1;
                if ((null != connection.getContentEncoding())
                        && (connection.getContentEncoding().equalsIgnoreCase("gzip"))) {
                    InputStream zippedInput = new GZIPInputStream(input);
                    // This is the compressed size and only sizes the read buffer; -1, when
                    // unknown, falls back to 4096.
                    length = connection.getContentLength();
                    result = readStream(zippedInput, length);
                }

                // Handles bodies without gzip; after a gzip read the result is already an array,
                // possibly empty.
                if (null == result) {
                    result = readStream(input, -1);
                }
            }
        } catch (IOException e) {
            Logger.printStackTrace(LOG_TAG, e);
        } finally {
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                    Logger.printStackTrace(LOG_TAG, e);
                }
            }
        }

        // Null, with convert skipped, when no stream was available or an IOException escaped
        // outside readStream, such as GZIPInputStream rejecting a bad header; an empty body still
        // reaches convert as a zero-length array.
        return result == null ? null : convert(result);
    }

    protected abstract T convert(byte[] data);

    protected byte[] readStream(InputStream stream, long length) {
        if (null == stream) {
            RequestLogger.getInstance().logWarning(LOG_TAG,
                    "entity is null, fail to convert to Byte[]");

            return null;
        }

        byte[] result = null;

        // Example: a content length of 120 gives a 120-byte buffer and initial capacity; without a
        // length both are 4096.
        int bufferSize = (int) ((length >= 0) ? length : 4096);
        ByteArrayOutputStream outputStream = null;

        try {
            outputStream = new ByteArrayOutputStream(bufferSize);
            byte[] buffer = new byte[bufferSize];

            int len;
            while ((len = stream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
        } catch (IllegalStateException e) {
            RequestLogger.getInstance().logException(LOG_TAG, e);
        } catch (IOException e) {
            RequestLogger.getInstance().logException(LOG_TAG, e);
        } finally {
            if (null != outputStream) {
                // Whatever was read so far is returned, also after a failure.
                result = outputStream.toByteArray();
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Logger.printStackTrace(LOG_TAG, e);
                }
            }
        }

        return result;
    }
}
