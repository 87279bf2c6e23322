/*
 * Keeps string values as one file per key in an oauth folder under the app's cache directory. A
 * read-write lock lets several loads run at once, while save, remove and clear each hold it
 * exclusively. load turns any read error, including a missing file, into null. remove instead lets
 * the IOException reach the caller.
 */
package net.talveren.asdk.core.auth;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class OAuthFileCache
{
  static final String DIR_NAME = "oauth";
  private final File cacheDir;
  /**
   * The lock belongs to this instance, so it only orders access made through the same cache
   * object.
   */
  private ReentrantReadWriteLock lock;

  public OAuthFileCache(Context context)
  {
    this.cacheDir = context.getCacheDir();
    this.lock = new ReentrantReadWriteLock();
  }

  private String readFile(String key)
    throws IOException
  {
    File targetfile = new File(this.cacheDir, DIR_NAME + "/" + key);

    FileInputStream fis = null;
    try {
      fis = new FileInputStream(targetfile);
      // Sizes the buffer from available() and reads once; both this decode and save's getBytes use
      // the platform default charset, so values written by save read back unchanged.
      byte[] buf = new byte[fis.available()];
      fis.read(buf);
      return new String(buf);
    } finally {
      if (fis != null)
        fis.close();
    }
  }

  public String load(String key)
  {
    this.lock.readLock().lock();
    try {
      return readFile(key);
    } catch (IOException e) {
      return null;
    } finally {
      this.lock.readLock().unlock();
    }
  }

  public void clear()
  {
    this.lock.writeLock().lock();
    try {
      File dirFile = new File(this.cacheDir, DIR_NAME);
      String[] children = dirFile.list();
      // list returns null when the folder does not exist, so there is nothing to delete.
      if (children == null)
        return;
      for (String aChildren : children) {
        new File(dirFile, aChildren).delete();
      }
      // Children are deleted first because File.delete fails on a directory that is not empty.
      dirFile.delete();
    } finally {
      this.lock.writeLock().unlock();
    }
  }

  public void save(String key, String value)
    throws IOException
  {
    // A null key is silently ignored, while a null value throws at getBytes after the lock is
    // taken; the finally block still releases it.
    if (key == null) {
      return;
    }

    FileOutputStream fos = null;
    this.lock.writeLock().lock();
    try {
      File dirFile = new File(this.cacheDir, DIR_NAME);
      if (!dirFile.exists()) {
        dirFile.mkdir();
      }

      File targetfile = new File(this.cacheDir, DIR_NAME + "/" + key);
      if (!targetfile.exists()) {
        targetfile.createNewFile();
      }

      // Opening without append truncates the file, so each save replaces the whole previous value.
      fos = new FileOutputStream(targetfile);
      fos.write(value.getBytes());
    } finally {
      if (fos != null)
        fos.close();
      this.lock.writeLock().unlock();
    }
  }

  public String remove(String key)
    throws IOException
  {
    this.lock.writeLock().lock();
    try {
      // readFile never returns null and throws if the file is missing, so the delete runs exactly
      // when the read succeeded.
      String value = readFile(key);
      if (value != null) {
        File targetfile = new File(this.cacheDir, DIR_NAME + "/" + key);
        targetfile.delete();
      }
      return value;
    } finally {
      this.lock.writeLock().unlock();
    }
  }
}
