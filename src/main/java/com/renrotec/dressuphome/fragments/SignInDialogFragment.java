package com.renrotec.dressuphome.fragments;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;

import com.renrotec.dressuphome.R;

/**
 * Asks for the user name and password; reports them as a Pair.
 */
public class SignInDialogFragment extends ListenerDialogFragment {

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflate(inflater, R.layout.dialog_signin, R.id.positive, R.id.negative);
	}

	@Override
	protected Object getResult(View content, View clicked) {
		return Pair.create(getText(content, R.id.username), getText(content, R.id.password));
	}
}
