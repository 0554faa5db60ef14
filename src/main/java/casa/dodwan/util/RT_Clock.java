/*
 * Clock that reports wall-clock time in milliseconds since the epoch.
 */
package casa.dodwan.util;

public class RT_Clock implements Clock
{
    public long currentTimeMillis()
    { return System.currentTimeMillis(); }
}
