/*
 * Moves objects from a source to a sink one at a time. Each proceed reads one object and writes it
 * unless the provider is suspended or the read gave null. run repeats this forever on the calling
 * thread.
 */
package casa.dodwan.util;

public class Provider<E> extends Suspendable implements Runnable
{
    protected Sink<E> sink_;
    protected Source<E> source_;

    public Verbosity verbosity = new Verbosity();

    public Provider(Source<E> source, Sink<E> sink)
    {
        setSource(source);
        setSink(sink);
    }

    public Sink<E> getSink() { return sink_; }

    public Source<E> getSource() { return source_; }

    // Throws an exception if it fails to read from the source or
    //        to write to the sink.
    // Does nothing if the provider is suspended or
    //        if the source returns null
    public void proceed()
    throws Exception
    {
        if (this.verbosity.isEnabled())
            System.out.println("Provider.proceed()");

        E read;

        try {
            // The read happens before the suspension check, so while suspended each call still
            // takes an object from the source and then drops it.
            read = source_.read(); }

        catch (Exception ex) {
            if (this.verbosity.isEnabled())
                System.out.println("  Could not read from source "+source_+ex);
            // Read failures are rethrown to the caller after the optional log line.
            throw ex; };

        if (this.verbosity.isEnabled())
            System.out.println("  Read: " + read);

        if (this.isSuspended()) {
            if (this.verbosity.isEnabled())
                System.out.println(
                        "  Provider is suspended: discarding object read");
            return; };

        if (read == null) {
            if (this.verbosity.isEnabled())
                System.out.println(
                        "  Aborting: the source returned a null object");
            return; };

        try {
            sink_.write(read); }
        catch (Exception ex) {
            if (this.verbosity.isEnabled())
                System.out.println("  Could not write to sink "+sink_);
            // Write failures are rethrown too, so the object just read is lost.
            throw ex; };
    }

    public void run()
    {
        if (this.verbosity.isEnabled())
            System.out.println("Provider.run()");

        // This loop never ends; after a failure it calls proceed again at once with no pause,
        // printing each stack trace.
        while (true) {
            try {
                this.proceed(); }
            catch (Exception ex) { ex.printStackTrace(); }; }
    }

    public void setSink(Sink<E> sink) { sink_ = sink; }

    public void setSource(Source<E> source) { source_ = source; }

    public String toString()
    { return "Provider(source= "+source_+", sink="+sink_+")"; }
}
