/*
 * Offers a menu of attachment sources (file, gallery image, camera, location and video) and turns
 * what the user picks into an outgoing message packet. Each button starts an activity for result
 * on the host activity, so the result comes back to the host rather than to this fragment. The
 * static buildPacket takes that request code and result data, plus a channel id, and builds the
 * packet, so the request codes join the two halves. Every tap, including one on the background,
 * also broadcasts a request to hide this fragment.
 */
package com.misator.android.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.whereteam.core.CoreApp;
import com.whereteam.library.util.FileUtils;
import com.whereteam.library.util.MyBroadcastManager;
import com.whereteam.library.util.Utils;
import com.misator.android.WttApp;
import com.misator.android.item.LocationItem;
import com.misator.android.message.Message;
import com.misator.android.packet.Packet;
import com.misator.android.page.ImageSelectorPage;
import com.misator.android.page.ShareLocationPage;

import mobi.zeeya.android.R;

import org.json.JSONObject;

public class MessageAddonFragment extends Fragment implements View.OnClickListener, Utils.Caller {
    /**
     * Request codes given to startActivityForResult and matched again in buildPacket; the image
     * and camera pickers also send their values as a literal request_code extra.
     */
    public static int REQUEST_FILE = 101;
    public static int REQUEST_IMAGE = 102;
    public static int REQUEST_CAMERA = 103;
    public static int REQUEST_LOCATION = 104;
    public static int REQUEST_VIDEO = 106;
    private static CoreApp app = WttApp.getInstance();
    private Activity activity;
    protected Button fileButton;
    protected Button imageButton;
    protected Button cameraButton;
    protected Button locationButton;
    protected Button videoButton;

    /**
     * Returns null for any request code not listed here. data must be non-null for every listed
     * code, camera included, because the caption extra is read from it. Image and camera picks are
     * copied into the media directory and sent with an empty name, and a caption, when present,
     * goes into extra as {"caption": ...}. Files and videos keep their content URI, with its last
     * path segment as the name. The type is image for gallery and camera, video for video, and
     * file otherwise.
     */
    public static Packet buildPacket(int requestCode, Intent data, String channelId) {
        Packet packet = null;
        JSONObject extra = null;
        if (REQUEST_FILE == requestCode
                || REQUEST_IMAGE == requestCode
                || REQUEST_CAMERA == requestCode
                || REQUEST_VIDEO == requestCode) {
            String filePath, fileName = null;
            if (REQUEST_CAMERA == requestCode) {
                // The camera result is always read from tmp.jpg in the media directory, not from a
                // URI in the returned intent.
                filePath = "file://" + app.getMediaDir() + "tmp.jpg";
            } else {
                filePath = data.getData().toString();
                fileName = data.getData().getLastPathSegment();
            }
            if (REQUEST_IMAGE == requestCode || REQUEST_CAMERA == requestCode) {
                filePath = FileUtils.copyToDir(filePath, app.getMediaDir());
                fileName = "";
                String caption = data.getStringExtra("caption");
                if (caption != null) {
                    try {
                        JSONObject captionJson = new JSONObject();
                        captionJson.put("caption", caption);
                        extra = captionJson;
                    } catch (Exception e) {
                    }
                }
            }
            Log.w("MessageAddonFragment", filePath);
            Packet msgData = new Packet();
            msgData.put("file_path", filePath);
            msgData.put("name", fileName);
            String msgType = Message.TYPE_FILE;
            if (REQUEST_IMAGE == requestCode || REQUEST_CAMERA == requestCode) {
                msgType = Message.TYPE_IMAGE;
            } else if (REQUEST_VIDEO == requestCode) {
                msgType = Message.TYPE_VIDEO;
            }

            packet = Packet.packingUp(app, msgType, msgData.toString(), channelId, extra);
            Log.i("MessageAddonFragment", packet.toString());
        } else if (REQUEST_LOCATION == requestCode) {
            // Missing coordinates default to 0.
            double lat = data.getDoubleExtra("lat", 0);
            double lng = data.getDoubleExtra("lng", 0);
            String locationName = data.getStringExtra("title");


            LocationItem item = LocationItem.newLocation(lat, lng);
            item.setTitle(locationName);
            packet = Packet.packingUp(app, Message.TYPE_LOCATION, item.toString(), channelId);
            Log.w("MessageAddonFragment", packet.toString());
        }
        return packet;
    }

    @Override
    public String getAppName() {
        return "MessageAddonFragment";
    }

    @Override
    public void onClick(View view) {
        if (fileButton == view) {
            openFilePicker();
        } else if (imageButton == view) {
            openImagePicker();
        } else if (cameraButton == view) {
            openCamera();
        } else if (locationButton == view) {
            openLocationShare();
        } else if (videoButton == view) {
            openVideoCapture();
        }
        // Sent after every tap, so the menu hides whether or not a picker was started.
        MyBroadcastManager.sendBroadcast(this, new Intent("wt.PAGE_HIDE_FRAGMENT"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because the picker methods start their activities through it.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_message_addon, container, false);
        ButterKnife.inject(this, rootView);
        rootView.setOnClickListener(this);
        fileButton.setOnClickListener(this);
        imageButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        locationButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);

        // The host activity must implement FragmentCaller; the returned array is applied as left,
        // top, right and bottom padding.
        FragmentCaller caller = (FragmentCaller) activity;
        int[] paddings = caller.getFragmentPadding(this);
        rootView.setPadding(paddings[0], paddings[1], paddings[2], paddings[3]);
        return rootView;
    }

    /**
     * Opens the same ImageSelectorPage as openImagePicker; the request_code extra, equal to
     * REQUEST_CAMERA, is the only difference.
     */
    protected void openCamera() {
        Intent intent = new Intent(activity, ImageSelectorPage.class);
        intent.putExtra("request_code", 103);
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Asks any installed app for an openable file of any MIME type; when none exists, the
     * please_install_fileman toast is shown.
     */
    protected void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, REQUEST_FILE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.please_install_fileman,
                    Toast.LENGTH_LONG).show();
        }
    }

    protected void openImagePicker() {
        Intent intent = new Intent(activity, ImageSelectorPage.class);
        intent.putExtra("request_code", 102);
        activity.startActivityForResult(intent, REQUEST_IMAGE);
    }

    /**
     * The result, which buildPacket reads as the lat, lng and title extras, returns to the host
     * with REQUEST_LOCATION.
     */
    protected void openLocationShare() {
        Intent intent = new Intent(getActivity(), ShareLocationPage.class);
        activity.startActivityForResult(intent, REQUEST_LOCATION);
    }

    /**
     * When no app can capture video, the please_install_camera toast is shown instead.
     */
    protected void openVideoCapture() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        try {
            activity.startActivityForResult(intent, REQUEST_VIDEO);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.please_install_camera, Toast.LENGTH_SHORT).show();
        }
    }
}
