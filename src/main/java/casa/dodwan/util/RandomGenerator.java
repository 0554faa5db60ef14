/*
 * Holds one shared Random that is created on first use. Seeding resets that same instance, so
 * every caller holding it sees the new sequence.
 */
package casa.dodwan.util;

import java.util.Random;

public class RandomGenerator
{
    private static Random random_ = null;

    public static Random getRandom()
    {
        if (random_ == null) {
            random_ = new Random(); }

        return random_;
    }

    public static Random getRandom(long seed)
    {
        // An existing generator is reseeded in place rather than replaced.
        if (random_ == null)
            random_ = new Random(seed);
        else
            random_.setSeed(seed);

        return random_;
    }

    public static void setRandom(Random random) { random_ = random; }
}
