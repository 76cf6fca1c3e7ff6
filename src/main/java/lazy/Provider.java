package lazy;

/** Asks its factory once, on first use, and keeps the value. */
public final class Provider {
    private final functions.Provider factory;
    private Object value;
    private boolean computed;

    public Provider(functions.Provider factory) {
        this.factory = factory;
    }

    public synchronized Object getValue() {
        if (!computed) {
            value = factory.get();
            computed = true;
        }
        return value;
    }
}
