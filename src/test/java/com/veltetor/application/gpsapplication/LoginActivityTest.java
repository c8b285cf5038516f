/*
 * Exercises the login screen under Robolectric against a local HTTP login server started once for
 * the class on a free port. Each login sets the gps.server system property to a base URL, fills
 * both fields and clicks the button. Blank-field refusals are asserted immediately. Server replies
 * are awaited by polling the main looper for a toast or a started activity, and awaitToast also
 * checks that the login worker thread has ended.
 */
package com.veltetor.application.gpsapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.LoginServer;

// 登录界面：对本机上的替身登录服务器登录
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
    private static HttpServer server;
    private static String serverUrl;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back from the server address to
        // build the base URL.
        server = LoginServer.start(0);
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop(0);
        // Clearing the property keeps later test classes from inheriting this server's URL.
        System.clearProperty("gps.server");
    }

    private LoginActivity login(String url, String username, String password)
    {
        System.setProperty("gps.server", url);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // The click returns before any network reply, so tests that need one poll afterwards.
        activity.findViewById(R.id.login).performClick();
        return activity;
    }

    // 登录线程的提示稍后经主线程出现；之后登录线程应当结束
    private String awaitToast() throws InterruptedException
    {
        // Polls up to 100 times at 50 ms, idling the main looper each time so toasts posted from
        // the worker thread appear.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        boolean loginThreadRunning = true;
        // Then waits up to 2 s until no thread has a stack frame from a class whose name starts
        // with LoginActivity$LoginOnclick, and fails if one remains.
        for (int i = 0; i < 40 && loginThreadRunning; i++)
        {
            Thread.sleep(50);
            loginThreadRunning = false;
            for (StackTraceElement[] trace : Thread.getAllStackTraces().values())
            {
                for (StackTraceElement element : trace)
                {
                    loginThreadRunning |= element.getClassName().startsWith(LoginActivity.class.getName() + "$LoginOnclick");
                }
            }
        }
        assertFalse(loginThreadRunning);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startsAsLauncherWithHiddenActionBar()
    {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The manifest's launcher entry must resolve to LoginActivity.
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertNotNull(activity.findViewById(R.id.login));
    }

    @Test
    public void loginButtonBackgroundFollowsBothFields()
    {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button button = activity.findViewById(R.id.login);
        ((EditText) activity.findViewById(R.id.username)).setText("zhangsan");
        ((EditText) activity.findViewById(R.id.password)).setText("1");
        // With both fields non-blank the button uses editsharp0. A username of a single space
        // switches it to editsharp, so whitespace counts as empty.
        assertEquals(R.drawable.editsharp0, shadowOf(button.getBackground()).getCreatedFromResId());
        ((EditText) activity.findViewById(R.id.username)).setText(" ");
        assertEquals(R.drawable.editsharp, shadowOf(button.getBackground()).getCreatedFromResId());
    }

    @Test
    public void emptyFieldsAreRefused()
    {
        // Both refusals are checked right after the click without waiting; the second shows that a
        // password of one space is refused too.
        login(serverUrl, "", "123456");
        assertEquals("用户名不能为空！", ShadowToast.getTextOfLatestToast());
        login(serverUrl, "zhangsan", " ");
        assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void knownUserOpensMainScreenAndIsSaved() throws Exception
    {
        LoginActivity activity = login(serverUrl, "zhangsan", "123456");
        Intent next = null;
        // Polls up to 5 s for the activity started after the server accepts the login.
        for (int i = 0; i < 100 && next == null; i++)
        {
            Thread.sleep(50);
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(RTSLActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("zhangsan", next.getStringExtra("username"));
        // The accepted username is saved under key username in the shared_file preferences, the
        // same entry savedLoginOpensMainScreenAtOnce seeds.
        assertEquals("zhangsan", activity.getSharedPreferences("shared_file", Context.MODE_PRIVATE).getString("username", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception
    {
        // The server answers 0 for a known user with a different password.
        login(serverUrl, "zhangsan", "654321");
        assertEquals("用户名或密码错误！", awaitToast());
    }

    @Test
    public void noServerShowsBusy() throws Exception
    {
        // Nothing listens on port 1, so the connection fails and the busy message is expected.
        login("http://127.0.0.1:1/", "zhangsan", "123456");
        assertEquals("服务器繁忙，请稍候重试！", awaitToast());
    }

    @Test
    public void savedLoginOpensMainScreenAtOnce()
    {
        // commit writes synchronously, so the saved name is in place before the activity is
        // created and no click is needed.
        RuntimeEnvironment.getApplication().getSharedPreferences("shared_file", Context.MODE_PRIVATE)
                .edit().putString("username", "lisi").commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RTSLActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("lisi", next.getStringExtra("username"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstBackPressAsksForASecond()
    {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // onKeyDown must consume the first back press and show the prompt without finishing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
