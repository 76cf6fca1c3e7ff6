package runtime;

/** Base of the app's function objects; keeps the number of arguments they take. */
public abstract class Function {
    public final int arity;

    protected Function(int arity) {
        this.arity = arity;
    }
}
