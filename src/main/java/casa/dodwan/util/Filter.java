package casa.dodwan.util;

/**
 * Forwards only the values the selector accepts. Sink and selector can be replaced after
 * construction.
 */
public class Filter<E> implements Sink<E>, SinkListener<E> {


	/**
	 * The content selector.
	 */
	private Selector<E> selector_;


	/**
	 * The proxied sink.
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
	 * @param selector -
	 */
	public Filter(Sink<E> sink, Selector<E> selector) {
		verbosity = new Verbosity();
		setSink(sink);
		setSelector(selector);
	} // Filter()


	/*
	 * @see casa.dodwan.util.SinkListener#getSelector()
	 */
	public Selector<E> getSelector() {
		return selector_;
	} // getSelector()


	/*
	 * @see casa.dodwan.util.SinkListener#getSink()
	 */
	public Sink<E> getSink() {
		return sink_;
	}


	/*
	 * @see casa.dodwan.util.SinkListener#setSelector(casa.dodwan.util.Selector)
	 */
	public void setSelector(Selector<E> selector) {
		selector_ = selector;
	} // setSelector()


	/*
	 * @see casa.dodwan.util.SinkListener#setSink(casa.dodwan.util.Sink)
	 */
	public void setSink(Sink<E> sink) {
		sink_ = sink;
	} // setSink()


	/*
	 * If the selector does not accept the incoming content, nothing happens. If no selector is set,
	 * the content is passed on unfiltered.
	 * 
	 * @see casa.dodwan.util.Sink#write(java.lang.Object)
	 */
	public void write(E value) throws Exception {
		// A null selector lets every value through.
		boolean matched = selector_ == null ? true : selector_.isMatchedBy(value);
		if (verbosity.isEnabled()) {
			System.out.println("Filter.write()" +	value + ")");
			System.out.println("  Selector is matched: " + matched);
		}
		if (matched) {
			// A matched value needs a non-null sink_. Exceptions from the sink propagate to the
			// caller.
			sink_.write(value);
		}
	} // write()


} // class Filter
