package com.whereteam.library;

import android.content.IntentFilter;

/**
 * Builds an IntentFilter action by action.
 */
public class IntentFilterBuilder {
    private final IntentFilter filter = new IntentFilter();

    public IntentFilterBuilder addAction(String action) {
        filter.addAction(action);
        return this;
    }

    public IntentFilter build() {
        return filter;
    }
}
