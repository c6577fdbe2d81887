/*
 * Pairs a file with the icon shown for it in the list. For a non-directory, the constructor uses
 * the icon of an installed app that can view the file's type. Folders, and files no app opens,
 * keep a null icon. setIcon lets a thumbnail replace it later, and a null icon makes the adapter
 * fall back to a type icon.
 */
package com.torvilor.remote;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.torvilor.remote.utils.FileUtils;

import java.io.File;
import java.util.List;

public class FileWithIcon 
{
	File 	mFile;
	Drawable mIcon;

	public FileWithIcon(File file, Context context, MimeTypeMap mimeTypes)
	{
		mFile = file;
		if(!file.isDirectory())
		{
			mIcon = getDrawableForMimetype(context, file.getAbsolutePath(), mimeTypes);
		}
	}
	
	public void setIcon(Drawable drawable)
	{
		mIcon = drawable;
	}
	
	public File getFile()
	{
		return mFile;
	}
	
	public Drawable getIcon()
	{
		return mIcon;
	}
	
	static Drawable getDrawableForMimetype(Context context, String file, MimeTypeMap mimeTypes)
	{
		String	ext = FileUtils.getExtension(file);
		String mimeType = mimeTypes.getMimeTypeFromExtension(ext);
		if(mimeType == null) mimeType = "*/*";

		PackageManager pm = context.getPackageManager();
		
	    Uri data = Uri.fromFile(new File(file));
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setDataAndType(data, mimeType);
	    List<ResolveInfo> lri = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    Drawable drawable = null;
	    if(lri != null && lri.size() > 0) 
	    {
	    	// The last match is used; with three matching apps the icon comes from index 2.
	    	int index = lri.size() - 1;
	    	ResolveInfo ri = lri.get(index);
	    	drawable = ri.loadIcon(pm);
	    }
	    
	    // Null when no app can view the file.
	    return drawable;		
	}

}
