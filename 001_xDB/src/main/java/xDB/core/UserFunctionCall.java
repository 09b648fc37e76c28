/*
 * Represents a function call in a query. evaluate either enters the stored scope and delegates to
 * a FunctionDefinition, or runs a UserFunctionDefinition through a FunctionCallResult. For user
 * functions, the arguments are wrapped in VariableBindings and the body is evaluated in a context
 * built from them. nextItem unrolls tail calls iteratively: when the body yields a tail-call item,
 * the current sequence may be pushed on a stack, and the called function's body takes over, up to
 * a configurable count. Query errors raised while reading items get a stack-trace entry listing
 * the argument values, and Java stack overflows become XQST0054 errors.
 */
package xDB.core;

import com.minetra.error.xquery.XQueryStackTraceVariable;
import com.minetra.error.xquery.MinetraStackOverflowException;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;

import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.namespace.QName;

/**
 * Call to either a built-in FunctionDefinition entered with a scope or a user-defined
 * UserFunctionDefinition. The public constructors set exactly one of them.
 */
public class UserFunctionCall extends Argument{
    static {
        //ensure the StackOverflow exception class is loaded
        try {
            // Loading the class here means the StackOverflowError handlers can create the
            // exception without first loading its class while the stack is exhausted.
            Class.forName(MinetraStackOverflowException.class.getCanonicalName());
        } catch (ClassNotFoundException e) {
            throw new MinetraXQueryInternalException("stack overflow exception not found " + e.getMessage());
        }
    }
  private final QName functionName;
  private final Argument[] args;
  private final QueryScopes.Scope scope;
  private final int maxTailCallDepth;
  /**
   * Filled on the first bindArguments call and reused by later calls. Each entry pairs a parameter
   * QName with the function name for the type-check message.
   */
  private Object[][] paramNames;
  private final boolean imported;
  private final FunctionDefinition function;
  private final UserFunctionDefinition userfunc2;

  public UserFunctionCall(ExpressionInfo info, UserFunctionDefinition userFunc, Argument args[], boolean imported) {
    this(info, userFunc, null, null, args, imported);
  }

  public UserFunctionCall(ExpressionInfo info, FunctionDefinition function, QueryScopes.Scope scope, Argument args[]) {
    this(info, null, function, scope, args, false);
  }

  private UserFunctionCall(ExpressionInfo info, UserFunctionDefinition userfunc2, FunctionDefinition function, QueryScopes.Scope scope, Argument args[],boolean imported) {
    super(info);
    assert function != null || userfunc2 != null;
    this.userfunc2 = userfunc2;
    this.function = function;
    if (userfunc2 != null) {
      functionName = userfunc2.getName();
      this.imported=imported;
    } else {
      functionName = null;
      this.imported = false;
    }
    this.scope = scope;
    this.args = args;
    QueryOptions.Setting settings = info.getSettings();
    // Setting 7 gives the tail-call limit as text. An unparsable or negative value is a query
    // error, and without the setting the limit is 10000.
    String maxTrDepth = settings.lookup(null, 7);
    if (maxTrDepth != null) {
      try {
        maxTailCallDepth = BooleanParsing.parseInt(maxTrDepth);
        if (maxTailCallDepth < 0) {
          throw new MinetraXQueryErrorException(info, null, "Illegal value for option " + MinetraXQueryQueryIf.MINETRA_MAX_TAIL_RECURSION_DEPTH + ", must not be negative"); 
        }
      } catch (MinetraXQueryTypeException xxte) {
        throw new MinetraXQueryErrorException(info, null, "Illegal value for option " + MinetraXQueryQueryIf.MINETRA_MAX_TAIL_RECURSION_DEPTH + ", should be an xs:int");
      }
    } else {
      //default depth: 10000
      this.maxTailCallDepth = 10000;
    }
  }

  @Override
  public ItemSequence evaluate(final DynamicContext context, boolean ordered) {
    try {
      if (function != null) {
        // A built-in function runs only after the scope captured at construction has been entered
        // on the context.
        context.enterScope(scope);
        return function.call(info, context, ordered, args);
      } else {
        return callUserFunction(context, ordered, userfunc2);
      }
    } catch (StackOverflowError soe) {
      throw new MinetraStackOverflowException(info, soe, "XQST0054", "Stack overflow in function " + functionName);
    }
  }

  public ItemSequence callUserFunction(final DynamicContext context, boolean ordered,
			UserFunctionDefinition userFunction) {
		FunctionCallResult result = new FunctionCallResult(context, ordered);
		// With a declared return type, the result is wrapped in a type check. Otherwise the
		// FunctionCallResult is returned as it is.
		if (userFunction.getReturnType() != null)
			return result.checkType(info, "return type of {0}",
					new Object[] { userFunction.getName() },
					userFunction.getReturnType(), true);
		return result;
	}
  
  public SequenceType getStaticType() {
    if(function != null){
      return function.getStaticType();
    }
    return SequenceType.ANY_SEQUENCE;
  }

  public VariableBinding[] bindArguments(ExpressionInfo callInfo, DynamicContext context, boolean ordered,
			UserFunctionDefinition userFunction, Argument[] arguments, boolean variableScope) {
    // Only the first arguments.length slots are filled here, and any further frame slots stay
    // null.
    VariableBinding[] bindings = new VariableBinding[userFunction.getFrameSize()];
    SequenceType[] cheapSignature = userFunction.getParamTypes();
    Iterator<QName> parameterNamesIt = userFunction.getParamNames().iterator();
    if (paramNames == null) {
    	// Names are read from the parameter-name iterator in order, so argument i takes the i-th
    	// declared parameter name.
    	paramNames = new Object[arguments.length][];
    	for (int i = 0; i < arguments.length; i++) {
    		paramNames[i] = new Object[] { parameterNamesIt.next(),userFunction.getName() };
    	}
    }
    for (int i = 0; i < arguments.length; i++) {
      bindings[i] = new VariableBinding(arguments[i], context, ordered, cheapSignature[i], callInfo, "type declaration in parameter {0} to {1}", paramNames[i], true, variableScope);
      bindings[i].setName((QName) paramNames[i][0]);
    }
    return bindings;
  }

  public class FunctionCallResult extends ItemSequence {
    private final boolean ordered;
    private final LinkedList<ItemSequence> pending = new LinkedList<ItemSequence>();
    private int tailCallCount;
    private final VariableBinding[] bindings;
    
    private ItemSequence current;

    public FunctionCallResult(DynamicContext context, boolean ordered) {
      super(UserFunctionCall.this.info, context);
      this.ordered = ordered;
      // The arguments are bound once, when the result is created. The same bindings feed the
      // stack-trace entry built in nextItem.
      bindings = bindArguments(info, context, ordered, userfunc2, args, false);

      if (imported){
        context = context.withNamespace(functionName.getNamespaceURI());
      }

      // The body is evaluated in the constructor, so current is already set when nextItem first
      // runs.
      current = invoke(userfunc2, bindings);
    }

    private ItemSequence invoke(UserFunctionDefinition userFunction, VariableBinding[] bindings) {
      DynamicContext newFc = BindingContexts.create(bindings);
      return userFunction.getBody().evaluate(newFc, ordered);
    }

    @Override
    public Item nextItem() {
      try {
 next:      while (true) {
          Item value = current.nextItem();
          if (value != null) {
            // An item of node type 402 is treated as a tail call and cast to
            // TailCallExpr.TailCall. Each such item counts against maxTailCallDepth for this
            // result, so with the default limit the 10001st tail call fails.
            if (value.getNodeType() == 402) {
              tailCallCount++;
              if (tailCallCount > maxTailCallDepth) {
                throw new MinetraStackOverflowException(info, null, "Tail recursive function " + functionName + " exceeded maximum tail call depth");
              }
              TailCallExpr.TailCall tc = (TailCallExpr.TailCall) value;
              //go to next function
              if (!(current instanceof ResultIterator)) {
                //add the current one to the stack if it is not a ResultIterator
                pending.addFirst(current);
              }
              // The called function's body replaces current, so deep tail recursion grows the
              // pending list instead of the Java stack.
              current = invoke(tc.getFunction(), tc.getBindings());
              continue next;
            } else {
              return value;
            }
          }
          // When current is exhausted, the most recently suspended sequence resumes. An empty
          // stack means the call has produced all of its items.
          if (pending.isEmpty()) {
            return null;
          }
          //take the next item off the stack.
          current = pending.removeFirst();
        }
      } catch (MinetraXQueryException xqe) {
        // Each argument is shown by its first item, with ", ..." added when a second item exists
        // and "()" when the argument is empty. The values come from this call's own bindings,
        // sized by userfunc2's arity.
        XQueryStackTraceVariable[] variables = new XQueryStackTraceVariable[userfunc2.getArity()];
        for (int i = 0; i < variables.length; i++) {
        Item value = bindings[i].getItem(0);
          String debugString;
          if(value != null){
            debugString = value.toDebugString();
            if (bindings[i].getItem(1) != null) {
              //not empty and not a singleton
              debugString += ", ...";
            }
          } else {
            debugString = "()";
          }
          
            variables[i] = new XQueryStackTraceVariable(bindings[i].getName(), debugString);
        }
        // The same exception is rethrown after this call's frame has been appended to its stack
        // trace.
        xqe.addStackTraceElement(info.createStackTraceElement(variables));
        throw xqe;
      } catch (StackOverflowError soe) {
        throw new MinetraStackOverflowException(info, soe, "XQST0054","Stack overflow in function " + functionName);
      }
    }

    @Override
    public int getProperties() {
      // Properties come from whichever sequence is current, so they can change as tail calls are
      // followed.
      return current.getProperties();
    }
  }

}
