package casa.dodwan.util;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Receives data and writes them to an arbitrary number of sinks. To use dispatchers together with
 * sources in tunnelling processes such as socket communications, some kind of de-multiplexing must
 * be used to handle multiple sinks associated with a single source.
 */
public class Dispatcher<E> implements Sink<E> {


    /**
     * All sinks receiving data.
     */
    protected Set<Sink<E>> sinks_;

    /**
     * Controls its verbosity. Set/unset as needed.
     */
    public Verbosity verbosity;

    /**
     * Default constructor.
     */
    public Dispatcher() {
        // A set, so adding the same sink twice has no effect; copied on each change, so write can
        // go through it while another thread adds or removes a sink.
        sinks_ = new CopyOnWriteArraySet<Sink<E>>();
        verbosity = new Verbosity();
    } // Dispatcher()


    /**
     * Adds a sink, thus adding a client that will receive data.
     *
     * @param sink -
     */
    public synchronized void addSink(Sink<E> sink) {
        if (verbosity.isEnabled()) {
            System.out.println(this + "Dispatcher.addSink(" + sink + ")");
        }
        sinks_.add(sink);
    } // addSink()


    /**
     * Returns the sinks receiving data.
     *
     * @return -
     */
    public synchronized Set<Sink<E>> getSinks() {
        if (verbosity.isEnabled()) {
            System.out.println(this + "Dispatcher.getSinks()");
        }
        // Returns the internal set itself, not a copy. Changes made through it bypass this
        // object's lock.
        return sinks_;
    } // getSinks()


    /**
     * Removes a sink.
     *
     * @param sink -
     */
    public synchronized void removeSink(Sink<E> sink) {
        if (verbosity.isEnabled()) {
            System.out.println(this + "Dispatcher.removeSink(" + sink + ")");
        }
        sinks_.remove(sink);
    } // removeSink()


    /*
     * Writes the data to all sinks. Failures of single sinks are ignored.
     */
    public void write(E value) {
        if (verbosity.isEnabled()) {
            System.out.println(this + "Dispatcher.write(" + value + ")");
            System.out.println(this + "  Dispatcher has " + sinks_.size() + " client sinks");
        }
        for (Sink<E> sink: sinks_) {
            try {
                if (verbosity.isEnabled()) {
                    System.out.println(this + "  Dispatcher writing to sink " + sink);
                }
                // Each sink's exception is caught so the remaining sinks still get the value.
                // Failures are only reported when verbose.
                sink.write(value);
            } catch (Exception e) {
                if (verbosity.isEnabled()) {
                    System.out.println(this + "  Dispatcher failed to write to sink " +
                                       sink + ", exception: " + e);
                }
            }
        } // for each sink
    } // write()


} // class Dispatcher
