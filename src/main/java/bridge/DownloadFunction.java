/*
 * Shared function objects: one-argument invoke returns Unit for kind 0 and otherwise builds a
 * "downloadId:index:fileName" key from a DownloadPart, while two-argument invoke casts both
 * arguments to Number and returns Unit.
 */
package bridge;

import functions.BinaryFunction;
import functions.EventSink;
import kotlin.Unit;
import runtime.Function;

/**
 * kind selects the behaviour of invoke(obj): 0 returns Unit, any other kind formats a DownloadPart.
 */
public final class DownloadFunction extends Function implements EventSink, BinaryFunction {
    public static final DownloadFunction dropEvent = new DownloadFunction(1, 0);
    /**
     * For a part with downloadId 7, index 2 and fileName "a.bin", invoke returns "7:2:a.bin".
     */
    public static final DownloadFunction partKey = new DownloadFunction(1, 1);
    public static final DownloadFunction noOp = new DownloadFunction(2, 2);
    public final int kind;

    public DownloadFunction(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

    @Override
    public Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return Unit.INSTANCE;
            default:
                // Any kind other than 0 takes this branch, so an argument that is not a
                // DownloadPart throws ClassCastException.
                DownloadPart part = (DownloadPart) obj;
                return part.downloadId + ":" + part.index + ":" + part.fileName;
        }
    }

    @Override
    public Object invoke(Object a, Object b) {
        ((Number) a).doubleValue();
        ((Number) b).doubleValue();
        return Unit.INSTANCE;
    }

}
