/*
 * Robolectric tests of the screens reached after connecting: WifiActivity lists the box's
 * networks, PasswordActivity sends credentials and ForgetActivity removes a saved network. The
 * wifi helper connects a Box, opens WifiActivity, checks that it entered setup mode, and plays the
 * box's reply sequence: a list start, one content message per JSON network, then an end marker.
 * Each next screen is launched from the intent WifiActivity started, in the order a user reaches
 * them.
 */
package com.pelledor.smartbox.meihaorenjia.smartboxwifi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelledor.smartbox.meihaorenjia.smartboxwifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WifiActivityTest {

    /**
     * Kept so tests can send replies and read writes after wifi returns.
     */
    private Box box;

    /** Opens WifiActivity while connected; the box lists the given networks. */
    private WifiActivity wifi(String... networks) throws Exception {
        box = new Box().connect();
        WifiActivity activity = Robolectric.buildActivity(WifiActivity.class).setup().get();
        // Opening the screen must write the setup-mode command before anything else.
        assertEquals("配网", box.written());
        box.reply("列表");
        for (String network : networks) {
            box.reply("内容" + network);
        }
        box.reply("结束");
        return activity;
    }

    @Test
    public void networksListStrongestFirstWithTheIconOfTheirBand() throws Exception {
        // Signals -55, -90 and -91 must sort to Near, Mid, Far, and types 3, 2 and 1 pick the
        // matching wifi_icon resource.
        WifiActivity activity = wifi("{\"ssid\":\"Far\",\"signal\":-91,\"type\":1}",
                "{\"ssid\":\"Near\",\"signal\":-55,\"type\":3}", "{\"ssid\":\"Mid\",\"signal\":-90,\"type\":2}");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        RecyclerView list = activity.findViewById(R.id.lvDevices);
        assertEquals(3, list.getAdapter().getItemCount());
        String[] names = {"Near", "Mid", "Far"};
        int[] icons = {R.drawable.wifi_icon_3, R.drawable.wifi_icon_2, R.drawable.wifi_icon_1};
        for (int i = 0; i < 3; i++) {
            View row = Box.row(list, i);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.wifi_name)).getText().toString());
            ImageView icon = row.findViewById(R.id.wifi_icon);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar's navigation icon is its ImageButton child, and clicking it must finish the
        // activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void passwordRefusesChineseAndSendsTheNetwork() throws Exception {
        WifiActivity wifi = wifi("{\"ssid\":\"Home\",\"signal\":-48,\"type\":3}");
        // Flag 1 shows MainActivity's setup button, so the success reply later can be checked to
        // hide it.
        box.reply("2设备信息[\"Room 1\",\"v1.2\",\"8986\",\"1\"]");
        Box.row((RecyclerView) wifi.findViewById(R.id.lvDevices), 0).performClick();
        Intent intent = shadowOf(wifi).getNextStartedActivity();
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
        assertEquals("Home", ((TextView) activity.findViewById(R.id.tips)).getText().toString());
        activity.sendBroadcast(new Intent("配网结果")); // not the app's own: ignored
        Box.idle();
        assertFalse(activity.isFinishing());
        EditText password = activity.findViewById(R.id.et_pwd);
        password.setText("secret12");
        // Appended Chinese characters are filtered out, so the text keeps only what was typed
        // before.
        password.getText().append("密码");
        assertEquals("secret12", password.getText().toString());

        activity.findViewById(R.id.send).performClick();
        // The command carries a JSON array of SSID, password and the type as a string, here Home,
        // secret12 and 3.
        assertEquals("密码[\"Home\",\"secret12\",\"3\"]", box.written());
        // Failure shows its toast and keeps the screen open for another try. Success finishes it,
        // asks the box to refresh its info and hides the setup button.
        box.reply("配网结果失败");
        assertEquals("配网失败", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        box.reply("配网结果成功");
        assertEquals("配网成功", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals("刷新设备信息", box.written());
        assertEquals(View.GONE, box.main.get().findViewById(R.id.peiwang).getVisibility());
    }

    @Test
    public void infoIconOpensForgetForThatNetwork() throws Exception {
        WifiActivity wifi = wifi("{\"ssid\":\"Home\",\"signal\":-48,\"type\":3}");
        // The row's info icon, not the row itself, opens ForgetActivity with that row's SSID.
        Box.row((RecyclerView) wifi.findViewById(R.id.lvDevices), 0).findViewById(R.id.wifi_info).performClick();
        Intent intent = shadowOf(wifi).getNextStartedActivity();
        ForgetActivity activity = Robolectric.buildActivity(ForgetActivity.class, intent).setup().get();
        assertEquals("Home", ((TextView) activity.findViewById(R.id.tips)).getText().toString());

        activity.findViewById(R.id.send).performClick();
        // The SSID follows the forget command with no separator, and the screen closes at once.
        assertEquals("忘记Home", box.written());
        assertTrue(activity.isFinishing());
    }
}
