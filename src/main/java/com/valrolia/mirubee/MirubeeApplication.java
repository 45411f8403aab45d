package com.valrolia.mirubee;

import android.app.Application;

public class MirubeeApplication extends Application {

    /** Records that a screen was shown. */
    public void sendTracker(String screenName) {
        Utils.Escriure("Tracker: " + screenName);
    }
}
