package com.torvilor.stubs;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host adjustment for Robolectric: an activity embedded by LocalActivityManager has its parent in
 * the real field mParent, which Robolectric's getParent does not read; and finishing it hands it to
 * that parent's finishFromChild with its result in the real fields, as Android's Activity does and
 * Robolectric's does not.
 */
@Implements(Activity.class)
public class EmbeddedActivity extends ShadowActivity {
	@RealObject
	private Activity realActivity;

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : ReflectionHelpers.<Activity>getField(realActivity, "mParent");
	}

	@Implementation
	@Override
	protected void finish() {
		super.finish();
		Activity parent = ReflectionHelpers.getField(realActivity, "mParent");
		if (parent != null) {
			ReflectionHelpers.setField(realActivity, "mResultCode", getResultCode());
			ReflectionHelpers.setField(realActivity, "mResultData", getResultIntent());
			parent.finishFromChild(realActivity);
		}
	}
}
