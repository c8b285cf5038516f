/*
 * Counts walking steps from accelerometer readings and reports each step's length and heading
 * through a Callback. StepSensorListener receives the sensor events and writes the latest raw
 * acceleration, the smoothed orientation and motionState into package-private fields. Every 30 ms,
 * StepUpdateTask calls update() on a Timer thread. update() samples those fields, keeps a
 * 31-sample variance window and a 6-sample peak ring, and fires onStep on that timer thread.
 * Nothing is sampled until start() has been called. Both paths ignore input until 20 accelerometer
 * samples have arrived; until then getStepCount returns -1 and getMotionState returns 1.
 */
package com.baidu.location.c;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Timer;

public class StepDetector {
   /**
    * Period in milliseconds between update() runs, passed to Timer.schedule in start().
    */
   private final long updateInterval;
   // motion state: 0 = still, 1 = moving
   volatile int motionState;
   /**
    * Bit set returned by getMotionState. update() ORs in 1 at the end of every window that is not
    * still, and only resetMotionState clears it, so one moving window keeps it at 1 until the next
    * reset.
    */
   private int motionFlags;
   // low-pass filtered acceleration
   private float[] lowPass;
   /**
    * Samples per variance window; at 30 ms per update, 31 samples span about 0.93 s.
    */
   private int windowSize;
   // window of acceleration magnitudes used for the variance check
   private double[] magnitudes;
   /**
    * Next slot in magnitudes; it wraps to 0 when the window is full, and that is when the variance
    * is taken.
    */
   private int windowIndex;
   // ring buffer of the last 6 magnitudes used for peak detection
   private double[] recentMagnitudes;
   /**
    * Kept in 0..5. It points at the slot the next magnitude goes into, so the newest value sits at
    * recentIndex - 1 modulo 6.
    */
   private int recentIndex;
   // time of the last detected step
   private long lastStepTime;
   // number of detected steps
   private int stepCount;
   /**
    * Number of update() calls since the last step, reset to 1 at each step. It decides whether the
    * max/min swing is recent enough to size the step.
    */
   private int samplesSinceStep;
   private double A;
   // largest and smallest magnitude since the last step
   private double maxMagnitude;
   private double minMagnitude;
   // lower bound, current value, upper bound and scale of the step length
   private double minStepLength;
   /**
    * Length of the last step passed to onStep; always clamped to minStepLength..maxStepLength.
    */
   private double stepLength;
   private double maxStepLength;
   private double stepLengthScale;
   private int H;
   /**
    * Added to the azimuth before it is wrapped into 0..360; it is 0, and nothing in this class
    * changes it.
    */
   private float headingOffset;
   private int sensorDelay;
   public SensorEventListener sensorListener;
   /**
    * Guards start() and stop() so repeated calls do nothing; it is set only when an accelerometer
    * exists.
    */
   private boolean running;
   Timer timer;
   SensorManager sensorManager;
   Sensor orientationSensor;
   private Sensor accelerometer;
   private Callback callback;
   // last raw accelerometer values
   float[] lastAccel;
   // last orientation values
   double[] lastOrientation;
   // number of accelerometer and orientation samples received
   int accelCount;
   /**
    * Counts orientation events. The listener decides orientationValid only once this reaches 20,
    * when the 20-slot azimuth ring has been fully written.
    */
   int orientationCount;
   int azimuthWindowSize;
   int azimuthIndex;
   // ring buffer of recent orientation azimuths
   double[] azimuths;
   // whether the orientation sensor delivers usable values
   boolean orientationValid;
   // peak threshold and minimum interval (ms) between two steps
   private double peakThreshold;
   private int minStepInterval;

   /**
    * Sets every threshold and buffer, then looks up the sensors. If the lookup throws, the
    * exception is swallowed and the sensor fields stay null, so start() registers nothing and
    * never starts the timer.
    */
   private StepDetector(Context context, int delay) {
      this.updateInterval = 30L;
      this.motionState = 1;
      this.motionFlags = 1;
      this.lowPass = new float[3];
      this.lastAccel = new float[]{0.0F, 0.0F, 0.0F};
      this.lastOrientation = new double[]{0.0D, 0.0D, 0.0D};
      this.windowSize = 31;
      this.magnitudes = new double[this.windowSize];
      this.windowIndex = 0;
      this.recentMagnitudes = new double[6];
      this.recentIndex = 0;
      this.lastStepTime = 0L;
      this.stepCount = 0;
      this.samplesSinceStep = 0;
      this.A = 0.0D;
      this.maxMagnitude = 0.0D;
      this.minMagnitude = 100.0D;
      this.minStepLength = 0.5D;
      this.stepLength = this.minStepLength;
      this.maxStepLength = 0.85D;
      this.stepLengthScale = 0.42D;
      this.H = -1;
      this.headingOffset = 0.0F;
      this.azimuthWindowSize = 20;
      this.azimuthIndex = 0;
      this.azimuths = new double[this.azimuthWindowSize];
      this.orientationValid = false;
      // The listener keeps a reference back to this detector and writes directly into its
      // package-private fields.
      this.sensorListener = new StepSensorListener(this);
      this.peakThreshold = 1.6D;
      this.minStepInterval = 440;

      try {
         this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
         this.sensorDelay = delay;
         this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
         this.orientationSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
      } catch (Exception ex) {
      }

   }

   /**
    * Both sensors use SENSOR_DELAY_GAME. The callback must be non-null, because update() calls it
    * without a check once orientation is valid.
    */
   public StepDetector(Context context, Callback callback) {
      this(context, SensorManager.SENSOR_DELAY_GAME);
      this.callback = callback;
   }

   // moves an angle towards another by the given factor, taking the shorter way round the circle
   double approachAngle(double from, double to, double factor) {
      // Example: from 350 to 10 gives diff -340, corrected to 20, so factor 0.7 returns 364. The
      // result is not wrapped; update() later folds a heading above 360 back by one turn.
      double diff = to - from;
      if (diff < -180.0D) {
         diff += 360.0D;
      } else if (diff > 180.0D) {
         diff -= 360.0D;
      }

      return from + factor * diff;
   }

   // sample variance
   private double variance(double[] data) {
      double mean = 0.0D;

      for(int index = 0; index < data.length; ++index) {
         mean += data[index];
      }

      mean /= data.length;
      double sumSqDiff = 0.0D;

      for(int index = 0; index < data.length; ++index) {
         double diff = data[index] - mean;
         sumSqDiff += diff * diff;
      }

      // Divides by n - 1, so data needs at least two elements; here it always gets the 31-element
      // window. A constant window yields 0, well under the 0.3 stillness limit.
      return sumSqDiff / (data.length - 1);
   }

   private void addRecentMagnitude(double value) {
      this.recentMagnitudes[this.recentIndex % 6] = value;
      ++this.recentIndex;
      // Wrapping here keeps recentIndex in 0..5, which the index arithmetic in isPeak relies on.
      this.recentIndex %= 6;
   }

   /**
    * Synchronized like the getters and resetMotionState, which read and clear the same flags from
    * other threads.
    */
   private synchronized void addMotionFlags(int newFlags) {
      this.motionFlags |= newFlags;
   }

   // removes the low-pass filtered part (gravity) from the acceleration
   float[] removeGravity(float accX, float accY, float accZ) {
      float[] linear = new float[3];
      // Exponential low-pass with weight 0.8 on the previous value. For a steady 9.8 on z from a
      // zero start, the returned z is 9.8 × 0.8^n after n samples (7.84 after one), so the linear
      // part fades only gradually.
      this.lowPass[0] = 0.8F * this.lowPass[0] + (1.0F - 0.8F) * accX;
      this.lowPass[1] = 0.8F * this.lowPass[1] + (1.0F - 0.8F) * accY;
      this.lowPass[2] = 0.8F * this.lowPass[2] + (1.0F - 0.8F) * accZ;
      linear[0] = accX - this.lowPass[0];
      linear[1] = accY - this.lowPass[1];
      linear[2] = accZ - this.lowPass[2];
      return linear;
   }

   // whether one of the previous 5 magnitudes exceeds the latest one by more than the threshold
   private boolean isPeak(double threshold) {
      for(int i = 1; i <= 5; ++i) {
         // Adding 12 keeps the operand non-negative. With recentIndex 0 and i 5 it is 6, which
         // gives slot 0, the oldest value, while currIdx is 5, the newest.
         int prevIdx = (this.recentIndex - 1 - i + 6 + 6) % 6;
         int currIdx = (this.recentIndex - 1 + 6) % 6;
         // Detects the fall after a peak. With samples 15, 15, 9.8 the difference is 5.2, above
         // the 1.6 threshold, so the step registers on the drop, not on the rise.
         if(this.recentMagnitudes[prevIdx] - this.recentMagnitudes[currIdx] > threshold) {
            return true;
         }
      }

      return false;
   }

   final boolean hasOrientationValues() {
      for(int index = 0; index < this.azimuthWindowSize; ++index) {
         // Any azimuth above 1e-7 counts, so a ring of zeros or negatives marks a sensor that
         // gives no usable values.
         if(this.azimuths[index] > 1.0E-7D) {
            return true;
         }
      }

      return false;
   }

   final void update() {
      // Samples are ignored until the listener has seen 20 accelerometer events.
      if(this.accelCount >= 20) {
         long now = System.currentTimeMillis();
         float[] accel = new float[3];
         // Copies the shared arrays first, so one step decision works on a single snapshot even if
         // the sensor thread replaces or rewrites them meanwhile.
         System.arraycopy(this.lastAccel, 0, accel, 0, 3);
         double[] orientation = new double[3];
         System.arraycopy(this.lastOrientation, 0, orientation, 0, 3);
         // Magnitude of the raw acceleration with gravity included, so a phone at rest reads about
         // 9.8.
         float magnitudeSq = accel[0] * accel[0] + accel[1] * accel[1] + accel[2] * accel[2];
         double magnitude = Math.sqrt(magnitudeSq);
         this.magnitudes[this.windowIndex] = magnitude;
         this.addRecentMagnitude(magnitude);
         ++this.samplesSinceStep;
         if(magnitude > this.maxMagnitude) {
            this.maxMagnitude = magnitude;
         } else if(magnitude < this.minMagnitude) {
            this.minMagnitude = magnitude;
         }

         ++this.windowIndex;
         // Once per full window (31 updates), the variance decides the motion state. It stays 0
         // only if the listener had already set 0 and the variance is below 0.3; any other case
         // sets 1 and ORs bit 1 into motionFlags.
         if(this.windowIndex == this.windowSize) {
            this.windowIndex = 0;
            double variance = this.variance(this.magnitudes);
            if(this.motionState == 0 && variance < 0.3D) {
               this.addMotionFlags(0);
               this.motionState = 0;
            } else {
               this.addMotionFlags(1);
               this.motionState = 1;
            }
         }

         // A step needs more than 440 ms since the previous one and a drop of over 1.6 within the
         // last six samples. lastStepTime starts at 0, so the first drop always passes the time
         // check.
         if(now - this.lastStepTime > this.minStepInterval && this.isPeak(this.peakThreshold)) {
            ++this.stepCount;
            this.lastStepTime = now;
            double heading = orientation[0];
            // If 1 to 39 updates have passed since the last step, the swing sizes the step. For
            // example, max 15 and min 9.8 give a fourth root of 5.2 ≈ 1.51, times 0.42 ≈ 0.63. A
            // longer gap falls back to the 0.5 minimum.
            if(this.samplesSinceStep < 40 && this.samplesSinceStep > 0) {
               this.stepLength = Math.sqrt(Math.sqrt(this.maxMagnitude - this.minMagnitude)) * this.stepLengthScale;
               if(this.stepLength > this.maxStepLength) {
                  this.stepLength = this.maxStepLength;
               } else if(this.stepLength < this.minStepLength) {
                  this.stepLength = this.minStepLength;
               }
            } else {
               this.stepLength = this.minStepLength;
            }

            // The wrap corrects one turn in each direction, covering the 0..360 azimuth plus the
            // overshoot approachAngle can produce.
            heading += this.headingOffset;
            if(heading > 360.0D) {
               heading -= 360.0D;
            }

            if(heading < 0.0D) {
               heading += 360.0D;
            }

            // Resets for the next step: the swing restarts from the current sample and the counter
            // from 1.
            this.samplesSinceStep = 1;
            this.maxMagnitude = magnitude;
            this.minMagnitude = magnitude;
            // The step is counted even without valid orientation, but it is reported only when the
            // orientation sensor has given non-zero azimuths.
            if(this.orientationValid) {
               this.callback.onStep(this.stepLength, heading);
            }
         }
      }

   }

   /**
    * Registers the accelerometer and a timer whose first update runs 500 ms later and then every
    * 30 ms; the orientation sensor is registered separately. Registration failures are swallowed.
    */
   public void start() {
      if(!this.running) {
         if(this.accelerometer != null) {
            try {
               this.sensorManager.registerListener(this.sensorListener, this.accelerometer, this.sensorDelay);
            } catch (Exception ex) {
            }

            // A non-daemon timer thread, so it keeps running until stop() cancels it.
            this.timer = new Timer("UpdateData", false);
            this.timer.schedule(new StepUpdateTask(this), 500L, this.updateInterval);
            this.running = true;
         }

         if(this.orientationSensor != null) {
            try {
               this.sensorManager.registerListener(this.sensorListener, this.orientationSensor, this.sensorDelay);
            } catch (Exception ex) {
            }
         }
      }

   }

   /**
    * Unregisters this listener from every sensor at once and discards the timer. Counters and
    * buffers are kept, so a later start() continues the same step count.
    */
   public void stop() {
      if(this.running) {
         try {
            this.sensorManager.unregisterListener(this.sensorListener);
         } catch (Exception ex) {
         }

         this.timer.cancel();
         this.timer.purge();
         this.timer = null;
         this.running = false;
      }

   }

   public synchronized int getMotionState() {
      // Reports 1 (moving) until the 20-sample warm-up is over.
      return this.accelCount < 20?1:this.motionFlags;
   }

   public synchronized int getStepCount() {
      // -1 signals that fewer than 20 accelerometer samples have arrived; it is not a count.
      return this.accelCount < 20?-1:this.stepCount;
   }

   public synchronized void resetMotionState() {
      // Clears every bit. The next window end sets bit 1 again unless the phone is still.
      this.motionFlags = 0;
   }

   /**
    * Called on the timer thread with the clamped step length and a heading in degrees within
    * 0..360.
    */
   public interface Callback {
      void onStep(double stepLength, double heading);
   }
}
