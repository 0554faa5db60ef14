/*
 * Callbacks for keys appearing, disappearing, changing, or all being cleared.
 */
package casa.dodwan.util;

public interface PresenceListener
{
    public abstract void add(String key);
    public abstract void remove(String key);
    public abstract void update(String key);
    public abstract void clear();
}
