/*
 * Sets up the app's static state and then starts billing. It stores the activity and the
 * application context in static holders, installs a game handler that logs each finished
 * purchase's SKU, creates UnityIap with the public key and subscription SKUs from resources, and
 * forwards the activity's pause and resume to UnityIap.
 */
package com.dralerix.melteno.template;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.glcindy.android.wordcd.R;
import com.ixnotia.admediation.common.DGAdUtils;

import java.util.Arrays;

/**
 * The launcher: registers the activity and the game's handler, then starts in-app billing.
 */
public class MainActivity extends Activity {
    private static final String TAG = "melteno";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DDJni builds its waiting dialog on the activity held here, so this must be set before
        // any purchase can run.
        Utils.setActivity(this);
        DGAdUtils.setContext(getApplicationContext());
        PubShareService.getInstance().setGameHandler(new PubShareService.GameHandler() {
            @Override
            public void onIabPurchaseFinished(String sku) {
                Log.i(TAG, "Purchase finished: " + sku);
            }
        });
        // The tests call onCreate a second time with their own key, after this call has already
        // run.
        UnityIap.getInstance().onCreate(getString(R.string.iap_public_key),
                Arrays.asList(getResources().getStringArray(R.array.iap_subscriptions)));
    }

    @Override
    protected void onPause() {
        super.onPause();
        UnityIap.getInstance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UnityIap.getInstance().onResume();
    }
}
