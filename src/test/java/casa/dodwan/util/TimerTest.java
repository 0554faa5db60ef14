/*
 * RT_Timer runs tasks on real time: once after a delay, with a fixed delay or at a fixed rate, and
 * never a cancelled task, refusing a task scheduled twice. purge is checked on both RT_Timer and
 * the stepped DT_Timer. Results are gathered in thread-safe lists because tasks run on the timer's
 * thread.
 */
package casa.dodwan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class TimerTest {

    @Test
    public void theRealTimeTimerRunsOnceOrPeriodicallyAndSkipsCancelledTasks() throws Exception {
        RT_Timer timer = new RT_Timer(true);
        List<Long> once = new CopyOnWriteArrayList<>(), periodic = new CopyOnWriteArrayList<>(),
            fixed = new CopyOnWriteArrayList<>(), cancelled = new CopyOnWriteArrayList<>();
        long start = Time.currentTimeMillis();

        timer.schedule(new TaskTrigger(() -> once.add(Time.currentTimeMillis())), 100);
        timer.schedule(new TaskTrigger(() -> periodic.add(Time.currentTimeMillis())), 0, 100);
        // The task body needs its own lastExecutionTime, and a lambda cannot name fixedTask before
        // it is assigned, so the reference goes through this array.
        TaskTrigger[] holder = new TaskTrigger[1];
        TaskTrigger fixedTask = new TaskTrigger(() -> fixed.add(holder[0].lastExecutionTime));
        holder[0] = fixedTask;
        timer.scheduleAtFixedRate(fixedTask, 50, 100);
        TaskTrigger dropped = new TaskTrigger(() -> cancelled.add(Time.currentTimeMillis()));
        timer.schedule(dropped, 150);
        dropped.cancel();
        // Starting at 50 ms with a period of 100, fixedTask is due at 50, 150, 250, 350 and 450,
        // so 4 or 5 runs before the cancel.
        Thread.sleep(480);
        fixedTask.cancel();
        int fixedRuns = fixed.size();
        Thread.sleep(250);

        assertEquals(1, once.size());
        assertTrue(once.get(0) - start >= 100);
        // A first run at once, then one every 100 ms over about 730 ms, with a wide margin for
        // scheduling delay.
        assertTrue(periodic.size() >= 4 && periodic.size() <= 8);
        assertTrue(fixedRuns >= 4 && fixedRuns <= 5);
        assertEquals(fixedRuns, fixed.size());
        // At a fixed rate the recorded execution times are exactly 100 ms apart.
        for (int i = 1; i < fixed.size(); i++) assertEquals(100, fixed.get(i) - fixed.get(i - 1));
        assertEquals(0, cancelled.size());
    }

    @Test
    public void purgeRemovesTheStaleTasksAndTheOthersStillRun() throws Exception {
        DT_Timer stepped = new DT_Timer(250);
        for (Timer timer : new Timer[] {new RT_Timer(true), stepped}) {
            List<Integer> runs = new CopyOnWriteArrayList<>(), expected = new ArrayList<>();
            List<TaskTrigger> tasks = new ArrayList<>();
            for (int i = 0; i < 64; i++) {
                final int n = i;
                tasks.add(new TaskTrigger(() -> runs.add(n)));
                timer.schedule(tasks.get(i), 200 + i);
                // Tasks 1 to 50 are made stale below, so 0 and 51 to 63 are expected to run, in
                // order of their delays.
                if (i == 0 || i > 50) expected.add(i);
            }
            // the head stays live: the real-time scheduler reads only the head, and would run it at once
            for (int i = 1; i <= 50; i++) tasks.get(i).scheduled = -1;

            // Each of the 50 stale tasks is removed.
            assertEquals(50, timer.purge());
            Thread.sleep(400);
            // The stepped timer runs tasks only when proceed is called.
            if (timer == stepped) stepped.proceed();
            assertEquals(expected, runs);
        }
    }

    @Test(expected = IllegalStateException.class)
    public void aTaskIsScheduledOnlyOnce() {
        RT_Timer timer = new RT_Timer(true);
        TaskTrigger task = new TaskTrigger(() -> { });
        timer.schedule(task, 1000);
        // Scheduling the same task a second time throws IllegalStateException.
        timer.schedule(task, 1000);
    }
}
