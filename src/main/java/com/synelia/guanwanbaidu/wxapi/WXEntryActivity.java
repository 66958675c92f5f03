/*
 * Receives WeChat SDK callbacks in a short-lived activity. onCreate builds an IWXAPI and gives it
 * the launching intent, which the SDK turns into a call to onResp or onReq. onResp maps the
 * response to a message id and a result string, posts them to AppActivity.myHandler, closes itself
 * and brings AppActivity to the front. Requests sent by WeChat are ignored.
 */
package com.synelia.guanwanbaidu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.synelia.guanx.AppActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
    private static final String APP_ID     =      "YOUR_WECHAT_APP_ID";

    /**
     * Built in each onCreate and used only there.
     */
    private IWXAPI api;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        api = WXAPIFactory.createWXAPI(this, APP_ID, true);

        api.handleIntent(getIntent(), this);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        String result = "";
        // 10700 carries a status string for every outcome except a successful SendAuth, which
        // switches to 10708 and carries the auth code.
        int what = 10700;

        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = "errcode_success";
                // A successful login hands the auth code over with its own message id
                if (resp instanceof SendAuth.Resp) {
                    result = ((SendAuth.Resp) resp).code;
                    what = 10708;
                }

                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "errcode_cancel";
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "errcode_deny";
                break;
            // A ban reports the same string as a denied authorization.
            case BaseResp.ErrCode.ERR_BAN:
                result = "errcode_deny";
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                result = "errcode_unknown";
                break;
            default:
                result = "errcode_unknown";
                break;
        }

        Message msg = new Message();
        msg.what = what;
        msg.obj = result;
        // AppActivity.myHandler must already be set when a response arrives, because the result is
        // queued straight to it.
        AppActivity.myHandler.sendMessage(msg);
        finish();

        Intent intent = new Intent(this, AppActivity.class);
        // REORDER_TO_FRONT brings an existing AppActivity forward instead of stacking a new one,
        // and SINGLE_TOP keeps it from being recreated when it is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
