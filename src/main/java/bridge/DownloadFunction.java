package bridge;

/**
 * kind selects the behaviour of b(): 0 returns w.d_2.c, any other kind formats a DownloadPart.
 */
public final class DownloadFunction extends E.e_2 implements D.l_2, D.p_2 {
    public static final DownloadFunction jsonMapper = new DownloadFunction(1, 0);
    public static final DownloadFunction sumMapper = new DownloadFunction(1, 1);
    public static final DownloadFunction itemMapper = new DownloadFunction(2, 2);
    public final int kind;

    public DownloadFunction(int i, int i2) {
        super(i);
        this.kind = i2;
    }

    @Override
    public Object b(Object obj) {
        int intValue;
        switch (this.kind) {
            case 0:
                return w.d_2.c;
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
    public Object c(Object a, Object b) {
        ((Number) a).doubleValue();
        ((Number) b).doubleValue();
        // The arguments must be Numbers, or the casts throw; the result never depends on them.
        return w.d_2.c;
    }

}
