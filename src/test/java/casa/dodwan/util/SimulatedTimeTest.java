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

    private static void proceed(Timer timer) {
        if (timer instanceof DT_Timer) ((DT_Timer) timer).proceed();
        else ((DT_Timer_TreeSet) timer).proceed();
    }

    private static void progress(Timer timer) throws Exception {
        if (timer instanceof DT_Timer) ((DT_Timer) timer).progress();
        else ((DT_Timer_TreeSet) timer).progress();
    }
}
