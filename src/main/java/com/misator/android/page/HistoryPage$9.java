package com.misator.android.page;

import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

/**
 * Fetches the channel's history from the API into the store, then reloads the list. Runs in the
 * background.
 */
class HistoryPage$9 implements Runnable {
    final HistoryPage page;

    HistoryPage$9(HistoryPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        try {
            JsonObject result = Ion.with(page)
                    .load(page.app.getApiUrl() + "/v1/channels/" + Uri.encode(page.channelId) + "/messages")
                    .setHeader("pass_key", page.app.getPassKey())
                    .asJsonObject().get();
            page.messageDbManager.batchInsert(result.getAsJsonArray("data"));
            page.reloadMessages(true);
        } catch (Exception e) {
            Log.w(HistoryPage.TAG, "history not loaded", e);
        }
    }
}
