package casa.dodwan.util;

/**
 * Switch for diagnostic output. It is off when new.
 */
public class Verbosity
{
    private boolean enabled_ = false;

    /**
     * Each component has its own switch; TransmissionService.setVerbosity flips several together.
     */
    public void enable() { enabled_ = true; }

    public void disable() { enabled_ = false; }

    public boolean isEnabled() { return enabled_; }
}
