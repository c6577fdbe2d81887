package com.torvilor.stubs;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/**
 * Host adjustment for Robolectric: an empty shadow, so that the real ActivityGroup and its
 * LocalActivityManager run.
 */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends EmbeddedActivity {
}
