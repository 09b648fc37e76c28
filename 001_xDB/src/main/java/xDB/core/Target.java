package xDB.core;

import java.io.PrintWriter;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A filter of an index plan (IndexPlan): it scores each node the index gives, -1 dropping it.
 */
public abstract class Target
{
    /** A fresh copy for another evaluation. */
    public abstract Target copy(boolean previousMustBeElement);

    /** The node's score, or -1 when the node is dropped. */
    public abstract double score(IndexedPathIterator result, Item node, ExecutionStep step);

    /** The predicates whose values the filter depends on. */
    public abstract Set<ExprBase> getVariables();

    public abstract void print(PrintWriter out, boolean fromStep);

    /** Describes the filter, with its counts, as a child element of parent (the query plan). */
    public abstract void writeXml(Document document, Element parent);
}
