/*
 * Shows a full-screen, untitled dialog with a VideoView that plays the raw intro resource.
 * Playback starts only once the video is prepared, and onIntroStarts follows the start. On
 * completion, onIntroEnds is reported before the dialog dismisses itself. Both callbacks use the
 * listener without a null check, so setIntroListener has to be called before the video is
 * prepared.
 */
package com.renrotec.dressuphome.fragments;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.VideoView;

import com.renrotec.dressuphome.R;

/**
 * Plays the intro video, reporting when it starts and when it ends, then dismisses itself.
 */
public class IntroDialogFragment extends DialogFragment {

	public interface IntroDialogListener {

		void onIntroStarts();

		void onIntroEnds();
	}

	/**
	 * Kept only in a field, not in arguments or saved state, so a dialog re-created by the system
	 * has no listener.
	 */
	private IntroDialogListener listener;

	public void setIntroListener(IntroDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_intro);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		final VideoView video = (VideoView) dialog.findViewById(R.id.video);
		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				video.start();
				listener.onIntroStarts();
			}
		});
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				listener.onIntroEnds();
				// Completion can arrive after the activity has saved its state, where a plain
				// dismiss would throw IllegalStateException.
				dismissAllowingStateLoss();
			}
		});
		// The android.resource URI addresses the raw resource by its id inside this package.
		video.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.intro));
		return dialog;
	}
}
