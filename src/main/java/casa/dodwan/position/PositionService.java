package casa.dodwan.position;

import casa.dodwan.util.Console;
import casa.dodwan.util.Service;

/**
 * A service which provides position data.
 */
public class PositionService extends Service {
    
    /**
     * This service has no console; callers receive null.
     */
    @Override
    public Console console() {
        return null;
    }
}
