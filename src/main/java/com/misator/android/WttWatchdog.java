/*
 * Periodic watchdog that, on each check, asks WttService to rejoin the talk channel while a page
 * is open. In base station mode it also reopens MainPage once two checks in a row find no page
 * open.
 */
package com.misator.android;

import android.content.Intent;

import com.whereteam.core.CoreWatchdog;
import com.whereteam.library.util.MyBroadcastManager;
import com.misator.android.page.BasePage;
import com.misator.android.page.MainPage;

public class WttWatchdog extends CoreWatchdog {
    protected int failCount = 0;

    @Override
    public String getAppName() {
        return "WttWatchdog";
    }

    @Override
    protected void checkServices() {
        if (hasOpenPage()) {
            MyBroadcastManager.sendBroadcast(this, new Intent("wt.JOIN_TALK_CHANNEL"));
        }
        checkAndRestart();
    }

    protected void checkAndRestart() {
        if (((WttApp) app).isBaseStationMode()) {
            if (hasOpenPage()) {
                failCount = 0;
            } else {
                // Counts consecutive checks without a page; it is not reset after a launch, so
                // each further empty check launches MainPage again.
                failCount++;
                if (failCount >= 2) {
                    Intent intent = new Intent(app, MainPage.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    app.startActivity(intent);
                }
            }
        }
    }

    protected boolean hasOpenPage() {
        return !BasePage.currentPage.equals("");
    }
}
