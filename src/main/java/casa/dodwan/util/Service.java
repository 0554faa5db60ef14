/*
 * Abstract suspendable service that supplies a console and a per-instance verbosity switch.
 */
package casa.dodwan.util;

public abstract class Service extends Suspendable
{
    public Verbosity verbosity = new Verbosity();

    public abstract Console console();
}
