/*
 * Checks the main screen as AppRun launches it: the title and tab colours, switching between the
 * three areas, the help page in BrowserActivity, the buy button with and without a configured
 * link, and the double back press that exits. The buy test writes the device's custom.cfg and
 * reloads Config through reflection. It then deletes the file and reloads again, and tearDown
 * clears URL_TO_BUY, so no test sees a link that another test set.
 */
package com.jalnovio.t100.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** Start, tabs, help, buy, exit: the app as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public AppRun app = new AppRun();

    @After
    public void tearDown() {
        // Config is static and outlives the test, so a link loaded by the buy test would otherwise
        // stay.
        Config.URL_TO_BUY = null;
    }

    @Test
    public void startShowsMainInfoTabWithVersion() {
        ClientMainActivity a = app.launch();
        assertEquals("示例科技", text(a, R.id.title_name));
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_info).getVisibility());
        // The selected tab's text colour; the unselected tab below is opaque black.
        assertEquals(0xffff1493, ((TextView) a.findViewById(R.id.menu_main_info)).getCurrentTextColor());
        assertEquals("1.0", text(a, R.id.current_version));
        assertEquals("示例科技", text(a, R.id.menu_main_info));
        assertEquals("用户中心", text(a, R.id.menu_user_center));
        assertEquals("我的机器人", text(a, R.id.menu_my_device));
    }

    @Test
    public void tabsShowTheirAreas() {
        ClientMainActivity a = app.launch();
        a.findViewById(R.id.menu_user_center).performClick();
        assertEquals("用户中心", text(a, R.id.title_name));
        assertEquals(View.VISIBLE, a.findViewById(R.id.user_center).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.main_info).getVisibility());
        // No user is logged in at this point.
        assertEquals("未登录", text(a, R.id.user_state_text));
        assertEquals(0xffff1493, ((TextView) a.findViewById(R.id.menu_user_center)).getCurrentTextColor());
        assertEquals(0xff000000, ((TextView) a.findViewById(R.id.menu_main_info)).getCurrentTextColor());

        a.findViewById(R.id.menu_my_device).performClick();
        assertEquals("我的机器人", text(a, R.id.title_name));
        assertEquals(View.VISIBLE, a.findViewById(R.id.my_device).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.user_center).getVisibility());
    }

    @Test
    public void helpOpensBrowserWithTitle() {
        ClientMainActivity a = app.launch();
        a.findViewById(R.id.help).performClick();
        // Help starts an activity rather than showing a view; the captured intent is built into a
        // BrowserActivity by hand.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());

        BrowserActivity b = org.robolectric.Robolectric.buildActivity(BrowserActivity.class, i).setup().get();
        assertEquals("示例科技：帮助", ((TextView) b.findViewById(R.id.title_content)).getText().toString());
        assertEquals("http://www.vendor.example/sms/J01.htm",
                shadowOf((android.webkit.WebView) b.findViewById(R.id.webview)).getLastLoadedUrl());
        b.findViewById(R.id.title_left_btn).performClick();
        // The left title button closes the browser.
        assertTrue(b.isFinishing());
    }

    @Test
    public void buyWithoutUrlToastsAndWithUrlViews() throws Exception {
        ClientMainActivity a = app.launch();
        a.findViewById(R.id.buy).performClick();
        assertEquals("暂不支持此项功能", ShadowToast.getTextOfLatestToast());
        // Without a link, no activity starts.
        assertNull(shadowOf(a).getNextStartedActivity());

        // the device's custom.cfg, read before the one in assets
        File cfg = new File(Config.CUSTOM_CFG_SDCARD_PATH);
        // Creates the directory when the path's parent doesn't exist yet.
        cfg.getParentFile().mkdirs();
        Files.write(cfg.toPath(), "url_to_buy=http://shop.example/t100\n".getBytes());
        try {
            // The file is only read when config loads, so config has to be reloaded after the file
            // is written.
            reloadConfig(a);
            a.findViewById(R.id.buy).performClick();
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals("http://shop.example/t100", i.getDataString());
        } finally {
            // Deleting the file and reloading in finally brings back the assets' values even when
            // an assertion failed.
            cfg.delete();
            reloadConfig(a);
        }
    }

    private static void reloadConfig(Context c) throws ReflectiveOperationException {
        Field f = Config.class.getDeclaredField("mCustomPropertiesMap");
        // The field is private and static, so it has to be made accessible before it can be
        // written.
        f.setAccessible(true);
        // Clearing the cached map makes initConfigs read the files again instead of keeping what
        // it loaded before.
        f.set(null, null);
        Config.initConfigs(c);
    }

    @Test
    public void backTwiceWithinASecondExits() {
        ClientMainActivity a = app.launch();
        a.onBackPressed();
        // The first press only warns and leaves the activity running.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertTrue(!a.isFinishing());
        a.onBackPressed();
        // A second press within the second finishes it.
        assertTrue(a.isFinishing());
    }

    static String text(ClientMainActivity a, int id) {
        // Runs the main looper's posted work first, so text set by a click is in place before it
        // is read.
        ShadowLooper.idleMainLooper();
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
