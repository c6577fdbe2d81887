/*
 * Row view for the file list. It inflates the row layout into itself and keeps the icon, name,
 * size and date views, so the adapter can refill a recycled row by calling the setters.
 */
package com.torvilor.remote;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FileItemView extends LinearLayout {

	ImageView mIconView;
	TextView  mFileNameView;
	TextView  mFileSizeView;
	TextView  mFileDateView;
	
	public FileItemView(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(
	            Context.LAYOUT_INFLATER_SERVICE);

	    // Attaching to this layout makes the inflated views its children, so the findViewById
	    // calls below find them.
	    inflater.inflate(R.layout.ftp_item, this, true);
	    
	    mIconView = (ImageView) findViewById(R.id.iconView);
	    mFileNameView = (TextView) findViewById(R.id.fileName);
	    mFileSizeView = (TextView) findViewById(R.id.fileSize);
	    mFileDateView = (TextView) findViewById(R.id.fileDate);
		}

	public void setIconResource(int imageId) 
	{
		mIconView.setImageResource(imageId);
	}

	public void setIcon(Drawable icon) 
	{
		mIconView.setImageDrawable(icon);
	}

	public void setFileName(String name) 
	{	     
	    mFileNameView.setText(name);
	}

	public void setFileSize(String size) 
	{
	    mFileSizeView.setText(size);
	}

	public void setFileDate(String date) 
	{
		mFileDateView.setText(date);
	}
}
