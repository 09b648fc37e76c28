package xDB.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMStringList;

/**
 * The parameters of a parser, a serializer or a document (DOM Level 3 DOMConfiguration) that the
 * code sets or reads, with the DOM's defaults, plus "minetra-psvi" (keep the schema types of a
 * validating parse: the validity of its elements) and "minetra-ignore-catalog" (resolve DTDs
 * without the database's catalog).
 */
public class DomConfig implements DOMConfiguration {

    private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

    /** The catalog that DTDs (by public id) and XML Schemas (by namespace) are looked up in. */
    private CatalogRegistry catalog;

    public DomConfig() {
        parameters.put("namespaces", Boolean.TRUE);
        parameters.put("namespace-declarations", Boolean.TRUE);
        parameters.put("entities", Boolean.TRUE);
        parameters.put("cdata-sections", Boolean.TRUE);
        parameters.put("comments", Boolean.TRUE);
        parameters.put("element-content-whitespace", Boolean.TRUE);
        parameters.put("validate", Boolean.FALSE);
        parameters.put("disallow-doctype", Boolean.FALSE);
        parameters.put("format-pretty-print", Boolean.FALSE);
        parameters.put("xml-declaration", Boolean.TRUE);
        parameters.put("minetra-psvi", Boolean.FALSE);
        parameters.put("minetra-ignore-catalog", Boolean.FALSE);
        parameters.put("error-handler", null);
        parameters.put("resource-resolver", null);
        parameters.put("schema-location", null);
    }

    public void setParameter(String name, Object value) {
        check(name);
        parameters.put(name, value);
    }

    public void setParameter(String name, boolean value) {
        setParameter(name, Boolean.valueOf(value));
    }

    public Object getParameter(String name) {
        check(name);
        return parameters.get(name);
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(getParameter(name));
    }

    public CatalogRegistry getCatalog() {
        return catalog;
    }

    public void setCatalog(CatalogRegistry catalog) {
        this.catalog = catalog;
    }

    /** Whether there is a catalog to use (and "minetra-ignore-catalog" is not set). */
    public boolean isCatalogEnabled() {
        return catalog != null && !getBoolean("minetra-ignore-catalog");
    }

    public boolean canSetParameter(String name, Object value) {
        return parameters.containsKey(name);
    }

    public DOMStringList getParameterNames() {
        final List<String> names = new ArrayList<String>(parameters.keySet());
        return new DOMStringList() {
            public String item(int index) {
                return index < names.size() ? names.get(index) : null;
            }

            public int getLength() {
                return names.size();
            }

            public boolean contains(String str) {
                return names.contains(str);
            }
        };
    }

    private void check(String name) {
        if (!parameters.containsKey(name))
            throw new DOMException(DOMException.NOT_FOUND_ERR, "Unknown parameter " + name);
    }
}
