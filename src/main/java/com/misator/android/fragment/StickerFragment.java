/*
 * Shows a sticker picker made of a bar of set buttons above a grid of stickers. The bar has a
 * history button, then one button per subdirectory of the app's "sticker" files folder, then an
 * "addmore" button. Clicking a set button highlights it and refills the grid from the sticker
 * database history or from that set's thumbnail folder, while "addmore" opens StickerSetListPage
 * instead. A grid pick broadcasts wt.PAGE_HIDE_FRAGMENT and wt.STICKER_SELECT with the item's id
 * text, and a click on the root view only hides. onCreate has to run before onCreateView because
 * it sets activity and stickerDir.
 */
package com.misator.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.whereteam.core.db.StickerDbManager;
import com.whereteam.library.NaturalOrderComparator;
import com.whereteam.library.util.MyBroadcastManager;
import com.whereteam.library.util.Utils;
import com.whereteam.library.util.Utils.Caller;
import com.misator.android.adapter.StickerAdapter;
import com.misator.android.page.StickerSetListPage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mobi.zeeya.android.R;

public class StickerFragment extends Fragment implements OnClickListener, Caller {

	private Activity activity;
	private ImageLoader imageLoader;
	
	protected GridView stickerGrid;
	
	protected LinearLayout stickerSetBar;
	
	private View rootView;

	@Override
	public void onClick(View v) {
		MyBroadcastManager.sendBroadcast(this, new Intent("wt.PAGE_HIDE_FRAGMENT"));
	}
	
	/**
	 * Shared by every bar button: it resets all backgrounds to the plain set drawable and then
	 * marks the clicked one, so exactly one button shows as selected.
	 */
	private OnClickListener itemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			for (int i = 0; i < stickerSetBar.getChildCount(); i++) {
				stickerSetBar.getChildAt(i).setBackgroundResource(R.drawable.sticker_set);
			}
			v.setBackgroundResource(R.drawable.sticker_set_selected);
			// Every button gets a String tag in addStickerSetViews: "history", a set folder name,
			// or "addmore".
			String stickerId = (String) v.getTag();
			if (stickerId.equals("addmore")) {
				Intent intent = new Intent(getActivity(), StickerSetListPage.class);
				startActivity(intent);
				MyBroadcastManager.sendBroadcast(StickerFragment.this, new Intent("wt.PAGE_HIDE_FRAGMENT"));
			} else {
				loadStickers(stickerId);
			}
		}
	};
	
	/**
	 * Ends with "/", so loadStickers appends a set id directly, as in
	 * <filesDir>/sticker/cats/thumbnail.
	 */
	private String stickerDir;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		imageLoader = ImageLoader.getInstance();
		stickerDir = activity.getFilesDir() + "/sticker/";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_sticker, container, false);
		// A click that reaches the root view, outside the bar and grid, runs onClick and only
		// hides the fragment.
		rootView.setOnClickListener(this);
		ButterKnife.inject(this, rootView);
        ViewGroup.LayoutParams params = stickerGrid.getLayoutParams();
        // The grid height is 30% of the display height; a 1920 px tall display gives 576 px.
        params.height = (int)(activity.getWindowManager().getDefaultDisplay().getHeight() * 0.3);
        stickerGrid.setLayoutParams(params);
		stickerGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
				// The sticker id is the trimmed text of the TextView with id R.id.id inside the
				// tapped item view.
				String text = ((TextView) v.findViewById(R.id.id)).getText().toString().trim();
				MyBroadcastManager.sendBroadcast(StickerFragment.this, new Intent("wt.PAGE_HIDE_FRAGMENT"));
				MyBroadcastManager.sendBroadcast(StickerFragment.this, new Intent("wt.STICKER_SELECT").putExtra("sticker_id", text));
			}
		});
		ButterKnife.inject(this, rootView);
		addStickerSetViews();
		// Starts on history, matching the history button that addStickerSetViews creates with the
		// selected background.
		loadStickers("history");

        // The host activity has to implement FragmentCaller, or this cast throws
        // ClassCastException; the four values are left, top, right and bottom padding.
        int[] r = ((FragmentCaller) activity).getFragmentPadding(StickerFragment.this);
        rootView.setPadding(r[0], r[1], r[2], r[3]);
		return rootView;
	}
	
	private void addStickerSetViews() {
		// One params object is shared by all buttons: 32 dp square with 4 dp on each side.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dpToPx(32), Utils.dpToPx(32));
		int padding = Utils.dpToPx(4);
		params.setMargins(padding, padding, padding, padding);
		ImageView historySet = new ImageView(getActivity());
		historySet.setTag("history");
		historySet.setScaleType(ScaleType.FIT_CENTER);
		historySet.setLayoutParams(params);
		historySet.setBackgroundResource(R.drawable.sticker_set_selected);
		historySet.setImageResource(R.drawable.stickerset_time);
		historySet.setOnClickListener(itemClickListener);
		stickerSetBar.addView(historySet);
		// listFiles returns null when the folder is missing or unreadable, and then the bar holds
		// only history and addmore; its order is not defined.
		File[] files = new File(stickerDir).listFiles();
		if (files != null) {
			for (File file : files) {
				Log.w("StickerFragment", file.getAbsolutePath());
				if (file.isDirectory()) {
					ImageView setImg = new ImageView(getActivity());
					setImg.setTag(file.getName());
					setImg.setScaleType(ScaleType.FIT_CENTER);
					setImg.setLayoutParams(params);
					setImg.setBackgroundResource(R.drawable.sticker_set);
					imageLoader.displayImage("file://" + file.getAbsolutePath() + "/icon.png", setImg);
					setImg.setOnClickListener(itemClickListener);
					stickerSetBar.addView(setImg);
				}
			}
		}
		ImageView addMoreSet = new ImageView(getActivity());
		addMoreSet.setTag("addmore");
		addMoreSet.setScaleType(ScaleType.FIT_CENTER);
		addMoreSet.setLayoutParams(params);
		addMoreSet.setBackgroundResource(R.drawable.sticker_set);
		addMoreSet.setImageResource(R.drawable.stickerset_more);
		addMoreSet.setOnClickListener(itemClickListener);
		stickerSetBar.addView(addMoreSet);
	}
	
	protected void loadStickers(String stickerId) {
		Log.w("StickerFragment", stickerId);
		ArrayList<String> ids = new ArrayList<String>();
		if (stickerId.equals("history")) {
			// History ids come straight from the sticker database.
			StickerDbManager db = new StickerDbManager(getActivity());
			ids = db.getHistory();
		} else {
			// A set folder without a readable thumbnail folder gives an empty grid.
			File[] thumbnails = new File(stickerDir + stickerId + "/thumbnail").listFiles();
			List<File> files = thumbnails == null ? new ArrayList<File>() : Arrays.asList(thumbnails);
			// Arrays.asList gives a fixed-size list, which Collections.sort can still reorder in
			// place.
			Collections.sort(files, new NaturalOrderComparator());
			for (File file : files) {
				// Each id is the set id, "_" and the file name with ".png" removed, so set "cats"
				// and file "3.png" give "cats_3".
				ids.add(stickerId + "_" + file.getName().replace(".png", ""));
			}
		}
		StickerAdapter stickerCursorAdapter = new StickerAdapter(getActivity(), ids);
		// A fresh adapter replaces the previous one on every set change.
		stickerGrid.setAdapter(stickerCursorAdapter);
	}
	
	@Override
	public String getAppName() {
		return "StickerFragment";
	}
	
}
