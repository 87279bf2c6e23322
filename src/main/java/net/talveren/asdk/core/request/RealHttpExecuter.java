/*
 * Finishes and sends a connection prepared by BaseClient. It adds default and transport headers,
 * writes the body when output is enabled, then connects. Failures are logged, not thrown, and the
 * same connection is returned in every case, so ResponseReader reads whatever status and stream it
 * holds.
 */
package net.talveren.asdk.core.request;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import net.talveren.asdk.core.Logger;

/**
 * The RealHttpExecuter is the default implementation of the HttpExecuter interface. It hands off
 * the request to the Android HTTP stack.
 */
public class RealHttpExecuter implements HttpExecuter {
    private static final String LOG_TAG = "RealHttpExecuter";

    @Override
    public HttpURLConnection execute(RequestContext context) {
        HttpURLConnection connection = context.getConnection();
        try {
            // Headers must be set before getOutputStream or connect opens the connection.
            // setRequestProperty replaces existing values, so these defaults override caller
            // headers with the same name.
            DefaultHeaders defaultHeaders = new DefaultHeaders();
            defaultHeaders.applyHeaders(connection);
            // Redirect responses reach the reader as they are instead of being followed.
            connection.setInstanceFollowRedirects(false);
            // gzip can be requested because ResponseReader inflates bodies whose Content-Encoding
            // is gzip.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("Connection", "close");

            try {
                if (connection.getDoOutput()) {
                    OutputStream outputStream = connection.getOutputStream();

                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                            outputStream);

                    // Send the request body
                    Object data = context.getPostData();
                    byte[] dataReq = null;

                    if (data instanceof String) {
                        // Encoded with the platform default charset.
                        dataReq = ((String) data).getBytes();

                    } else if (data instanceof InputStream) {
                        // The stream is drained into memory in 1024-byte chunks and written as one
                        // array.
                        InputStream input = (InputStream) data;
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = input.read(buffer)) >= 0) {
                            output.write(buffer, 0, bytesRead);
                        }
                        dataReq = output.toByteArray();
                    } else {
                        // Other body types are logged and no bytes are written, but the stream is
                        // still flushed and closed, so the request goes out with an empty body.
                        RequestLogger.getInstance().logError(LOG_TAG,
                                "RealHttpExecuter.execute failed:invalid post data class ["
                                        + data.getClass().getName() + "]");
                    }

                    if (null != dataReq) {
                        bufferedOutputStream.write(dataReq);
                    }
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                    outputStream.close();
                }

                // Open the connection.
                connection.connect();
            } catch (Exception e) {
                RequestLogger.getInstance().logError(LOG_TAG,
                        "RealHttpExecuter.execute failed:" + e.toString());
            }

        } catch (Exception e) {
            Logger.printStackTrace(LOG_TAG, e);
        }

        return connection;
    }
}
