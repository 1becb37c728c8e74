package com.misator.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A main screen button: an icon over a label. Subclasses set both in updateView.
 */
public abstract class MainButton extends LinearLayout {
    protected ImageView iconView;
    protected TextView labelView;

    public MainButton(Context context) {
        super(context);
        init();
    }

    public MainButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        iconView = new ImageView(getContext());
        labelView = new TextView(getContext());
        addView(iconView);
        addView(labelView);
        setupListeners();
        updateView();
    }

    protected void setupListeners() {
        setClickable(true);
    }

    protected abstract void updateView();
}
