/*
 * Timer task that runs StepDetector.update() on each tick scheduled by start().
 */
package com.baidu.location.c;

import java.util.TimerTask;

class StepUpdateTask extends TimerTask {
   final StepDetector detector;

   StepUpdateTask(StepDetector detector) {
      this.detector = detector;
   }

   @Override
   public void run() {
      this.detector.update();
   }
}
