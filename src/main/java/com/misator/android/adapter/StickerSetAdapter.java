/*
 * Lists sticker sets as rows with a thumbnail, a name and a publisher. The adapter starts empty.
 * parseStickerSets appends the entries of the "data" array of a JSON result, converted with
 * StickerSetItem.fromJson. The caller must then notify the list. getView binds each row through a
 * ButterKnife ViewHolder and loads the thumbnail URL with the shared ImageLoader.
 */
package com.misator.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.misator.android.item.StickerSetItem;

import java.util.ArrayList;

import mobi.zeeya.android.R;

public class StickerSetAdapter extends BaseAdapter {

    private static final ImageLoader imageLoader = ImageLoader.getInstance();
    protected Context context;
    private ArrayList<StickerSetItem> stickerSets;

    public StickerSetAdapter(Context context) {
        this.context = context;
        // Empty until parseStickerSets runs, so getCount is 0 at first.
        this.stickerSets = new ArrayList<StickerSetItem>();
    }

    @Override
    public int getCount() {
        return stickerSets.size();
    }

    @Override
    public Object getItem(int i) {
        return getStickerSet(i);
    }

    public StickerSetItem getStickerSet(int i) {
        return stickerSets.get(i);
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
            view = LayoutInflater.from(this.context).inflate(R.layout.item_stickerset, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }

        StickerSetItem set = getStickerSet(i);
        holder.name.setText(set.name);
        holder.publisher.setText(set.publisher);
        // Uses the loader's default display options, unlike the other adapters, which pass their
        // own.
        imageLoader.displayImage(set.getThumbnailUrl(), holder.thumbnail);

        return view;
    }

    /**
     * Appends without clearing, so passing the same result twice lists each set twice. It does not
     * notify the list.
     */
    public void parseStickerSets(JsonObject result) {
        // Any error, such as no "data" array or a bad entry, is printed and stops the loop. Sets
        // added before it stay in the list.
        try {
            JsonArray sets = result.getAsJsonArray("data");
            for (JsonElement set : sets) {
                stickerSets.add(StickerSetItem.fromJson(set));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static class ViewHolder {
        ImageView thumbnail;
        TextView name;
        TextView publisher;

        ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
