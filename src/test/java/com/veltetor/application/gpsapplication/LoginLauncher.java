/*
 * Runs as a JUnit test to act out one login by hand under Robolectric. It takes the username, the
 * password and an optional gps.server from system properties, then clicks login. It waits for
 * either a toast or a started activity, then prints the toast text or the main screen's info text;
 * it asserts nothing.
 */
package com.veltetor.application.gpsapplication;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// 启动器：在 Robolectric 中扮演手机，打开登录界面，输入 -Dusername、-Dpassword，点登录，打印随后的提示或界面。
// 服务器默认是本机的替身 http://127.0.0.1:8080/（-Dgps.server 可改）。
@RunWith(RobolectricTestRunner.class)
public class LoginLauncher
{
    @Test
    public void run() throws Exception
    {
        // Keeps a gps.server given on the command line; otherwise it uses port 8080 on the local
        // machine.
        System.setProperty("gps.server", System.getProperty("gps.server", "http://127.0.0.1:8080/"));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(System.getProperty("username", ""));
        ((EditText) activity.findViewById(R.id.password)).setText(System.getProperty("password", ""));
        activity.findViewById(R.id.login).performClick();

        Intent next = null;
        // Waits at most 150 × 50 ms = 7.5 s. If neither appears, the printed toast text is null.
        for (int i = 0; i < 150 && next == null && ShadowToast.getTextOfLatestToast() == null; i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        if (next == null)
        {
            System.out.println("提示：" + ShadowToast.getTextOfLatestToast());
            return;
        }
        // Builds the started RTSLActivity from the intent, so its text shows the user with 0 steps
        // and a position of 0.00 m.
        TextView info = Robolectric.buildActivity(RTSLActivity.class, next).setup().get().findViewById(R.id.info);
        System.out.println("打开 " + next.getComponent().getShortClassName() + "：\n" + info.getText());
    }
}
