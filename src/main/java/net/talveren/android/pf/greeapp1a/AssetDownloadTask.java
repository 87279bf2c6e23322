/*
 * Syncs downloadable assets in two passes of an AsyncTask over shared static state. A pass with
 * remoteVersion at -1 fetches an XML manifest, compares its version with the saved "asset_version"
 * and fills the static lists with entries whose file is missing or stale. handleResult then
 * reports the total size through onNeedDownload. A later pass, with remoteVersion set, downloads
 * those entries into LoadingActivity's data path and records each one in PreferenceStore.
 * activeCount keeps passes from overlapping, and subclasses react through the empty hook methods.
 */
package net.talveren.android.pf.greeapp1a;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;

class AssetDownloadTask extends AsyncTask<Void, Integer, Boolean> {

	/**
	 * Shared by every instance, and each constructor replaces it with PreferenceStore's instance
	 * for its context.
	 */
	private static volatile PreferenceStore store;
	private static volatile int activeCount;
	private static volatile int pendingCount;
	/**
	 * -1 means no manifest is pending, so the next run parses. Any other value is the manifest
	 * version whose files are listed for download.
	 */
	private static volatile int remoteVersion = -1;

	private static volatile int totalSize;
	/**
	 * Parallel lists: index i of paths, sizes and times describes the same entry. They hold only
	 * entries to download and are nulled once a pass ends with no pending version.
	 */
	private static volatile ArrayList<String> assetPaths;
	private static volatile ArrayList<Integer> assetSizes;
	private static volatile ArrayList<Integer> assetTimes;

	/**
	 * Counts the complete entries in this task's parse, and bounds the selection loop over the
	 * local lists.
	 */
	int entryCount = 0;
	private boolean hasError = false;
	private final Context context;

	public AssetDownloadTask(Context context) {
		this.context = context;
		store = PreferenceStore.getInstance(context);
	}

	public static void resetRemoteVersion() {
		remoteVersion = -1;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return runInBackground(params);
	}

	/**
	 * Only one task runs at a time. A concurrent call returns null at once without touching the
	 * shared state; a task that ran returns true.
	 */
	protected synchronized Boolean runInBackground(Void... unused) {
		if (activeCount > 0) {
			return null;
		}
		activeCount += 1;

		// the manifest is parsed first, a later run downloads the listed assets
		if (remoteVersion == -1) {
			parseManifest();
		} else {
			downloadAssets();
		}

		return true;
	}

	protected void onNeedDownload(int downloadSize) {
	}

	@Override
	protected void onPostExecute(Boolean result) {
		handleResult(result);
	}

	/**
	 * On error, a retry is scheduled 5 s later, and activeCount stays held until that retry
	 * releases it. Without an error, the count is released at the end. A task that returned null
	 * never took the count, so it leaves it alone.
	 */
	protected synchronized void handleResult(Boolean result) {
		if (result == null) {
			return;
		}

		if (hasError) {
			if (activeCount == 1) {
				// onPostExecute runs on the main thread, so this Handler posts to the main looper.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						activeCount -= 1;
						AssetDownloadTask.this.onRetry();
					}
				}, 5000);
			}
		} else if (remoteVersion != -1) {
			if (pendingCount > 0) {
				// remoteVersion stays set, so the next task run downloads instead of parsing.
				onNeedDownload(totalSize);
			} else {
				onBeforeSave();

				// With nothing to download, the manifest version becomes the saved one right away.
				store.putInt("asset_version", remoteVersion);
				onFinished();
				remoteVersion = -1;
			}
		} else {
			assetPaths = null;
			assetSizes = null;
			assetTimes = null;
		}

		if (!hasError) {
			activeCount -= 1;
		}
	}

	protected void onUpToDate() {
	}

	protected void onBeforeSave() {
	}

	protected void onRetry() {
	}

	protected void onFinished() {
	}

	protected void parseManifest() {
		remoteVersion = -1;
		pendingCount = 0;

		XmlPullParser xmlPullParser;

		HttpURLConnection connection = null;
		InputStream inputStream = null;
		BufferedInputStream bufferedInputStream = null;

		int parsedVersion = 0;
		boolean stopParsing = false;
		try {
			xmlPullParser = Xml.newPullParser();
			connection = (HttpURLConnection) new URL("https://assets.example/agk/web/app_assets/android_app_assets_list.xml")
					.openConnection();
			inputStream = connection.getInputStream();

			bufferedInputStream = new BufferedInputStream(inputStream);
			xmlPullParser.setInput(bufferedInputStream, "UTF-8");

			String path;
			int size, date, eventType;
			String tagName;

			ArrayList<String> paths = new ArrayList<String>();
			ArrayList<Integer> sizes = new ArrayList<Integer>();
			ArrayList<Integer> times = new ArrayList<Integer>();

			int savedVersion = store.getInt("asset_version");

			boolean isKey = false, isDate = false, isSize = false, isVersion = false;
			boolean hasKey = false, hasDate = false, hasSize = false;

			size = date = 0;
			path = "";

			pendingCount = 0;
			// Each manifest entry is a group of key, date and size elements, and the entry is
			// recorded when its size element closes.
			while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT) {
				// Set by a matching version or an incomplete entry, and takes effect on the next
				// parser event.
				if (stopParsing) {
					break;
				}

				tagName = xmlPullParser.getName();

				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (tagName.equalsIgnoreCase("key")) {
						isKey = true;
						hasKey = true;
					} else if (tagName.equalsIgnoreCase("date")) {
						isDate = true;
						hasDate = true;
					} else if (tagName.equalsIgnoreCase("size")) {
						isSize = true;
						hasSize = true;
					} else if (tagName.equalsIgnoreCase("version")) {
						isVersion = true;
					}
					break;
				case XmlPullParser.TEXT:
					String value = xmlPullParser.getText();
					if (isKey) {
						path = value;
					}
					if (isDate) {
						// The date text becomes whole seconds since the epoch, narrowed to int,
						// and is later compared with the stored per-file "__time".
						date = Long.valueOf(new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss'Z'").parse(value).getTime() / 1000)
								.intValue();
					}
					if (isSize) {
						size = Integer.parseInt(value);
					}
					if (isVersion) {
						parsedVersion = Integer.parseInt(xmlPullParser
								.getText());

						// A version equal to the saved one stops reading, so the entries after it
						// are never collected.
						if (parsedVersion == savedVersion) {
							stopParsing = true;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (tagName.equalsIgnoreCase("key")) {
						isKey = false;
					} else if (tagName.equalsIgnoreCase("date")) {
						isDate = false;
					} else if (tagName.equalsIgnoreCase("size")) {
						isSize = false;
						// Key and date must both come before size; otherwise the whole manifest
						// counts as an error.
						if (hasKey && hasDate && hasSize) {
							paths.add(path);
							sizes.add(size);
							times.add(date);
							entryCount++;

							path = "";
							size = date = 0;
							hasKey = hasDate = hasSize = false;
						} else {
							hasError = true;
							path = "";
							size = date = 0;
							hasKey = hasDate = hasSize = false;
							stopParsing = true;
						}
					} else if (tagName.equalsIgnoreCase("version")) {
						isVersion = false;
					}
					break;
				}

				// an incomplete entry aborts parsing at once
				if (hasError) {
					break;
				}
			}

			if (hasError) {
				return;
			}

			// A saved value of -1 never counts as current, so in that case every collected entry
			// goes through the selection below.
			if (parsedVersion == savedVersion && savedVersion != -1) {
				onUpToDate();

				try {
					if (bufferedInputStream != null) {
						bufferedInputStream.close();
					}
				} catch (Exception e) {
				}
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Exception e) {
				}
				try {
					if (connection != null) {
						connection.disconnect();
					}
				} catch (Exception e) {
				}

				return;
			}

			totalSize = 0;
			assetPaths = new ArrayList<String>();
			assetSizes = new ArrayList<Integer>();
			assetTimes = new ArrayList<Integer>();

			int i = 0;
			while (i < entryCount) {
				boolean shouldDownload = true;
				path = paths.get(i);
				date = times.get(i);
				size = sizes.get(i);

				// Preference keys use only the last path segment, so entries with the same file
				// name share keys and one saved file.
				String fileName = path.substring(path.lastIndexOf('/') + 1);
				// A file is skipped only when all three hold: "__exist" is "true", the stored
				// "__time" equals the manifest date, and the file is present. Example: with three
				// entries of which two are current, pendingCount is 1 and totalSize equals the
				// third entry's size.
				if (store.getString(
						"/" + fileName + "/"
								+ "__exist").equalsIgnoreCase("true")) {
					if (date == store.getInt("/" + fileName
							+ "/" + "__time")) {
						String saveDir = LoadingActivity.getAppDataPath(context);
						File storing = new File(saveDir);
						storing.mkdirs();
						File saveFile = new File(saveDir, fileName);
						if (saveFile.exists()) {
							shouldDownload = false;
						}
					}
				}
				if (shouldDownload) {
					store.putInt("/" + fileName, 0);
					store.putString("/" + fileName + "/"
							+ "__exist", "false");
					pendingCount++;
					totalSize += size;
					assetPaths.add(path);
					assetSizes.add(size);
					assetTimes.add(date);
				}
				i++;
			}

			// Set last, so an exception while listing leaves -1 and the next run parses again.
			remoteVersion = parsedVersion;
		} catch (Exception e) {
			hasError = true;
		} finally {
			try {
				if (bufferedInputStream != null) {
					bufferedInputStream.close();
				}
			} catch (Exception e) {
			}
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
			}
			try {
				if (connection != null) {
					connection.disconnect();
				}
			} catch (Exception e) {
			}
		}
	}

	protected void downloadAssets() {
		if (assetPaths == null) return;

		boolean allStored = true;
		try {
			HttpClient client = new DefaultHttpClient();

			// Walks the first pendingCount entries, which are exactly those added to the static
			// lists.
			for (int i = 0; i < pendingCount; i++) {
				String url = "https://assets.example/agk/web/"
						+ assetPaths.get(i);
				int size = assetSizes.get(i);
				int time = assetTimes.get(i);

				URI uri = new URI(url);
				String filename = new File(uri.getPath()).getName();
				HttpGet req = new HttpGet(uri);

				client.getParams().setParameter("http.connection.timeout",
						15 * 1000);

				HttpResponse res = client.execute(req);
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String saveDir = LoadingActivity.getAppDataPath(context);
					File storing = new File(saveDir);
					storing.mkdirs();
					File tmpFile = new File(saveDir, filename);
					HttpEntity entity = res.getEntity();

					InputStream in = entity.getContent();
					BufferedInputStream bin = new BufferedInputStream(in,
							10 * 1024);
					FileOutputStream fout = new FileOutputStream(tmpFile, false);
					BufferedOutputStream bout = new BufferedOutputStream(fout,
							10 * 1024);

					int totalLen = 0;
					byte[] b = new byte[10 * 1024];
					int len;
					while (-1 != (len = bin.read(b))) {
						totalLen += len;
						bout.write(b, 0, len);
					}
					if (pendingCount > 0) {
						// An integer percentage of files done: with 3 files the steps are 33, 66
						// and 100.
						publishProgress((i + 1) * 100 / pendingCount);
					}
					// A byte count other than the manifest size leaves the file on disk with
					// "__exist" still "false", so the next manifest parse lists it again.
					if (totalLen == size) {
						store.putInt("/" + filename + "/" + "__time",
								time);
						store.putString("/" + filename + "/" + "__exist", "true");
						store.putInt("/" + filename, 1);
						bout.flush();
						fout.flush();
					} else {
						allStored = false;
					}
					bout.close();
					bin.close();
					if (in != null) {
						in.close();
					}
					fout.close();
					AppUtils.logTagged( "download sss : finished downloading : "
											+ url, "dragon", 1 );
				} else {
					allStored = false;
					// The unread body would hold the client's one connection and fail the next file.
					if (res.getEntity() != null) res.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			// remoteVersion stays set, so a following run downloads the list again rather than
			// reparsing.
			hasError = true;
			return;
		}
		// The version is saved only when every file was stored; otherwise the next sync lists the
		// missing files again.
		if (allStored) {
			store.putInt("asset_version", remoteVersion);
		}
		onFinished();
		// Cleared so that handleResult takes its last branch and drops the lists, and the next run
		// starts with a parse.
		remoteVersion = -1;
	}

}
