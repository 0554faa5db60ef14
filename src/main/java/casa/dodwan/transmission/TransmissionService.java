package casa.dodwan.transmission;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.message.Message;
import casa.dodwan.message.MessageAssembler;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.message.MessageSAR;
import casa.dodwan.net.MulticastInetSocket;
import casa.dodwan.util.Console;
import casa.dodwan.util.Dispatcher;
import casa.dodwan.util.EchoFreeSocket;
import casa.dodwan.util.Processor;
import casa.dodwan.util.Provider;
import casa.dodwan.util.Service;
import casa.dodwan.util.Sink;
import casa.dodwan.util.StreamedSink;
import casa.dodwan.xml.XmlElement;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Arrays;

/**
 * Sends and receives messages on a UDP multicast group. What comes in goes to the dispatcher, once
 * put back together when it came in fragments; this node's own echoes are dropped. Nothing comes in
 * or goes out unless the service is enabled and resumed; enabling resumes it.
 */
public class TransmissionService
    extends Service
{
    /**
     * Keys of the messages sent or received are remembered this long (ms), which covers an echo
     * but not a message sent again a period later.
     */
    private static final long ECHO_SPAN = 500;

    /**
     * Joined to the group on the interface given to the constructor; every message in or out
     * passes through it, wrapped by echoFreeSocket_.
     */
    public MulticastInetSocket<Message> socket;

    /**
     * What comes in, from the network or from loop.
     */
    public Dispatcher<Message> dispatcher = new Dispatcher<Message>();

    /**
     * Sends a message of this node, unless the service is disabled or suspended.
     */
    public Sink<Message> suspendableLocalOutputSink;

    /**
     * Sends a message as suspendableLocalOutputSink does and writes it to the dispatcher, so
     * that this node's services hear it too.
     */
    public Sink<Message> loop;

    private EchoFreeSocket<Message> echoFreeSocket_;
    private MessageAssembler assembler_;
    private Provider<Message> provider_;
    private StreamedSink<Message> fragmentSink_;
    private Console console_ = null;

    /**
     * Joins the group on the interface that has the given address, and sends on that interface.
     */
    public TransmissionService(InetAddress group, int port, InetAddress interfaceAddress)
	throws Exception
    {
	InetSocketAddress groupAddress = new InetSocketAddress(group, port);
	NetworkInterface netIf = NetworkInterface.getByInetAddress(interfaceAddress);
	socket = new MulticastInetSocket<Message>(groupAddress, groupAddress, new MessageBufferizer());
	socket.setNetworkInterface(netIf);
	socket.joinGroup(groupAddress, netIf);
	socket.setTTL(DodwanEnvironment.getInstance().ttl);
	// Both sending and receiving go through this wrapper, so this node's own echoes are dropped
	// and never reach the dispatcher.
	echoFreeSocket_ = new EchoFreeSocket<Message>(socket, 1000, ECHO_SPAN);
	// The delay of 0 here is never used: send() sets the current inter-message delay before each
	// fragmented write.
	fragmentSink_ = new StreamedSink<Message>(echoFreeSocket_, 0);

	// Called with a message rebuilt from its fragments. The fragment attributes are removed, so
	// the dispatcher gets what looks like a message that was never split.
	assembler_ = new MessageAssembler(new Processor<Message>() {
		public void process(Message message) throws Exception {
		    message.getDescriptor().removeAttribute("originalDocumentId");
		    message.getDescriptor().removeAttribute("nbFragments");
		    message.getDescriptor().removeAttribute("fragmentId");
		    dispatcher.write(message);
		}
	    }, null);

	suspendableLocalOutputSink = new Sink<Message>() {
		public void write(Message message) throws Exception {
		    // A disabled or suspended service drops the message without error.
		    if (isEnabled() && !isSuspended())
			send(message);
		}
	    };

	loop = new Sink<Message>() {
		public void write(Message message) throws Exception {
		    // Sent first, then dispatched. The dispatch happens even when the service is disabled
		    // or suspended, so local services still hear it.
		    suspendableLocalOutputSink.write(message);
		    dispatcher.write(message);
		}
	    };

	Sink<Message> incoming = new Sink<Message>() {
		public void write(Message message) throws Exception {
		    // Only fragments carry originalDocumentId; any other message is dispatched at once.
		    if (message.getDescriptor().getOriginalDocumentId() != null)
			assembler_.write(message);
		    else
			dispatcher.write(message);
		}
	    };
	// The reading thread is a daemon, so it does not keep the program alive; what it reads is let
	// in only after resume().
	provider_ = new Provider<Message>(echoFreeSocket_, incoming);
	Thread thread = new Thread(provider_, "TransmissionService");
	thread.setDaemon(true);
	thread.start();
    }

    /**
     * Made on the first call, then the same console is returned.
     */
    public Console console()
    {
	if (console_ == null)
	    console_ = new TransmissionServiceConsole(this);
	return console_;
    }

    /**
     * Enabling lets messages in and out again.
     */
    public void enable()
    {
	// Must come before resume(), which does nothing while the service is disabled.
	super.enable();
	resume();
    }

    public void resume()
    {
	// A disabled service stays suspended; only enable() can start it again.
	if (!isEnabled())
	    return;
	super.resume();
	provider_.resume();
    }

    /**
     * Sends a message whole, or in fragments spaced by the inter-message delay when its payload
     * passes the fragmentation threshold.
     */
    private void send(Message message) throws Exception
    {
	DodwanEnvironment env = DodwanEnvironment.getInstance();
	byte[] payload = message.getPayload();
	// A null payload, or one exactly at the threshold, is sent whole.
	if (payload != null && payload.length > env.fragmentation_threshold) {
	    // The delay is read at every send, so a changed inter_message_delay applies to the next
	    // fragmented message.
	    fragmentSink_.setDelay(env.inter_message_delay);
	    fragmentSink_.write(Arrays.asList(MessageSAR.fragment(message, env.fragmentation_threshold)));
	}
	else
	    echoFreeSocket_.write(message);
    }

    /**
     * Level 0 turns off diagnostics for the service and all its parts; any other level turns them
     * all on.
     */
    public void setVerbosity(int level)
    {
	if (level == 0) {
	    verbosity.disable();
	    socket.verbosity.disable();
	    echoFreeSocket_.verbosity.disable();
	    dispatcher.verbosity.disable();
	    assembler_.verbosity.disable();
	    provider_.verbosity.disable();
	}
	else {
	    verbosity.enable();
	    socket.verbosity.enable();
	    echoFreeSocket_.verbosity.enable();
	    dispatcher.verbosity.enable();
	    assembler_.verbosity.enable();
	    provider_.verbosity.enable();
	}
	System.out.println("TransmissionService.setVerbosity(" + level + ")");
    }

    /**
     * Also stops letting messages in. Suspendable.disable() calls this method, so disabling stops
     * the reader too.
     */
    public void suspend()
    {
	super.suspend();
	provider_.suspend();
    }

    public XmlElement toXmlElement()
    {
	DodwanEnvironment env = DodwanEnvironment.getInstance();
	XmlElement elt = new XmlElement("TransmissionService");
	elt.setAttribute("isEnabled", String.valueOf(isEnabled()));
	elt.setAttribute("isSuspended", String.valueOf(isSuspended()));
	elt.setAttribute("socket", String.valueOf(socket));
	elt.setAttribute("ttl", String.valueOf(socket.getTTL()));
	elt.setAttribute("fragmentationThreshold", String.valueOf(env.fragmentation_threshold));
	elt.setAttribute("interMessageDelay", String.valueOf(env.inter_message_delay));
	elt.addElement(assembler_.toXmlElement());
	return elt;
    }
}
