/*
 * Only positive and negative are wired. The target gets either a negative click or the nested
 * pair, read from the username, password and confirm fields at the moment of the tap.
 */
package com.renrotec.dressuphome.fragments;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;

import com.renrotec.dressuphome.R;

/**
 * Asks for a new account; reports Pair(name, Pair(password, confirmation)).
 */
public class RegisterDialogFragment extends ListenerDialogFragment {

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflate(inflater, R.layout.dialog_register, R.id.positive, R.id.negative);
	}

	@Override
	protected Object getResult(View content, View clicked) {
		return Pair.create(getText(content, R.id.username),
				Pair.create(getText(content, R.id.password), getText(content, R.id.confirm)));
	}
}
