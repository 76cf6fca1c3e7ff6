/*
 * Stores and finds fields in an Android Parcel as size-prefixed blocks, each headed by an int size
 * and an int field id. h records where each header's size slot sits and fills that slot in when
 * the next field starts. e walks headers forward from currentOffset, adding each size to reach the
 * next header. a derives a nested instance that starts at the Parcel's current position.
 */
package parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import cache.CacheMap;

public final class ParcelVersionedParcel extends VersionedParcel {

    public final String prefix;
    public final Parcel parcel;
    public final int startOffset;
    public final int endOffset;
    public final SparseIntArray offsets = new SparseIntArray();
    /**
     * -1 until the first header is read.
     */
    public int nextFieldId = -1;
    public int currentOffset;
    /**
     * Holds the id of the last field opened by h, not a position. -1 means no size is waiting to
     * be filled in.
     */
    public int lastFieldPos = -1;

    public ParcelVersionedParcel(Parcel parcel) {
        // Covers the Parcel from its current position to its data size, with an empty prefix and
        // three new caches.
        this(
                parcel,
                parcel.dataPosition(),
                parcel.dataSize(),
                "",
                new CacheMap(),
                new CacheMap(),
                new CacheMap());
    }

    public ParcelVersionedParcel(
            Parcel parcel,
            int fieldContentOffset,
            int endOffset,
            String prefix,
            CacheMap readCache,
            CacheMap writeCache,
            CacheMap parcelizerCache) {
        super(readCache, writeCache, parcelizerCache);
        this.parcel = parcel;
        this.startOffset = fieldContentOffset;
        this.endOffset = endOffset;
        this.currentOffset = fieldContentOffset;
        this.prefix = prefix;
    }

    @Override
    public ParcelVersionedParcel a() {
        Parcel parcel = this.parcel;
        int dataPosition = parcel.dataPosition();
        int i = this.currentOffset;
        // With nothing read yet, the child runs to the parent's end. Otherwise it stops at the
        // parent's next unread header.
        if (i == this.startOffset) {
            i = this.endOffset;
        }
        return new ParcelVersionedParcel(parcel, dataPosition, i, this.prefix + "  ", this.a, this.b, this.c);
    }

    // Skips field headers until the requested field id is reached; ids are compared as decimal strings.
    @Override
    public boolean e(int fieldId) {
        while (true) {
            int i = this.currentOffset;
            int endOfStream = this.endOffset;
            if (i >= endOfStream) {
                return this.nextFieldId == fieldId;
            }
            if (this.nextFieldId == fieldId) {
                return true;
            }
            // Example: with nextFieldId 5 and fieldId 12, "5" sorts after "12", so the search
            // returns false. With 10 and 9, "10" sorts first and scanning continues.
            if (String.valueOf(this.nextFieldId).compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            }
            Parcel parcel = this.parcel;
            parcel.setDataPosition(i);
            int size = parcel.readInt();
            this.nextFieldId = parcel.readInt();
            this.currentOffset += size;
        }
    }

    // Back-patches the size of the previous field, then writes the header of the new one.
    @Override
    public void h(int fieldId) {
        int dataPosition;
        int i = this.lastFieldPos;
        SparseIntArray sparseIntArray = this.offsets;
        Parcel parcel = this.parcel;
        if (i >= 0) {
            int i2 = sparseIntArray.get(i);
            dataPosition = parcel.dataPosition();
            parcel.setDataPosition(i2);
            // Example: a size slot at 100 and a current position of 140 store 40. That size counts
            // both header ints, matching how e adds size from the header start.
            parcel.writeInt(dataPosition - i2);
            parcel.setDataPosition(dataPosition);
        }
        this.lastFieldPos = fieldId;
        sparseIntArray.put(fieldId, parcel.dataPosition());
        parcel.writeInt(0);
        parcel.writeInt(fieldId);
    }

}
