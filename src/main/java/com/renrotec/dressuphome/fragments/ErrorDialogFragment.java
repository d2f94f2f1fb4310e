/*
 * Builds an error dialog whose title and body are kept in its arguments, so a re-created fragment
 * still shows them. Only the close button is wired, and the base class reports close as a negative
 * click. getResult is therefore never reached.
 */
package com.renrotec.dressuphome.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renrotec.dressuphome.R;

/**
 * Shows an error with its title and body until it is closed.
 */
public class ErrorDialogFragment extends ListenerDialogFragment {

	private static final String TITLE_KEY = "title";

	private static final String BODY_KEY = "body";

	public static ErrorDialogFragment newInstance(String title, String body) {
		ErrorDialogFragment f = new ErrorDialogFragment();

		Bundle args = new Bundle();
		args.putString(TITLE_KEY, title);
		args.putString(BODY_KEY, body);
		f.setArguments(args);

		return f;
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		View view = inflate(inflater, R.layout.dialog_error, R.id.close);
		((TextView) view.findViewById(R.id.header)).setText(getArguments().getString(TITLE_KEY));
		((TextView) view.findViewById(R.id.message)).setText(getArguments().getString(BODY_KEY));
		return view;
	}

	@Override
	protected Object getResult(View content, View clicked) {
		return null;
	}
}
