package com.misator.android.page;

import android.view.View;

import mobi.zeeya.android.R;

/**
 * Opens the sticker fragment. It first closes any open fragment, then hides the keyboard.
 */
class HistoryPage$3 implements View.OnClickListener {
    final HistoryPage page;

    HistoryPage$3(HistoryPage page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        page.dismissFragment();
        page.fragmentManager.beginTransaction().
                replace(R.id.full_fragment_container,
                        page.stickerFragment).addToBackStack(null).commit();
        page.hideKeyboard(v);
    }
}
