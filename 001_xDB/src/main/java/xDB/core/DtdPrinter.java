/*
 * Builds the DTD text of a content model from the callbacks of a ContentModelBuilder walk.
 * startDeclaration writes ANY, EMPTY or the opening of mixed content. Nested groups push their
 * kind on a stack that chooses the separator between members. endDeclaration closes mixed content.
 * getText is meant to be read after the walk ends.
 */
package xDB.core;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes a content model in DTD syntax: ANY, EMPTY, (#PCDATA), (#PCDATA|a|b)* or element content
 * such as (a,(b|c)*,d?)+. A single element at the top is written in parentheses, as (a)*.
 */
public final class DtdPrinter implements ContentModelBuilder {

    private final StringBuilder text = new StringBuilder();

    /** The open groups, innermost first. */
    private final Deque<SeqType> groups = new ArrayDeque<SeqType>();

    private DeclType declType;

    /**
     * Set once any name is added to mixed content. It chooses between "(#PCDATA)" and
     * "(#PCDATA|a)*".
     */
    private boolean mixedNames;

    public void startDeclaration(DeclType type) {
        declType = type;
        switch (type) {
        case ANY:
            text.append("ANY");
            break;
        case EMPTY:
            text.append("EMPTY");
            break;
        case MIXED:
            text.append("(#PCDATA");
            break;
        default:
        }
    }

    public void endDeclaration(DeclType type) {
        if (type == DeclType.MIXED)
            text.append(mixedNames ? ")*" : ")");
    }

    public void startSequence(SeqType type, MultType multiplicity, boolean first) {
        separator(first);
        text.append('(');
        groups.push(type);
    }

    public void endSequence(SeqType type, MultType multiplicity) {
        groups.pop();
        text.append(')').append(suffix(multiplicity));
    }

    public void addElementName(String name, MultType multiplicity, boolean first) {
        if (declType == DeclType.MIXED) {
            text.append('|').append(name);
            mixedNames = true;
        } else if (groups.isEmpty()) {
            // An element with no enclosing group is the whole model, so it is wrapped: a with
            // ZERO_OR_MORE becomes (a)*.
            text.append('(').append(name).append(')').append(suffix(multiplicity));
        } else {
            separator(first);
            text.append(name).append(suffix(multiplicity));
        }
    }

    private void separator(boolean first) {
        // The first member, or a member outside any group, gets no separator. Inside a CHOICE the
        // separator is '|', and in any other group it is ','.
        if (!first && !groups.isEmpty())
            text.append(groups.peek() == SeqType.CHOICE ? '|' : ',');
    }

    private static String suffix(MultType multiplicity) {
        switch (multiplicity) {
        case ONE_OR_MORE:
            return "+";
        case ZERO_OR_MORE:
            return "*";
        case ZERO_OR_ONE:
            return "?";
        default:
            return "";
        }
    }

    public String getText() {
        return text.toString();
    }
}
