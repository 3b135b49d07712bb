/*
 * Checks the screens that need no server: the campaign page's buttons, the product pager's arrows
 * and swipe effect, and the follow screen's copy. Each test builds its activity with Robolectric
 * and reads what was started, laid out or copied.
 */
package com.velsavan.marykay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.RelativeLayout;

import com.velsavan.marykay.activity.ActionActivity;
import com.velsavan.marykay.activity.FlowActivity;
import com.velsavan.marykay.activity.HeadChooseActivity;
import com.velsavan.marykay.activity.MainActivity;
import com.velsavan.marykay.activity.ProductActivity;
import com.velsavan.marykay.views.ProductAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTestBase {

    @Test
    public void campaignPageLeadsToItsThreeScreens() {
        // buttons and screens pair by index: each button must start the screen at the same
        // position.
        int[] buttons = {R.id.backHome, R.id.toProduct, R.id.joinAction};
        Class<?>[] screens = {MainActivity.class, ProductActivity.class, HeadChooseActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // A fresh campaign screen for each button, so each check reads only the one start its
            // click caused.
            ActionActivity action = Robolectric.buildActivity(ActionActivity.class).setup().get();
            action.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(action).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void productPagerMovesAndHidesPrevAndNextAtTheEnds() {
        ProductActivity products = Robolectric.buildActivity(ProductActivity.class).setup().get();
        ViewPager pager = products.findViewById(R.id.productContent);
        // Four pages, one per product layout in the adapter.
        assertEquals(4, pager.getAdapter().getCount());
        for (int page = 1; page <= 3; page++) {
            products.findViewById(R.id.nextProduction).performClick();
            // Idling the main looper runs the work the click posted before the current page is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
        }
        // On the last page the next arrow is hidden by alpha zero and the previous arrow is fully
        // shown; the first page shows the reverse.
        assertEquals(0f, products.findViewById(R.id.nextProduction).getAlpha(), 0);
        assertEquals(1f, products.findViewById(R.id.prevProduction).getAlpha(), 0);
        for (int page = 2; page >= 0; page--) {
            products.findViewById(R.id.prevProduction).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
        }
        assertEquals(0f, products.findViewById(R.id.prevProduction).getAlpha(), 0);
        assertEquals(1f, products.findViewById(R.id.nextProduction).getAlpha(), 0);
    }

    @Test
    public void swipingShiftsTheCurrentAndNextPageAtHalfSpeed() {
        ProductActivity products = Robolectric.buildActivity(ProductActivity.class).setup().get();
        ViewPager pager = products.findViewById(R.id.productContent);
        ProductAdapter adapter = (ProductAdapter) pager.getAdapter();
        pager.beginFakeDrag();
        // Drags 100 px to the left without releasing.
        pager.fakeDragBy(-100);
        RelativeLayout.LayoutParams current = (RelativeLayout.LayoutParams) adapter.pageViews.get(0).findViewById(R.id.content).getLayoutParams();
        RelativeLayout.LayoutParams next = (RelativeLayout.LayoutParams) adapter.pageViews.get(1).findViewById(R.id.content).getLayoutParams();
        int width = app().getResources().getDisplayMetrics().widthPixels;
        // Half speed: the current page's content shifts 50 px left, and the next page's content,
        // which starts half a screen to the right, also moves 50 px nearer.
        assertEquals(-50, current.leftMargin);
        assertEquals(width / 2 - 50, next.leftMargin);
    }

    @Test
    public void followCopiesTheAccountName() {
        FlowActivity follow = Robolectric.buildActivity(FlowActivity.class).setup().get();
        follow.findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip text must be the app name string, and the toast shows it after the fixed
        // prefix.
        assertEquals(app().getString(R.string.app_name), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制：" + app().getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
    }
}
