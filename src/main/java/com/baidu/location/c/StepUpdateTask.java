package com.baidu.location.c;

import java.util.TimerTask;

class StepUpdateTask extends TimerTask {
   final StepDetector a;

   StepUpdateTask(StepDetector tracker) {
      this.a = tracker;
   }

   @Override
   public void run() {
      this.a.g();
   }
}
