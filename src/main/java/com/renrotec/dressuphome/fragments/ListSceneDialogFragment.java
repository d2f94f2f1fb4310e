/*
 * Shows a full-screen list of saved scenes that are not deleted and reports the one the user taps
 * to the target fragment. onActivityCreated wires the views inside the dialog built by
 * onCreateDialog and starts a worker thread that queries the scenes. A weakly held LoadHandler
 * passes the query result back to fill the adapter on the UI thread. Tapping a scene shows a wait
 * dialog before calling the listener, and both dismiss overrides close that wait dialog along with
 * this one. The edit checkbox switches the adapter's editable mode.
 */
package com.renrotec.dressuphome.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.renrotec.dressuphome.R;
import com.renrotec.dressuphome.adapters.SceneListAdapter;
import com.renrotec.dressuphome.model.UserScene;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ListSceneDialogFragment extends DialogFragment {

	private static final int DATA_READY = 1;

	private LoadHandler handler;

	private BaseDialogListener listener;

	private DialogFragment waitDialog;

	private SceneListAdapter adapter;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_list_scene);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// setLayout is applied after the content is set and stretches the window to the full
		// screen instead of wrapping its content.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The handler is created on the UI thread, so DATA_READY is handled there.
		handler = new LoadHandler(this);
		// The adapter starts empty and is filled when the load finishes.
		adapter = new SceneListAdapter(getActivity(), new ArrayList<UserScene>());
		Dialog dialog = getDialog();
		ListView scenes = (ListView) dialog.findViewById(R.id.scene_list);
		scenes.setAdapter(adapter);
		scenes.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The wait dialog stays visible until this fragment is dismissed, because only the
				// dismiss overrides close it.
				waitDialog = new WaitDialogFragment();
				waitDialog.show(getFragmentManager(), "WaitDialogFragment");
				// The result object is the UserScene at the tapped position.
				listener.onDialogPositiveClick(ListSceneDialogFragment.this, adapter.getItem(position));
			}
		});

		new Thread(new Runnable() {

			@Override
			public void run() {
				// The query already excludes deleted rows, and dataReady checks the field again
				// before adding.
				List<UserScene> scenes = new Select().from(UserScene.class).where("deleted = 0").execute();
				// The list travels as msg.obj, which LoadHandler casts back, so that cast is
				// unchecked.
				handler.obtainMessage(DATA_READY, scenes).sendToTarget();
			}
		}).start();
		View backButton = dialog.findViewById(R.id.back);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();
			}
		});
		CheckBox editButton = (CheckBox) dialog.findViewById(R.id.edit);
		editButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				adapter.setEditable(isChecked);
			}
		});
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

	@Override
	public void dismiss() {
		// Clearing waitDialog means a second dismiss call does not try to close it again.
		if (waitDialog != null) {
			waitDialog.dismissAllowingStateLoss();
			waitDialog = null;
		}
		super.dismiss();
	}

	@Override
	public void dismissAllowingStateLoss() {
		if (waitDialog != null) {
			waitDialog.dismissAllowingStateLoss();
			waitDialog = null;
		}
		super.dismissAllowingStateLoss();
	}

	private void dataReady(List<UserScene> list) {
		// The adapter is cleared first, so a repeated load replaces the list instead of appending
		// to it.
		adapter.clear();
		for (UserScene scene : list) {
			if (!scene.deleted) {
				adapter.add(scene);
			}
		}
		adapter.notifyDataSetChanged();
	}

	private static class LoadHandler extends Handler {

		private WeakReference<ListSceneDialogFragment> fragment;

		public LoadHandler(ListSceneDialogFragment fragment) {
			this.fragment = new WeakReference<ListSceneDialogFragment>(fragment);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// The weak reference lets the fragment be garbage-collected while a load is pending,
			// and a message that arrives after that is ignored.
			ListSceneDialogFragment base = fragment.get();
			switch (msg.what) {
			case DATA_READY:
				if (base != null) {
					base.dataReady((List<UserScene>) msg.obj);
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

}
