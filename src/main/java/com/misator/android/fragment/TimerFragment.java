/*
 * Shows the seconds elapsed since the last show() call, with one decimal. show() restarts the
 * count at 0.0 and makes the root visible. hide() stops updates and makes it invisible, and
 * onCreateView calls hide so the view starts hidden. A background loop started in onResume posts
 * timerTask to the UI thread, which updates the text only while running is true.
 */
package com.misator.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.whereteam.library.util.Utils;

import mobi.zeeya.android.R;

public class TimerFragment extends Fragment {
	
	protected TextView timerView;
	
	private View rootView;
	
	boolean running;
	
	long startTime;
	
	Thread thread;
	
	protected Runnable timerTask = new Runnable() {
		
		@Override
		public void run() {
			if (running) {
				// For example, 1234 ms since start gives 1.234 seconds, which is shown as "1.2" in
				// the default locale's number format.
				float secs = (System.currentTimeMillis() - startTime) / (float) 1000;
				timerView.setText(String.format("%.1f", secs));
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_timer, container, false);
		ButterKnife.inject(this, rootView);
		hide();
		return rootView;
	}
	
	protected void startTimer() {
		running = true;
		startTime = System.currentTimeMillis();
		timerView.setText(String.format("%.1f", (float) 0));
	}
	
	public void show() {
		startTimer();
		// A call before onCreateView only sets the timer fields, and the hide() inside
		// onCreateView then clears running again.
		if (rootView != null) {
			rootView.setVisibility(View.VISIBLE);
		}
	}
	
	public void hide() {
		running = false;
		if (rootView != null) {
			rootView.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// One loop per fragment: a resume starts it unless it still runs. It posts timerTask after
		// every Utils.sleep(20) pause and ends only once getActivity() returns null.
		if (thread != null && thread.isAlive()) return;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					Utils.sleep(20, TimerFragment.this.toString());
					final Activity activity = getActivity();
					if (activity == null) return;
					activity.runOnUiThread(timerTask);
				}
			}
		}, "TimerFragment");
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
}
