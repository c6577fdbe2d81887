package com.torvilor.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host adjustment for Robolectric: an empty shadow, so that the real TabHost runs in place of
 * Robolectric's fake (which starts no tab content and draws no indicators).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
