package com.misator.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import mobi.zeeya.android.R;

/**
 * The input bar's button: it sends while the bound field has text, and talks otherwise.
 */
public class ActionButton extends Button implements View.OnClickListener, TextWatcher {
    public interface OnTalkListener {
        void onTalk();
    }

    protected EditText editText;
    protected OnClickListener sendListener;
    protected OnTalkListener talkListener;
    protected boolean recording;

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(this);
        showIdle();
    }

    public void setEditTextBinding(EditText editText) {
        this.editText = editText;
        editText.addTextChangedListener(this);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        sendListener = listener;
    }

    public void setOnTalkListener(OnTalkListener listener) {
        talkListener = listener;
    }

    protected boolean hasText() {
        return editText != null && editText.getText().toString().trim().length() > 0;
    }

    @Override
    public void onClick(View v) {
        if (!recording && hasText()) {
            if (sendListener != null) sendListener.onClick(v);
        } else if (talkListener != null) {
            talkListener.onTalk();
        }
    }

    public void showRecording() {
        recording = true;
        setText(R.string.stop);
    }

    public void showIdle() {
        recording = false;
        setText(hasText() ? R.string.send : R.string.talk);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!recording) showIdle();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
