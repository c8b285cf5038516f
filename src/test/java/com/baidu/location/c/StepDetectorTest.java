/*
 * Drives StepDetector and RTSLActivity under Robolectric with synthetic accelerometer and
 * orientation events, then waits in real time for the detector's timer to sample them. Each test
 * registers the sensors, starts a detector, feeds a still phase followed by peaks, and checks the
 * step count, the onStep arguments, the motion flags or the main screen text.
 */
package com.baidu.location.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import com.veltetor.application.gpsapplication.R;
import com.veltetor.application.gpsapplication.RTSLActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

// 计步器 StepDetector 与主界面 RTSLActivity：传感器事件经 ShadowSensorManager 送给它的监听器 StepSensorListener
@RunWith(RobolectricTestRunner.class)
public class StepDetectorTest
{
    private SensorManager sensorManager;
    private Sensor accelerometer, orientation;
    /**
     * A thread-safe list, because onStep runs on the detector's timer thread while the test thread
     * reads it.
     */
    private final List<double[]> calls = new CopyOnWriteArrayList<>();

    @Before
    public void addSensors()
    {
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        // Sensors must be added before a detector is built, since its constructor looks them up
        // with getDefaultSensor.
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(orientation);
    }

    private StepDetector startDetector()
    {
        StepDetector detector = new StepDetector(RuntimeEnvironment.getApplication(), (stepLength, heading) -> calls.add(new double[]{stepLength, heading}));
        detector.start();
        return detector;
    }

    private void send(Sensor sensor, float... values)
    {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build(), sensor);
    }

    // 先静止25个样本（朝向 heading），再走 steps 步：每步一个加速度峰值，步间隔超过440毫秒
    private void walk(int steps, float heading) throws InterruptedException
    {
        // 25 still events pass the 20-event warm-up of both sensors, so orientation validity is
        // decided and the heading is smoothed toward the target.
        for (int i = 0; i < 25; i++)
        {
            send(accelerometer, 0f, 0f, 9.8f);
            send(orientation, heading, 0f, 0f);
        }
        // Lets the timer, whose first update runs 500 ms after start, sample the resting values
        // before any peak.
        Thread.sleep(700);
        for (int i = 0; i < steps; i++)
        {
            // A 15 reading held for 200 ms and then 9.8 is a drop of 5.2, above the 1.6 threshold.
            // The 700 ms cycle exceeds the 440 ms minimum between steps.
            send(accelerometer, 0f, 0f, 15f);
            Thread.sleep(200);
            send(accelerometer, 0f, 0f, 9.8f);
            Thread.sleep(500);
        }
    }

    @Test
    public void stepsCallBackWithLengthAndHeadingAndAreCounted() throws Exception
    {
        StepDetector detector = startDetector();
        assertEquals(-1, detector.getStepCount());
        walk(2, 45f);
        detector.stop();
        assertEquals(2, detector.getStepCount());
        assertEquals(2, calls.size());
        for (double[] call : calls)
        {
            assertTrue(call[0] >= 0.5 && call[0] <= 0.85);
            // Six smoothing updates with factor 0.7 bring the heading from 0 to 45 × (1 − 0.3^6) ≈
            // 44.97.
            assertEquals(45.0, call[1], 0.5);
        }
    }

    @Test
    public void noCallBackWhileOrientationIsAllZero() throws Exception
    {
        StepDetector detector = startDetector();
        walk(1, 0f);
        detector.stop();
        // All-zero azimuths unregister the orientation sensor, so the step is counted but never
        // reported.
        assertEquals(1, detector.getStepCount());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void motionStateIsResetAndStopStopsAll() throws Exception
    {
        StepDetector detector = startDetector();
        walk(0, 10f);
        detector.resetMotionState();
        // Waits longer than one 31-update window, so a window ends on the still samples and leaves
        // the cleared flags at 0.
        Thread.sleep(1100);
        assertEquals(0, detector.getMotionState());
        for (int i = 0; i < 200 && detector.getMotionState() == 0; i++)
        {
            // Alternating 9.8 and 20 gives a window variance far above 0.3, which sets bit 1; the
            // loop stops as soon as that is seen.
            send(accelerometer, 0f, 0f, i % 2 == 0 ? 9.8f : 20f);
            Thread.sleep(30);
        }
        assertEquals(1, detector.getMotionState());

        detector.stop();
        assertNull(detector.timer);
        assertFalse(shadowOf(sensorManager).hasListener(detector.sensorListener));
    }

    @Test
    public void mainScreenShowsUserAndMovesEastForSteps() throws Exception
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RTSLActivity.class).putExtra("username", "zhangsan");
        RTSLActivity activity = Robolectric.buildActivity(RTSLActivity.class, intent).setup().get();
        TextView info = activity.findViewById(R.id.info);
        assertTrue(info.getText().toString().contains("zhangsan"));

        walk(1, 90f);
        shadowOf(Looper.getMainLooper()).idle();
        String text = info.getText().toString();
        assertTrue(text, text.contains("步数：1"));
        // Heading 90 moves the position east by one step length (0.5 to 0.85) and leaves north
        // near zero, printed as 0.00 or -0.00.
        assertTrue(text, text.matches("(?s).*东 0\\.[5-8]\\d 米，北 -?0\\.00 米.*"));
    }
}
