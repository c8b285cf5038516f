package com.baidu.location.c;

import java.util.TimerTask;

class l extends TimerTask {
   final j a;

   l(j tracker) {
      this.a = tracker;
   }

   @Override
   public void run() {
      this.a.g();
   }
}
