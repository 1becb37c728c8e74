/*
 * Covers member profiles shown over a chat page, and MemberPage's member list, driven by
 * broadcasts and by member_list packets from the server. profile broadcasts hide and then show,
 * and waits until member_container is visible. push makes the server replace ##2's members with
 * ids numbered from 10. assertCall checks that the most recently started service is CallingService
 * for a given member. memberPage connects as Bob, member 2, so the p2p channel ids in those tests
 * pair 2 with the other member's id.
 */
package com.misator.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.misator.android.calling.CallingService;
import com.misator.android.item.ChannelItem;
import com.misator.android.page.BasePage;
import com.misator.android.page.HistoryPage;
import com.misator.android.page.MemberPage;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import mobi.zeeya.android.R;

public class MembersTest extends WttTestCase {

    /** Job 13: the profile over a chat page comes from the API; chat opens the p2p chat, tel the dialer, free call starts a call. */
    @Test
    public void memberProfile() {
        connect("key-alice");
        HistoryPage page = chat("##2");
        // false leaves the chat button available on the profile.
        profile(page, "2", false);
        View profile = page.findViewById(R.id.full_fragment_container);
        assertEquals("Bob (Driver)", text(profile, R.id.member_name));
        assertEquals("Driver", text(profile, R.id.member_position));
        page.findViewById(R.id.member_tel_btn).performClick();
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI carries the number from member 2's profile.
        assertEquals("tel:+15550102", dial.getDataString());

        // Each button is tested on a freshly shown profile.
        profile(page, "2", false);
        page.findViewById(R.id.member_freecall_btn).performClick();
        assertCall("2");
        profile(page, "2", false);
        page.findViewById(R.id.member_chat_btn).performClick();
        // Alice is 1 and Bob is 2, so their p2p channel is "1#2".
        assertEquals("1#2", shadowOf(page).getNextStartedActivity().getStringExtra("channel_id"));
        // The member id is the part after '#': "1#12" gives "12".
        assertEquals("12", ChannelItem.getMemberIdFromChannelId("1#12"));
    }

    /** The profile hides tel for a member without a number, and chat for myself or with no_chat. */
    @Test
    public void profileButtons() {
        connect("key-alice");
        HistoryPage page = chat("##2");
        // Member 3 has no phone number, so tel is hidden while chat stays.
        profile(page, "3", false);
        assertEquals(View.GONE, page.findViewById(R.id.member_tel_btn).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.member_chat_btn).getVisibility());
        // Member 1 is Alice herself: tel shows, but chat is hidden.
        profile(page, "1", false);
        assertEquals(View.VISIBLE, page.findViewById(R.id.member_tel_btn).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.member_chat_btn).getVisibility());
        // no_chat_button hides chat even for another member.
        profile(page, "2", true);
        assertEquals(View.GONE, page.findViewById(R.id.member_chat_btn).getVisibility());
    }

    /** Job 14: MemberPage lists the server's members, searches by keyword and pages; a thumbnail shows the profile, free call starts a call, a row opens the p2p chat. */
    @Test
    public void memberList() {
        MemberPage page = memberPage();
        ListView list = (ListView) page.findViewById(R.id.member_list);
        ((EditText) page.findViewById(R.id.member_keyword)).setText("car");
        waitFor("search", () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        row.findViewById(R.id.member_thumbnail).performClick();
        waitFor("profile", () -> shown(page));
        assertEquals("Carol (Driver)", text(page.findViewById(R.id.full_fragment_container), R.id.member_name));
        row.findViewById(R.id.member_freecall).performClick();
        assertCall("3");
        row.performClick();
        // Bob (2) and Carol (3) give "2#3".
        assertEquals("2#3", shadowOf(page).getNextStartedActivity().getStringExtra("channel_id"));

        ((EditText) page.findViewById(R.id.member_keyword)).setText("");
        // 30 members arrive, but the first page shows 24.
        push(Collections.nCopies(30, "M (P)").toArray(new String[0]));
        waitFor("first page", () -> list.getCount() == 24);
        // Scrolls to the last loaded row, then fires the idle scroll state by hand, which loads
        // the remaining 6 rows, so the count becomes 30.
        list.setSelection(23);
        waitFor("scrolled", () -> list.getLastVisiblePosition() == 23);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(30, list.getCount());
    }

    /** Rows split "name (position)" at the first " ("; the p2p channel orders the ids numerically. */
    @Test
    public void memberRows() {
        MemberPage page = memberPage();
        ListView list = (ListView) page.findViewById(R.id.member_list);
        // "Zed" has no " (" and gets an empty position. "Ann (Chief) (North)" splits at its first
        // " (", so the position keeps both brackets.
        push("Zed", "Ann (Chief) (North)");
        waitFor("members", () -> list.getChildCount() == 2);
        assertEquals("Zed", text(list.getChildAt(0), R.id.member_name));
        assertEquals("", text(list.getChildAt(0), R.id.member_position));
        assertEquals("Ann", text(list.getChildAt(1), R.id.member_name));
        assertEquals("(Chief) (North)", text(list.getChildAt(1), R.id.member_position));
        list.getChildAt(0).performClick();
        // Zed is id 10. The result "2#10" rather than "10#2" shows the ids are ordered as numbers,
        // because as strings "10" would sort before "2".
        assertEquals("2#10", shadowOf(page).getNextStartedActivity().getStringExtra("channel_id"));
    }

    /** Bob's member list of ##2, once the server's three members show. */
    private MemberPage memberPage() {
        connect("key-bob");
        MemberPage page = Robolectric.buildActivity(MemberPage.class,
                new Intent(app, MemberPage.class).putExtra("channel_id", "##2")).setup().get();
        waitFor("members", () -> ((ListView) page.findViewById(R.id.member_list)).getChildCount() == 3);
        return page;
    }

    /** The server lists ##2's members anew as 10, 11, ... with these names. */
    private void push(String... names) {
        JsonArray members = new JsonArray();
        for (int i = 0; i < names.length; i++) {
            JsonObject m = new JsonObject();
            m.addProperty("id", String.valueOf(10 + i));
            m.addProperty("name", names[i]);
            members.add(m);
        }
        JsonObject packet = new JsonObject();
        packet.addProperty("channel_id", "##2");
        packet.add("members", members);
        // Sent to member 2, Bob, the member who is connected in memberPage.
        server.emitTo("2", "member_list", packet);
    }

    /** Hides any open profile, then asks the page for the member's and waits until it shows. */
    private void profile(BasePage page, String memberId, boolean noChat) {
        // Hiding first means shown() waits for the newly requested profile rather than passing on
        // one already open.
        broadcast(new Intent("wt.PAGE_HIDE_FRAGMENT"));
        broadcast(new Intent("wt.SHOW_MEMBER_PROFILE_FRAGMENT").putExtra("member_id", memberId)
                .putExtra("member_name", "").putExtra("no_chat_button", noChat));
        waitFor("profile", () -> shown(page));
    }

    private static boolean shown(BasePage page) {
        View v = page.findViewById(R.id.full_fragment_container).findViewById(R.id.member_container);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    private void assertCall(String memberId) {
        // Idling lets the click's service start be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // Takes the last started service, because earlier starts may still be in the list.
        Intent call = started.get(started.size() - 1);
        assertEquals(CallingService.class.getName(), call.getComponent().getClassName());
        assertEquals(memberId, call.getStringExtra("member_id"));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
