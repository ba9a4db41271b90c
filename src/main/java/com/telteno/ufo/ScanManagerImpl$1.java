package com.telteno.ufo;

class ScanManagerImpl$1 extends Thread
{
  private ScanManagerImpl manager;
  
  ScanManagerImpl$1(ScanManagerImpl manager)
  {
    super();
    this.manager = manager;
  }
  
  public void run()
  {
    manager.primaryScanner.cancelAll();
    manager.primaryScanner.thread.interrupt();
    manager.secondaryScanner.cancelAll();
    manager.secondaryScanner.thread.interrupt();
  }
}
