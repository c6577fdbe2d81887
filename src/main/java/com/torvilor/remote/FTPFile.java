/*
 * Holds one entry of a remote listing: its name, folder flag, size in bytes, a formatted date and
 * a lazily cached icon. The static helpers choose an icon resource and a type label from the file
 * extension's mime type.
 */
package com.torvilor.remote;

import android.graphics.drawable.Drawable;
import android.webkit.MimeTypeMap;

import com.torvilor.remote.utils.FileUtils;

import java.util.Date;

public class FTPFile {
	private String mName;
	private boolean isFolder;
	private int mSize;
	private String mDate;
	private Drawable mIcon;

	public FTPFile(String name, boolean isFolder, int size, int date) {

		this.mName = name;
		this.isFolder = isFolder;
		this.mSize = size;

		// The date arrives in seconds and is turned into milliseconds, so 60 becomes 60000, before
		// being formatted in the device locale.
		Date d = new Date((long) date * 1000);

		this.mDate = d.toLocaleString();
	}

	public String getName() {
		return mName;
	}

	public boolean isFolder() {
		return isFolder;
	}

	/**
	 * A null name gives the folder icon, which is how the parent row is drawn; image mime types
	 * get the image icon, and everything else the binary one.
	 */
	public static int getImageId(String fileName, boolean isFolder) {
		if (fileName == null) {
			return R.drawable.folder;
		}

		int id = R.drawable.doc_binary;
		switch (getTypeId(fileName, isFolder)) {
		case R.string.dir: {
			id = R.drawable.folder;
			break;
		}
		case R.string.image: {
			id = R.drawable.doc_image;
			break;
		}
		}

		return id;
	}

	public static int getTypeId(String fileName, boolean isFolder) {

		if (isFolder) {
			return R.string.dir;
		}

		MimeTypeMap myMime = MimeTypeMap.getSingleton();
		String mimeType = myMime.getMimeTypeFromExtension(FileUtils.getExtension(fileName));

		return mimeType != null && mimeType.startsWith("image/") ? R.string.image : R.string.binary;

	}

	public String formatSize() {
		// Integer division rounds down, so 1500 bytes shows as "1 KB" and 500 as "0 KB".
		return isFolder() ? "" : Integer.toString(mSize / 1024) + " KB";
	}

	public String formatDate() {
		return isFolder() ? "" : mDate;
	}

	public long getSize() {
		return mSize;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public void setIcon(Drawable d) {
		mIcon = d;

	}

}
