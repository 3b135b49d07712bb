/*
 * Loads the template video's description from the demo.json asset. This includes the frame size,
 * the fps, a per-frame head placement (scale, rotation, x, y) and an ordered list of mask
 * drawables. init takes a scale factor that is applied to the size, the positions and the head
 * scale, but not to the rotation. If the asset cannot be read, getFromAssets returns an empty
 * string, the JSON parse fails, and the exception is caught. Every field then keeps its default
 * value.
 */
package com.velsavan.marykay.Tools;

import android.content.Context;

import java.io.InputStream;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoData {
    public int width;
    public int height;
    public int totalFrames;
    public int fps;
    public Head head;
    public int[] mask;

    public class Head {
        public String name;
        public int frames;
        public VideoFrame[] videoframes;
    }

    public class VideoFrame {
        public float scale;
        public float rotate;
        public int y;
        public int x;
    }

    public void init(Context mContext, float scale) {
        String result = getFromAssets("demo.json", mContext);
        try {
            JSONObject demo = new JSONObject(result);
            JSONObject video = demo.getJSONObject("Video");
            this.width = (int)(Integer.parseInt(video.getString("width")) * scale);
            this.height = (int)(Integer.parseInt(video.getString("height")) * scale);
            this.totalFrames = Integer.parseInt(video.getString("totalFrames"));
            this.fps = Integer.parseInt(video.getString("fps"));
            head = new Head();
            JSONObject jsonhead = video.getJSONObject("Head1");
            head.name = jsonhead.getString("name");
            head.frames = Integer.parseInt(jsonhead.getString("frames"));
            // The array has frames + 1 slots because it is indexed directly by each entry's
            // frameNo. Any frameNo without an entry stays null.
            head.videoframes = new VideoFrame[head.frames + 1];
            JSONArray frameArray = jsonhead.getJSONArray("Frame");
            for (int i = 0; i < frameArray.length(); i++) {
                JSONObject frame = frameArray.getJSONObject(i);
                int frameNo = Integer.parseInt(frame.getString("frameNo"));
                head.videoframes[frameNo] = new VideoFrame();
                // The scale argument multiplies both the head scale and its x and y. With a scale
                // of 1.0, as export passes, the values are used unchanged.
                head.videoframes[frameNo].scale = Float.parseFloat(frame.getString("scale")) * scale;
                head.videoframes[frameNo].x = (int)(Float.parseFloat(frame.getString("x")) * scale);
                head.videoframes[frameNo].y = (int)(Float.parseFloat(frame.getString("y")) * scale);
                head.videoframes[frameNo].rotate = Float.parseFloat(frame.getString("rot"));
            }
            JSONObject jsonmask = video.getJSONObject("Mask1");
            JSONArray maskArray = jsonmask.getJSONArray("Mask");
            mask = new int[maskArray.length()];
            for(int i=0;i<maskArray.length();i++){
                JSONObject maskObj = maskArray.getJSONObject(i);
                // A mask name such as "m12.png" resolves to the drawable named "m12" in this
                // package. An unknown name yields id 0.
                mask[i] = mContext.getResources().getIdentifier(
                        maskObj.getString("maskNo").replace(".png", ""), "drawable",
                        mContext.getPackageName());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private String getFromAssets(String fileName, Context mConext) {
        String Result = "";
        try {
            InputStream inputReader = mConext.getResources().getAssets().open(fileName);
            // The whole asset is read in one call, sized by available().
            int size = inputReader.available();
            byte[] buffer = new byte[size];
            inputReader.read(buffer);
            inputReader.close();
            Result = EncodingUtils.getString(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result;
    }
}
