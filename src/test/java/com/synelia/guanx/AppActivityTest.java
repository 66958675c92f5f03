/*
 * Robolectric tests of AppActivity's start. With a fake WeChat installed, creating the activity
 * sends exactly one register broadcast carrying the app id. Without it, nothing is sent. In both
 * cases the activity keeps running.
 */
package com.synelia.guanx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tencent.mm.opensdk.constants.ConstantsAPI;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startRegistersTheAppWithWeChat() {
        // Must come before the activity is built, since onCreate creates the API and registers at
        // once.
        WeChatApp.install();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(ConstantsAPI.ACTION_HANDLE_APP_REGISTER, sent.get(0).getAction());
        // The register broadcast carries the app id from BuildConfig inside this URI, so a changed
        // id shows here.
        assertEquals("weixin://registerapp?appid=" + BuildConfig.GG_APP_ID,
                sent.get(0).getStringExtra("_mmessage_content"));
        assertTrue(AppActivity.api.isWXAppInstalled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startWithoutWeChatIsRefusedButTheAppRuns() {
        // No install here: Robolectric starts each test with an empty package manager, so WeChat
        // is absent and registration sends nothing.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        assertFalse(activity.isFinishing());
    }
}
