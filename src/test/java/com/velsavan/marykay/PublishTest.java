/*
 * Drives publishing and the daily draw through the real activities. publish builds the share
 * screen, clicks share and waits on the upload screen that starts; draw opens the lottery on a new
 * AppServer with a chosen prize count. A new server is started before every test and its address
 * put in the "server" system property, so no test sees another's uploads or draws.
 */
package com.velsavan.marykay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.velsavan.marykay.Tools.ExportToVideo;
import com.velsavan.marykay.activity.LotteryActivity;
import com.velsavan.marykay.activity.ShareActivity;
import com.velsavan.marykay.activity.UploadActivity;
import com.velsavan.marykay.activity.UserInfoActivity;
import com.velsavan.marykay.views.FaceBoard;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.AppServer;

public class PublishTest extends AppTestBase {

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Opens the upload as the preview's share button does, and waits for it to end. */
    private static UploadActivity publish(int endsWith) throws Exception {
        // A plain red 153 by 203 bitmap is placed in FaceBoard.faceOr before the share screen is
        // built.
        FaceBoard.faceOr = Bitmap.createBitmap(153, 203, Bitmap.Config.ARGB_8888);
        FaceBoard.faceOr.eraseColor(Color.RED);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        share.findViewById(R.id.share_btn).performClick();
        UploadActivity upload = next(share, UploadActivity.class);
        // endsWith names the view the test expects to appear at the end, the success view or the
        // error view.
        waitFor(() -> shown(upload, endsWith));
        return upload;
    }

    private static String videoUrl(UploadActivity upload) throws Exception {
        // The link sits in a private field, read here by reflection.
        Field url = UploadActivity.class.getDeclaredField("videoURL");
        url.setAccessible(true);
        return (String) url.get(upload);
    }

    @Test
    public void publishingUploadsTheSavedVideoAndKeepsItsLink() throws Exception {
        UploadActivity upload = publish(R.id.upload_success);
        assertFalse(shown(upload, R.id.upload1));
        // Fetching the link must return exactly the bytes of the video saved on external storage.
        try (InputStream video = new URL(videoUrl(upload)).openStream()) {
            File saved = new File(Environment.getExternalStorageDirectory(), "示例V脸操.mp4");
            assertArrayEquals(Files.readAllBytes(saved.toPath()), video.readAllBytes());
        }
    }

    @Test
    public void unreachableServerShowsTheErrorAndRetryStartsOver() throws Exception {
        // For the first attempt the property points at a port where nothing listens. It is
        // restored in finally, so the retry and later tests reach the running server.
        System.setProperty("server", unreachable());
        UploadActivity upload;
        try {
            upload = publish(R.id.upload_error);
        } finally {
            System.setProperty("server", server.address());
        }
        assertEquals(View.VISIBLE, upload.findViewById(R.id.uploadRepeat).getVisibility());
        // Retry puts the screen back to its first upload state and tries again, this time reaching
        // the server.
        upload.findViewById(R.id.uploadRepeat).performClick();
        assertEquals(View.VISIBLE, upload.findViewById(R.id.upload1).getVisibility());
        assertEquals(View.GONE, upload.findViewById(R.id.upload_error).getVisibility());
        waitFor(() -> shown(upload, R.id.upload_success));
    }

    @Test
    public void leavingTheUploadStopsItsProgressBar() throws Exception {
        // An export already done, so the bar creeps on by itself while the screen lives.
        ExportToVideo.exported = true;
        ActivityController<UploadActivity> controller = Robolectric.buildActivity(UploadActivity.class).setup();
        TextView proccess = controller.get().findViewById(R.id.proccessNum);
        // One second lets the bar advance before the screen goes through pause, stop and destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        controller.pause().stop().destroy();
        String left = proccess.getText().toString();
        // If the shown number stays the same for two more seconds, nothing is still updating it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(left, proccess.getText().toString());
        // Clears the exported flag so later tests do not start from a finished export.
        ExportToVideo.reset();
    }

    @Test
    public void weChatShareSendsTheLinkAndOffersTheOpenDraw() throws Exception {
        UploadActivity upload = publish(R.id.upload_success);
        // Clearing the recorded requests makes index 0 the one this click sends.
        WXAPIFactory.SENT.clear();
        upload.findViewById(R.id.weixin2_share_btn).performClick();
        SendMessageToWX.Req req = WXAPIFactory.SENT.get(0);
        // The link goes to the timeline scene as a web page object carrying the uploaded video's
        // address.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals(videoUrl(upload), ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals(View.VISIBLE, upload.findViewById(R.id.join_lottery).getVisibility());
        upload.findViewById(R.id.join_lottery).performClick();
        next(upload, LotteryActivity.class);
    }

    /** A new server, with no draws yet, for each test; the draws' tests choose its prizes. */
    @Before
    public void newServer() throws Exception {
        // One prize, unless a draw asks for another count.
        newServer(1);
    }

    private static void newServer(int prizes) throws Exception {
        // The old server is stopped first. The static field then holds the new one, so the class
        // teardown stops the last server started.
        server.stop();
        server = new AppServer(0, prizes);
        System.setProperty("server", server.address());
    }

    /** Draws once against a new server with the given prizes. */
    private static LotteryActivity draw(int prizes) throws Exception {
        newServer(prizes);
        LotteryActivity lottery = Robolectric.buildActivity(LotteryActivity.class).setup().get();
        lottery.findViewById(R.id.lottery_btn).performClick();
        // Either result view appearing means the task has delivered.
        waitFor(() -> shown(lottery, R.id.lottery_yes) || shown(lottery, R.id.lottery_no));
        return lottery;
    }

    @Test
    public void afterTodaysDrawAShareSaysSharedInsteadOfOfferingTheDraw() throws Exception {
        // The draw replaces the server, so the publish that follows uses the same server and comes
        // after today's draw.
        draw(1);
        UploadActivity upload = publish(R.id.upload_success);
        upload.findViewById(R.id.sina_share_btn).performClick();
        assertEquals(View.VISIBLE, upload.findViewById(R.id.sending).getVisibility());
        // After a draw, the share shows the sent text and keeps the draw offer hidden.
        assertEquals("分享成功", ((TextView) upload.findViewById(R.id.sending)).getText().toString());
        assertEquals(View.GONE, upload.findViewById(R.id.join_lottery).getVisibility());
    }

    @Test
    public void aWinLeadsToTheAddressFormAndALossSaysNoPrize() throws Exception {
        LotteryActivity won = draw(1);
        assertEquals(View.VISIBLE, won.findViewById(R.id.toUserInfo).getVisibility());
        won.findViewById(R.id.toUserInfo).performClick();
        next(won, UserInfoActivity.class);

        // Zero prizes makes this draw a loss, which shows only the loss view.
        LotteryActivity lost = draw(0);
        assertEquals(View.VISIBLE, lost.findViewById(R.id.lottery_no).getVisibility());
        assertEquals(View.GONE, lost.findViewById(R.id.toUserInfo).getVisibility());
    }

    @Test
    public void aSecondDrawTheSameDayShowsTheNetworkAlert() throws Exception {
        draw(1);
        // This second screen posts to the same server as the first draw; the refusal comes back as
        // null and shows the same alert as a network failure.
        LotteryActivity again = Robolectric.buildActivity(LotteryActivity.class).setup().get();
        again.findViewById(R.id.lottery_btn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("网络通讯失败！请稍后重试。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Neither result view appears after a refusal.
        assertFalse(shown(again, R.id.lottery_yes) || shown(again, R.id.lottery_no));
    }
}
