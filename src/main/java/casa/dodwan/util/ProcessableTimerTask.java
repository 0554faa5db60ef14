/*
 * Timer task that passes itself to its processor when it fires, so the processor can tell which
 * task triggered it.
 */
package casa.dodwan.util;

public class ProcessableTimerTask<PROC_TYPE extends TimerTaskProcessor>
        extends TimerTask
{
    private PROC_TYPE processor_;

    public ProcessableTimerTask(PROC_TYPE processor)
    { this.processor_ = processor; }

    public PROC_TYPE getProcessor() { return this.processor_; }

    public void run()
    {
        try {
            this.processor_.process(this); }
        catch (Exception ex) {
            // Exceptions are caught and printed so they do not propagate out of run.
            System.out.println("ProcessableTimerTask.run(): "+ex.getMessage());
            ex.printStackTrace(); }
    }
}
