// Stand-in for the MobileAppTracker ad-attribution SDK: measures nothing and sends nothing.
package com.mobileapptracker;

import android.app.Activity;

public class MobileAppTracker {

    private static final MobileAppTracker instance = new MobileAppTracker();

    public static MobileAppTracker getInstance() {
        return instance;
    }

    public void setReferralSources(Activity activity) {
    }

    public void measureSession() {
    }

    public void measureAction(String eventName) {
    }
}
