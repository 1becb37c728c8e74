package com.whereteam.core.networking;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

/**
 * Callback of an API request: an HTTP 200 answer goes to onResultOK, a request the user cancelled
 * is dropped, and any other outcome is logged and shown as a toast on the activity.
 */
public class HttpApiCallback implements FutureCallback<Response<JsonObject>> {
    private Activity activity;
    private boolean userCancel;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setUserCancel(boolean userCancel) {
        this.userCancel = userCancel;
    }

    @Override
    public void onCompleted(Exception e, Response<JsonObject> result) {
        if (userCancel) return;
        if (e == null && result != null) e = result.getException();
        int code = result != null && result.getHeaders() != null ? result.getHeaders().code() : 0;
        if (e == null && code == 200) {
            onResultOK(result.getResult());
            return;
        }
        String message = e == null ? "HTTP " + code : e.getMessage() != null ? e.getMessage() : e.toString();
        Log.w("HttpApiCallback", "request failed: " + message, e);
        if (activity != null) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Receives the JSON body of a 200 answer.
     */
    public void onResultOK(JsonObject json) {
    }
}
