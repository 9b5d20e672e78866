/*
 * Bundles a screen with the intent it should launch, so the launch can be handed around as a
 * Runnable and run once an interstitial is done.
 */
package com.mivorio.dev453956.app976468;

import android.app.Activity;
import android.content.Intent;

/** What follows an interstitial ad: starting the given screen. */
public class AdInterstitialAction implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public AdInterstitialAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        // The activity itself is the starting context, so the intent needs no new-task flag.
        activity.startActivity(intent);
    }
}
