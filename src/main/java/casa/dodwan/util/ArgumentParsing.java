/*
 * Looks up command-line style options by exact token match and returns the token after the first
 * match, converted to the wanted type. Every lookup goes through searchIndex. It throws
 * ArgumentNotFoundException when the option is absent, and ArgumentParsingException when the
 * option is the last token or its value does not convert. Callers can therefore tell an omitted
 * option from a bad one.
 */
package casa.dodwan.util;

import casa.dodwan.xml.XmlAttributeParser;

public class ArgumentParsing
{
    public static long search_hh_mm_ss(String name,
				       String[] args)
	throws Exception
    {
	int index = searchIndex(name, args);

	if (index == -1)        throw new ArgumentNotFoundException(name);
	// An option with nothing after it has no value, so it counts as a parse error rather than a
	// missing option.
	if (index == args.length-1) throw new ArgumentParsingException(name);
  
	try {
	    // The accepted format is set by XmlAttributeParser; any exception it throws becomes a
	    // parse exception.
	    long result = XmlAttributeParser.from_hh_mm_ss(args[index+1]);
	    return result;
	}
	catch (Exception e) { throw new ArgumentParsingException(name); }
    }

    public static double searchDouble(String name,
				      String[] args)
	throws Exception
    {
	int index = searchIndex(name, args);

	if (index == -1)        throw new ArgumentNotFoundException(name);
	if (index == args.length-1) throw new ArgumentParsingException(name);

	try {
	    double result = Double.parseDouble(args[index+1]);
	    return result;
	}
	catch (Exception e) { throw new ArgumentParsingException(name); }
    }

  
    /**
     * Returns the first position equal to name, or -1; for {"set","-d","10"} and "-d" it returns
     * 1.
     */
    public static int searchIndex(String name, String[] args)
    {
	for (int i = 0; i < args.length; i++) {
	    if (args[i].equals(name)) return i;
	}

	return -1;
    }

 
    public static int searchInt(String name,
				String[] args)
	throws Exception
    {
	int index = searchIndex(name, args);

	if (index == -1)        throw new ArgumentNotFoundException(name);
	if (index == args.length-1) throw new ArgumentParsingException(name);

	try {
	    // Integer.parseInt also rejects values beyond the int range, and those too become a parse
	    // exception.
	    int result = Integer.parseInt(args[index+1]);
	    return result;
	}
	catch (Exception e) { throw new ArgumentParsingException(name); }
    }

  
    public static long searchLong(String name,
				  String[] args)
	throws Exception
    {
	int index = searchIndex(name, args);

	if (index == -1)        throw new ArgumentNotFoundException(name);
	if (index == args.length-1) throw new ArgumentParsingException(name);

	try {
	    long result = Long.parseLong(args[index+1]);
	    return result;
	}
	catch (Exception e) { throw new ArgumentParsingException(name); }
    }

  
    public static String searchString(String name,
				      String[] args)
	throws Exception
    {
	int index = searchIndex(name, args);

	if (index == -1)        throw new ArgumentNotFoundException(name);
	if (index == args.length-1) throw new ArgumentParsingException(name);

	// The next token is returned as it is, even when it looks like another option: for
	// {"-a","-i","x"}, searching "-a" yields "-i".
	return args[index+1];
    }

    
    // Returns every argument following the given option
    public static String[] searchStringArray(String name,
					     String[] args)
	throws Exception
    {
	int idx = searchIndex(name, args);

	if      (idx == -1)               throw new ArgumentNotFoundException(name);
	else if (idx == args.length-1)    throw new ArgumentParsingException(name);
	
	// For {"x","-f","a","b"}, idx is 1 and nb is 4 - 1 - 1 = 2, giving {"a","b"}.
	int nb = args.length - idx - 1;
	String result[] = new String[nb];
	for (int i = 0; i < nb; i++) {
	    result[i] = args[i+idx+1];
	}

	return result;
    }
}
