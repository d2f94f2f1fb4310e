/*
 * Shows a title-less dialog with a transparent background whose message is built from a model
 * name, then reports the user's choice to the target fragment. newInstance stores the name and id
 * in the arguments bundle, which the fragment framework keeps across re-creation. Each click reads
 * the values back from that bundle through the private getters. onAttach takes the listener from
 * getTargetFragment, so the caller must set a target fragment that implements BaseDialogListener
 * before showing the dialog.
 */
package com.renrotec.dressuphome.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.renrotec.dressuphome.R;

public class DupSceneDialogFragment extends DialogFragment {

	private static final String NAME_KEY = "name";

	private static final String ID_KEY = "id";

	private BaseDialogListener listener;

	public static DupSceneDialogFragment newInstance(String name, long id) {
		DupSceneDialogFragment f = new DupSceneDialogFragment();

		Bundle args = new Bundle();
		args.putString(NAME_KEY, name);
		args.putLong(ID_KEY, id);
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_dup_scene, null);

		view.findViewById(R.id.positive).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The result object is a Pair holding the id first and the name second, and the
				// receiver must cast the Object back to Pair<Long, String>.
				listener.onDialogPositiveClick(DupSceneDialogFragment.this, new Pair<Long, String>(getModelId(),
						getModelName()));
				dismissAllowingStateLoss();
			}
		});
		view.findViewById(R.id.negative).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onDialogNegativeClick(DupSceneDialogFragment.this);
				dismissAllowingStateLoss();
			}
		});

		TextView messageView = (TextView) view.findViewById(R.id.message);
		// The model name is passed as the format argument of the string resource, so the message
		// names the model the user entered.
		messageView.setText(activity.getString(R.string.model_name_uniqe_error, getModelName()));

		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		return dialog;
	}

	private String getModelName() {
		return getArguments().getString(NAME_KEY);
	}

	private Long getModelId() {
		// getLong returns 0 when the key is absent, and the value is autoboxed into a Long.
		return getArguments().getLong(ID_KEY);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A null target passes the cast, which leaves listener null, but both click handlers
			// call it without a check.
			this.listener = (BaseDialogListener) getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException("Target fragment must implement BaseDialogListener");
		}
	}

}
