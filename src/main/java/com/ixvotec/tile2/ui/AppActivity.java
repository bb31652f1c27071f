/*
 * Tracks the live game activity in a static field so other code can reach it through
 * getCurrentActivity.
 */
package com.ixvotec.tile2.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * The game's activity. Its screen is drawn by the Cocos2d-x engine, which is not part of these sources.
 */
public class AppActivity extends Activity {

    /**
     * Holds the most recently created instance, or null once that instance is destroyed.
     */
    private static AppActivity currentActivity;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        // Cleared only if this is still the current instance, so an older activity destroyed after
        // a newer one was created does not clear the newer one.
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }
}
