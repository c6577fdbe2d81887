/*
 * Tab for local files; its first child screen is FileBrowserActivity, started under that id.
 */
package com.torvilor.remote;

import android.content.Intent;
import android.os.Bundle;

public class MyFilesTabActivity extends TabGroupActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        startChildActivity("FileBrowserActivity",
                new Intent(this, FileBrowserActivity.class));
	}
}
