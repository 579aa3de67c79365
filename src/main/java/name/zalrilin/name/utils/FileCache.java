/*
 * Maps each URL to a file in the app's cache folder, named by the URL's hash code, and creates the
 * folder when it is absent.
 */
package name.zalrilin.name.utils;

import android.content.Context;

import java.io.File;

/**
 * Files kept in the app's cache folder, one per URL, named by the URL's hash code (the image
 * loader's naming), so a cached picture can be dropped when it changes on the server.
 */
public class FileCache {

	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = context.getCacheDir();
		if (!cacheDir.exists()) cacheDir.mkdirs();
	}

	public File getFile(String url) {
		// A negative hash code gives a name such as "-1234". The file need not exist yet.
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	public void deleteFile(String url) {
		// Does nothing when no file is there.
		getFile(url).delete();
	}
}
