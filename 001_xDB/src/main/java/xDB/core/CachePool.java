package xDB.core;

import java.util.HashMap;
import java.util.Map;

/**
 * What a catalog has worked out from its schema documents: the DTD text and the schema cache of
 * each. SchemaDocument.setPublicId clears it.
 */
public final class CachePool {

    private final Map<SchemaDocument, String> dtdStrings = new HashMap<SchemaDocument, String>();

    private final Map<SchemaDocument, SchemaCache> schemaCaches = new HashMap<SchemaDocument, SchemaCache>();

    public synchronized void clear() {
        dtdStrings.clear();
        schemaCaches.clear();
    }

    public synchronized String getDtdString(SchemaDocument doc) {
        return dtdStrings.get(doc);
    }

    public synchronized void putDtdString(SchemaDocument doc, String dtd) {
        dtdStrings.put(doc, dtd);
    }

    public synchronized SchemaCache getSchemaCache(SchemaDocument doc) {
        SchemaCache cache = schemaCaches.get(doc);
        if (cache == null) {
            cache = new SchemaCache(doc, null);
            schemaCaches.put(doc, cache);
        }
        return cache;
    }
}
