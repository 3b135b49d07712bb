/*
 * Stand-in for WeChat's old SDK (com.tencent.mm.sdk), which no registry serves: only the members
 * the app uses.
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

    public static class Req {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
