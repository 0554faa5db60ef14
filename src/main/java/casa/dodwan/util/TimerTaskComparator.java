package casa.dodwan.util;

import java.util.Comparator;

/**
 * Orders timer tasks by their next run.
 */
public class TimerTaskComparator implements Comparator<TimerTask>
{
    public int compare(TimerTask t1, TimerTask t2)
    {
	// Long.compare avoids the overflow that subtracting far-apart times could give. Tasks due at
	// the same time compare equal.
	return Long.compare(t1.scheduled, t2.scheduled);
    }
}
