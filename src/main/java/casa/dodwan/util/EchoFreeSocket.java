package casa.dodwan.util;

/**
 * An echo-free socket filters out documents that were recently sent out by the structure, in order
 * to prevent the tuple space from receiving them back. As a side-effect, it also filters them out
 * when received from other structures.
 * 
 * Typical use: a socket between the local structure and an instance of the tuple space. Distributed
 * applications managing multiple structures (also called networks) should implement an instance of
 * echo-free socket for each network, so as to filter out loops.
 */
public class EchoFreeSocket<DOCTYPE extends Keyable> implements Socket<DOCTYPE> {


	/**
	 * A history of previously-processed documents.
	 */
	private History<Object> history_;

	/**
	 * The socket to and from the framework's tuple space.
	 */
	private Socket<DOCTYPE> socket_;

	/**
	 * Controls the proxy's verbosity.
	 */
	public Verbosity verbosity;

	/**
	 * Default constructor.
	 * 
	 * @param socket -
	 * @param size -
	 * @param span -
	 * @throws Exception -
	 */
	public EchoFreeSocket(Socket<DOCTYPE> socket, int size, long span) throws Exception {
		verbosity = new Verbosity();
		socket_ = socket;
		// One history serves both directions. That is what lets a document written out be
		// recognised when it comes back through read.
		history_ = new BoundedHistory<Object>(size, span);
	} // EchoFreeSocket()


	/*
	 * Explicit read method.
	 * 
	 * Returns the first value not found in the history.
	 * 
	 * @see casa.dodwan.util.Source#read()
	 */
	public DOCTYPE read() throws Exception {
		DOCTYPE value = null;
		long lastSeen = 0;
		Object key;
		// Keeps reading until a key absent from the history arrives. Every repeated value is
		// discarded, so this can block through several reads.
		do {
			value = socket_.read();
			key = value.getKey();
			if (verbosity.isEnabled()) {
				System.out.println("EchoFreeSocket.read(): '" + key + "'");
			}
			// Check whether value is redundant
			lastSeen = history_.lookupLast(key);
			// Logged on every read. For a new key lastSeen is -1, so the figure shown is now + 1.
			Logger.log(
			"echo", 
			"<X id=" + key + "(" + (Time.currentTimeMillis() - lastSeen) + ")");
		} while (lastSeen != -1);
		// Recording the accepted key also drops later copies of the same document arriving from
		// elsewhere.
		history_.put(key);
		return value;
	} // read()


	/*
	 * Explicit write method. The key of the value is recorded in the history, and the value is forwarded
	 * to the system's tuple space.
	 * 
	 * @see casa.dodwan.util.Sink#write(java.lang.Object)
	 */
	public void write(DOCTYPE value) throws Exception {
		Object key = value.getKey();
		if (verbosity.isEnabled()) {
			System.out.println("EchoFreeSocket.write('" + key + "')");
		}
		// Recorded before forwarding, so an echo read back afterwards is already in the history.
		history_.put(key);
		socket_.write(value);
	} // write()


} // class EchoFreeSocket
