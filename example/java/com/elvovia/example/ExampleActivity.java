/*
 * Starts the library once with an app id and the server address from the launching intent, then
 * shows a vertical layout as the screen. After a delay it places three ads: a custom-layout ad and
 * an inline ad inside that layout, and a video reward ad that plays over it. Each ad gets its own
 * PrintingListener, so every callback it receives is printed with its label. The order matters:
 * initialize runs before any ad is built, and showAds only runs once root exists.
 */
package com.elvovia.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.elvovia.ad.AdEvent;
import com.elvovia.ad.AdManager;
import com.elvovia.ad.FiveAdConfig;
import com.elvovia.ad.FiveAdCustomLayout;
import com.elvovia.ad.FiveAdErrorCode;
import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.FiveAdInline;
import com.elvovia.ad.FiveAdVideoReward;

/**
 * The host app's side: starts the library against the ad server named by the "server" extra and
 * puts ads on screen, printing what each ad's listener receives.
 */
public class ExampleActivity extends Activity {
    LinearLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FiveAdConfig config = new FiveAdConfig("example-app");
        // getStringExtra returns null when the intent has no "server" extra, and serverUrl is then
        // null.
        config.serverUrl = getIntent().getStringExtra("server");
        // initialize ignores every call after the first, so when the activity is created again the
        // first config stays in use.
        AdManager.initialize(this, config);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        setContentView(root);
        // The ads are shown once the library has had time for its first sync.
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread 3000 ms after onCreate; root is a field so that this
                // runnable and showAds can reach the layout.
                showAds();
            }
        }, 3000);
    }

    void showAds() {
        // A custom-layout ad across the screen's width.
        FiveAdCustomLayout customLayout = new FiveAdCustomLayout(this, "custom-1", 320);
        // Each listener is set before loadAd, so callbacks from the load reach it.
        customLayout.setListener(new PrintingListener("custom-layout"));
        root.addView(customLayout);
        customLayout.loadAd();

        // A video reward ad, played full screen once loaded (a slot without ad check loads at once).
        FiveAdVideoReward reward = new FiveAdVideoReward(this, "reward-1");
        reward.setListener(new PrintingListener("video-reward"));
        reward.loadAd();
        // show follows loadAd at once, without waiting for onAdLoad.
        reward.show();

        // An ad of an older format (W320_H180) across the layout's width, with the buttons its
        // config asks for and, after the movie, its image end card.
        FiveAdInline inline = new FiveAdInline(this, "inline-1", FiveAdFormat.W320_H180);
        inline.setListener(new PrintingListener("w320-h180"));
        root.addView(inline);
        inline.loadAd();
    }

    /** Prints each callback, prefixed with the ad's name. */
    static final class PrintingListener implements AdEvent {
        private final String name;

        PrintingListener(String name) {
            this.name = name;
        }

        private void print(String event) {
            // On a device System.out goes to the log; under Robolectric it goes to the test
            // output.
            System.out.println(name + ": " + event);
        }

        public void onAdLoad() { print("load"); }
        /**
         * The error code is printed through its toString.
         */
        public void onAdError(FiveAdErrorCode errorCode) { print("error " + errorCode); }
        public void onAdStart() { print("start"); }
        public void onAdImpression() { print("impression"); }
        public void onAdClick() { print("click"); }
        public void onAdPause() { print("pause"); }
        public void onAdResume() { print("resume"); }
        public void onAdStall() { print("stall"); }
        public void onAdRecover() { print("recover"); }
        public void onAdViewThrough() { print("view-through"); }
        public void onAdReplay() { print("replay"); }
        public void onAdClose() { print("close"); }
    }
}
