/*
 * Lists sticker sets from the API in a ListFragment that fills the activity's whole content.
 * Tapping a row opens StickerSetDetailPage with that set's id. The fragment reloads on every
 * resume and cancels its pending request on pause. It passes its paused flag to the callback the
 * same way the detail page does.
 */
package com.misator.android.page;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.whereteam.core.CoreApp;
import com.whereteam.core.networking.HttpApiCallback;
import com.misator.android.adapter.StickerSetAdapter;
import com.misator.android.item.StickerSetItem;

public class StickerSetListPage extends BasePage {
    public static String tag = "StickerSetListPage";

    /**
     * Static so the framework can create the fragment again without an outer instance.
     */
    public static class StickerSetListFragment extends ListFragment {
        CoreApp app = CoreApp.getInstance();

        /**
         * Each OK response builds a new adapter, replacing whatever list was shown.
         */
        private HttpApiCallback callback = new HttpApiCallback() {
            @Override
            public void onResultOK(JsonObject json) {
                // An empty "data" array still produces an empty adapter, which replaces any
                // previously shown list.
                StickerSetAdapter stickerAdapter = new StickerSetAdapter(StickerSetListFragment.this.getActivity());
                stickerAdapter.parseStickerSets(json);
                setListAdapter(stickerAdapter);
            }

            @Override
            public void onCompleted(Exception e, Response<JsonObject> result) {
                setActivity(StickerSetListFragment.this.getActivity());
                // Tells the base callback whether the fragment was paused while the request was
                // pending.
                setUserCancel(paused);
                super.onCompleted(e, result);
            }
        };

        boolean paused;
        private Future<Response<JsonObject>> requestFuture;

        @Override
        public void onResume() {
            super.onResume();
            loadStickerSets();
        }

        @Override
        public void onPause() {
            super.onPause();
            paused = true;
            if (requestFuture != null)
                requestFuture.cancel();
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // The cast assumes the adapter holds StickerSetItem rows.
            StickerSetItem item = (StickerSetItem)l.getItemAtPosition(position);
            // Checked only when assertions are enabled.
            assert (item != null);
            Log.i(tag, item.id);
            Intent intent = new Intent(getActivity(), StickerSetDetailPage.class);
            // Same extra key that StickerSetDetailPage reads in onCreate.
            intent.putExtra("stickerset_id", item.id);
            startActivity(intent);
        }

        protected void loadStickerSets()
        {
            // Reset before each request so a response after resuming is not taken as cancelled.
            paused = false;
            requestFuture = Ion.with(this)
                    .load(app.getApiUrl() + "/v1/sticker_sets")
                    .setHeader("pass_key", app.getPassKey())
                    .asJsonObject()
                    .withResponse()
                    .setCallback(callback);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void init() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTag = tag;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // No layout is set; the fragment is placed straight into the content view. Replace, rather
        // than add, swaps out any fragment restored after the activity is recreated instead of
        // stacking a second one.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        StickerSetListFragment fragmentInstance = new StickerSetListFragment();
        transaction.replace(android.R.id.content, fragmentInstance);
        transaction.commit();
    }

    @Override
    protected void onResume() {
        // currentPage is set before the base onResume runs.
        currentPage = tag;
        super.onResume();
    }
}
