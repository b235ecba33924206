/*
 * Sleeps for a whole number of seconds while reporting progress, notifying observers once per
 * second with one shared ProgressInfo that is never marked finished.
 */
package ixtelor;

import java.util.Observable;
import java.util.concurrent.TimeUnit;

class DelayWithProgress extends Observable
{
    public void Delay(int delayInSeconds, int progressPerSecond, String taskDescription) throws InterruptedException
    {
        ProgressInfo progInfo = new ProgressInfo();

        progInfo.setCurrentTask(taskDescription);
        // Five seconds at 20 per second gives a maximum of 100, so after three seconds the
        // progress reads 60.
        progInfo.setMaxValue(delayInSeconds * progressPerSecond);

        for (int i = 0; i < delayInSeconds; i++)
        {
            TimeUnit.SECONDS.sleep(1);
            progInfo.incrementProgress(progressPerSecond);
            setChanged();
            notifyObservers(progInfo);
        }
    }

    @Override
    public synchronized void setChanged()
    {
        super.setChanged();
    }

}
