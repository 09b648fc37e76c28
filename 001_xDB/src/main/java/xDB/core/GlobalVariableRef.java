package xDB.core;

/**
 * A reference to a prolog variable. Its value is computed on first use, in the context of the
 * module that declares it, and kept there for the rest of the evaluation.
 */
final class GlobalVariableRef extends Argument {
    private final VariableDeclaration variable;

    GlobalVariableRef(ExpressionInfo info, VariableDeclaration variable) {
        super(info);
        this.variable = variable;
    }

    @Override
    public ItemSequence evaluate(DynamicContext context, boolean ordered) {
        DynamicContext module = context.getModuleContext(variable.getModuleNamespace());
        Object value = module.getVariable(variable.getSlot());
        if (value == null) {
            value = new BufferedSequence(variable.getValue(), module, true);
            module.setVariable(variable.getSlot(), value);
        }
        return ValueSequence.of(info, context, value);
    }
}
