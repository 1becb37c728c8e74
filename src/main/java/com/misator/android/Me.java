package com.misator.android;

/**
 * The signed-in member, as the server named it at authentication.
 */
public class Me {
    /**
     * Asks the message page to drop a message from one of its lists (extras channel_id, msg_id, list).
     */
    public static final String HID_MESSAGEPAGE = "wt.HID_MESSAGEPAGE";

    public static String getMemberId() {
        return Conf.getString("member_id", "");
    }
}
