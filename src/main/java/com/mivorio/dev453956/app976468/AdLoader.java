// Stand-in for the ad service: no ad network is contacted and no ad is shown.
package com.mivorio.dev453956.app976468;

import android.app.Activity;
import android.widget.LinearLayout;

/** Ad calls of the screens. The banner container stays hidden; an interstitial's follow-up runs at once. */
public final class AdLoader {

    /**
     * Private because the class offers only static calls.
     */
    private AdLoader() {
    }

    /** Hides the banner container. */
    public static void loadBanner(Activity activity, LinearLayout container) {
        // GONE rather than INVISIBLE, so the container takes no room in the screen's layout.
        container.setVisibility(LinearLayout.GONE);
    }

    /** Runs the follow-up action at once, on the calling thread. */
    public static void showInterstitial(Activity activity, AdInterstitialAction action) {
        // The caller's navigation therefore finishes before showInterstitial returns, and nothing
        // is left pending for release or onActivityRestart.
        action.run();
    }

    /** Nothing to refresh when a screen restarts. */
    public static void onActivityRestart() {
    }

    /** Nothing to release when a screen stops. */
    public static void release(Activity activity) {
    }
}
