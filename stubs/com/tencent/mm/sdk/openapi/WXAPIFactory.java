/*
 * Stand-in for WeChat's old SDK (com.tencent.mm.sdk), which no registry serves. The WeChat app is
 * another program: the API it hands out keeps each request it is sent in SENT, where a caller
 * that plays WeChat's part can read it.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
    public static final List<SendMessageToWX.Req> SENT = new ArrayList<SendMessageToWX.Req>();

    public static IWXAPI createWXAPI(Context context, final String appId) {
        // Unlike WeChat's SDK, appId is ignored; only registerApp counts.
        return new IWXAPI() {
            private String registered;

            @Override
            public boolean registerApp(String id) {
                registered = id;
                return true;
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                if (registered == null) {
                    return false;
                }
                SENT.add(req);
                return true;
            }
        };
    }
}
