/*
 * Robolectric tests drive the chat page's addon menu against a stub server: gallery images, files
 * and locations are attached, addon packets are built directly, and a failed upload is sent again.
 * Each test connects with a pass key and opens a chat page. It taps an addon button to get the
 * intent the page started, hands a picker's answer back with receiveResult, then waits until the
 * stub server holds the sent message and checks the row's status and its click actions. Picked
 * files are written into the cache directory, and fields of sent messages are read back as JSON.
 */
package com.misator.android;

import static android.app.Activity.RESULT_OK;
import static com.misator.android.fragment.MessageAddonFragment.buildPacket;
import static com.misator.android.message.Message.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.misator.android.packet.Packet;
import com.misator.android.page.HistoryPage;
import com.misator.android.page.ImageSelectorPage;
import com.misator.android.page.ImageViewerPage;
import com.misator.android.page.ShareLocationPage;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import mobi.zeeya.android.R;

public class AttachmentTest extends WttTestCase {

    /** Job 11: a captioned gallery image uploads with progress, is sent with its id, opens the viewer; a file opens
     * its download. */
    @Test
    public void sendsImageAndFile() throws Exception {
        connect("key-alice");
        HistoryPage page = chat("##1");
        // The intent returned here is kept as the request, so the selector's result can later be
        // handed back under it.
        Intent request = addon(page, R.id.addon_image);
        ActivityController<ImageSelectorPage> controller = Robolectric.buildActivity(ImageSelectorPage.class, request).setup();
        ImageSelectorPage selector = controller.get();
        // The selector starts its own picker as soon as it opens; answering that with truck.png
        // plays the user choosing the image.
        shadowOf(selector).receiveResult(shadowOf(selector).getNextStartedActivity(), RESULT_OK, picked("truck.png", png()));
        // Recreating the selector checks that it keeps the pick across a configuration change and
        // does not start the picker a second time.
        selector = controller.recreate().get();
        assertNull(shadowOf(selector).getNextStartedActivity());
        ((EditText) selector.findViewById(R.id.image_selector_caption)).setText("my truck");
        selector.findViewById(R.id.image_selector_select).performClick();
        // Rows are collected as they are added because the list may drop or rebind them later, and
        // the upload bar check may succeed on any of them.
        List<View> rows = new ArrayList<>();
        ((ViewGroup) page.findViewById(R.id.message_list)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View list, View row) { rows.add(row); }
            public void onChildViewRemoved(View list, View row) { }
        });
        // The selector's result code and intent reach the page under the original request, as the
        // system would deliver them when the selector finishes.
        shadowOf(page).receiveResult(request, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());

        waitFor("sent", () -> server.messages("##1").size() == 1);
        // The message data carries the uploaded file's id, f1 here, and the caption travels in
        // extra.
        assertEquals("f1", sent(0, "data").getString("id"));
        assertEquals("my truck", sent(0, "extra").getString("caption"));
        // Only a bar that showed progress and is now hidden passes, which shows that the bar
        // followed the upload and was cleared when the upload finished.
        waitFor("upload progress, hidden once done", () -> rows.stream().map(r -> (ProgressBar) r.findViewById(R.id.message_uploadprogress))
                .anyMatch(bar -> bar != null && bar.getProgress() > 0 && bar.getVisibility() == View.GONE));
        View image = content(page, "image", STATUS_SENT);
        waitFor("thumbnail", () -> ((ImageView) image.findViewById(R.id.message_filethumbnail)).getDrawable() != null);
        image.performClick();
        // The viewer is built from the intent that the image tap started; one page in its adapter
        // means it shows just this image.
        ViewPager pager = (ViewPager) Robolectric.buildActivity(ImageViewerPage.class,
                shadowOf(page).getNextStartedActivity()).setup().get().findViewById(R.id.image_pager);
        assertEquals(1, pager.getAdapter().getCount());
        waitFor("full image", () -> ((ImageView) pager.getChildAt(0)).getDrawable() != null);

        Intent file = addon(page, R.id.addon_file);
        // The file addon asks for content of any MIME type.
        assertEquals("*/*", file.getType());
        shadowOf(page).receiveResult(file, RESULT_OK, picked("notes.txt", "ten-four".getBytes()));
        content(page, "file", STATUS_SENT).performClick();
        String download = shadowOf(page).getNextStartedActivity().getDataString();
        // The link that opens on tap must serve the uploaded bytes back.
        assertEquals("ten-four", new String(new URL(download).openStream().readAllBytes()));
    }

    /** Job 12: ShareLocationPage returns my location; its row opens a geo intent and copies it. */
    @Test
    public void sharesLocation() {
        connect("key-alice");
        Location here = new Location("gps");
        here.setLatitude(37.5);
        here.setLongitude(127.25);
        // The shadow returns this fix as the last known GPS location, so the share page has a
        // location without waiting for updates.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(here.getProvider(), here);
        HistoryPage page = chat("##1");
        Intent request = addon(page, R.id.addon_location);
        ShareLocationPage map = Robolectric.buildActivity(ShareLocationPage.class, request).setup().get();
        // Idling the main looper lets the share page load the location before accept is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(map).clickMenuItem(R.id.menu_accept);
        shadowOf(page).receiveResult(request, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

        waitFor("sent", () -> server.messages("##1").size() == 1);
        // Coordinates are sent longitude first, so 127.25 comes before 37.5.
        assertTrue(server.messages("##1").get(0).get("data").getAsString().contains("[127.25,37.5]"));
        View text = content(page, "location", STATUS_SENT);
        // With a German default locale the geo URI must still use dots, as in 37.500000 and not
        // 37,500000.
        Locale.setDefault(Locale.GERMANY);
        text.performClick();
        assertTrue(shadowOf(page).getNextStartedActivity().getDataString().startsWith("geo:37.500000,127.250000"));
        // A location from another member checks that a received row opens the same geo intent.
        new Peer("key-bob").emit("message", json("msg_id", "untitled", "channel_id", "##1", "type", "location",
                "data", "{\"loc\":{\"coordinates\":[127.25,37.5]}}"));
        // In the received row the tappable line sits one level deeper, as the first child of the
        // content's second child.
        ViewGroup line = (ViewGroup) ((ViewGroup) content(page, "location", STATUS_RECEIVED)).getChildAt(1);
        line.getChildAt(0).performClick();
        assertTrue(shadowOf(page).getNextStartedActivity().getDataString().startsWith("geo:37.500000,127.250000"));
        text.performLongClick();
        waitFor("options", () -> getLatestAlertDialog() != null);
        // The second long-press option copies the location as latitude,longitude with six
        // decimals, followed by "(Location)".
        shadowOf(getLatestAlertDialog()).clickOnItem(1);
        assertEquals("37.500000,127.250000 (Location)", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** buildPacket: a file keeps its name; images are copied unnamed, captioned; video is typed; unknown codes give null. */
    @Test
    public void buildsAddonPackets() throws Exception {
        // Code 101 builds a file packet: the picked file's name and its URI are kept as they are.
        Intent picked = picked("notes.txt", "ten-four".getBytes()).putExtra("caption", "hi");
        JSONObject data = new JSONObject(buildPacket(101, picked, "##1").getString("data"));
        assertEquals("notes.txt", data.getString("name"));
        assertEquals(picked.getDataString(), data.getString("file_path"));

        // Code 103 copies tmp.jpg from the media directory rather than the picked file, so PNG
        // bytes are placed there first; code 102 copies the picked file itself.
        Files.write(Files.createDirectories(Paths.get(app.getMediaDir())).resolve("tmp.jpg"), png());
        for (int code : new int[]{102, 103}) {
            Packet packet = buildPacket(code, picked, "##1");
            data = new JSONObject(packet.getString("data"));
            File copy = new File(Uri.parse(data.getString("file_path")).getPath());
            // Both image codes write their copy directly into the media directory.
            assertEquals(new File(app.getMediaDir()), copy.getParentFile());
            assertArrayEquals(code == 102 ? "ten-four".getBytes() : png(), Files.readAllBytes(copy.toPath()));
            assertEquals("", data.getString("name"));
            assertEquals("image", packet.getString("type"));
            assertEquals("hi", new JSONObject(packet.getString("extra")).getString("caption"));
        }
        // Code 106 yields a packet typed video; code 105 yields null.
        assertEquals("video", buildPacket(106, picked, "##1").getString("type"));
        assertNull(buildPacket(105, picked, "##1"));
    }

    /** A failed upload shows UPLOAD_FAILED and offers re-upload, which sends the file. */
    @Test
    public void failedUploadOffersReupload() throws Exception {
        connect("key-alice");
        HistoryPage page = chat("##1");
        // gone.txt is not created yet, so the upload fails and the row shows STATUS_UPLOAD_FAILED.
        File doc = new File(app.getCacheDir(), "gone.txt");
        shadowOf(page).receiveResult(addon(page, R.id.addon_file), RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        // The status is matched on the content view; the exclamation button sits on its parent
        // row.
        View row = (View) content(page, "file", STATUS_UPLOAD_FAILED).getParent();
        row.findViewById(R.id.message_exclamation_btn).performClick();
        waitFor("options", () -> getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.reupload), shadowOf(getLatestAlertDialog()).getItems()[0]);
        // The file is written only now, so the re-upload picked from the first option has bytes to
        // send.
        Files.write(doc.toPath(), "ten-four".getBytes());
        shadowOf(getLatestAlertDialog()).clickOnItem(0);
        waitFor("sent", () -> server.messages("##1").size() == 1);
        assertEquals("f1", sent(0, "data").getString("id"));
    }

    /** Taps the addon menu's button; the intent it starts for a result. */
    private static Intent addon(HistoryPage page, int button) {
        page.findViewById(R.id.message_addon_btn).performClick();
        // Idling lets the addon menu finish appearing before its button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        page.findViewById(button).performClick();
        return shadowOf(page).getNextStartedActivity();
    }

    /** A picker's answer: a file written with these bytes. */
    private Intent picked(String name, byte[] bytes) throws Exception {
        // Files.write overwrites any earlier file of that name; the intent carries the file's URI
        // as its data, as a picker's answer would.
        return new Intent().setData(Uri.fromFile(Files.write(app.getCacheDir().toPath().resolve(name), bytes).toFile()));
    }

    private JSONObject sent(int i, String key) throws Exception {
        // The named field of a stored message holds JSON as a string, so it is parsed again.
        return new JSONObject(server.messages("##1").get(i).get(key).getAsString());
    }

    private static byte[] png() throws Exception {
        // Reads real PNG bytes from the stub server's data folder, resolved against the working
        // directory.
        return Files.readAllBytes(Paths.get("stubs/server/data/member.png"));
    }
}
