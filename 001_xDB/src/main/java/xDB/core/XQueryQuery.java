/*
 * Holds the state of one run of a prepared query (session, context node, external variable values
 * and an optional filter) and passes it all to PreparedXQuery.run whenever execute is called. The
 * setters can be called in any order before execute, and each later call to execute reads whatever
 * the fields hold at that moment.
 */
package xDB.core;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryParam;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/** One run of a PreparedXQuery: its context node and the values of its external variables. */
final class XQueryQuery implements MinetraXQueryQueryIf {
    private final PreparedXQuery prepared;
    private Session2 session;
    private MinetraNodeIf contextNode;
    private final XmlDocument creationDocument;
    private final Map<QName, List<?>> variables = new HashMap<QName, List<?>>();
    private MinetraXQueryFilterIf filter;

    XQueryQuery(PreparedXQuery prepared, Session2 session, MinetraNodeIf contextNode, XmlDocument creationDocument) {
        this.prepared = prepared;
        this.session = session;
        this.contextNode = contextNode;
        this.creationDocument = creationDocument;
    }

    /** An Iterator gives a sequence of its values, read at once; null gives the empty sequence. */
    public void setVariable(String name, Object value) {
        setVariable(new MinetraXQueryParam(name, value));
    }

    /** Null items are left out. */
    public void setVariable(MinetraXQueryParam param) {
        // Items are copied out of the parameter's iterator into a new list, so the stored sequence
        // does not depend on that iterator afterwards.
        List<Object> values = new ArrayList<Object>();
        for (Iterator<?> i = param.getSequence(); i.hasNext();) {
            Object value = i.next();
            if (value != null)
                values.add(value);
        }
        // The key is built from the URI and local name, so setting a variable whose name is
        // already present replaces its earlier list.
        variables.put(new QName(param.getUri(), param.getLocalName()), values);
    }

    public void setContextNode(MinetraNodeIf contextNode) {
        this.contextNode = contextNode;
        // A non-null node also replaces the session given at construction with the node's own
        // internal session; the cast needs the node to be a DomNodeBase. A null node keeps the
        // current session.
        if (contextNode != null)
            session = ((DomNodeBase) contextNode).getInternalSession();
    }

    public void setFilter(MinetraXQueryFilterIf filter) {
        this.filter = filter;
    }

    public IterableIterator<? extends MinetraXQueryValueIf> execute() {
        // The current session, context node, variables map and filter are passed as they stand at
        // this call, so a query can be run again after changing them.
        return prepared.run(session, contextNode, creationDocument, variables, filter);
    }
}
