package xDB.core;

import java.util.ArrayList;

/**
 * The operands of an XPath expression in order: argument expressions, operands with the
 * operators between them, or the child indexes of an XPointer child sequence.
 */
public class IntList extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;

    public ListSequenceIterator elements() {
        return new ListSequenceIterator(this);
    }

    public ListSequenceIterator sequenceIterator() {
        return new ListSequenceIterator(this);
    }
}
