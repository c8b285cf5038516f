package com.baidu.location.c;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Timer;

public class StepDetector {
   private final long i;
   // motion state: 0 = still, 1 = moving
   volatile int j;
   private int k;
   // low-pass filtered acceleration
   private float[] l;
   private int o;
   // window of acceleration magnitudes used for the variance check
   private double[] p;
   private int q;
   // ring buffer of the last 6 magnitudes used for peak detection
   private double[] t;
   private int u;
   // time of the last detected step
   private long x;
   // number of detected steps
   private int y;
   private int z;
   private double A;
   // largest and smallest magnitude since the last step
   private double B;
   private double C;
   // lower bound, current value, upper bound and scale of the step length
   private double D;
   private double E;
   private double F;
   private double G;
   private int H;
   private float I;
   private int f;
   public SensorEventListener b;
   private boolean e;
   Timer a;
   SensorManager d;
   Sensor h;
   private Sensor g;
   private Callback c;
   // last raw accelerometer values
   float[] m;
   // last orientation values
   double[] n;
   // number of accelerometer and orientation samples received
   int r;
   int s;
   int J;
   int K;
   // ring buffer of recent orientation azimuths
   double[] L;
   // whether the orientation sensor delivers usable values
   boolean M;
   // peak threshold and minimum interval (ms) between two steps
   private double v;
   private int w;

   private StepDetector(Context context, int delay) {
      this.i = 30L;
      this.j = 1;
      this.k = 1;
      this.l = new float[3];
      this.m = new float[]{0.0F, 0.0F, 0.0F};
      this.n = new double[]{0.0D, 0.0D, 0.0D};
      this.o = 31;
      this.p = new double[this.o];
      this.q = 0;
      this.t = new double[6];
      this.u = 0;
      this.x = 0L;
      this.y = 0;
      this.z = 0;
      this.A = 0.0D;
      this.B = 0.0D;
      this.C = 100.0D;
      this.D = 0.5D;
      this.E = this.D;
      this.F = 0.85D;
      this.G = 0.42D;
      this.H = -1;
      this.I = 0.0F;
      this.J = 20;
      this.K = 0;
      this.L = new double[this.J];
      this.M = false;
      this.b = new StepSensorListener(this);
      this.v = 1.6D;
      this.w = 440;

      try {
         this.d = (SensorManager)context.getSystemService("sensor");
         this.f = delay;
         this.g = this.d.getDefaultSensor(1);
         this.h = this.d.getDefaultSensor(3);
      } catch (Exception ex) {
         ;
      }

   }

   public StepDetector(Context context, Callback callback) {
      this(context, 1);
      this.c = callback;
   }

   // moves an angle towards another by the given factor, taking the shorter way round the circle
   double a(double from, double to, double factor) {
      double diff = to - from;
      if (diff < -180.0D) {
         diff += 360.0D;
      } else if (diff > 180.0D) {
         diff -= 360.0D;
      }

      return from + factor * diff;
   }

   // sample variance
   private double a(double[] data) {
      double mean = 0.0D;

      for(int index = 0; index < data.length; ++index) {
         mean += data[index];
      }

      mean /= (double)data.length;
      double sumSqDiff = 0.0D;

      for(int index = 0; index < data.length; ++index) {
         double diff = data[index] - mean;
         sumSqDiff += diff * diff;
      }

      return sumSqDiff / (double)(data.length - 1);
   }

   private void a(double value) {
      this.t[this.u % 6] = value;
      ++this.u;
      this.u %= 6;
   }

   private synchronized void a(int newFlags) {
      this.k |= newFlags;
   }

   // removes the low-pass filtered part (gravity) from the acceleration
   float[] a(float accX, float accY, float accZ) {
      float[] gravity = new float[3];
      this.l[0] = 0.8F * this.l[0] + 0.19999999F * accX;
      this.l[1] = 0.8F * this.l[1] + 0.19999999F * accY;
      this.l[2] = 0.8F * this.l[2] + 0.19999999F * accZ;
      gravity[0] = accX - this.l[0];
      gravity[1] = accY - this.l[1];
      gravity[2] = accZ - this.l[2];
      return gravity;
   }

   // whether one of the previous 5 magnitudes exceeds the latest one by more than the threshold
   private boolean b(double threshold) {
      boolean negativeCount = true;

      for(int i = 1; i <= 5; ++i) {
         int prevIdx = (this.u - 1 - i + 6 + 6) % 6;
         int currIdx = (this.u - 1 + 6) % 6;
         if(this.t[prevIdx] - this.t[currIdx] > threshold) {
            return negativeCount;
         }
      }

      negativeCount = false;
      return negativeCount;
   }

   final boolean f() {
      boolean hasValue = false;

      for(int index = 0; index < this.J; ++index) {
         if(this.L[index] > 1.0E-7D) {
            hasValue = true;
            break;
         }
      }

      return hasValue;
   }

   final void g() {
      if(this.r >= 20) {
         long accel = System.currentTimeMillis();
         float[] accelCopy = new float[3];
         System.arraycopy(this.m, 0, accelCopy, 0, 3);
         double[] acceleration = new double[3];
         System.arraycopy(this.n, 0, acceleration, 0, 3);
         float magnitudeSq = accelCopy[0] * accelCopy[0] + accelCopy[1] * accelCopy[1] + accelCopy[2] * accelCopy[2];
         double magnitude = Math.sqrt((double)magnitudeSq);
         this.p[this.q] = magnitude;
         this.a(magnitude);
         ++this.z;
         if(magnitude > this.B) {
            this.B = magnitude;
         } else if(magnitude < this.C) {
            this.C = magnitude;
         }

         ++this.q;
         double angle;
         if(this.q == this.o) {
            this.q = 0;
            angle = this.a(this.p);
            if(this.j == 0 && angle < 0.3D) {
               this.a(0);
               this.j = 0;
            } else {
               this.a(1);
               this.j = 1;
            }
         }

         if(accel - this.x > (long)this.w && this.b(this.v)) {
            ++this.y;
            this.x = accel;
            angle = acceleration[0];
            if(this.z < 40 && this.z > 0) {
               this.E = Math.sqrt(Math.sqrt(this.B - this.C)) * this.G;
               if(this.E > this.F) {
                  this.E = this.F;
               } else if(this.E < this.D) {
                  this.E = this.D;
               }
            } else {
               this.E = this.D;
            }

            angle += (double)this.I;
            if(angle > 360.0D) {
               angle -= 360.0D;
            }

            if(angle < 0.0D) {
               angle += 360.0D;
            }

            this.z = 1;
            this.B = magnitude;
            this.C = magnitude;
            if(this.M) {
               this.c.a(this.E, angle);
            }
         }
      }

   }

   public void a() {
      if(!this.e) {
         if(this.g != null) {
            try {
               this.d.registerListener(this.b, this.g, this.f);
            } catch (Exception ex) {
               ;
            }

            this.a = new Timer("UpdateData", false);
            StepUpdateTask updateTask = new StepUpdateTask(this);
            this.a.schedule(updateTask, 500L, 30L);
            this.e = true;
         }

         if(this.h != null) {
            try {
               this.d.registerListener(this.b, this.h, this.f);
            } catch (Exception ex) {
               ;
            }
         }
      }

   }

   public void b() {
      if(this.e) {
         try {
            this.d.unregisterListener(this.b);
         } catch (Exception ex) {
            ;
         }

         this.a.cancel();
         this.a.purge();
         this.a = null;
         this.e = false;
      }

   }

   public synchronized int c() {
      return this.r < 20?1:this.k;
   }

   public synchronized int d() {
      return this.r < 20?-1:this.y;
   }

   public synchronized void e() {
      this.k = 0;
   }

   public interface Callback {
      void a(double step, double heading);
   }
}
