/*
 * Stand-in for WeChat's old SDK (com.tencent.mm.sdk), which no registry serves: only the members
 * the app calls. The WeChat app is another program; WXAPIFactory's instance keeps what it is sent.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(SendMessageToWX.Req req);
}
