package com.renrotec.dressuphome.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.renrotec.dressuphome.R;

/**
 * A dialog that reports the tapped button to its target fragment: negative and close as a
 * negative click, every other button as a positive click with the dialog's result.
 */
abstract class ListenerDialogFragment extends DialogFragment implements View.OnClickListener {

	private BaseDialogListener listener;

	private View content;

	/** Inflates the dialog's view; the buttons are set up with {@link #inflate}. */
	protected abstract View createView(LayoutInflater inflater);

	/** The object reported for a positive click on the given button. */
	protected abstract Object getResult(View content, View clicked);

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		content = createView(getActivity().getLayoutInflater());

		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(content);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.negative || v.getId() == R.id.close) {
			listener.onDialogNegativeClick(this);
		} else {
			listener.onDialogPositiveClick(this, getResult(content, v));
		}
		dismissAllowingStateLoss();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			this.listener = (BaseDialogListener) getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException("Target fragment must implement BaseDialogListener");
		}
	}

	/** Inflates the layout and reports taps on the given buttons. */
	protected View inflate(LayoutInflater inflater, int layout, int... buttons) {
		View view = inflater.inflate(layout, null);
		for (int button : buttons) {
			view.findViewById(button).setOnClickListener(this);
		}
		return view;
	}

	protected static String getText(View content, int id) {
		return ((TextView) content.findViewById(id)).getText().toString();
	}
}
