/*
 * Represents a child-axis step: the constructor passes kind 1 with child, predicate and negation
 * to ExprParent, then records subtype, name, order-spec index and direction, and the step reports
 * axis kind 2.
 */
package xDB.core;

import javax.xml.namespace.QName;

public class ChildStep
extends ExprParent {
    public ChildStep(ExprParent child, ExprBase pred, boolean negated, short subtype, QName qName, int orderSpecIndex, boolean ascending) {
        super((short)1, child, pred, negated);
        this.setSubtype(subtype);
        this.setQName(qName);
        this.setOrderSpecIndex(orderSpecIndex);
        this.setAscending(ascending);
    }

    @Override
    public boolean isChildAxis() {
        return true;
    }

    @Override
    public short getAxisKind() {
        return 2;
    }

    @Override
    public String getTypeAsString() {
        return "child";
    }
}
