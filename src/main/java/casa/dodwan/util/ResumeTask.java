/*
 * Timer task that resumes the given Suspendable each time it runs.
 */
package casa.dodwan.util;

public class ResumeTask extends TimerTask
{
    private Suspendable suspendable_;

    public ResumeTask(Suspendable suspendable)
    { suspendable_ = suspendable; }

    public void run()
    { suspendable_.resume(); }
}
