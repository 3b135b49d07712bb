/*
 * Stand-in for WeChat's old SDK (com.tencent.mm.sdk), which no registry serves: only the members
 * the app uses.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
    public String webpageUrl;
}
