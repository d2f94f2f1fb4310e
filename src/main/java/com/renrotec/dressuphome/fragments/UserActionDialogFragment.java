/*
 * Keeps the signed-out flag in the fragment's arguments. When the view is built, all three action
 * buttons are wired, but only login and register or only logout are shown. The tapped view's id is
 * the positive result, so the target tells the actions apart by id.
 */
package com.renrotec.dressuphome.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.renrotec.dressuphome.R;

/**
 * Offers sign in and register when nobody is signed in, log out otherwise; reports the id of the
 * tapped action.
 */
public class UserActionDialogFragment extends ListenerDialogFragment {

	private static final String SIGNED_OUT_KEY = "signedOut";

	public static UserActionDialogFragment newInstance(boolean signedOut) {
		UserActionDialogFragment f = new UserActionDialogFragment();

		Bundle args = new Bundle();
		args.putBoolean(SIGNED_OUT_KEY, signedOut);
		f.setArguments(args);

		return f;
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		// All three are wired even when hidden. A GONE view takes no taps, so only the visible
		// ones report.
		View view = inflate(inflater, R.layout.dialog_useraction, R.id.login, R.id.regisgter, R.id.logout);
		boolean signedOut = getArguments().getBoolean(SIGNED_OUT_KEY);
		view.findViewById(R.id.login).setVisibility(signedOut ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.regisgter).setVisibility(signedOut ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.logout).setVisibility(signedOut ? View.GONE : View.VISIBLE);
		return view;
	}

	@Override
	protected Object getResult(View content, View clicked) {
		return clicked.getId();
	}
}
