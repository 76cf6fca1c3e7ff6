/*
 * Holds DEFAULT, a provider whose get always returns null.
 */
package defaults;

import functions.Provider;

public final class Providers {
    /** Supplies nothing. */
    public static final Provider DEFAULT = () -> null;

    private Providers() {
    }
}
