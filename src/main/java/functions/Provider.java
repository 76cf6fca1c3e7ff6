package functions;

/** Supplies a value on request. */
public interface Provider {
    Object get();
}
