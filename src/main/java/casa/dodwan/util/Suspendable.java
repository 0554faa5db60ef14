package casa.dodwan.util;

/**
 * Something that can be suspended and resumed, and enabled and disabled. A new one is disabled and
 * suspended. Disabling suspends first, through suspend(), so that subclasses stop what they run.
 */
public abstract class Suspendable
{
    /**
     * New objects start suspended; subclasses may set this field directly.
     */
    protected boolean isSuspended_ = true;

    private boolean isEnabled_ = false;

    public boolean isSuspended() { return isSuspended_; }

    public void suspend() { isSuspended_ = true; }

    public void resume() { isSuspended_ = false; }

    public boolean isEnabled() { return isEnabled_; }

    /**
     * Enabling does not resume; subclasses that should run at once call resume() themselves.
     */
    public void enable() { isEnabled_ = true; }

    public void disable()
    {
	// Goes through suspend() so that subclass overrides stop what they run before the flag falls.
	suspend();
	isEnabled_ = false;
    }
}
