package casa.dodwan.util;

/**
 * A buffer could not be read as, or written from, the expected value.
 */
public class BufferAccessException
    extends Exception
{
    /**
     * Carries only a text; no cause is attached.
     */
    public BufferAccessException(String message)
    {
	super(message);
    }
}
