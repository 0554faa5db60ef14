package casa.dodwan.util;

/**
 * Writes one line per event on the standard error: the time in milliseconds, the category and the
 * text, so that the log stays apart from what the consoles print.
 */
public class Logger
{
    public static void log(String category, String text)
    {
	// Uses Time.currentTimeMillis, so under simulated time the log shows the simulated time.
	System.err.println(Time.currentTimeMillis() + " " + category + " " + text);
    }
}
