/*
 * Builds an untitled dialog from dialog_wait with a transparent window background, so only the
 * layout's own content shows. It reports nothing back; whoever shows it has to dismiss it.
 */
package com.renrotec.dressuphome.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Window;

import com.renrotec.dressuphome.R;

/**
 * A plain progress dialog shown while the game waits for work to finish.
 */
public class WaitDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_wait);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}
}
