/*
 * Callback a target fragment implements to receive a dialog's positive result or negative choice.
 */
package com.renrotec.dressuphome.fragments;

import android.support.v4.app.DialogFragment;

public interface BaseDialogListener {

	void onDialogPositiveClick(DialogFragment dialog, Object object);

	void onDialogNegativeClick(DialogFragment dialog);

}
