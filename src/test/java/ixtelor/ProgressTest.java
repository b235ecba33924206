/*
 * Checks ProgressInfo's percentage and increment reporting and DelayWithProgress's notices.
 */
package ixtelor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ProgressTest
{
    @Test
    public void progressIsAPercentCappedAt100AndEachIncrementIsReadOnce()
    {
        // 1024 of 4096 is 25 percent; reading the increment clears it to 0, and a total of 9216 is
        // capped at 100.
        ProgressInfo progInfo = new ProgressInfo(4096);
        progInfo.incrementProgress(1024);
        assertEquals(25, progInfo.getProgress());
        assertEquals(1024, progInfo.getLastIncrementValue());
        assertEquals(0, progInfo.getLastIncrementValue());
        progInfo.incrementProgress(8192);
        assertEquals(100, progInfo.getProgress());

        ProgressInfo noMax = new ProgressInfo();
        // With no maximum given, any progress is expected to read as full.
        noMax.incrementProgress(1);
        assertEquals(100, noMax.getProgress());
    }

    @Test
    public void delayReportsItsTaskAndEachSecondsIncrement() throws InterruptedException
    {
        DelayWithProgress delay = new DelayWithProgress();
        List<Long> increments = new ArrayList<>();
        List<Integer> percents = new ArrayList<>();
        delay.addObserver((o, arg) ->
        {
            ProgressInfo progInfo = (ProgressInfo) arg;
            assertEquals("Waiting", progInfo.getCurrentTask());
            increments.add(progInfo.getLastIncrementValue());
            percents.add(progInfo.getProgress());
        });
        // Two seconds with an increment of 10000 are expected to give two notices, at 50 and 100
        // percent, each carrying 10000.
        delay.Delay(2, 10000, "Waiting");
        assertEquals(List.of(10000L, 10000L), increments);
        assertEquals(List.of(50, 100), percents);
    }
}
