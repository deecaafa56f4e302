package com.elvovia.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.elvovia.ad.AdManager;
import com.elvovia.ad.FiveAdConfig;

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
        config.serverUrl = getIntent().getStringExtra("server");
        AdManager.initialize(this, config);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        setContentView(root);
    }
}
