package com.torvilor.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Host adjustment for Robolectric: an empty shadow, so that the real TabHost.TabSpec runs.
 */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
