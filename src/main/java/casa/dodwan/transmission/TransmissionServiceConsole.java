/*
 * Runs text commands against one TransmissionService. processCommand picks a handler by matching
 * the first word against prefixes. Each handler checks its argument count and prints help on a
 * mismatch; otherwise it calls the service, its socket or its dispatcher. Option values come from
 * ArgumentParsing, and its not-found and parse exceptions are reported through Command, which
 * prints to standard output rather than to the given stream. Set writes its values into the shared
 * DodwanEnvironment instance, so the change reaches more than this console.
 */
package casa.dodwan.transmission;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.net.MulticastInetSocket;
import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.ArgumentParsingException;
import casa.dodwan.util.Command;
import casa.dodwan.util.Console;
import casa.dodwan.util.Dispatcher;
import casa.dodwan.util.Socket;
import casa.dodwan.xml.XmlElement;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;

public class TransmissionServiceConsole
    extends Console
{
    /**
     * Public and assigned once by the constructor; every handler works through this one service.
     */
    public TransmissionService transmissionService_;

    public TransmissionServiceConsole(String prompt,
				      TransmissionService transmissionService)
    {
	transmissionService_ = transmissionService;
	// prompt_ is declared in Console, not here.
	prompt_              = prompt;
    }

    
    public TransmissionServiceConsole(TransmissionService transmissionService)
    {
	this("trans% ", transmissionService);
    }

  
    /**
     * Accepts only the bare command word and prints the same XML status as transmissionStatus.
     */
    public void cacheStatus(String[] arguments, PrintStream out)
    {
	if (arguments.length != 1) {
	    help("  ", out);
	    return;
	}

	XmlElement status = transmissionService_.toXmlElement();
	status.toXml(out, "");
    }

    
    public void help(String offset, PrintStream out)
    {
	out.println(offset + "[e]nable / [d]isable"                        + "\n" +
		    offset + "[su]spend / [res]ume"			   + "\n" +
		    offset + "[st]atus"					   + "\n" +
		    offset + "[v]erbosity <level>"			   + "\n" +
		    offset + "[j]oin [-a mcastaddr] <-i if>"               + "\n" +
		    offset + "[l]eave [-a mcastaddr] <-i if>"              + "\n" +
		    offset + "[set] <-d delay> <-ft fragmentationThreshold> "  + "\n" +

		    offset + "[sen]d <file+>"                              + "\n" +
		    offset + "[rec]eive <file+>"
		    );

    }
  
    public void processCommand(String[] arguments, BufferedReader reader, PrintStream out)
    {
	// With no command word there is nothing to dispatch, so only the help text is printed.
	if (arguments.length < 1) {
	    help("  ", out);
	    return;
	}

	// Each test is a prefix match on the first word, and the first match wins. So "stat" reaches
	// transmissionStatus through "st", while a bare "s" or "re" matches no prefix and falls
	// through to Unknown command. Every handler receives the whole array, command word included.
	if      (arguments[0].startsWith("e"    )) transmissionEnable (arguments, out);
	else if (arguments[0].startsWith("d"    )) transmissionDisable(arguments, out);
	else if (arguments[0].startsWith("j"    )) transmissionJoin   (arguments, out);
	else if (arguments[0].startsWith("l"    )) transmissionLeave  (arguments, out);
	else if (arguments[0].startsWith("rec"  )) transmissionReceive(arguments, out);
	else if (arguments[0].startsWith("res"  )) transmissionResume (arguments, out);
	else if (arguments[0].startsWith("sen"  )) transmissionSend   (arguments, out);
	else if (arguments[0].startsWith("set"  )) transmissionSet    (arguments, out);
	else if (arguments[0].startsWith("st"   )) transmissionStatus (arguments, out);
	else if (arguments[0].startsWith("su"   )) transmissionSuspend(arguments, out);
	else if (arguments[0].startsWith("v"    )) transmissionVerbosity(arguments, out);
	else if (arguments[0].startsWith("h"    )) {
	    out.println("Transmission Service: Command Set\n");
	    help("  ", out);
	}
	else {
	    out.println("Unknown command");
	    help("  ", out);
	}
    }

    
    /**
     * Accepts only an empty array, unlike transmissionResume, which expects the command word as
     * its one element.
     */
    public void resume(String[] arguments, PrintStream out)
    {
	if (arguments.length != 0) {
	    help("  ", out);
	    return;
	}

	transmissionService_.resume();
    }

    
    /**
     * Like resume, this requires an empty array rather than just the command word.
     */
    public void suspend(String[] arguments, PrintStream out)
    {
	if (arguments.length != 0) {
	    help("  ", out);
	    return;
	}
	
	transmissionService_.suspend();
    }

    
    public void transmissionDisable(String[] arguments, PrintStream out)
    {
	// Any token after the command word prints help instead of disabling.
	if (arguments.length != 1) {
	    help("  ", out);
	    return;
	}
	
	transmissionService_.disable();
    }

    
    public void transmissionEnable(String[] arguments, PrintStream out)
    {
	if (arguments.length != 1) {
	    help("  ", out);
	    return;
	}
	
	transmissionService_.enable();
    }

    
    /**
     * -a gives the group and is required; -i names a local address whose interface is used, and it
     * is optional.
     */
    public void transmissionJoin(String[] arguments, PrintStream out)
    {
	MulticastInetSocket socket;
	String      mcastAddress, infAddress;

	try {
	    socket = transmissionService_.socket;
	    mcastAddress = null;
	    infAddress   = null;
	}
	catch (Exception e) {
	    out.println("The socket is not a MulticastInetSocket.");
	    return;
	}

	try {
	    // If -a is absent, the outer catch reports it and returns. If -a is the last token,
	    // searchString throws a parse exception, which is handled the same way.
	    mcastAddress = ArgumentParsing.searchString("-a", arguments);
	    try {
		// Only a missing -i is ignored here. -i as the last token still raises a parse exception,
		// which escapes this inner try and ends the join.
		infAddress   = ArgumentParsing.searchString("-i", arguments);
	    }
	    catch (ArgumentNotFoundException e) {}
	}
	catch (ArgumentNotFoundException e) {
	    Command.missingArgument(e);
	    return;
	}
	catch (ArgumentParsingException e) {
	    Command.parsingException(e);
	    return;
	}
	catch (Exception e) { out.println(e); }

	// Without -i the group is joined by address alone. With it, the group goes into an
	// InetSocketAddress with port 0 and is paired with the interface that owns the given local
	// address.
	if (infAddress == null) {
	    try {
		InetAddress address = InetAddress.getByName(mcastAddress);
		out.println("Attempting to join group " + address);
		socket.joinGroup(address);
	    }
	    catch (Exception e) { out.println("   Failed"); }
	}
	else {
	    try {
		InetSocketAddress address   = new InetSocketAddress(mcastAddress, 0);
		NetworkInterface  netInf    = NetworkInterface.getByInetAddress
		    (InetAddress.getByName(infAddress));
		out.println("Attempting to join group " + address + " on interface " + netInf);
		socket.joinGroup(address, netInf);
	    }
	    catch (Exception e) { out.println("   Failed"); }
	}
    }
    
    
    /**
     * Follows transmissionJoin with the same -a and -i rules, calling leaveGroup instead of
     * joinGroup.
     */
    public void transmissionLeave(String[] arguments, PrintStream out)
    {
	MulticastInetSocket socket;
	String      mcastAddress, infAddress;

	try {
	    socket = transmissionService_.socket;
	    mcastAddress = null;
	    infAddress   = null;
	}
	catch (Exception e) {
	    out.println("The socket is not a MulticastInetSocket.");
	    return;
	}

	try {
	    mcastAddress = ArgumentParsing.searchString("-a", arguments);
	    try {
		infAddress   = ArgumentParsing.searchString("-i", arguments);
	    }
	    catch (ArgumentNotFoundException e) {}
	}
	catch (ArgumentNotFoundException e) {
	    Command.missingArgument(e);
	    return;
	}
	catch (ArgumentParsingException e) {
	    Command.parsingException(e);
	    return;
	}
	catch (Exception e) { out.println(e); }

	if (infAddress == null) {
	    try {
		InetAddress address = InetAddress.getByName(mcastAddress);
		out.print("Attempting to leave group " + address);
		socket.leaveGroup(address);
	    }
	    catch (Exception e) { out.println("   Failed"); }
	}
	else {
	    try {
		InetSocketAddress address  = new InetSocketAddress(mcastAddress, 0);

		NetworkInterface  netInf    = NetworkInterface.getByInetAddress
		    (InetAddress.getByName(infAddress));

		out.print("Attempting to leave group " + address + " on interface " + netInf);

		socket.leaveGroup(address, netInf);
	    }
	    catch (Exception e) { out.println("   Failed"); }
	}
    }

    
    public void transmissionReceive(String[] arguments, PrintStream out)
    {
	// At least one file name must follow the command word.
	if (arguments.length <= 1) {
	    help("  ", out);
	    return;
	}


	// Unlike transmissionSend, the messages are written to the service's dispatcher instead of its
	// socket.
	Dispatcher<Message>     dispatcher = transmissionService_.dispatcher;

	for (int i = 1; i < arguments.length; i++) {
	    // Each file has its own try, so a file that fails to load is printed and the loop goes on
	    // to the next name.
	    try {
		String  name = arguments[i];
		out.println("Emulating the receipt of the document stored in file " + name);
		Message doc  = (new MessageBufferizer()).fromFile("file:" + name);
		dispatcher.write(doc);
	    }
	    catch (Exception e) { out.println(e); }
	}
    }
    
    
    public void transmissionResume(String[] arguments, PrintStream out)
    {
	if (arguments.length != 1) {
	    help("  ", out);
	    return;
	}

	transmissionService_.resume();
    }

    
    public void transmissionSend(String[] arguments, PrintStream out)
    {
	if (arguments.length <= 1) {
	    help("  ", out);
	    return;
	}

	// Every file after the command word is loaded and written to the service socket, one message
	// per file.
	Socket<Message>     socket = transmissionService_.socket;

	for (int i = 1; i < arguments.length; i++) {
	    try {
		String  name = arguments[i];
		out.println("Sending the document stored in file " + name);
		Message doc  = (new MessageBufferizer()).fromFile("file:" + name);
		socket.write(doc);
	    }
	    catch (Exception e) { out.println(e); }
	}
    }
    
    
    /**
     * All options are optional and are read in the order -ttl, -ft, -d; a bare set changes
     * nothing.
     */
    public void transmissionSet(String[] arguments, PrintStream out)
    {
	try {
	try {
	    // An exception from setTTL is printed by the last catch, and -ft and -d are then skipped.
	    // The environment ttl is updated only after setTTL returns.
	    int ttl = ArgumentParsing.searchInt("-ttl", arguments);
	    transmissionService_.socket.setTTL(ttl);
	    DodwanEnvironment.getInstance().ttl = ttl;
	} catch (ArgumentNotFoundException e) {}

	// A malformed value jumps to the outer catch and skips the options after it. For "set -ft x -d
	// 10", no ttl is found, -ft fails to parse, and the delay stays unchanged.
	try {
	    int ft = ArgumentParsing.searchInt("-ft", arguments);
	    // Stored in the process-wide DodwanEnvironment instance rather than in the service.
	    DodwanEnvironment.getInstance().fragmentation_threshold = ft;
	} catch (ArgumentNotFoundException e) {}

	try {
	    long d = ArgumentParsing.searchLong("-d", arguments);
	    DodwanEnvironment.getInstance().inter_message_delay = d;
	} catch (ArgumentNotFoundException e) {}
	}
	catch (ArgumentNotFoundException e) {
	    Command.missingArgument(e);
	    return;
	}
	catch (ArgumentParsingException e) {
	    Command.parsingException(e);
	    return;
	}
	catch (Exception e) { out.println(e); }
    }
    

    public void transmissionStatus(String[] arguments, PrintStream out)
    {
	if (arguments.length != 1) {
	    help("  ", out);
	    return;
	}

	XmlElement status = transmissionService_.toXmlElement();
	status.toXml(out, "");
    }
    
    
    public void transmissionSuspend(String[] arguments, PrintStream out)
    {
	if (arguments.length != 1) {
	    help("  ", out);
	    return;
	}
	
	transmissionService_.suspend();
    }


    public void transmissionVerbosity(String[] arguments, PrintStream out)
    {
	if (arguments.length < 2) {
	    help("  ", out);
	    return;
	}


	// -1 marks that no valid level was given, and a parse failure leaves it in place. An explicit
	// negative such as -3 parses but is not applied either, so only 0 and above reach
	// setVerbosity. Tokens after the level are ignored.
	int level = -1;
	try {
	    level = Integer.parseInt(arguments[1]);
	}
	catch (Exception e) { out.println("Could not parse verbosity level"); }
	
	if (level >= 0) {
	    transmissionService_.setVerbosity(level);
	}
    }
}
