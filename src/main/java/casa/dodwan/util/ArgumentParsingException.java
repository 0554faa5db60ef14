/*
 * Signals that an option has no value after it or a value that would not convert; argument holds
 * the option name.
 */
package casa.dodwan.util;

public class ArgumentParsingException
    extends Exception
{
    public String		argument;

    public ArgumentParsingException(String arg)
    {
	super(arg);
	argument = arg;
    }
}
