/*
 * Shows the logged-in username, the step count and a dead-reckoned position. Each onStep adds the
 * step length along the reported heading to east and north on the UI thread. The detector runs
 * only between onResume and onPause.
 */
package com.veltetor.application.gpsapplication;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.baidu.location.c.StepDetector;

// 主界面：显示登录用户和步数，并由每一步的步长和方向累计从进入界面起走过的位置。
public class RTSLActivity extends AppCompatActivity
{
    String username;
    TextView infoTV;
    private StepDetector stepDetector;
    // 从进入界面起向东、向北走过的距离（米）
    private double east, north;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rtsl);
        infoTV = findViewById(R.id.info);
        username = getIntent().getStringExtra("username");

        stepDetector = new StepDetector(this, new StepDetector.Callback()
        {
            @Override
            public void onStep(final double stepLength, final double heading)
            {
                // 回调来自计时器线程，交给UI线程更新
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // 方向以度计：0为北，90为东
                        east += stepLength * Math.sin(Math.toRadians(heading));
                        north += stepLength * Math.cos(Math.toRadians(heading));
                        showInfo();
                    }
                });
            }
        });
        showInfo();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        stepDetector.start();
    }

    @Override
    protected void onPause()
    {
        // Stopping here releases the sensors and the timer while the screen is hidden. east and
        // north are kept, so walking resumes from the same position.
        stepDetector.stop();
        super.onPause();
    }

    private void showInfo()
    {
        // getStepCount returns -1 during the detector's warm-up, and that is shown as 0.
        int steps = Math.max(stepDetector.getStepCount(), 0);
        infoTV.setText(String.format("用户：%s\n步数：%d\n位置：东 %.2f 米，北 %.2f 米", username, steps, east, north));
    }
}
