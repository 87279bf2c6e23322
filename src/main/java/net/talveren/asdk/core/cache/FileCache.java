package net.talveren.asdk.core.cache;

import android.content.Context;

import java.io.File;

/**
 * Disk cache with one file per URL, under the application's cache directory.
 */
public class FileCache {

    private static final String DIRECTORY_NAME = "gree_file_cache";

    private File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), DIRECTORY_NAME);
        // The result of mkdirs is ignored; getFile returns paths in the directory even when it
        // could not be made.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * Returns the file that holds the URL's data. The file need not exist yet; the name is the
     * URL's hash code.
     */
    public File getFile(String url) {
        // URLs with equal hash codes share one file. Names may be negative, like "-42".
        String filename = String.valueOf(url.hashCode());
        return new File(cacheDir, filename);
    }

    public void clear() {
        File[] files = cacheDir.listFiles();
        // listFiles gives null when the directory is missing or unreadable.
        if (files == null) {
            return;
        }
        for (File f : files) {
            f.delete();
        }
    }
}
