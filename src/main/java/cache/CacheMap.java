package cache;

import java.util.HashMap;

/** A cache shared between a VersionedParcel and the parcels it opens. */
public final class CacheMap extends HashMap<Object, Object> {
}
