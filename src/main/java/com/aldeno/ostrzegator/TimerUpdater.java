/*
 * A background thread that sleeps for the interval in milliseconds and then calls the listener
 * with its timer id, repeating until askToStop clears the flag. The constructor starts the thread
 * itself, and callbacks run on this thread.
 */
package com.aldeno.ostrzegator;

/**
  Thread to wake up activity every given interval.
*/
class TimerUpdater
extends Thread
{
  private volatile boolean stillRunning = true;
  private final TimerUpdateListener activity;
  private final int timerId;
  private final int interval;

  TimerUpdater(TimerUpdateListener activity, int interval, int timerId)
  {
    super();

    this.activity = activity;
    this.timerId = timerId;
    this.interval = interval;
    start();
  }

  void askToStop()
  {
    stillRunning = false;
  }

  public void run()
  {
    try {
      while(stillRunning) {
        Thread.sleep(this.interval);
        // The flag is checked again after the sleep, so a stop requested during the wait stops the
        // pending callback.
        if(stillRunning)
          activity.callback_onTimerUpdate(timerId);
      }
    } catch(InterruptedException e) { }
  }

  @FunctionalInterface
  interface TimerUpdateListener
  {
    void callback_onTimerUpdate(int timerId);
  }

}
