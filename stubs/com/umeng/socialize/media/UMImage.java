/*
 * Stand-in for Umeng's social SDK (com.umeng.socialize), which no registry serves: a plain
 * stand-in for the Weibo services, with only the members the app uses.
 */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {
    public final Bitmap bitmap;

    public UMImage(Context context, Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
