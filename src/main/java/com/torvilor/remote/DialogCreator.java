/*
 * Builds an Android Dialog for the given integer id.
 */
package com.torvilor.remote;

import android.app.Dialog;

public interface DialogCreator 
{
	Dialog createDialog(int id);
}
