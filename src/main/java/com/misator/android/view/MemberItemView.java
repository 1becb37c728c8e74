package com.misator.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.misator.android.page.MemberPage;

/**
 * A member row; a tap opens the p2p chat with the member.
 */
public class MemberItemView extends LinearLayout implements View.OnClickListener {
    protected MemberPage page;
    protected String memberId;

    public MemberItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void bind(MemberPage page, String memberId) {
        this.page = page;
        this.memberId = memberId;
    }

    @Override
    public void onClick(View v) {
        page.openChat(memberId);
    }
}
