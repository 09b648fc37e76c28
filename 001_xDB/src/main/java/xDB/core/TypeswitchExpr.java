/*
 * Evaluates a typeswitch. The source is buffered once, and each case clause except the last is
 * tested in order against the whole sequence. The first clause that matches, or else the last
 * (default) clause, has its expression evaluated. When that clause binds a variable, the buffered
 * source is bound to it in a child context.
 */
package xDB.core;

import java.util.ArrayList;

public class TypeswitchExpr extends Argument {

    private final Argument source;
    private final ArrayList<VariableBinding> caseClauses = new ArrayList<VariableBinding>();

    public TypeswitchExpr(ExpressionInfo info, Argument srcExpr) {
        super(info);
        this.source = srcExpr;
    }

    public void addCaseClause(VariableBinding caseClause) {
        caseClauses.add(caseClause);
    }

    @Override
    public ItemSequence evaluate(DynamicContext context, boolean ordered) {
        BufferedSequence sourceSeq = new BufferedSequence(source, context, ordered);
        VariableBinding match = null;
        // the last clause is the default clause
        for (int i = 0; i < caseClauses.size() - 1; i++) {
            VariableBinding clause = caseClauses.get(i);
            boolean matched = true;

            // match the whole sequence
            int index = 0;
            Item val = sourceSeq.itemAt(index++);
            if (val != null) {
                do {
                    // individual match
                    if (!clause.getType().matches(val)) {
                        matched = false;
                    }
                    val = sourceSeq.itemAt(index++);
                    // A second item fails any type that does not allow multiple items, so a
                    // two-item sequence never matches a single-item type.
                    if (val != null && !clause.getType().allowsMultiple()) {
                        matched = false;
                        break;
                    }
                } while (val != null && matched);
            } else {
                // An empty source matches only a clause whose type allows empty.
                matched = clause.getType().allowsEmpty();
            }
            if (matched) {
                match = clause;
                break;
            }
        }

        if (match == null)
            match = caseClauses.get(caseClauses.size() - 1);

        final DynamicContext pContext;
        // An address of -1 means the clause binds no variable, so the current context is reused.
        if (match.getVarAddress() != -1) {
            pContext = context.createChildContext();
            pContext.setVariable(match.getVarAddress(), sourceSeq);
        } else
            pContext = context;
        return match.getExpr().evaluate(pContext, ordered);
    }

    @Override
    public SequenceType getStaticType() {
        return SequenceType.ANY;
    }

}
