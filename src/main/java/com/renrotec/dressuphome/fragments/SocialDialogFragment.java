package com.renrotec.dressuphome.fragments;

import android.view.LayoutInflater;
import android.view.View;

import com.renrotec.dressuphome.R;

/**
 * Offers the ways to share the picture; reports the id of the tapped one.
 */
public class SocialDialogFragment extends ListenerDialogFragment {

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflate(inflater, R.layout.dialog_social, R.id.facebook, R.id.email);
	}

	@Override
	protected Object getResult(View content, View clicked) {
		return clicked.getId();
	}
}
