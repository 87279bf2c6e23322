package net.talveren.asdk.billing.repository;

import androidx.annotation.VisibleForTesting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import net.talveren.asdk.billing.util.BillingUrl;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.RetryHelper;
import net.talveren.asdk.core.request.DefaultHeaders;
import net.talveren.asdk.core.request.JsonRequests;
import net.talveren.asdk.core.request.ResponseCallback;
import net.talveren.asdk.core.session.ConfigStore;
import net.talveren.asdk.core.storage.CookieHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing Resource Manager.
 *
 * Manager class for request resource to server and get it.
 *
 * <pre>{@code
 * BillingResource resource = BillingResource.getInstance();
 * // get cached HtmlData
 * String data = resource.getHistoryData();
 * }</pre>
 */
public class BillingResource {

  private static final String TAG = BillingResource.class.getSimpleName();
  private static final File CACHE_DIR;
  static final String HISTORY_HTML = "history.html";

  private static final int RETRY_MAX_COUNT = 10;
  private static final int RETRY_INTERVAL = 20000;

  static {
    // This runs at class load, so Core must already hold a context before BillingResource is first
    // touched.
    CACHE_DIR = Core.getInstance().getContext().getCacheDir();
  }

  private static BillingResource sInstance;

  /**
   * Returns null until initialize() or setInstance() has run.
   */
  public static BillingResource getInstance() {
    return sInstance;
  }

  @VisibleForTesting(otherwise = VisibleForTesting.NONE)
  public static void setInstance(final BillingResource resource) {
    sInstance = resource;
  }

  public static void initialize() {
    if (sInstance == null) {
      sInstance = new BillingResource();
    }
  }

  @VisibleForTesting
  public BillingResource() {
    getResourcePath();
  }

  private JSONObject mResourcePath = null;
  private TreeMap<String,String> mDownloadMap = new TreeMap<>();
  // Listeners may remove themselves while they are told, and screens remove theirs from the UI
  // thread while a download thread tells them.
  private List<ResourceDownloadListener> mListener = new CopyOnWriteArrayList<>();

  /**
   * Each key of the JSON object maps to a download URL. Repeated keys overwrite earlier ones, so
   * each file is downloaded once.
   */
  private void addDownloadMap(final JSONObject mJson) throws JSONException {
    if (mJson == null)
      return;
    if (mDownloadMap == null)
      mDownloadMap = new TreeMap<>();
    Iterator<?> keys = mJson.keys();
    while (keys.hasNext()) {
      String key = keys.next().toString();
      mDownloadMap.put(key, mJson.getString(key));
    }
  }

  /**
   * A listener added once the files are all there is told at once. Adding, the download list's
   * setup and its end share this object's lock, so a listener is never added just after the
   * listeners were told and left waiting.
   */
  public synchronized void addResourceDownloadListener(final ResourceDownloadListener listener) {
    if (isReady()) {
      listener.onComplete();
      return;
    }
    mListener.add(listener);
  }

  private void getResourceFile(final String key, final String url) {
    repeat(new Callable<Boolean>() {
      @Override
      public Boolean call() throws IOException {
        boolean isCompleted = false;
        // A key already gone from the map has been downloaded, so the retry ends as done.
        if (mDownloadMap.containsKey(key) == false) {
          return true;
        }
        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("Cookie", CookieHelper.getCookie(obj.getHost()));
        new DefaultHeaders().applyHeaders(con);
        con.connect();
        // Only an HTTP 200 counts as done. Any other status returns false, so repeat() retries.
        // The stream and the connection are let go even when reading or writing fails.
        try {
          if (con.getResponseCode() == 200) {
            InputStream in = con.getInputStream();
            try {
              writeCache(key, in);
            } finally {
              in.close();
            }
            isCompleted = true;
            removeDownloadMap(key);
          }
        } finally {
          con.disconnect();
        }
        return isCompleted;
      }
    });
  }

  private void getResourcePath() {
    repeat(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        if (mResourcePath != null) {
          return true;
        }
        // The callback may run after this check, so a retry is still made while mResourcePath is
        // null.
        new JsonRequests().postJsonUnauthenticated(BillingUrl.getWalletResourceUrl(), 0, null, true, new ResponseCallback<String>() {
          @Override
          public void onFailure(final int statusCode, final Map<String, List<String>> headers, final String error) {
            Logger.debug(TAG, error);
          }

          @Override
          public void onSuccess(final int statusCode, final Map<String, List<String>> headers, final String result) {
            try {
              synchronized (BillingResource.this) {
                mResourcePath = new JSONObject(result);
                setupDownloadList();
                getResources();
              }
            } catch (JSONException e) {
              onFailure(0, null, e.getMessage());
            }
          }
        });
        // True only once a response has set mResourcePath; otherwise repeat() retries.
        return mResourcePath != null ? true : false;
      }
    });
  }

  private void getResources() {
    // With no file listed, the listeners waiting for the files are told at once.
    if (mDownloadMap.isEmpty()) {
      notifyResourceDownloadListeners();
    }
    // The downloads that getResourceFile starts remove their entries from mDownloadMap under this
    // object's lock, which the caller holds through this loop, so they wait until it ends.
    Iterator<Map.Entry<String, String>> entries = mDownloadMap.entrySet().iterator();
    while (entries.hasNext()) {
      Map.Entry<String, String> entry = entries.next();
      getResourceFile(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Return downloaded html data.
   *
   * @return return downloaded html code string. if file does not exist, return empty string.
   */
  public String getHistoryData() {
    File dir = new File(CACHE_DIR, HISTORY_HTML);
    if (dir.exists() == false) {
      return "";
    }
    try {
      FileInputStream fileInputStream = new FileInputStream(dir);
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream, "UTF-8"));
      StringBuilder stringBuilder = new StringBuilder();
      String line;
      while ((line = bufferedReader.readLine()) != null) {
        // Every line, including the last, gets "\n", so the output may differ from the file's
        // original line endings.
        stringBuilder.append(line).append("\n");
      }
      bufferedReader.close();
      return stringBuilder.toString();
    } catch (IOException e) {
      Logger.debug(TAG, e);
      return "";
    }
  }

  /**
   * Download complete or not.
   *
   * @return true: download completed. false: download not completed.
   */
  public boolean isReady() {
    // A resource path that names no files, such as an empty JSON object, leaves nothing to
    // download.
    return mResourcePath != null && mDownloadMap.isEmpty();
  }

  private void notifyResourceDownloadListeners() {
    for (ResourceDownloadListener listener : mListener) {
      listener.onComplete();
    }
  }

  public void removeResourceDownloadListener(final ResourceDownloadListener listener) {
    mListener.remove(listener);
  }

  public void removeResourceDownloadListeners() {
    mListener.clear();
  }

  private synchronized void removeDownloadMap(final String key) {
    mDownloadMap.remove(key);
    // Listeners are told only once the last pending file is removed.
    if (mDownloadMap.isEmpty()) {
      notifyResourceDownloadListeners();
    }
  }

  /**
   * Config values override the defaults of 20000 interval and 10 attempts. A missing or
   * non-numeric value falls back to the default.
   */
  public static void repeat(Callable<Boolean> callable) {
    int retryInterval = RETRY_INTERVAL;
    int retryMaxCount = RETRY_MAX_COUNT;

    try {
      retryInterval = Integer.parseInt(ConfigStore.get("depositPrefetchRetryInterval"));
    } catch (NumberFormatException e) {
      // Use default value.
    }
    try {
      retryMaxCount = Integer.parseInt(ConfigStore.get("depositPrefetchRetryMaxCount"));
    } catch (NumberFormatException e) {
      // Use default value.
    }
    RetryHelper.retry(callable, 0, retryInterval, retryMaxCount);
  }

  @VisibleForTesting(otherwise = VisibleForTesting.NONE)
  public void setResourcePath(final JSONObject mJson) {
    mResourcePath = mJson;
  }

  private void setupDownloadList() throws JSONException {
    if (mResourcePath == null)
      return;
    Iterator<?> keys = mResourcePath.keys();
    while( keys.hasNext() ){
      String key = keys.next().toString();
      // Every top-level value must be a JSON object, or getJSONObject throws and this setup stops.
      addDownloadMap(mResourcePath.getJSONObject(key));
    }
  }

  private void writeCache(final String filename, final InputStream in) throws IOException {
    if (filename == null) {
      return;
    }
    FileOutputStream fileOutputStream = null;
    byte[] buffer = new byte[1024];
    File path = new File(CACHE_DIR, filename);
    // The key comes from server JSON. Names that resolve outside the cache dir, such as "../x",
    // are rejected.
    if (!isInsideCacheDir(path)) {
      throw new IOException("Invalid cache file name: " + filename);
    }
    try {
      fileOutputStream = new FileOutputStream(path);
      int size;
      // A read() of 0 bytes keeps the loop going; only -1 ends it.
      while((size = in.read(buffer)) >= 0) {
        fileOutputStream.write(buffer, 0, size);
      }
    } finally {
      if (fileOutputStream != null) {
        fileOutputStream.close();
      }
    }
  }

  private static boolean isInsideCacheDir(final File file) throws IOException {
    String base = CACHE_DIR.getCanonicalPath();
    String target = file.getCanonicalPath();
    // The separator is added so that a sibling such as "cache2" does not pass the prefix check
    // against "cache".
    return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
  }

  /**
   * Listener for resource download.
   *
   * <p> Call '{@link #addResourceDownloadListener}' API, if you want to receive notification when resource download completed.
   *
   */
  public interface ResourceDownloadListener {
    void onComplete();
  }
}
