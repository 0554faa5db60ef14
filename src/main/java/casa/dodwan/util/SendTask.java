/*
 * Timer task that writes its one fixed object to its sink each time it runs.
 */
package casa.dodwan.util;

public class SendTask<E> extends TimerTask
{
    private E obj_;
    private Sink<E> sink_;

    public SendTask(Sink<E> sink, E obj)
    {
        sink_ = sink;
        obj_ = obj;
    }

    public void run()
    {
        try {
            sink_.write(obj_); }
        catch (Exception ex) {} // write failures are ignored
    }
}
