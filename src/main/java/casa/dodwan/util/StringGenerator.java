package casa.dodwan.util;

/**
 * Gives identifiers that no other host and no earlier run gives: the host, the time this generator
 * was made and a counter. They hold only letters, digits, '-' and '_', so they can name files.
 */
public class StringGenerator
{
    private static StringGenerator generator_ = null;

    /**
     * The start time in base 36, e.g. 1000 ms gives "rs".
     */
    private String start_ = Long.toString(System.currentTimeMillis(), 36);
    private long counter_ = 0;

    public static synchronized StringGenerator getGenerator()
    {
	if (generator_ == null)
	    generator_ = new StringGenerator();
	return generator_;
    }

    public synchronized String newString()
    {
	// The counter starts at 1. host is read at every call, so a host set after the generator was
	// made is still used.
	String result = SystemEnvironment.host + "_" + start_ + "_" + (++counter_);
	// Any other character, such as '.' in a host name, becomes '-'.
	return result.replaceAll("[^A-Za-z0-9_-]", "-");
    }
}
