/*
 * Fills in the user-information form through its widgets and checks submission: a blank field
 * shows userinfo_error and an alert, a full form sent to the test server hides the form and shows
 * the success view and a follow button that opens FlowActivity, and an unreachable server shows
 * the network alert. The province, city and region pickers are AlertDialog lists, read and clicked
 * through Robolectric's dialog shadow, and each list depends on the choice above it.
 */
package com.velsavan.marykay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.velsavan.marykay.activity.FlowActivity;
import com.velsavan.marykay.activity.UserInfoActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class UserInfoTest extends AppTestBase {

    /** Opens the picker behind the view and returns its choices, picking the one named. */
    private static String[] pick(UserInfoActivity form, int picker, String choice) {
        // Clicking the field opens a list dialog; getLatestDialog returns the one just opened, and
        // its items give the choices in order.
        form.findViewById(picker).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        String[] names = Arrays.stream(items).map(CharSequence::toString).toArray(String[]::new);
        // With a null choice the dialog is only read and left open, as for the last region list
        // below.
        if (choice != null) {
            shadowOf(dialog).clickOnItem(Arrays.asList(names).indexOf(choice));
        }
        return names;
    }

    /**
     * Every field holds a valid value, so each test changes only the one it checks; province, city
     * and region are picked in that order because each list follows the choice before it.
     */
    private static UserInfoActivity filledForm() {
        UserInfoActivity form = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        ((TextView) form.findViewById(R.id.editTextName)).setText("张三");
        form.findViewById(R.id.female).performClick();
        pick(form, R.id.province, "广东省");
        pick(form, R.id.city, "深圳市");
        pick(form, R.id.region, "南山区");
        ((TextView) form.findViewById(R.id.editTextAddress)).setText("科技园一路1号");
        ((TextView) form.findViewById(R.id.editTextCode)).setText("518000");
        ((TextView) form.findViewById(R.id.editTextPhone)).setText("13800000000");
        return form;
    }

    private static String latestAlertTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void submitWithAnEmptyFieldShowsTheError() {
        UserInfoActivity form = filledForm();
        ((TextView) form.findViewById(R.id.editTextPhone)).setText("");
        form.findViewById(R.id.submit).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.userinfo_error).getVisibility());
        assertEquals("信息填写不完整！", latestAlertTitle());
    }

    @Test
    public void pickersFollowTheProvinceAndCity() {
        UserInfoActivity form = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        assertArrayEquals(new String[] {"北京市", "上海市", "广东省", "浙江省"}, pick(form, R.id.province, "北京市"));
        // Picking 北京市 as province makes it the only city, whose regions are the three listed.
        assertArrayEquals(new String[] {"北京市"}, pick(form, R.id.city, "北京市"));
        assertArrayEquals(new String[] {"东城区", "西城区", "朝阳区"}, pick(form, R.id.region, "朝阳区"));

        pick(form, R.id.province, "浙江省");
        // Changing the province puts the region field back to its placeholder text until a city is
        // picked again.
        assertEquals("   区", ((TextView) form.findViewById(R.id.region)).getText().toString());
        assertArrayEquals(new String[] {"杭州市", "宁波市"}, pick(form, R.id.city, "宁波市"));
        assertArrayEquals(new String[] {"海曙区", "江北区"}, pick(form, R.id.region, null));
    }

    @Test
    public void fullSubmitShowsTheSuccessAndTheFollowButton() throws Exception {
        UserInfoActivity form = filledForm();
        form.findViewById(R.id.userinfo_guwen).performClick();
        form.findViewById(R.id.submit).performClick();
        // The success view appears only after the server's reply, so the test polls instead of
        // asserting at once.
        waitFor(() -> form.findViewById(R.id.userinfo_success).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, form.findViewById(R.id.form).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.gzyl_btn).getVisibility());
        form.findViewById(R.id.gzyl_btn).performClick();
        next(form, FlowActivity.class);
    }

    @Test
    public void submitTheServerCannotTakeShowsTheNetworkAlert() throws Exception {
        UserInfoActivity form = filledForm();
        // The property is put back in finally so that later tests reach the test server again.
        System.setProperty("server", unreachable());
        try {
            form.findViewById(R.id.submit).performClick();
            waitForTasks();
        } finally {
            System.setProperty("server", server.address());
        }
        assertEquals("网络通讯失败！请稍后重试。", latestAlertTitle());
        assertEquals(View.GONE, form.findViewById(R.id.userinfo_success).getVisibility());
    }
}
