/*
 * Holds one task's progress as a current count against a maximum, plus finished and error flags,
 * and is passed to observers as the notification argument. The percentage is recomputed only by
 * incrementProgress.
 */
package ixtelor;

public class ProgressInfo
{
    private int m_taskProgress = 0;
    private String m_currentTask = "";
    private long m_maxTaskValue = 1;
    private long m_crntTaskProg = 0;
    private long m_lastIncrementValue = 0;
    private boolean m_finished = false;
    private boolean m_error = false;
    private String m_errorDescription = "";

    ProgressInfo()
    {
        // Until setMaxValue is called, any increment reads as 100 percent.
        m_maxTaskValue = 0;
    }

    ProgressInfo(long maxTaskValue)
    {
        m_maxTaskValue = maxTaskValue;
    }

    public void incrementProgress(long value)
    {
        m_crntTaskProg += value;
        m_lastIncrementValue = value;
        calcProgress();
    }

    public void setCurrentTask(String currentTask)
    {
        m_currentTask = currentTask;
    }

    /**
     * Changing the maximum does not recompute the percentage; the new maximum shows on the next
     * increment.
     */
    public void setMaxValue(long maxTaskProg)
    {
        m_maxTaskValue = maxTaskProg;
    }

    public void setFinished()
    {
        m_finished = true;
    }

    public void setError(String description)
    {
        m_error = true;
        m_errorDescription = description;
    }

    public int getProgress()
    {
        // Counts past the maximum would give more than 100 percent, so the result is capped at
        // 100.
        if (m_taskProgress <= 100)
        {
            return m_taskProgress;
        } else
        {
            return 100;
        }
    }

    public long getLastIncrementValue()
    {
        // Reading the last increment clears it, so a second read before the next increment returns
        // 0.
        long tmpIncVal = m_lastIncrementValue;
        m_lastIncrementValue = 0;
        return tmpIncVal;
    }

    public String getCurrentTask()
    {
        return m_currentTask;
    }

    public boolean isFinished()
    {
        return m_finished;
    }

    public boolean isError()
    {
        return m_error;
    }

    public String getErrorDescription()
    {
        return m_errorDescription;
    }

    private void calcProgress()
    {
        // The percentage is truncated to an integer: 3000 of 4096 gives 73.2, stored as 73.
        if (m_maxTaskValue == 0) m_taskProgress = 100;
        else m_taskProgress = (int) (((double) m_crntTaskProg / m_maxTaskValue) * 100);
    }
}
