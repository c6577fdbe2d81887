package com.torvilor.stubs;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/**
 * Host adjustment for Robolectric: an empty shadow, so that the real TabActivity runs.
 */
@Implements(TabActivity.class)
public class RealTabActivity extends RealActivityGroup {
}
