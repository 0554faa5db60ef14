package casa.dodwan.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

public class Command
{
    public static void exit(int error)
    {
	System.exit(error);
    }

  
    /**
     * This report goes to System.out, not to the stream of the console that called it.
     */
    public static void missingArgument(ArgumentNotFoundException e)
    {
	System.out.println("\nArgument '" + e.argument + "' is missing...");
    }

  
    public static void parsingException(ArgumentParsingException e)
    {
	System.out.println("\nCould not parse argument for option '" + e.argument + "'");
    }

  
    /**
     * One reader serves every call, so that what it reads ahead is kept for the next line.
     */
    private static BufferedReader stdin_ = null;

    public static synchronized String readLine()
    {
	BufferedReader reader = stdin_;
	try {
	    if (reader == null)
		reader = stdin_ = new BufferedReader(new InputStreamReader(System.in));
	}
	catch (Exception e) {
	    System.out.println("Command.readLine() failed");
	    System.exit(1);
	}

	return readLine(reader);
    }

  
    /**
     * Any read failure terminates the JVM with status 1. At end of input the method returns null.
     */
    public static String readLine(BufferedReader reader)
    {
	String result = null;

	try {
	    result =  reader.readLine();
	}
	catch (Exception e) {
	    System.out.println("Command.readLine(BufferReader reader) failed");
	    System.exit(1);
	}

	return result;
    }

  
    /**
     * Opens the named file and returns only its first line, then closes it. If the file cannot be
     * opened, the JVM exits with status 1.
     */
    public static String readLine(String fname)
    {
	BufferedReader reader = null;
	try {
	    reader = new BufferedReader(new FileReader(fname));
	}
	catch (Exception e) {
	    System.out.println("Command.readLine(String fname) failed");
	    System.exit(1);
	}

	String result = readLine(reader);
	try { reader.close(); } catch (Exception e) {}
	return result;
    }
}
