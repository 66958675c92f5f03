/*
 * Registers the app with WeChat when the launcher activity is created and keeps the SDK handle and
 * a main-looper handler in static fields, so other screens in the same process can reach them.
 * Results posted to the handler are only logged, under TAG, and that log line is where the tests
 * read them back.
 */
package com.synelia.guanx;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The launcher activity: registers the app with WeChat and takes the results that the
 * WXEntryActivity screens hand on.
 */
public class AppActivity extends Activity {
    /**
     * WXEntryActivityTest reads results by this exact tag, so renaming it breaks those tests.
     */
    private static final String TAG = "AppActivity";

    /**
     * Null until onCreate has run; the tests check it after setup to see whether WeChat was
     * detected.
     */
    public static IWXAPI api;

    // Made with the class, so that it is ready even when WeChat starts an entry screen in a
    // fresh process before this activity runs.
    public static Handler myHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The game scripts that take these results are not part of this code.
            Log.i(TAG, "what=" + msg.what + " obj=" + msg.obj);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The last argument turns on the SDK's check of WeChat's signing certificate, which is why
        // the test fake installs one.
        api = WXAPIFactory.createWXAPI(this, BuildConfig.GG_APP_ID, true);
        api.registerApp(BuildConfig.GG_APP_ID);
    }
}
