package casa.dodwan.util;

/**
 * Settings of this running node.
 */
public class SystemEnvironment
{
    /**
     * The identifier of this node among its neighbours. The start sets it.
     */
    public static String host = null;
}
