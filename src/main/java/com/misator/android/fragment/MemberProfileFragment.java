/*
 * Shows one member's profile: onCreateView inflates the layout, binds the views and starts
 * loadMember, whose HTTP callback fills the views through bindMember. The detached flag is set on
 * detach and on a tap on the background, and it makes a late callback do nothing. The chat, call
 * and free-call buttons each start their own action, and every tap, including one on the
 * background, asks the page by broadcast to hide this fragment.
 */
package com.misator.android.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.whereteam.core.CoreApp;
import com.whereteam.library.util.CacheUtils;
import com.whereteam.library.util.MyBroadcastManager;
import com.whereteam.library.util.Utils;
import com.misator.android.Me;
import com.misator.android.WttApp;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.item.MemberItem;
import com.misator.android.page.HistoryPage;

import mobi.zeeya.android.R;

public class MemberProfileFragment extends Fragment implements View.OnClickListener, Utils.Caller {
    /**
     * Checked in the HTTP callback; while it is true the response is ignored.
     */
    boolean detached = false;
    private CoreApp app = WttApp.getInstance();
    private String memberId;
    private String memberName;
    /**
     * Set only when the member has a phone number; otherwise the call button is hidden.
     */
    private String telNumber;
    private FrameLayout rootView;
    /**
     * Kept so that onDetach can cancel a load still pending.
     */
    private Future<Response<JsonObject>> request;
    protected ImageView thumbnailView;
    protected TextView nameView;
    protected TextView positionView;
    protected Button freecallButton;
    protected Button telButton;
    protected Button chatButton;

    @Override
    public String getAppName() {
        return "MemberProfileFragment";
    }

    /**
     * Chat saves a channel for this member under the member's name and opens the history page for
     * it. Call opens the dialler and does nothing when no dialler exists. Free call sends a local
     * broadcast with the member's id and name. Any other view is the background, which marks the
     * fragment detached so a pending load is ignored.
     */
    @Override
    public void onClick(View view) {
        if (chatButton == view) {
            String channelId = MemberItem.getChannelId(memberId);
            ChannelDbManager dbChannel = new ChannelDbManager(getActivity());
            dbChannel.saveChannel(channelId, memberName);
            Intent intent = new Intent(getActivity(), HistoryPage.class);
            intent.putExtra("channel_id", channelId);
            getActivity().startActivity(intent);
        } else if (telButton == view) {
            try {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telNumber)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else if (freecallButton == view) {
            Intent intent = new Intent("wt.CALLING_NEW_CALL");
            intent.putExtra("member_id", memberId);
            intent.putExtra("member_name", memberName);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else {
            this.detached = true;
        }
        MyBroadcastManager.sendBroadcast(this, new Intent("wt.PAGE_HIDE_FRAGMENT"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (FrameLayout) inflater.inflate(R.layout.fragment_member_profile, container, false);
        // The fields stay null until inject runs, so the listeners must be set after it.
        ButterKnife.inject(this, rootView);
        rootView.setOnClickListener(this);
        freecallButton.setOnClickListener(this);
        telButton.setOnClickListener(this);
        chatButton.setOnClickListener(this);
        loadMember();
        return rootView;
    }

    @Override
    public void onDetach() {
        // Set before cancelling, so a callback that still runs returns at once.
        detached = true;
        if (request != null) {
            request.cancel();
        }
        super.onDetach();
    }

    /**
     * Expects thumbnail, name, position and tel_no as strings in data. setSelected(true) lets the
     * single-line name scroll as a marquee, which repeats 5 times. The chat button is hidden on
     * the user's own profile or when the no_chat argument is true; that argument reads as false
     * when absent. Last, the progress bar is hidden and the member container is shown.
     */
    protected void bindMember(JsonObject data) {
        String thumbnail = data.get("thumbnail").getAsString();
        CacheUtils.invalidate(thumbnail, true);
        DisplayImageOptions options = Utils.getDisplayOptions(R.dimen.profile_thumbnail);
        ImageLoader.getInstance().displayImage(thumbnail, thumbnailView, options);
        nameView.setText(data.get("name").getAsString());
        nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        nameView.setSingleLine(true);
        nameView.setMarqueeRepeatLimit(5);
        nameView.setSelected(true);
        positionView.setText(data.get("position").getAsString());
        if (data.get("tel_no").getAsString().isEmpty()) {
            telButton.setVisibility(View.GONE);
        } else {
            telNumber = data.get("tel_no").getAsString();
            telButton.setText(data.get("tel_no").getAsString() + "  " + Utils.getString(R.string.call_now));
        }
        String meId = Me.getMemberId();
        boolean noChat = getArguments().getBoolean("no_chat");
        if (memberId.equals(meId) || noChat) {
            chatButton.setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
        rootView.findViewById(R.id.member_container).setVisibility(View.VISIBLE);
    }

    /**
     * The arguments must hold member_id; member_name is only the label shown if the request fails.
     * The member is fetched from the API, with the app's pass key sent as a header.
     */
    protected void loadMember() {
        memberId = getArguments().getString("member_id");
        memberName = getArguments().getString("member_name");
        detached = false;
        request = Ion.with(getActivity())
                .load(app.getApiUrl() + "/v1/members/" + memberId)
                .setHeader("pass_key", app.getPassKey())
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> response) {
                        if (detached) {
                            return;
                        }
                        // On failure, only the name from the arguments is shown.
                        if (e != null) {
                            nameView.setText(memberName);
                            Log.e(getAppName(), "onCompleted", e);
                            return;
                        }
                        int HTTP_OK = 200;
                        // Any status other than 200 leaves the views as they are.
                        if (response.getHeaders().code() == HTTP_OK) {
                            JsonObject result = response.getResult();
                            bindMember(result);
                        }
                    }
                });
    }
}
