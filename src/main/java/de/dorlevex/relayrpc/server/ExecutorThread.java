/*
 * A thread carrying a progress value and a kill flag for one call. Progress is set directly or
 * mapped into a min–max window. kill only sets the flag, which running code reads through
 * isKilled.
 */
package de.dorlevex.relayrpc.server;

public class ExecutorThread extends Thread
{
    private volatile boolean isKilled = false;
    private volatile double progress;
    private double minProgress = 0;
    private double maxProgress = 1;

    public ExecutorThread(
        String name)
    {
        super(name);
    }

    public void setProgress(double progress)
    {
        this.progress = progress;
    }
    
    public void setSubProgressMargins(double min, double max)
    {
        minProgress = min;
        maxProgress = max;
    }
    
    public void setSubProgress(double subProgress)
    {
        // For example, margins 0.2 and 0.6 with a subProgress of 0.5 give 0.4.
        progress = minProgress + (maxProgress - minProgress) * subProgress;
    }
    
    public double getProgress()
    {
        return progress;
    }
    
    public void checkInterrupt()
    {
        
    }
    
    public boolean isKilled()
    {
        return isKilled;
    }

    public void kill()
    {
        isKilled = true;
    }
    
}
