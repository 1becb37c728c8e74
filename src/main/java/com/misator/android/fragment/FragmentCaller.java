package com.misator.android.fragment;

import android.support.v4.app.Fragment;

/**
 * A page that hosts the panel fragments and tells them their padding.
 */
public interface FragmentCaller {
    /**
     * Left, top, right and bottom padding for the fragment's root view.
     */
    int[] getFragmentPadding(Fragment fragment);
}
