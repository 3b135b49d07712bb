/*
 * Stand-in for Umeng's social SDK (com.umeng.socialize), which no registry serves: a plain
 * stand-in for the Weibo services, with only the members the app uses.
 */
package com.umeng.socialize.controller;

public class UMServiceFactory {

    public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
        return new UMSocialService(descriptor);
    }
}
