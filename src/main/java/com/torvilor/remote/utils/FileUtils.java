package com.torvilor.remote.utils;

import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class FileUtils {

	/**
	 * The text after the last dot of the file name, in lower case; "" when the name has none.
	 */
	public static String getExtension(String path) {
		int dot = path.lastIndexOf('.');
		int separator = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return dot > separator ? path.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
	}

	/**
	 * The Downloads folder of the external storage, made if it is missing; null when no storage is
	 * mounted.
	 */
	public static File GetDownloadsDirectory() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		return dir;
	}
}
