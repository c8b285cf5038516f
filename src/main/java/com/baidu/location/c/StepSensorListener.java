package com.baidu.location.c;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class StepSensorListener implements SensorEventListener {
   final StepDetector a;

   StepSensorListener(StepDetector tracker) {
      this.a = tracker;
   }

   @Override
   public void onAccuracyChanged(Sensor sensor, int accuracy) {
   }

   @Override
   public void onSensorChanged(SensorEvent event) {
      switch(event.sensor.getType()) {
      case 1:
         float[] accel = (float[])event.values.clone();
         this.a.m = (float[])accel.clone();
         float[] filtered = this.a.a(accel[0], accel[1], accel[2]);
         ++this.a.r;
         if(this.a.r < 20) {
            return;
         }

         float magnitude = filtered[0] * filtered[0] + filtered[1] * filtered[1] + filtered[2] * filtered[2];
         if(this.a.j == 0) {
            if((double)magnitude > 4.0D) {
               this.a.j = 1;
            }
         } else if((double)magnitude < 0.009999999776482582D) {
            this.a.j = 0;
         }
         break;
      case 3:
         float[] gravity = (float[])event.values.clone();
         this.a.L[this.a.K] = (double)gravity[0];
         ++this.a.K;
         if(this.a.K == this.a.J) {
            this.a.K = 0;
         }

         ++this.a.s;
         if(this.a.s < 20) {
            return;
         }

         this.a.M = this.a.f();
         if(!this.a.M) {
            this.a.d.unregisterListener(this.a.b, this.a.h);
         }

         this.a.n[0] = this.a.a(this.a.n[0], (double)gravity[0], 0.7D);
         this.a.n[1] = (double)gravity[1];
         this.a.n[2] = (double)gravity[2];
      }

   }
}
