/*
 * Signals that a named option is absent; the name is kept both as the message and in argument,
 * which Command.missingArgument prints.
 */
package casa.dodwan.util;

public class ArgumentNotFoundException
    extends Exception
{
    public String		argument;

    public ArgumentNotFoundException(String arg)
    {
	super(arg);
	argument = arg;
    }
}
