package casa.dodwan.util;

/**
 * A "decorator" pattern filter ensuring a document only ever goes through once. Documents already
 * seen "recently" are dropped. The proxy supports a single client.
 */
public class DuplicateCanceller<E extends Keyable> implements Sink<E> {


	/**
	 * A reference to the history of previously-processed documents.
	 */
	private History<Object> history_;

	/**
	 * The sink to forward documents to.
	 */
	private Sink<E> sink_;

	/**
	 * Controls its verbosity.
	 */
	public Verbosity verbosity;

	/**
	 * Default constructor.
	 * 
	 * @param sink -
	 * @param history -
	 * @throws Exception -
	 */
	public DuplicateCanceller(Sink<E> sink, History<Object> history) throws Exception {
		verbosity = new Verbosity();
		if (verbosity.isEnabled()) {
			System.out.println("DuplicateCanceller(" + sink + ", " + history + ")");
		}
		sink_ = sink;
		history_ = history;
	} // DuplicateCanceller()


	/**
	 * Checks whether the given document identifier was seen recently.
	 * 
	 * @param key -
	 * @return -
	 * @throws Exception -
	 */
	private long lastSeen(Object key) throws Exception {
		// -1 means the key is absent. Any other value is the time of its most recent recording.
		long lastSeen = history_.lookupLast(key);
		if (verbosity.isEnabled()) {
			System.out.print("  Key '" + key + "' ");
			if (lastSeen != -1) {
				System.out.println("has been processed " + (Time.currentTimeMillis() - lastSeen) + " ms ago");
			} else {
				System.out.println("is not in history");
			}
		}
		return lastSeen;
	} // lastSeen()


	/**
	 * Returns a string summarizing the canceller's status.
	 */
	public String toString() {
		String result = "DuplicateCanceller(" + "sink= " + sink_ + ", history= " + history_ + ")";
		return result;
	} // toString()


	/*
	 * Explicit write method. The value is rejected if a document with the same identifier as value was recently
	 * seen, and value is forwarded otherwise.
	 * 
	 * @see casa.dodwan.util.Sink#write(java.lang.Object)
	 */
	public void write(E value) throws Exception {
		// A null value throws NullPointerException here.
		Object key = value.getKey();
		if (verbosity.isEnabled()) {
			System.out.println("DuplicateCanceller.write('" + key + "')");
		}
		long lastSeen = lastSeen(key);
		// Any occurrence still held in the history counts as a duplicate, whatever its age.
		// "Recent" is bounded only by what the history retains.
		if (lastSeen != -1) {
			return;
		}
		// The key is recorded before forwarding. If sink_.write throws, the value is still marked
		// as seen and a resend is dropped.
		history_.put(key);
		sink_.write(value);
	} // write()


} // class DuplicateCanceller
