/*
 * Evaluates a FLWOR by building tuples recursively, one clause at a time, as nested iterators of
 * child contexts. The returned sequence flattens the return expression's result over those tuples.
 * An order by first drains every tuple into a keyed list, sorts it and replays the contexts. Each
 * level of clause nesting is one recursive call, and a for clause starts the next level once for
 * each of its items.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A FLWOR expression: for, let and where clauses produce a stream of tuples, each a child context
 * with the clause variables bound; an order by sorts the tuples (stably, so equal keys keep their
 * order); the return expression is evaluated for each tuple in turn. Tuples are made as the
 * result is read, except when they must be sorted.
 */
final class FlworExpr extends Argument {
    static final int FOR = 0, LET = 1, WHERE = 2;

    /** A for, let or where clause; slot and positionSlot are -1 when nothing reads them. */
    static final class Clause {
        final int kind;
        final Argument expr;
        final int slot;
        final int positionSlot;
        final SequenceType type;

        Clause(int kind, Argument expr, int slot, int positionSlot, SequenceType type) {
            this.kind = kind;
            this.expr = expr;
            this.slot = slot;
            this.positionSlot = positionSlot;
            this.type = type;
        }
    }

    static final class OrderSpec {
        final Argument key;
        final boolean descending;
        final boolean emptyLeast;
        final String collation;

        OrderSpec(Argument key, boolean descending, boolean emptyLeast, String collation) {
            this.key = key;
            this.descending = descending;
            this.emptyLeast = emptyLeast;
            this.collation = collation;
        }
    }

    private final Clause[] clauses;
    private final OrderSpec[] specs;
    private final Argument result;

    FlworExpr(ExpressionInfo info, Clause[] clauses, OrderSpec[] specs, Argument result) {
        super(info);
        this.clauses = clauses;
        this.specs = specs;
        this.result = result;
    }

    @Override
    public ItemSequence evaluate(final DynamicContext context, final boolean ordered) {
        // Tuples start at clause 0 with the caller's context as the outermost scope.
        Iterator<DynamicContext> tuples = tuples(0, context);
        // Sorting reads every tuple, and every order key, before the first result item can be
        // returned.
        if (specs.length > 0)
            tuples = sort(tuples);
        final Iterator<DynamicContext> stream = tuples;
        return new ItemSequence(info, context) {
            private ItemSequence current;

            @Override
            public Item nextItem() {
                // A tuple whose return sequence is empty is passed over by looping straight on to
                // the next tuple.
                while (true) {
                    if (current != null) {
                        Item item = current.nextItem();
                        if (item != null)
                            return item;
                    }
                    if (!stream.hasNext())
                        return null;
                    current = result.evaluate(stream.next(), ordered);
                }
            }

            @Override
            public int getProperties() {
                return 0;
            }
        };
    }

    private Iterator<DynamicContext> tuples(final int index, final DynamicContext context) {
        // Past the last clause the context itself is the one tuple, so with no clauses the return
        // expression runs exactly once.
        if (index == clauses.length)
            return Collections.singletonList(context).iterator();
        final Clause clause = clauses[index];
        switch (clause.kind) {
        case LET:
            // A let variable nobody reads is skipped, and its expression is never evaluated.
            if (clause.slot < 0)
                return tuples(index + 1, context);
            DynamicContext child = context.createChildContext();
            // The buffer is made over the outer context, not the child, so the let expression
            // cannot see its own variable.
            child.setVariable(clause.slot, new BufferedSequence(clause.expr, context, true));
            return tuples(index + 1, child);
        case WHERE:
            // A false where yields no tuples for this branch, which prunes every clause after it.
            if (clause.expr.evaluate(context, false).getBooleanValue())
                return tuples(index + 1, context);
            return Collections.<DynamicContext>emptyList().iterator();
        default:
            final ItemSequence items = clause.expr.evaluate(context, true);
            return new Iterator<DynamicContext>() {
                private Iterator<DynamicContext> inner = Collections.<DynamicContext>emptyList().iterator();
                private int position;

                public boolean hasNext() {
                    // Items are pulled until one gives at least one inner tuple; an item whose
                    // later clauses yield nothing, such as a failing where, is skipped.
                    while (!inner.hasNext()) {
                        Item item = items.nextItem();
                        if (item == null)
                            return false;
                        if (clause.type != null && !clause.type.matches(item))
                            throw new MinetraXQueryTypeException(info, "XPTY0004", "The value " + item.getXQueryTypeName()
                                    + " does not match the type of the for variable, " + clause.type);
                        DynamicContext child = context.createChildContext();
                        // The position counts every input item, including those later filtered
                        // out, so "at $i" gives 1, 2, 3 by input order.
                        position++;
                        if (clause.slot >= 0)
                            child.setVariable(clause.slot, item);
                        if (clause.positionSlot >= 0)
                            child.setVariable(clause.positionSlot, new IntegerValue(position));
                        inner = tuples(index + 1, child);
                    }
                    return true;
                }

                public DynamicContext next() {
                    // next relies on hasNext to fill inner before taking from it.
                    if (!hasNext())
                        throw new NoSuchElementException();
                    return inner.next();
                }

                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }
    }

    private Iterator<DynamicContext> sort(Iterator<DynamicContext> tuples) {
        List<ValueTuple> keyed = new ArrayList<ValueTuple>();
        while (tuples.hasNext()) {
            DynamicContext tuple = tuples.next();
            // The tuple's context travels inside a VariableBinding, so the ValueTuple can carry it
            // next to its order keys.
            ValueTuple row = new ValueTuple(
                    new Bindable[] {new VariableBinding(result, tuple, true, null, info, null, null, false, false)});
            row.setOrderKeys(new Item[specs.length]);
            for (int i = 0; i < specs.length; i++)
                row.getOrderKeys()[i] = key(specs[i].key.evaluate(tuple, true).atomize());
            keyed.add(row);
        }
        keyed.sort((a, b) -> {
            for (int i = 0; i < specs.length; i++) {
                int c = compareKeys(a.getOrderKeys()[i], b.getOrderKeys()[i], specs[i]);
                if (c != 0)
                    return specs[i].descending ? -c : c;
            }
            return 0;
        });
        return keyed.stream().map(row -> ((VariableBinding) row.getBindings()[0]).getContext()).iterator();
    }

    private Item key(ItemSequence values) {
        Item key = values.nextItem();
        // A key of more than one item is an error; an empty key stays null and sorts as empty.
        if (key != null && values.nextItem() != null)
            throw new MinetraXQueryTypeException(info, "XPTY0004", "An order by key has more than one item");
        // An untyped atomic key is turned into a string, so it is compared as a string.
        if (key != null && key.getNodeType() == Item.UNTYPED_ATOMIC)
            key = new StringValue(key.asString());
        return key;
    }

    private int compareKeys(Item a, Item b, OrderSpec spec) {
        // NaN counts as empty, but null and NaN still differ: with emptyLeast, a null key and a
        // NaN key compare as -1, so the null sorts first.
        boolean emptyA = a == null || a.isNumber() && Double.isNaN(a.asDouble());
        boolean emptyB = b == null || b.isNumber() && Double.isNaN(b.asDouble());
        if (emptyA || emptyB) {
            if (emptyA && emptyB)
                return a == null && b != null ? (spec.emptyLeast ? -1 : 1) : a != null && b == null ? (spec.emptyLeast ? 1 : -1) : 0;
            // Exactly one key is empty: with emptyLeast true an empty a gives -1; with false it
            // gives 1, putting it last before any descending flip.
            return emptyA == spec.emptyLeast ? -1 : 1;
        }
        // When neither comparison holds the keys count as equal, so the order is left to the next
        // spec or the input order.
        if (GeneralComparison.compare(0, a, b, spec.collation, info))
            return -1;
        return GeneralComparison.compare(2, a, b, spec.collation, info) ? 1 : 0;
    }
}
