package xDB.core;

import java.util.Collections;

/**
 * instance of (a boolean), and the checks of treat as and of declared types, which pass the
 * items on and raise the given code when they do not match.
 */
final class TypeExpr extends Argument {
    static final int INSTANCE_OF = 0, CHECK = 1;

    private final int kind;
    private final Argument operand;
    private final SequenceType type;
    private final String code;

    TypeExpr(ExpressionInfo info, int kind, Argument operand, SequenceType type, String code) {
        super(info);
        this.kind = kind;
        this.operand = operand;
        this.type = type;
        this.code = code;
    }

    @Override
    public ItemSequence evaluate(DynamicContext context, boolean ordered) {
        ItemSequence items = operand.evaluate(context, ordered);
        if (kind == CHECK)
            return items.checkType(info, "Type check", new Object[0], type, code.equals("XPTY0004"), code);
        int count = 0;
        boolean matches = true;
        for (Item item = items.nextItem(); item != null && matches; item = items.nextItem()) {
            count++;
            matches = type.matches(item) && (count == 1 || type.allowsMultiple());
        }
        matches &= count > 0 || type.allowsEmpty();
        return new ValueSequence(info, context, Collections.singletonList(BooleanItem.valueOf(matches)));
    }

    @Override
    public SequenceType getStaticType() {
        return kind == INSTANCE_OF ? SequenceType.BOOLEAN : type;
    }
}
