/*
 * Holds one remote directory entry (path, name, folder flag, size and formatted date) and maps a
 * path to a type string and an icon resource by folder flag and image MIME type.
 */
package com.torvilor.remote;

import android.graphics.drawable.Drawable;
import android.webkit.MimeTypeMap;

import com.torvilor.remote.utils.FileUtils;

import java.util.Date;

public class SMBFile {
	
	private String mPath, mName;
	private boolean isFolder;
	private long mSize;
	private String mDate;
	private Drawable mIcon;
	
	public static int getImageId(String path, boolean isFolder) {
		if (path == null) {
			return R.drawable.folder;
		} else {
			int imgId = R.drawable.doc_binary;
			// Only dir and image choose other icons; binary keeps doc_binary.
			int stringId = getTypeId(path, isFolder);
			switch (stringId) {
				case R.string.dir:
					imgId = R.drawable.folder;
					break;
				case R.string.image:
					imgId = R.drawable.doc_image;
					break;
			}
			return imgId;
		}
	}

	public static int getTypeId(String path, boolean isFolder) {
		if (isFolder) {
			return R.string.dir;
		} else {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String extension = FileUtils.getExtension(path);
			String mimeType = mime.getMimeTypeFromExtension(extension);
			if (mimeType != null && mimeType.startsWith("image/")) {
				return R.string.image;
			} else {
				return R.string.binary;
			}
		}
	}

	public SMBFile(String path, boolean folder,int size,int date) {
		mPath = path;
		// The name is the text after the last backslash, e.g. "share\docs\a.jpg" gives "a.jpg";
		// with no backslash, lastIndexOf returns -1 and the whole path is kept.
		mName = path.substring(path.lastIndexOf('\\')+ 1);
		isFolder = folder;
		mSize = size;
		// date is in seconds; multiplying by 1000L widens it to long before the product can
		// overflow int.
		Date d = new Date(date*1000L);
		mDate = d.toLocaleString();
	}

	public String getName() {
		return mName;
	}

	public boolean isFolder() {
		return isFolder;
	}

	public int getSize() {
		return (int)mSize;
	}

	public Drawable getIcon() {
		return mIcon;
	}
	
	public void setIcon(Drawable d) {
		mIcon = d;
	}

	public String formatSize() {
		// Integer division rounds down, e.g. 1500 bytes shows "1 KB" and anything under 1024 shows
		// "0 KB".
		return isFolder()?"":Long.toString(mSize/1024)+" KB";
	}

	public String formatDate() {
		return isFolder()?"":mDate;
	}

	public String getPath() {
		return mPath;
	}	
}
