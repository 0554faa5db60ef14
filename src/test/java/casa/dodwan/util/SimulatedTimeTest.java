/*
 * Steps DT_Timer and DT_Timer_TreeSet by hand. proceed runs what is due, and progress moves the
 * clock by the step given to the constructor, 250 ms here. Ten rounds move the clock 2500 ms. The
 * task due at 500 with period 1000 runs at 500 and 1500, the last proceed happens at 2250 so 2500
 * is not reached, and the task at 5000 never runs.
 */
package casa.dodwan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Steps Time's simulated clock, which is the whole JVM's: this class runs in a JVM of its own.
 */
public class SimulatedTimeTest {

    @Test
    public void steppedTimersRunWhatIsDueAtEachStep() throws Exception {
        // Setting the clock leaves real time off, as the next line checks.
        Time.setTimeMillis(10000);
        assertFalse(Time.useRealTime());
        for (Timer timer : new Timer[] {new DT_Timer(250), new DT_Timer_TreeSet(250)}) {
            long start = Time.currentTimeMillis();
            List<Long> runs = new ArrayList<>();
            timer.schedule(new TaskTrigger(() -> runs.add(Time.currentTimeMillis() - start)), 500, 1000);
            timer.schedule(new TaskTrigger(() -> runs.add(-1L)), 5000);

            for (int i = 0; i < 10; i++) {
                proceed(timer);
                progress(timer);
            }

            assertEquals(start + 2500, Time.currentTimeMillis());
            assertEquals(List.of(500L, 1500L), runs);
        }
    }

    @Test(timeout = 10000)
    public void theTreeSetTimerRunsAZeroPeriodOnceAndNeverACancelledTask() throws Exception {
        Time.setTimeMillis(10000);
        DT_Timer_TreeSet timer = new DT_Timer_TreeSet(250);
        List<String> runs = new ArrayList<>();
        // Period zero: due at once and expected to run only once.
        timer.schedule(new TaskTrigger(() -> runs.add("zero")), 0, 0);
        TaskTrigger cancelled = new TaskTrigger(() -> runs.add("cancelled"));
        timer.schedule(cancelled, 100);
        TaskTrigger purged = new TaskTrigger(() -> runs.add("purged"));
        timer.schedule(purged, 150, 1000);
        timer.schedule(new TaskTrigger(() -> runs.add("kept")), 200);

        purged.cancel();
        // Only purged is cancelled at this point, so purge removes one task. cancelled is
        // cancelled afterwards, still queued, and must not run.
        assertEquals(1, timer.purge());
        cancelled.cancel();
        // Two rounds take the clock from 0 to 500 ms past the start, so "kept", due at 200, runs
        // in the second round.
        for (int i = 0; i < 2; i++) {
            timer.proceed();
            timer.progress();
        }
        assertEquals(List.of("zero", "kept"), runs);
    }

    /**
     * Calls the proceed of whichever concrete stepped timer this is.
     */
    private static void proceed(Timer timer) {
        if (timer instanceof DT_Timer) ((DT_Timer) timer).proceed();
        else ((DT_Timer_TreeSet) timer).proceed();
    }

    private static void progress(Timer timer) throws Exception {
        if (timer instanceof DT_Timer) ((DT_Timer) timer).progress();
        else ((DT_Timer_TreeSet) timer).progress();
    }
}
