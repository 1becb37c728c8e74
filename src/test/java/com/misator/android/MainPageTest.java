/*
 * Exercises MainPage's channel screens: a ViewPager whose pages are GridViews of talk channels, a
 * listen list with follow toggles, and the volume controls. Channels either come from the server
 * after connect or are stored directly through ChannelDbManager by listenList, and then a fresh
 * MainPage is built to read them. titles waits until no layout is pending before reading the rows,
 * and follow calls it first so that the row it clicks exists. In volume, PanelAudioManager takes
 * the place of the audio shadow so the flags of a volume adjustment can be checked.
 */
package com.misator.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.misator.android.db.ChannelDbManager;
import com.misator.android.item.ChannelItem;
import com.misator.android.page.HistoryPage;
import com.misator.android.page.MainPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;

import mobi.zeeya.android.R;

public class MainPageTest extends WttTestCase {

    /** Job 4: MainPage shows me and the server's channels; the spinner sets the talk channel, which the grid highlights; a tile opens its chat; a follow toggle puts the channel first. */
    @Test
    public void mainScreen() {
        MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
        connect("key-alice");
        // The server's three channels fill the first grid page.
        waitFor("channels", () -> grid(page, 0) != null && grid(page, 0).getChildCount() == 3);
        assertEquals("alice", ((TextView) page.findViewById(R.id.username)).getText().toString());
        ((Spinner) page.findViewById(R.id.channel_spinner)).setSelection(1);
        waitFor("talk channel", () -> "##2".equals(app.configValue));
        assertEquals("##2", Conf.getConfigValue());

        // A fresh MainPage reads the saved talk channel: tile 1 (##2) gets a highlight background
        // and tile 0 has none.
        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        waitFor("grid", () -> grid(main, 0) != null && grid(main, 0).getChildCount() == 3);
        GridView grid = grid(main, 0);
        assertNull(grid.getChildAt(0).getBackground());
        assertNotNull(grid.getChildAt(1).getBackground());
        // Tile 2 is ##3, so its chat opens with that channel id.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals("##3", chat.getStringExtra("channel_id"));

        ListView list = (ListView) main.findViewById(R.id.listen_list);
        follow(list, 2);
        // Following row 2 moves Night shift to the top; the other two keep their stored order.
        assertEquals("Night shift Dispatch Drivers", titles(list));
    }

    /** The listen list keeps followed channels first, each group in stored order, and a toggle is stored. */
    @Test
    public void listenListOrder() {
        ListView list = listenList(3);
        // The first toggle follows T3 (T3 T1 T2). The second toggle is on row 2, which is now T2,
        // so T2 and T3 are both followed and listed in stored order (T2 T3 T1).
        follow(list, 2);
        follow(list, 2);
        assertEquals("T2 T3 T1", titles(list));
        // Row 0 is T2, so this unfollows it, leaving T3 first and then T1 T2.
        follow(list, 0);
        assertEquals("T3 T1 T2", titles(list));
        // listenList(0) stores nothing, so the new page's order comes only from the stored
        // toggles.
        assertEquals("T3 T1 T2", titles(listenList(0)));
    }

    /** PublicChannelAdapter shows the channels in pages of six. */
    @Test
    public void publicChannelPages() {
        // Eight channels in pages of six give two pages, holding six and two tiles.
        MainPage page = (MainPage) listenList(8).getContext();
        waitFor("pages", () -> grid(page, 1) != null);
        assertEquals(2, ((ViewPager) page.findViewById(R.id.public_channels)).getAdapter().getCount());
        assertEquals("T1 T2 T3 T4 T5 T6", titles(grid(page, 0)));
        assertEquals("T7 T8", titles(grid(page, 1)));
    }

    /** Job 21: the chat page's seek bar sets the music volume; the main screen's volume button shows the system volume panel. */
    @Test
    @Config(shadows = PanelAudioManager.class)
    public void volume() {
        MainPage main = (MainPage) listenList(1).getContext();
        HistoryPage page = chat("##1");
        AudioManager audio = (AudioManager) page.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = (SeekBar) page.findViewById(R.id.volume_seekbar);
        // The seek bar's range is the music stream's full range, so a progress of 9 maps straight
        // to volume 9.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        bar.setProgress(9);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        ((ViewGroup) main.findViewById(R.id.listen_list).getParent()).getChildAt(4).performClick();
        PanelAudioManager shadow = Shadow.extract(main.getSystemService(Context.AUDIO_SERVICE));
        assertEquals(AudioManager.FLAG_SHOW_UI, shadow.flags);
    }

    /** Records the flags of adjustStreamVolume, which ShadowAudioManager drops. */
    @Implements(AudioManager.class)
    public static class PanelAudioManager extends ShadowAudioManager {
        int flags;

        @Implementation
        protected void adjustStreamVolume(int stream, int direction, int flags) {
            // Only records the flags; the stream's volume stays as it was.
            this.flags = flags;
        }
    }

    /** Stores n talk channels ##1.. titled T1.. and returns a new main screen's listen list. */
    private ListView listenList(int n) {
        for (int i = 1; i <= n; i++) {
            ChannelItem c = new ChannelItem();
            c.id = "##" + i;
            c.type = ChannelItem.TYPE_TALK_PUBLIC;
            c.title = "T" + i;
            new ChannelDbManager(app).saveChannel(c);
        }
        return (ListView) Robolectric.buildActivity(MainPage.class).setup().get().findViewById(R.id.listen_list);
    }

    private static void follow(ListView list, int row) {
        titles(list);
        list.getChildAt(row).findViewById(R.id.channel_follow).performClick();
    }

    private static GridView grid(MainPage page, int i) {
        // Child i of the ViewPager is page i's grid; it is null until that page has been created.
        return (GridView) ((ViewPager) page.findViewById(R.id.public_channels)).getChildAt(i);
    }

    private static String titles(ViewGroup list) {
        waitFor("layout", () -> !list.isLayoutRequested());
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            s.append(i > 0 ? " " : "").append(((TextView) list.getChildAt(i).findViewById(R.id.channel_title)).getText());
        return s.toString();
    }
}
