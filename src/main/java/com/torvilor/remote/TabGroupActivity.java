package com.torvilor.remote;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The content of one tab: a stack of child activities, of which the one started last is shown.
 * A child that finishes is removed and the one below it is shown and started again. Dialogs of the
 * children are shown on this group, and results of children started for a result go back to their
 * ActivityStarter.
 */
public class TabGroupActivity extends ActivityGroup {
	private final List<String> mIdList = new ArrayList<String>();
	private final Map<String, ActivityStarter> mStarters = new HashMap<String, ActivityStarter>();
	private final Map<String, Integer> mRequestCodes = new HashMap<String, Integer>();
	private DialogCreator mDialogCreator;
	private boolean mShowing;

	public String getLastID() {
		return mIdList.isEmpty() ? "" : mIdList.get(mIdList.size() - 1);
	}

	/**
	 * Starts the child under this id and shows it. The id is pushed before the child is created, so
	 * a child that starts another from its onCreate or onStart leaves that one on top. An id stands
	 * once in the stack, as LocalActivityManager keeps one child per id.
	 */
	public void startChildActivity(String id, Intent intent) {
		mIdList.remove(id);
		mIdList.add(id);
		showChild(id, intent);
	}

	private void showChild(String id, Intent intent) {
		LocalActivityManager manager = getLocalActivityManager();
		// The child that is hidden is stopped, and the one shown is started again, as a full-screen
		// activity would be; a child started by another one while that is created leaves this to
		// the outer call.
		boolean outer = !mShowing;
		boolean resumed = outer && isResumed();
		mShowing = true;
		if (resumed) {
			manager.dispatchStop();
		}
		manager.startActivity(id, intent);
		if (resumed) {
			manager.dispatchResume();
			String lastId = getLastID();
			if (!id.equals(lastId)) {
				// the child started another while it was created: that one is shown and resumed
				manager.startActivity(lastId, manager.getActivity(lastId).getIntent());
			}
		}
		mShowing = !outer;
		setContentView(manager.getActivity(getLastID()).getWindow().getDecorView());
	}

	public void startActivityForResult(ActivityStarter starter, Intent intent, int requestCode) {
		String id = intent.getComponent().getClassName();
		mStarters.put(id, starter);
		mRequestCodes.put(id, requestCode);
		startChildActivity(id, intent);
	}

	public void showDialog(int id, DialogCreator creator) {
		mDialogCreator = creator;
		showDialog(id);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return mDialogCreator != null ? mDialogCreator.createDialog(id) : super.onCreateDialog(id);
	}

	@Override
	public void finishFromChild(Activity child) {
		LocalActivityManager manager = getLocalActivityManager();
		String id = null;
		for (String childId : mIdList) {
			if (manager.getActivity(childId) == child) {
				id = childId;
			}
		}
		if (id == null || mIdList.size() <= 1) {
			finish();
			return;
		}
		boolean wasShown = id.equals(getLastID());
		manager.destroyActivity(id, true);
		mIdList.remove(id);
		if (wasShown) {
			String lastId = getLastID();
			showChild(lastId, manager.getActivity(lastId).getIntent());
		}
		ActivityStarter starter = mStarters.remove(id);
		Integer requestCode = mRequestCodes.remove(id);
		if (starter != null) {
			starter.activityResult(requestCode, (Integer) resultOf(child, "mResultCode"),
					(Intent) resultOf(child, "mResultData"));
		}
	}

	/**
	 * An embedded child keeps the result it set in its own fields: Activity has no getter for them.
	 */
	private static Object resultOf(Activity child, String field) {
		try {
			Field f = Activity.class.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(child);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Back goes to the child shown; the child leaves through finish, which comes back to
	 * finishFromChild.
	 */
	@Override
	public void onBackPressed() {
		Activity current = getLocalActivityManager().getActivity(getLastID());
		if (current != null) {
			current.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}
}
