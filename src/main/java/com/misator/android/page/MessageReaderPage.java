/*
 * Shows the message from MessageDbManager above a list of the names of members who read it,
 * fetched from the API with Ion. The list stays empty until the callback's onResultOK runs.
 */
package com.misator.android.page;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.misator.android.db.MessageDbManager;
import com.misator.android.message.BaseMessage;
import com.whereteam.core.networking.HttpApiCallback;

import java.util.ArrayList;
import java.util.List;

import mobi.zeeya.android.R;

/**
 * One message ("msg_id"), shown disabled, and the members who read it, from the API.
 */
public class MessageReaderPage extends BasePage {
    protected static String TAG = "MessageReaderPage";

    protected String msgId;
    protected ListView readerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTag = TAG;
        setContentView(R.layout.page_message_reader);
        msgId = getIntent().getStringExtra("msg_id");
        readerList = (ListView) findViewById(R.id.reader_list);

        BaseMessage message = new MessageDbManager(this).getItem(msgId);
        // A message missing from the database is not shown, but the reader list is still
        // requested.
        if (message != null) {
            // disable() runs before createView, so the view is built from the disabled message.
            message.disable();
            ((ViewGroup) findViewById(R.id.message_container)).addView(message.createView());
        }

        HttpApiCallback callback = new HttpApiCallback() {
            @Override
            public void onResultOK(JsonObject json) {
                List<String> names = new ArrayList<>();
                // Each entry of "data" must be an object with a "name" string; the names are
                // listed in the order received.
                for (JsonElement reader : json.getAsJsonArray("data")) {
                    names.add(reader.getAsJsonObject().get("name").getAsString());
                }
                readerList.setAdapter(new ArrayAdapter<>(MessageReaderPage.this, android.R.layout.simple_list_item_1, names));
            }
        };
        callback.setActivity(this);
        Ion.with(this)
                .load(app.getApiUrl() + "/v1/messages/" + msgId + "/readers")
                .setHeader("pass_key", app.getPassKey())
                .asJsonObject()
                .withResponse()
                .setCallback(callback);
    }

    @Override
    protected void onResume() {
        currentPage = TAG;
        super.onResume();
    }
}
