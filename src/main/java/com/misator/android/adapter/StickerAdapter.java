/*
 * Shows the stickers named in a given list as thumbnails read from the app's files directory. Each
 * name is split on "_" to build the thumbnail's file URI, which the shared ImageLoader then loads.
 * The adapter keeps the caller's list as given, so changes the caller makes later show after a
 * data-set notification.
 */
package com.misator.android.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.misator.android.WttApp;

import java.util.ArrayList;

import mobi.zeeya.android.R;

public class StickerAdapter extends BaseAdapter {
    /**
     * Cached in memory and on disk, with no scaling, so thumbnails show at the file's own size.
     */
    DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.NONE)
            .build();
    /**
     * ImageLoader.getInstance() is one shared instance, so every sticker adapter uses the same
     * loader and caches.
     */
    private static final ImageLoader imageLoader = ImageLoader.getInstance();
    private ArrayList<String> stickers;
    protected FragmentActivity activity;

    public StickerAdapter(FragmentActivity activity, ArrayList<String> stickers) {
        this.activity = activity;
        this.stickers = stickers;
    }

    @Override
    public int getCount() {
        return stickers.size();
    }

    @Override
    public Object getItem(int i) {
        return getSticker(i);
    }

    public String getSticker(int i) {
        return stickers.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view != null)
            holder = (ViewHolder) view.getTag();
        else {
            view = LayoutInflater.from(activity).inflate(R.layout.sticker_thumbnail, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }

        String sticker = getSticker(i);
        // The grid's click reads the sticker id from this text.
        ((TextView) view.findViewById(R.id.id)).setText(sticker);
        // A name needs at least one "_". "set1_img" gives .../sticker/set1/thumbnail/img.png,
        // "set1_img_2" gives .../thumbnail/img_2.png, and any fourth part or later is dropped.
        String[] stickerParts = sticker.split("_");

        //Sticker file Uri
        String stickerUri = "file://" + WttApp.getInstance().getFilesDir();
        stickerUri += "/sticker/" + stickerParts[0] + "/thumbnail/" + stickerParts[1];
        if (stickerParts.length == 3)
            stickerUri += "_" + stickerParts[2];
        stickerUri += ".png";
        imageLoader.displayImage(stickerUri, holder.stickerThumbnail, displayOptions);
        return view;
    }


    static class ViewHolder {
        ImageView stickerThumbnail;

        ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
