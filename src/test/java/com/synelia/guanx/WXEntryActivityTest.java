/*
 * Drives every WXEntryActivity the way WeChat would. respond packs an SDK response into a bundle
 * and lets the SDK's MMessageActV2 build the start intent. It then adds the token extra, creates
 * the screen and idles the main looper. Each entry hands its result on to AppActivity.myHandler,
 * which logs it, so lastResult reads the newest line under the AppActivity tag. The tests check
 * the login code, the error texts, and that each entry finishes and brings AppActivity forward.
 */
package com.synelia.guanx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    /**
     * The entry class of every package; the loops below run the same checks on each one.
     */
    private static final List<Class<? extends Activity>> ENTRIES = List.of(
            com.synelia.fish2.baiduguanwan.wxapi.WXEntryActivity.class,
            com.synelia.guanwanbaidu.wxapi.WXEntryActivity.class,
            com.synelia.guanwanguandanbaidu.wxapi.WXEntryActivity.class,
            com.synelia.guanwannnbaidu.wxapi.WXEntryActivity.class,
            com.synelia.guanwansjbaidu.wxapi.WXEntryActivity.class);

    /** Starts the entry screen with the intent that WeChat sends for this response. */
    private static Activity respond(Class<? extends Activity> entry, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = bundle;
        // Robolectric records the started activity rather than running it, so
        // getNextStartedActivity takes that intent back for the test to build the screen from.
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        intent.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        Activity activity = Robolectric.buildActivity(entry, intent).setup().get();
        // Idling runs the message the entry posted to myHandler, so the log line exists before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static SendAuth.Resp auth(int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        return resp;
    }

    private static String lastResult() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppActivity");
        // Throws if nothing was logged under the tag, which fails the test at once.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void loginCodeReachesAppActivityFromEveryEntry() {
        for (Class<? extends Activity> entry : ENTRIES) {
            SendAuth.Resp resp = auth(BaseResp.ErrCode.ERR_OK);
            // The code differs for each entry, so a line left over from an earlier entry in the
            // loop cannot pass the check.
            resp.code = "code-" + entry.getName();
            Activity activity = respond(entry, resp);

            assertEquals("what=10708 obj=code-" + entry.getName(), lastResult());
            assertTrue(activity.isFinishing());
            Intent back = shadowOf(activity).getNextStartedActivity();
            assertEquals(AppActivity.class.getName(), back.getComponent().getClassName());
            // REORDER_TO_FRONT with SINGLE_TOP brings the running AppActivity forward instead of
            // making a new one.
            assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                    back.getFlags());
        }
    }

    @Test
    public void failedLoginGivesErrorCode() {
        // Cancel and denial give different texts, while ERR_BAN gives the same deny text as a
        // denial on every entry.
        respond(ENTRIES.get(0), auth(BaseResp.ErrCode.ERR_USER_CANCEL));
        assertEquals("what=10700 obj=errcode_cancel", lastResult());
        respond(ENTRIES.get(0), auth(BaseResp.ErrCode.ERR_AUTH_DENIED));
        assertEquals("what=10700 obj=errcode_deny", lastResult());
        for (Class<? extends Activity> entry : ENTRIES) {
            respond(entry, auth(BaseResp.ErrCode.ERR_BAN));
            assertEquals("what=10700 obj=errcode_deny", lastResult());
        }
    }
}
