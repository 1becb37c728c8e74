/*
 * Binds MemberProfileFragment's six view fields to the views with matching ids inside source, and
 * can clear them again.
 */
package com.misator.android.fragment;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import mobi.zeeya.android.R;

public class MemberProfileFragment$$ViewInjector {
    /**
     * Each view is found with findRequiredView and cast to the field's type. The quoted text names
     * the field in the error raised when the id is not in the inflated layout, so inject must run
     * after inflation.
     */
    public static void inject(ButterKnife.Finder finder, final MemberProfileFragment target, Object source) {
        target.thumbnailView = (ImageView) finder.findRequiredView(source, R.id.member_thumbnail, "field 'memberThumbnailView'");
        target.nameView = (TextView) finder.findRequiredView(source, R.id.member_name, "field 'memberNameView'");
        target.positionView = (TextView) finder.findRequiredView(source, R.id.member_position, "field 'memberPositionView'");
        target.freecallButton = (Button) finder.findRequiredView(source, R.id.member_freecall_btn, "field 'freecallBtn'");
        target.telButton = (Button) finder.findRequiredView(source, R.id.member_tel_btn, "field 'memberTelBtn'");
        target.chatButton = (Button) finder.findRequiredView(source, R.id.member_chat_btn, "field 'chatButton'");
    }

    /**
     * Sets all six fields back to null so the fragment no longer holds the views.
     */
    public static void reset(MemberProfileFragment target) {
        target.thumbnailView = null;
        target.nameView = null;
        target.positionView = null;
        target.freecallButton = null;
        target.telButton = null;
        target.chatButton = null;
    }
}
