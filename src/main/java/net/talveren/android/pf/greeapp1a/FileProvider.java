/*
 * Content provider that only serves read-only files from the app's private files directory.
 * openFile resolves the URI's last path segment under that directory and compares canonical paths.
 * A name such as ../shared_prefs/x that leads outside it is refused with FileNotFoundException.
 * The other operations do nothing and return null or 0.
 */
package net.talveren.android.pf.greeapp1a;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;

public class FileProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File dir = new File(URI.create("file:///data/data/net.talveren.android.pf.greeapp1a/files/"));
		File f = new File(URI.create("file:///data/data/net.talveren.android.pf.greeapp1a/files/" + uri.getLastPathSegment()));
		String basePath;
		String filePath;
		try {
			// The trailing separator keeps a sibling directory whose name begins the same way from
			// passing the prefix test, and canonicalizing resolves any .. steps first.
			basePath = dir.getCanonicalPath() + File.separator;
			filePath = f.getCanonicalPath();
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
		if (!filePath.startsWith(basePath)) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
	}
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
