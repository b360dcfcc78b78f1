/*
 * Timer job, run each minute by Engine, that kills outaged processes.
 */
package de.dorlevex.server;

import de.dorlevex.server.process.IOlapProcess;

import java.util.TimerTask;

public class ProcessKillerTask extends TimerTask
{
  @Override
  public void run()
  {
    IOlapProcess.killOutagedProcesses();
  }
}
