/*
 * Starts a WeChat Pay payment for an order. topay checks that WeChat is installed, then on a new
 * thread fetches a signed pay order from the pay server, copies its fields into a PayReq and sends
 * it through AppActivity.api. Failures show as toasts posted to the activity's UI thread. getMD5
 * and getHashString are separate static helpers that produce a lowercase hex digest, and topay
 * does not call them.
 */
package com.synelia.guanx;

import android.os.Handler;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelpay.PayReq;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiXing {

    Handler m_alipay_Handler;
    /**
     * Held weakly, so the payment thread does not keep the activity alive. Every toast reads it
     * back through get().
     */
    private WeakReference<AppActivity> mActivity;

    /**
     * 获取字符串的MD5值.
     *
     * @param param 字符串
     * @return MD5
     */
    public static String getMD5(String param) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the digest of non-ASCII input depends
            // on that encoding.
            md.update(param.getBytes());
            return getHashString(md);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes each digest byte as two lowercase hex digits, high nibble first. The 0xf mask drops
     * sign extension, so byte -1 gives "ff", and a 16-byte MD5 gives 32 characters.
     */
    private static String getHashString(MessageDigest digest) {
        StringBuilder builder = new StringBuilder();
        for (byte b : digest.digest()) {
            builder.append(Integer.toHexString((b >> 4) & 0xf));
            builder.append(Integer.toHexString(b & 0xf));
        }
        return builder.toString();
    }

    public WeiXing(AppActivity activity) {
        mActivity = new WeakReference<>(activity);
    }


    /**
     * Returns 0 on every path, so the value tells the caller nothing about the payment. Throws
     * JSONException when data has no orderid.
     */
    public int topay(final JSONObject data) throws JSONException {
        if (!AppActivity.api.isWXAppInstalled()) {
            Toast.makeText(mActivity.get(), "未安装微信", Toast.LENGTH_SHORT).show();
            return 0;
        }
        final String orderId = data.getString("orderid");

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Fetch the signed pay order for this order id
                String url = System.getProperty("pay.server", "https://pay.example") + "/payment/weixinself/payorder?appid=" + BuildConfig.GG_APP_ID + "&order=" + orderId;
                byte[] result;
                try {
                    // A thrown exception is shown as a toast and ends this run.
                    result = Util.httpGet(url);
                } catch (Exception e) {
                    mActivity.get().runOnUiThread(() -> Toast.makeText(
                            mActivity.get(),
                            "异常：" + e.getMessage(),
                            Toast.LENGTH_SHORT).show());
                    return;
                }
                // A null or empty body counts as a server error.
                if (result == null || result.length <= 0) {
                    mActivity.get().runOnUiThread(() -> Toast.makeText(mActivity.get(), "服务器请求错误", Toast.LENGTH_SHORT).show());
                } else {
                    try {
                        JSONObject json = new JSONObject(new String(result));
                        // Any body that contains retcode is treated as an error, whatever its
                        // value.
                        if (json.has("retcode")) {
                            String retmsg = json.getString("retmsg");
                            mActivity.get().runOnUiThread(() -> Toast.makeText(mActivity.get(), "返回错误" + retmsg, Toast.LENGTH_SHORT).show());
                        } else {
                            // Every key must be present. A missing one throws into the catch
                            // below, so no partial request is sent.
                            PayReq req = new PayReq();
                            req.appId = json.getString("appid");
                            req.partnerId = json.getString("partnerid");
                            req.prepayId = json.getString("prepayid");
                            req.nonceStr = json.getString("noncestr");
                            req.timeStamp = json.getString("timestamp");
                            req.packageValue = json.getString("package");
                            req.sign = json.getString("sign");

                            AppActivity.api.sendReq(req);
                        }
                    } catch (Exception e) {
                        mActivity.get().runOnUiThread(() -> Toast.makeText(mActivity.get(), "异常：" + e.getMessage(), Toast.LENGTH_SHORT).show());
                    }
                }

            }
        };

        // Runs off the calling thread, so topay returns before the order is fetched.
        new Thread(runnable).start();

        return 0;
    }
}
