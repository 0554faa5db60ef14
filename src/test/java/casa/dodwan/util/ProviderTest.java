/*
 * A Provider takes values from a source and hands them to a sink only while resumed. The periodic
 * kinds repeat on a period until suspended or until the period is set to zero, which the test
 * expects to leave them suspended. Counters and thread-safe lists record what was delivered, since
 * periodic runs happen on other threads.
 */
package casa.dodwan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ProviderTest {

    @Test
    public void aProviderMovesAValueOnlyWhenResumed() throws Exception {
        AtomicInteger counter = new AtomicInteger();
        List<Integer> out = new CopyOnWriteArrayList<>();
        Provider<Integer> provider = new Provider<Integer>(counter::incrementAndGet, out::add);

        // Only the proceed after resume delivers, and a source that gives null delivers nothing,
        // so out ends with the single value 2.
        provider.proceed();
        provider.resume();
        provider.proceed();
        provider.setSource(() -> null);
        provider.proceed();

        assertEquals(List.of(2), out);
    }

    @Test
    public void periodicProvidersRepeatUntilSuspendedOrPeriodZero() throws Exception {
        AtomicInteger counter = new AtomicInteger();
        List<Integer> vectors = new CopyOnWriteArrayList<>(), elements = new CopyOnWriteArrayList<>();
        PeriodicVectorProvider<Integer> vector =
            new PeriodicVectorProvider<Integer>(counter::incrementAndGet, vectors::add, 100);
        PeriodicSetProvider<Set<Integer>, Integer> set = new PeriodicSetProvider<Set<Integer>, Integer>(
            () -> new HashSet<>(List.of(1, 2)), elements::add, 100);

        vector.resume();
        set.resume();
        // At a period of 100 ms, 350 ms is expected to give 3 to 5 vector runs.
        Thread.sleep(350);
        vector.suspend();
        set.setPeriod(0);
        int vectorRuns = vectors.size(), setRuns = elements.size();
        // The counts taken before this wait must not grow during it.
        Thread.sleep(250);

        assertTrue(vectorRuns >= 3 && vectorRuns <= 5);
        assertEquals(vectorRuns, vectors.size());
        assertEquals(setRuns, elements.size());
        // Each set run delivers both elements, 1 and 2, so the element count stays even.
        assertEquals(0, setRuns % 2);
        assertTrue(set.isSuspended());

        // Resuming is expected to run once straight away: one more delivery within 50 ms.
        vector.resume();
        Thread.sleep(50);
        assertEquals(vectorRuns + 1, vectors.size());
        vector.suspend();
    }
}
