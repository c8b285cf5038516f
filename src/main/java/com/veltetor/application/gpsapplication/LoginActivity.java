/*
 * Signs a user in and hands off to RTSLActivity. On create it checks the private "shared_file"
 * preferences, and if a username is stored it opens RTSLActivity with that name and finishes.
 * Otherwise it shows the login layout and keeps the button background in step with whether both
 * fields hold non-blank text. A click sends the trimmed credentials through HttpLogin on a worker
 * thread. A reply of "1" stores the name and moves on, and any other reply comes back to the main
 * thread through MyHandler as a toast. Two back presses within two seconds end the process.
 */
package com.veltetor.application.gpsapplication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.lang.ref.WeakReference;

// 用户登录界面。
public class LoginActivity extends AppCompatActivity
{
    String username,password;
    EditText userNameET,passwordET;
    Button loginBU;
    public static final String TAG = "LoginActivity";
    /**
     * Created during construction, so it is bound to the main thread's looper, and it holds this
     * activity only weakly.
     */
    private MyHandler myhandler = new MyHandler(this);
    private SharedPreferences settings;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The "username" key is the only login marker, and it is written only after a "1" reply in
        // LoginOnclick.
        settings = this.getSharedPreferences("shared_file", Context.MODE_PRIVATE);
        // 如果已经登录了，就直接进入RTSLActivity
        if(settings.contains("username"))
        {
            Intent intentToMain = new Intent(LoginActivity.this, RTSLActivity.class);
            intentToMain.putExtra("username", settings.getString("username", "无用户名"));
            startActivity(intentToMain);
            this.finish();
        }

        // 隐藏标题栏
        ActionBar actionbar = this.getSupportActionBar();
        actionbar.hide();
        setContentView(R.layout.activity_login);

        // 初始化UI
        init();

        // 为登陆按钮添加动作监听器
        loginBU.setOnClickListener(new LoginOnclick());

        // 根据用户名和密码是否都不为空，切换登陆按钮的背景
        userNameET.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Both checks run on every keystroke and exactly one matches, so editsharp0 shows
                // only while both trimmed fields are non-empty; for example "ab" with "   " gives
                // editsharp.
                if (userNameET.getText().toString().trim().length() > 0 && passwordET.getText().toString().trim().length() > 0)
                {
                    loginBU.setBackgroundResource(R.drawable.editsharp0);
                }
                if (userNameET.getText().toString().trim().length() == 0 || passwordET.getText().toString().trim().length() == 0)
                {
                    loginBU.setBackgroundResource(R.drawable.editsharp);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Same rule as the username watcher, so editing either field refreshes the background.
        passwordET.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (userNameET.getText().toString().trim().length() > 0 && passwordET.getText().toString().trim().length() > 0)
                {
                    loginBU.setBackgroundResource(R.drawable.editsharp0);
                }
                if (userNameET.getText().toString().trim().length() == 0 || passwordET.getText().toString().trim().length() == 0)
                {
                    loginBU.setBackgroundResource(R.drawable.editsharp);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void init()
    {
        userNameET = findViewById(R.id.username);
        passwordET = findViewById(R.id.password);
        loginBU = findViewById(R.id.login);
    }

    /**
     * Checks the trimmed input before any request: both non-empty starts the login thread, a name
     * without a password toasts the password message, and an empty name toasts the name message
     * whatever the password holds.
     */
    private class LoginOnclick implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            username = userNameET.getText().toString().trim();
            password = passwordET.getText().toString().trim();

            if(username != "" && username.length() > 0 && password != "" && password.length() > 0)
            {
                // Built before the thread starts and declared final so the Runnable can capture
                // it.
                final UserInfo userInfo = new UserInfo();
                userInfo.setUsername(username);
                userInfo.setPassword(password);
                new Thread(new Runnable()
                {
                    @Override
                    public void run() {
                        // The call runs on this worker thread rather than the main thread. Its
                        // string reply selects the outcome: "1" stores the name and opens
                        // RTSLActivity, "0" reports wrong credentials, and anything else reports
                        // the server as busy.
                        String result = HttpLogin.LoginByPost(userInfo);
                        if(result.equals("1"))
                        {
                            // Saving the name lets later launches skip this screen through the
                            // check in onCreate.
                            SharedPreferences.Editor ed = settings.edit();
                            ed.putString("username",username);
                            ed.commit();
                            Intent intentToMain = new Intent(LoginActivity.this, RTSLActivity.class);
                                intentToMain.putExtra("username", username);
                                startActivity(intentToMain);
                                LoginActivity.this.finish();
                        }
                        else if(result.equals("0"))
                        {
                            // 交给主线程的 myhandler 显示提示，登录线程随即结束
                            Message msg = myhandler.obtainMessage();
                            msg.getData().putString("result", "用户名或密码错误！");
                            myhandler.sendMessage(msg);
                        }
                        else
                        {
                            // Toasts are shown from the main thread, so the text travels in the
                            // message's data bundle under "result" for updateUIThread to read.
                            Message msg = myhandler.obtainMessage();
                            msg.getData().putString("result", "服务器繁忙，请稍候重试！");
                            myhandler.sendMessage(msg);
                        }
                    }
                }).start();
            }
            else if(username != "" && username.length() > 0)
            {
                if(password == "" || password.length() == 0)
                    Toast.makeText(getApplicationContext(), "密码不能为空！", Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(getApplicationContext(), "用户名不能为空！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Static with a WeakReference so a queued message does not keep a finished activity alive;
     * messages that arrive after the activity is collected are dropped.
     */
    private static class MyHandler extends Handler
    {
        private final WeakReference<LoginActivity> mActivity;

        public MyHandler(LoginActivity activity)
        {
            mActivity = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            System.out.println(msg);
            if(mActivity.get() != null)
            {
                mActivity.get().updateUIThread(msg);
            }
        }
    }

    /**
     * Reads the "result" text that the login thread put in the bundle, running on the main thread
     * through MyHandler.
     */
    private void updateUIThread(Message msg)
    {
        String result = msg.getData().getString("result");
        Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
    }

    /**
     * Time of the last warning press. It starts at zero, so the first press always takes the
     * warning branch.
     */
    private long mExitTime;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the initial key-down counts; repeats from a held key have a nonzero repeat count
        // and go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void exit()
    {
        // A press more than 2000 ms after the last warning warns again and restarts the window;
        // for example, presses at t and t+1500 exit, while t and t+2500 warn twice.
        if ((System.currentTimeMillis() - mExitTime) > 2000)
        {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        }
        else
        {
            finish();
            // Ends the whole process after finishing this activity.
            System.exit(0);
        }
    }
}
