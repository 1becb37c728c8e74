package com.misator.android.page;

import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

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
            Response<JsonObject> response = Ion.with(page)
                    .load(page.app.getApiUrl() + "/v1/channels/" + Uri.encode(page.channelId) + "/messages")
                    .setHeader("pass_key", page.app.getPassKey())
                    .asJsonObject().withResponse().get();
            if (response.getHeaders().code() != 200) {
                Log.w(HistoryPage.TAG, "history not loaded: HTTP " + response.getHeaders().code());
                return;
            }
            page.messageDbManager.batchInsert(response.getResult().getAsJsonArray("data"));
            page.reloadMessages(true);
        } catch (Exception e) {
            Log.w(HistoryPage.TAG, "history not loaded", e);
        }
    }
}
