/*
 * Callback that receives an activity result, keyed by its request code.
 */
package com.torvilor.remote;

import android.content.Intent;

public interface ActivityStarter
{
  void activityResult(int requestCode, int resultCode, Intent data);
}
