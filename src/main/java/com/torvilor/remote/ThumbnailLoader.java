package com.torvilor.remote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.webkit.MimeTypeMap;

import com.torvilor.remote.utils.FileUtils;

import java.util.List;

/**
 * Replaces the icons of the image files in a listing with thumbnails, off the UI thread. After each
 * thumbnail it sends message 502 to the handler, which refreshes the list. Setting cancel stops it
 * before the next file.
 */
public class ThumbnailLoader extends Thread {
	static final int MSG_THUMBNAIL_UPDATE = 502;

	private static int sThumbnailHeight = 48;

	public boolean cancel = false;

	private final List<FileWithIcon> mFiles;
	private final Handler mHandler;
	private final Context mContext;

	public ThumbnailLoader(List<FileWithIcon> files, Handler handler, Context context) {
		mFiles = files;
		mHandler = handler;
		mContext = context;
	}

	public static void setThumbnailHeight(int height) {
		sThumbnailHeight = height;
	}

	@Override
	public void run() {
		MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
		for (FileWithIcon item : mFiles) {
			if (cancel) {
				return;
			}
			// null is the ".." entry; folders keep the folder icon
			if (item == null || item.getFile().isDirectory()) {
				continue;
			}
			String path = item.getFile().getAbsolutePath();
			String mimeType = mimeTypes.getMimeTypeFromExtension(FileUtils.getExtension(path));
			if (mimeType == null || !mimeType.startsWith("image/")) {
				continue;
			}
			Bitmap thumbnail = loadThumbnail(path);
			if (thumbnail != null && !cancel) {
				item.setIcon(new BitmapDrawable(mContext.getResources(), thumbnail));
				mHandler.sendEmptyMessage(MSG_THUMBNAIL_UPDATE);
			}
		}
	}

	private static Bitmap loadThumbnail(String path) {
		// Reads the size first, so that a large image is decoded already scaled down.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outHeight <= 0 || options.outWidth <= 0) {
			return null;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = Math.max(1, options.outHeight / sThumbnailHeight);
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		int width = Math.max(1, bitmap.getWidth() * sThumbnailHeight / bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, width, sThumbnailHeight, true);
	}
}
