package com.misator.android.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * Goes back from the page it is set on, as the back key does.
 */
public class BackButton extends Button implements View.OnClickListener {
    protected Activity page;

    public BackButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setPage(Activity page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        if (page != null) page.onBackPressed();
    }
}
