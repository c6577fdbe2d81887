/*
 * Launches the app and checks its first screen: the Remote tab is current and shows
 * SettingsActivity, the tabs are titled Remote and Local files with an image button as the third
 * tab-widget child, and the remote group has already created its device list.
 */
package com.torvilor.remote;

import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppHarness {
	@Test
	public void splashOpensMainWithRemoteTabShowingSignIn() {
		launch();
		assertEquals("remote", main.getTabHost().getCurrentTabTag());
		assertEquals("Remote", ((TextView) main.getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.title)).getText().toString());
		assertEquals("Local files", ((TextView) main.getTabWidget().getChildTabViewAt(1).findViewById(android.R.id.title)).getText().toString());
		assertTrue(main.getTabWidget().getChildAt(2) instanceof ImageButton);
		assertTrue(shown("remote") instanceof SettingsActivity);
		assertTrue(group("remote").getLocalActivityManager().getActivity("NetgearActivity") instanceof NetgearActivity);
	}
}
