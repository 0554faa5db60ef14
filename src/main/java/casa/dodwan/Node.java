/*
 * Parses the command line into a multicast transmission service and a cache service built on it,
 * then runs a console that reads typed commands from standard input. The cache is made a sink of
 * the transmission dispatcher, so it hears every incoming message. Commands starting with "cache"
 * or "trans" go to that service's own console, and "source" runs a file through this console.
 */
package casa.dodwan;

import casa.dodwan.cache.CacheService;
import casa.dodwan.transmission.TransmissionService;
import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.ArgumentParsingException;
import casa.dodwan.util.Command;
import casa.dodwan.util.Console;
import casa.dodwan.util.SystemEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Starts a node: a transmission service on a multicast group and a cache service on it, then reads
 * typed commands for both.
 *
 * java casa.dodwan.Node -host ID -group ADDR -port N -i IFADDR [-cache DIR]
 */
public class Node
    extends Console
{
    public CacheService        cache;
    public TransmissionService transmission;

    /**
     * Builds the services from the command-line arguments, and enables and resumes them.
     */
    public Node(String[] args)
	throws Exception
    {
	String group = ArgumentParsing.searchString("-group", args);
	int    port  = ArgumentParsing.searchInt("-port", args);
	String inf   = ArgumentParsing.searchString("-i", args);
	File   dir   = null;
	// -cache is optional: its index is checked first, so when it is absent dir stays null and
	// searchString is never called for it.
	if (ArgumentParsing.searchIndex("-cache", args) != -1)
	    dir = new File(ArgumentParsing.searchString("-cache", args));
	// Set before any service is built, because outgoing announces and requests stamp this id as
	// their source, and AnnounceReceiver ignores messages that carry it.
	SystemEnvironment.host = ArgumentParsing.searchString("-host", args);

	transmission = new TransmissionService(InetAddress.getByName(group), port,
					       InetAddress.getByName(inf));
	// The cache needs the transmission service, so it is built second.
	cache = new CacheService(transmission, dir);
	transmission.dispatcher.addSink(cache);
	prompt_ = "node% ";

	// enable() on the transmission service also resumes it.
	transmission.enable();
	cache.enable();
	cache.resume();
    }

    public static void main(String[] args)
	throws Exception
    {
	// A socket of the dual IPv4/IPv6 stack bound to a group cannot send to it.
	System.setProperty("java.net.preferIPv4Stack", "true");
	Node node;
	try {
	    node = new Node(args);
	}
	catch (ArgumentNotFoundException e) {
	    Command.missingArgument(e);
	    System.out.println("Usage: Node -host ID -group ADDR -port N -i IFADDR [-cache DIR]");
	    Command.exit(1);
	    // Java needs this return so that node is definitely assigned below, since the compiler
	    // cannot see that Command.exit ends the program.
	    return;
	}
	catch (ArgumentParsingException e) {
	    Command.parsingException(e);
	    Command.exit(1);
	    return;
	}
	// Returns on 'quit' or at the end of standard input, and the program then exits with status 0.
	node.loop(new BufferedReader(new InputStreamReader(System.in)), System.out);
	Command.exit(0);
    }

    public void help(String offset, PrintStream out)
    {
	out.println(offset + "cache <command>   run one command of the cache service" + "\n" +
		    offset + "cache             enter the cache console ('quit' leaves it)" + "\n" +
		    offset + "trans <command>   run one command of the transmission service" + "\n" +
		    offset + "trans             enter the transmission console ('quit' leaves it)" + "\n" +
		    offset + "source <file>     run the commands of a file" + "\n" +
		    offset + "quit");
    }

    public void processCommand(String[] arguments, BufferedReader reader, PrintStream out)
    {
	Console console = null;
	// arguments[0] always exists, because the console skips blank lines before it splits a line
	// into words.
	if (arguments[0].equals("cache"))
	    console = cache.console();
	else if (arguments[0].equals("trans"))
	    console = transmission.console();

	if (console != null) {
	    // A bare service name opens that service's nested console; otherwise the name is cut off
	    // and the rest runs as one command.
	    if (arguments.length == 1)
		console.loop(reader, out);
	    else
		console.processCommand(Arrays.copyOfRange(arguments, 1, arguments.length), reader, out);
	}
	else if (arguments[0].equals("source") && arguments.length == 2)
	    parseCommandFile(arguments[1], out);
	else {
	    // This also catches "source" given without a file name or with extra words.
	    out.println("Unknown command");
	    help("  ", out);
	}
    }
}
