package bridge;

import functions.BinaryFunction;
import functions.EventSink;
import kotlin.Unit;
import runtime.Function;

/**
 * kind selects the behaviour of invoke(obj): 0 returns Unit, any other kind formats a DownloadPart.
 */
public final class DownloadFunction extends Function implements EventSink, BinaryFunction {
    public static final DownloadFunction jsonMapper = new DownloadFunction(1, 0);
    public static final DownloadFunction sumMapper = new DownloadFunction(1, 1);
    public static final DownloadFunction itemMapper = new DownloadFunction(2, 2);
    public final int kind;

    public DownloadFunction(int i, int i2) {
        super(i);
        this.kind = i2;
    }

    @Override
    public Object invoke(Object obj) {
        int intValue;
        switch (this.kind) {
            case 0:
                return Unit.INSTANCE;
            default:
                DownloadPart part = (DownloadPart) obj;
                long downloadId = part.downloadId;
                intValue = part.index;
                String fileName = part.fileName;
                // Produces "downloadId:index:fileName", for example "42:3:p3.tmp".
                return downloadId + ":" + intValue + ":" + fileName;
        }
    }

    @Override
    public Object invoke(Object a, Object b) {
        ((Number) a).doubleValue();
        ((Number) b).doubleValue();
        // The arguments must be Numbers, or the casts throw; the result never depends on them.
        return Unit.INSTANCE;
    }

}
