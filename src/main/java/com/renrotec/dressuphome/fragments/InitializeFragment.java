/*
 * Loads the item list on a worker thread and passes it to the UI thread through a weakly held
 * handler. When IAP is available the user can restore purchases or play; otherwise the game starts
 * at once. Starting shows a non-cancelable intro dialog, and when the intro reports its start this
 * fragment is replaced by a GameFragment built from the loaded items and the measured view size. A
 * watchdog on a second Handler starts the game anyway if the intro is silent for CHECK_DELAY, then
 * dismisses the intro on its next pass. The loader thread writes data and the main thread reads
 * it.
 */
package com.renrotec.dressuphome.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.activeandroid.query.Select;
import com.renrotec.dressuphome.GameActivity;
import com.renrotec.dressuphome.GameActivity.IapQueryCallback;
import com.renrotec.dressuphome.R;
import com.renrotec.dressuphome.fragments.IntroDialogFragment.IntroDialogListener;
import com.renrotec.dressuphome.model.Item;
import com.renrotec.dressuphome.utils.FirstStartUtils;
import com.renrotec.dressuphome.utils.Inventory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class InitializeFragment extends Fragment implements IntroDialogListener {

	private static final int START_GAME = 1;

	private static final String INTRO_NAME = "Intro";
	
	/**
	 * Delay in milliseconds between showing the intro and the watchdog's first run.
	 */
	private static final int CHECK_DELAY = 5000;

	private static final String PREFERENCES_NAME = "properties";

	private static final String FIRST_START_KEY = "firstRun";

	/**
	 * width and height are refreshed on every pre-draw of the main view and handed to
	 * GameFragment, and they stay 0 until that view has pre-drawn.
	 */
	private int width;

	private int height;

	/**
	 * Set by the loader thread, read on the UI thread after START_GAME or in the restore callback,
	 * and cleared in onDestroy.
	 */
	private ArrayList<Item> data;

	private InitializationHandler handler;

	/**
	 * Becomes true once the intro has started, which tells the watchdog whether to start the game
	 * or dismiss the intro.
	 */
	private boolean initialized;
	
	private Handler watchdog;

	// Fallback in case the intro does not report its start in time
	private Runnable videoIssueProccess = new Runnable() {
		
		@Override
		public void run() {
			// Trace: 5 s after startGame with no report, initialized is false, so the game is
			// started and the runnable re-posted; on that second pass initialized is true, so the
			// intro is dismissed.
			if(initialized) {
				// Removes any other pending copies of this runnable.
				watchdog.removeCallbacks(this);
				dissmissIntro();
			} else {
				onIntroStarts();
				// Ahead of the fragment swap, while this fragment can still reach the intro.
				watchdog.postAtFrontOfQueue(this);
			}
		}
	};

	private static class InitializationHandler extends Handler {

		private WeakReference<InitializeFragment> fragment;

		public InitializationHandler(InitializeFragment fragment) {
			this.fragment = new WeakReference<InitializeFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			InitializeFragment base = fragment.get();
			switch (msg.what) {
			case START_GAME:
				if (base != null) {
					base.dataReady();
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	public static InitializeFragment newInstance() {
		InitializeFragment fragment = new InitializeFragment();

		Bundle args = new Bundle();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.handler = new InitializationHandler(this);
		this.watchdog = new Handler();
		this.initialized = false;
	}

	@Override
	public void onDestroy() {
		// A START_GAME that the loader thread sends after destruction is dropped.
		this.handler.fragment.clear();
		this.data = null;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_initialize, container, false);
		setupView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The handler message is the only route by which the result reaches the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Context context = getActivity();
				SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
				ArrayList<Item> items = null;
				// The flag defaults to true, so a fresh install takes the prepareItems path. It is
				// cleared only when a list comes back, so a null result uses an empty list now and
				// is retried on the next launch.
				if (prefs.getBoolean(FIRST_START_KEY, true)) {
					items = FirstStartUtils.prepareItems(context);
					if (items != null) {
						// commit() writes synchronously, and here it runs on the worker thread.
						prefs.edit().putBoolean(FIRST_START_KEY, false).commit();
					} else {
						items = new ArrayList<Item>();
					}
				} else {
					// Later launches read every stored Item row, copied into an ArrayList to match
					// the field type.
					items = new ArrayList<Item>(new Select().from(Item.class).execute());
				}
				data = items;
				if (handler != null) {
					handler.obtainMessage(START_GAME).sendToTarget();
				}
			}
		}).start();
	}

	private void setupView(View view) {
		final View mainView = view.findViewById(R.id.view);
		// Returning true lets each draw proceed, and because the listener is never removed the
		// size follows layout changes.
		mainView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				width = mainView.getWidth();
				height = mainView.getHeight();
				return true;
			}
		});

		view.findViewById(R.id.restore_iap).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				restoreIap();
			}
		});
		view.findViewById(R.id.play).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startGame();
			}
		});
	}

	private void dataReady() {
		GameActivity activity = (GameActivity) getActivity();
		// The action buttons are shown only from here, after data has been set.
		if (activity.hasIap()) {
			getView().findViewById(R.id.game_actions).setVisibility(View.VISIBLE);
		} else {
			startGame();
		}
	}

	private void startGame() {
		IntroDialogFragment intro = new IntroDialogFragment();
		intro.setIntroListener(InitializeFragment.this);
		intro.setCancelable(false);
		intro.show(getFragmentManager(), INTRO_NAME);
		// This arms the watchdog, and onIntroStarts cancels it if the intro reports in time.
		watchdog.postDelayed(videoIssueProccess, CHECK_DELAY);
	}

	private void restoreIap() {
		// The buttons are hidden so that restore or play cannot be pressed again while the query
		// runs.
		getView().findViewById(R.id.game_actions).setVisibility(View.GONE);
		GameActivity activity = (GameActivity) getActivity();
		activity.queryIapItems(new IapQueryCallback() {

			@Override
			public void iapQueryComplete(boolean result, Inventory purchases) {
				final List<Item> buyList = new ArrayList<Item>();
				// This collects items with a non-empty store id that the inventory lists as
				// purchased but that are not yet marked purchased locally.
				for (Item item : data) {
					String storeId = item.googleStoreId;
					if (storeId != null) {
						if (storeId.length() > 0) {
							if (purchases.hasPurchase(storeId) && !item.isPurchased) {
								buyList.add(item);
							}
						}
					}
				}
				// The database saves run on the AsyncTask's background thread, and startGame runs
				// on the UI thread after every item is saved.
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						for(Item item: buyList) {
							item.isPurchased = true;
							item.save();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						startGame();
					}
				}.execute();
			}
		});
	}
	
	@Override
	public void onIntroStarts() {
		// This is set before the swap, so a watchdog run that is re-posted afterwards dismisses
		// the intro instead of starting the game again.
		initialized = true;
		watchdog.removeCallbacks(videoIssueProccess);
		FragmentManager manager = getFragmentManager();
		// getFragmentManager is null once the fragment is detached, and the swap is then skipped.
		if (manager != null) {
			// commitAllowingStateLoss does not throw if the activity state has already been saved.
			manager.beginTransaction()
					.replace(R.id.main, GameFragment.newInstance(width, height, data)).commitAllowingStateLoss();
		}
	}

	@Override
	public void onIntroEnds() {
		//do nothing
	}
	
	private void dissmissIntro() {
		FragmentManager manager = getFragmentManager();
		if (manager != null) {
			// The intro is found by its tag because this fragment keeps no reference to it.
			DialogFragment intro = (DialogFragment) manager.findFragmentByTag(INTRO_NAME);
			if (intro != null) {
				intro.dismissAllowingStateLoss();
			}
		}
	}
}
