/*
 * Stand-in for Umeng's social SDK (com.umeng.socialize), which no registry serves: a plain
 * stand-in for the Weibo services, with only the members the app uses.
 */
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {

    public interface SnsPostListener {
        void onStart();

        void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity);
    }
}
