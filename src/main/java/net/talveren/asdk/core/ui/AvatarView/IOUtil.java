package net.talveren.asdk.core.ui.AvatarView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.talveren.asdk.core.Logger;

class IOUtil {

    private static final String TAG = "IOUtil";

    /**
     * Copies the input to its end into the output. Neither stream is closed. A read or write that
     * fails is logged and thrown, so the caller does not take a partial copy for a whole one.
     */
    public static void CopyStream(InputStream is, OutputStream os) throws IOException {
        final int bufferSize = 1024;
        try {
            byte[] bytes = new byte[bufferSize];
            int count;
            // read returns -1 only at the end of the stream; a count of 0 writes nothing and the
            // loop goes on.
            while ((count = is.read(bytes, 0, bufferSize)) != -1) {
                os.write(bytes, 0, count);
            }
        } catch (IOException e) {
            Logger.error(TAG, e);
            throw e;
        }
    }
}
