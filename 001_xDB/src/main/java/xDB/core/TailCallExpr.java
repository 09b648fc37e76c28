package xDB.core;

import java.util.Collections;

/**
 * A call of a user function whose result is the calling function's result. Instead of running the
 * function it returns one TailCall item; UserFunctionCall then runs the function in place of the
 * caller's body, so deep tail recursion does not grow the Java stack.
 */
final class TailCallExpr extends Argument {
    private final UserFunctionCall call;
    private final UserFunctionDefinition function;
    private final Argument[] args;

    TailCallExpr(ExpressionInfo info, UserFunctionDefinition function, Argument[] args) {
        super(info);
        this.call = new UserFunctionCall(info, function, args, false);
        this.function = function;
        this.args = args;
    }

    @Override
    public ItemSequence evaluate(DynamicContext context, boolean ordered) {
        VariableBinding[] bindings = call.bindArguments(info, context, ordered, function, args, false);
        return new ValueSequence(info, context, Collections.singletonList(new TailCall(function, bindings)));
    }

    /** The pending call: the function and its argument bindings (node type 402). */
    static final class TailCall implements Item {
        private final UserFunctionDefinition function;
        private final VariableBinding[] bindings;

        TailCall(UserFunctionDefinition function, VariableBinding[] bindings) {
            this.function = function;
            this.bindings = bindings;
        }

        UserFunctionDefinition getFunction() {
            return function;
        }

        VariableBinding[] getBindings() {
            return bindings;
        }

        public short getNodeType() {
            return 402;
        }

        public boolean isNode() {
            return false;
        }

        public String asString() {
            return "call of " + function.getName();
        }

        public String getXQueryTypeName() {
            return "tail-call";
        }
    }
}
