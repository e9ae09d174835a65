package unnamed;

/**
 * Offers only a static reset, which does nothing.
 */
public final class TableEffects {

    public static void reset() {
    }
}
