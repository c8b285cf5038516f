/*
 * Feeds sensor events into the StepDetector it was built with. Accelerometer events store the raw
 * reading, run the gravity filter and switch motionState with hysteresis. Orientation events fill
 * the azimuth ring, decide from the 20th event on whether the sensor is usable, and smooth the
 * heading that update() reads.
 */
package com.baidu.location.c;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class StepSensorListener implements SensorEventListener {
   final StepDetector detector;

   StepSensorListener(StepDetector detector) {
      this.detector = detector;
   }

   @Override
   public void onAccuracyChanged(Sensor sensor, int accuracy) {
   }

   @Override
   public void onSensorChanged(SensorEvent event) {
      switch(event.sensor.getType()) {
      case Sensor.TYPE_ACCELEROMETER:
         float[] accel = event.values.clone();
         // Stored unfiltered, because update() measures steps on this raw value.
         this.detector.lastAccel = accel.clone();
         float[] linear = this.detector.removeGravity(accel[0], accel[1], accel[2]);
         ++this.detector.accelCount;
         // The filter still runs on the first 19 events, so it has partly settled before
         // motionState is touched.
         if(this.detector.accelCount < 20) {
            return;
         }

         float magnitudeSq = linear[0] * linear[0] + linear[1] * linear[1] + linear[2] * linear[2];
         // Hysteresis: still switches to moving above a squared linear acceleration of 4 (2 m/s²),
         // and moving switches to still below 0.01 (0.1 m/s²). Values in between keep the current
         // state.
         if(this.detector.motionState == 0) {
            if(magnitudeSq > 4.0F) {
               this.detector.motionState = 1;
            }
         } else if(magnitudeSq < 0.01F) {
            this.detector.motionState = 0;
         }
         break;
      case Sensor.TYPE_ORIENTATION:
         float[] orientation = event.values.clone();
         this.detector.azimuths[this.detector.azimuthIndex] = orientation[0];
         ++this.detector.azimuthIndex;
         if(this.detector.azimuthIndex == this.detector.azimuthWindowSize) {
            this.detector.azimuthIndex = 0;
         }

         ++this.detector.orientationCount;
         if(this.detector.orientationCount < 20) {
            return;
         }

         // If the ring holds no azimuth above 1e-7, the orientation sensor is unregistered. No
         // further events then arrive, so orientationValid stays false and every onStep is
         // suppressed.
         this.detector.orientationValid = this.detector.hasOrientationValues();
         if(!this.detector.orientationValid) {
            this.detector.sensorManager.unregisterListener(this.detector.sensorListener, this.detector.orientationSensor);
         }

         // The heading moves 70% of the way to the new azimuth on each event; pitch and roll are
         // copied unsmoothed.
         this.detector.lastOrientation[0] = this.detector.approachAngle(this.detector.lastOrientation[0], orientation[0], 0.7D);
         this.detector.lastOrientation[1] = orientation[1];
         this.detector.lastOrientation[2] = orientation[2];
      }

   }
}
