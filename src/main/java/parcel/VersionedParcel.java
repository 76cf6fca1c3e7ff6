package parcel;

import cache.CacheMap;

/** A parcel whose fields are written and found again by id. */
public abstract class VersionedParcel {
    public final CacheMap a;
    public final CacheMap b;
    public final CacheMap c;

    public VersionedParcel(CacheMap a, CacheMap b, CacheMap c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    /** Opens a parcel for the fields nested at the current position. */
    public abstract VersionedParcel a();

    /** Moves to the field with this id; false when there is none. */
    public abstract boolean e(int fieldId);

    /** Starts writing the field with this id. */
    public abstract void h(int fieldId);
}
