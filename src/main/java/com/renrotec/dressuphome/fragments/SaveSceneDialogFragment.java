package com.renrotec.dressuphome.fragments;

import android.view.LayoutInflater;
import android.view.View;

import com.renrotec.dressuphome.R;

/**
 * Asks for the name of the scene to save; reports the typed name.
 */
public class SaveSceneDialogFragment extends ListenerDialogFragment {

	@Override
	protected View createView(LayoutInflater inflater) {
		return inflate(inflater, R.layout.dialog_save_scene, R.id.positive, R.id.negative);
	}

	@Override
	protected Object getResult(View content, View clicked) {
		return getText(content, R.id.model_name);
	}
}
