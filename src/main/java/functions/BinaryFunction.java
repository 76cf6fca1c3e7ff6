package functions;

/** Two-argument callback, such as a recording's level and seconds. */
public interface BinaryFunction {
    Object invoke(Object first, Object second);
}
