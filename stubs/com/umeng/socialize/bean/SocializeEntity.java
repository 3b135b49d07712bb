/*
 * Stand-in for Umeng's social SDK (com.umeng.socialize), which no registry serves: a plain
 * stand-in for the Weibo services, with only the members the app uses.
 */
package com.umeng.socialize.bean;

/** What a share was about: the service's descriptor. */
public class SocializeEntity {
    public final String descriptor;

    public SocializeEntity(String descriptor) {
        this.descriptor = descriptor;
    }
}
