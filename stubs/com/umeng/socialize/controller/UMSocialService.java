/*
 * Stand-in for Umeng's social SDK (com.umeng.socialize), which no registry serves: a plain
 * stand-in for the Weibo services. directShare posts nothing; it tells the registered listeners
 * that the share started and completed.
 */
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.List;

public class UMSocialService {
    private final SocializeEntity entity;
    private final List<SnsPostListener> listeners = new ArrayList<SnsPostListener>();
    private String shareContent;
    private UMImage shareMedia;

    UMSocialService(String descriptor) {
        entity = new SocializeEntity(descriptor);
    }

    public void setShareContent(String content) {
        shareContent = content;
    }

    public void setShareMedia(UMImage media) {
        shareMedia = media;
    }

    public void registerListener(SnsPostListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(SnsPostListener listener) {
        listeners.remove(listener);
    }

    public void directShare(Context context, SHARE_MEDIA platform, SnsPostListener listener) {
        List<SnsPostListener> told = new ArrayList<SnsPostListener>(listeners);
        if (listener != null) {
            told.add(listener);
        }
        for (SnsPostListener l : told) {
            l.onStart();
        }
        for (SnsPostListener l : told) {
            // Always reports code 200; the real SDK passes on the service's actual result code.
            l.onComplete(platform, 200, entity);
        }
    }
}
