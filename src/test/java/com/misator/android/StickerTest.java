/*
 * Tests the sticker feature end to end against the stub server: picking and sending a sticker from
 * the chat page's picker, installing a set through the list and detail pages, the order and images
 * of a set's grid, and FileUtils.unzip on a good and a truncated archive. Each test signs in with
 * connect and opens the chat with chat from WttTestCase, whose waitFor drives the main looper
 * until the server or the views reach the expected state. Sets are placed on disk by install,
 * which copies the stub server's files, so the picker finds them without a download.
 */
package com.misator.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.misator.android.adapter.StickerAdapter;
import com.misator.android.message.Message;
import com.misator.android.page.HistoryPage;
import com.misator.android.page.StickerSetDetailPage;
import com.misator.android.page.StickerSetListPage;
import com.whereteam.library.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

import mobi.zeeya.android.R;

public class StickerTest extends WttTestCase {

    /** Job 9: a sticker tapped in the picker is sent, its row shows it, it enters the history. */
    @Test
    public void sendsSticker() throws Exception {
        connect("key-alice");
        install("animals");
        HistoryPage page = chat("##1");
        GridView grid = picker(page);
        // Each button in the set bar carries its set id as its tag, so findViewWithTag picks the
        // set whose grid is shown.
        page.findViewById(R.id.stickerset_bar).findViewWithTag("animals").performClick();
        // Clicks the third cell (position 2, id 2), built fresh from the adapter; the assertion
        // below expects this cell to be animals_10.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);

        // The server is expected to hold exactly one message in ##1 once the sticker is sent.
        waitFor("sent", () -> server.messages("##1").size() == 1);
        assertEquals("{\"sticker_id\":\"animals_10\"}", server.messages("##1").get(0).get("data").getAsString());
        // content waits until a sticker row in sent status is listed and returns its last child,
        // expected to be an ImageView.
        ImageView sticker = (ImageView) content(page, "sticker", Message.STATUS_SENT);
        waitFor("sticker image", () -> sticker.getDrawable() != null);
        // Reopening the picker rebuilds it; its position 0 is expected to hold the sticker just
        // sent, which is how entering the history is checked.
        assertEquals("animals_10", ((StickerAdapter) picker(page).getAdapter()).getSticker(0));
    }

    /** Job 10: "add more" lists the sets; the detail page installs one; its button joins the picker. */
    @Test
    public void installsStickerSet() {
        connect("key-alice");
        HistoryPage page = chat("##1");
        picker(page);
        page.findViewById(R.id.stickerset_bar).findViewWithTag("addmore").performClick();
        // Robolectric records the started activity instead of launching it, so the test builds the
        // list page from that intent itself.
        Intent intent = shadowOf(page).getNextStartedActivity();
        StickerSetListPage list = Robolectric.buildActivity(StickerSetListPage.class, intent).setup().get();
        ListView sets = (ListView) list.findViewById(android.R.id.list);
        // The stub server offers two sets; position 1 below is expected to be the one named Faces.
        waitFor("sets", () -> sets.getCount() == 2);
        sets.performItemClick(null, 1, 1);
        intent = shadowOf(list).getNextStartedActivity();
        StickerSetDetailPage detail = Robolectric.buildActivity(StickerSetDetailPage.class, intent).setup().get();
        TextView name = (TextView) detail.findViewById(R.id.stickerdetail_name);
        waitFor("set", () -> name.getText().toString().equals("Faces"));
        detail.findViewById(R.id.stickerdetail_downlaod_btn).performClick();

        // The detail page finishes once the set is installed, which the file check below then
        // confirms.
        waitFor("installed", detail::isFinishing);
        assertTrue(new File(app.getFilesDir(), "sticker/faces/icon.png").isFile());
        // Opening the picker again rebuilds the set bar, so the new set's button should appear.
        picker(page);
        assertNotNull(page.findViewById(R.id.stickerset_bar).findViewWithTag("faces"));
    }

    /** A set's grid lists "<set>_<name>" ids in natural order, each showing its file. */
    @Test
    public void gridMapsIdsToFilesInNaturalOrder() throws Exception {
        connect("key-alice");
        install("faces");
        // An empty set directory: its grid should list nothing, as the last assertion checks.
        new File(app.getFilesDir(), "sticker/new").mkdirs();
        HistoryPage page = chat("##1");
        GridView grid = picker(page);
        page.findViewById(R.id.stickerset_bar).findViewWithTag("faces").performClick();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            ids.add(((TextView) cell.findViewById(R.id.id)).getText().toString());
            // Thumbnails load after the cell is built, so each one is awaited before the next
            // cell.
            waitFor("thumbnail", () -> ((ImageView) cell.findViewById(R.id.sticker_thumbnail)).getDrawable() != null);
        }
        // Natural order puts faces_10 after faces_2; plain string order would put it first.
        assertEquals(List.of("faces_1", "faces_2", "faces_10"), ids);
        page.findViewById(R.id.stickerset_bar).findViewWithTag("new").performClick();
        assertEquals(0, grid.getCount());
    }

    /** unzip installs a set's files; a broken zip leaves nothing behind. */
    @Test
    public void unzipInstallsSet() throws Exception {
        File zip = new File(app.getCacheDir(), "s.zip"), dir = new File(app.getFilesDir(), "sticker/s");
        // Seeded random bytes are the same on every run and barely compress, so the archive
        // exceeds 5000 bytes and cutting it to 2500 leaves the entry incomplete.
        byte[] png = new byte[5000];
        new Random(1).nextBytes(png);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("thumbnail/2.png"));
            z.write(png);
        }
        FileUtils.unzip(zip, dir);
        assertArrayEquals(png, Files.readAllBytes(new File(dir, "thumbnail/2.png").toPath()));

        Files.write(zip.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), 2500));
        File broken = new File(app.getFilesDir(), "sticker/t");
        FileUtils.unzip(zip, broken);
        // unzip is expected to remove whatever it wrote into the target directory when the archive
        // fails.
        assertFalse(broken.exists());
    }

    /** Opens the sticker panel; its grid. */
    private static GridView picker(HistoryPage page) {
        page.findViewById(R.id.message_sticker_btn).performClick();
        // Idling runs the work the click posted to the main looper, so the grid exists when it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (GridView) page.findViewById(R.id.sticker_grid);
    }

    /** Installs the server's set under files/sticker/<id>/. */
    private void install(String id) throws Exception {
        // src is resolved against the working directory; dst is files/sticker/<id> in app storage.
        Path src = Paths.get("stubs/server/data/sticker", id), dst = app.getFilesDir().toPath().resolve("sticker/" + id);
        Files.createDirectories(dst.getParent());
        try (Stream<Path> files = Files.walk(src)) {
            // Files.walk yields src first, which relativizes to an empty path, so dst itself is
            // created before the files below it; installing the same set twice fails because
            // Files.copy will not overwrite.
            for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, dst.resolve(src.relativize(f).toString()));
        }
    }
}
