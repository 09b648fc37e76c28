/*
 * Pairs a prolog function's definition with an optional external implementation and presents it as
 * a FunctionDefinition. Each call builds a fresh call expression and evaluates it at once:
 * external definitions go through ExternalFunctionCall with the supplied implementation, and all
 * others go through UserFunctionCall.
 */
package xDB.core;

import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;

import javax.xml.namespace.QName;

/**
 * A function declared in a module's prolog, as XQueryModule lists it: a user function, or an
 * external one whose implementation the compiler's settings supply.
 */
final class DeclaredFunction implements FunctionDefinition {
    private final UserFunctionDefinition definition;
    /**
     * Read only when the definition is external; otherwise call ignores it.
     */
    private final MinetraXQueryExtensionFunctionIf external;

    DeclaredFunction(UserFunctionDefinition definition, MinetraXQueryExtensionFunctionIf external) {
        this.definition = definition;
        this.external = external;
    }

    UserFunctionDefinition getDefinition() {
        return definition;
    }

    QName getName() {
        return definition.getName();
    }

    public ItemSequence call(ExpressionInfo info, DynamicContext context, boolean ordered, Argument[] args) {
        if (definition.isExternal())
            return new ExternalFunctionCall(info, definition.getName(), external, args).evaluate(context, ordered);
        return new UserFunctionCall(info, definition, args, false).evaluate(context, ordered);
    }

    public boolean isExternal() {
        return definition.isExternal();
    }

    public boolean isUpdating() {
        return definition.isUpdating();
    }

    /**
     * A definition without a declared return type is typed as any sequence.
     */
    public SequenceType getStaticType() {
        return definition.getReturnType() != null ? definition.getReturnType() : SequenceType.ANY_SEQUENCE;
    }
}
