package result;

/** A marker result that carries only its kind. */
public final class ResultTag {
    public final int kind;

    public ResultTag(int kind) {
        this.kind = kind;
    }
}
