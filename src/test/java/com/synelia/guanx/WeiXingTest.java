/*
 * Tests WeiXing.topay end to end against a local PayOrderServer. Each test starts the server on a
 * free port and points the pay.server system property at it. topay then fetches the order on its
 * own thread, and its result reaches the main looper, which await idles in a poll loop until a
 * started intent or a toast shows. The tests cover an order reaching WeChat's pay screen with a
 * matching signature. They also cover the toasts for missing WeChat, a server error reply, a wrong
 * path and a stopped server.
 */
package com.synelia.guanx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import payorder.PayOrderServer;

@RunWith(RobolectricTestRunner.class)
public class WeiXingTest {
    private PayOrderServer server;

    @Before
    public void startServer() throws Exception {
        server = new PayOrderServer(0);
        System.setProperty("pay.server", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        // The property outlives the test, so clearing it keeps a stopped server's address out of
        // later tests.
        System.clearProperty("pay.server");
    }

    /** Runs the main looper until the pay thread's result shows, for five seconds at most. */
    private static <T> T await(Supplier<T> result) throws InterruptedException {
        // 100 tries at 50 ms each make the five-second limit; a null after that makes the caller's
        // assertion fail.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = result.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void pay(String orderId) throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        new WeiXing(activity).topay(new JSONObject().put("orderid", orderId));
    }

    @Test
    public void payOrderFromServerGoesToWeChat() throws Exception {
        WeChatApp.install();
        pay("A1001");

        Intent sent = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNotNull(sent);
        assertEquals(WeChatApp.PAY_ENTRY, sent.getComponent().getClassName());
        PayReq req = new PayReq();
        req.fromBundle(sent.getExtras());
        assertEquals(BuildConfig.GG_APP_ID, req.appId);
        assertEquals("wxA1001", req.prepayId);
        assertEquals("Sign=WXPay", req.packageValue);
        // The expected sign is the MD5 of the six fields joined in key order, the string the
        // server signs, so this checks that WeiXing's hashing matches the server's.
        assertEquals(WeiXing.getMD5("appid=" + req.appId + "&noncestr=" + req.nonceStr
                + "&package=" + req.packageValue + "&partnerid=" + req.partnerId
                + "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp), req.sign);
    }

    @Test
    public void payErrorsShowToasts() throws Exception {
        // Without WeChat the toast shows before any request is made, so no await is needed.
        pay("A1001");
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        WeChatApp.install();
        // An empty order id gets the server's error reply, whose retmsg appears in the toast after
        // a fixed prefix.
        pay("");
        assertEquals("返回错误no order", await(ShadowToast::getTextOfLatestToast));

        ShadowToast.reset();
        // The added path segment matches no context on the server, so the reply is not 200 and the
        // request-error toast shows.
        System.setProperty("pay.server", server.url() + "/elsewhere");
        pay("A1001");
        assertEquals("服务器请求错误", await(ShadowToast::getTextOfLatestToast));

        ShadowToast.reset();
        System.setProperty("pay.server", server.url());
        // A stopped server refuses the connection; the exception's toast starts with a fixed
        // prefix, and no pay intent is started.
        server.stop();
        pay("A1001");
        String toast = await(ShadowToast::getTextOfLatestToast);
        assertTrue(toast, toast.startsWith("异常："));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void md5IsLowerCaseHex() {
        // The MD5 of "abc", written as 32 lower-case hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", WeiXing.getMD5("abc"));
    }
}
