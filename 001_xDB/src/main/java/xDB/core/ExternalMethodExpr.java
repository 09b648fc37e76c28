/*
 * Calls a user-supplied static Java method from an XPath expression. On the first evaluate,
 * bindMethod looks up the class bound to the method name and finds a public method by that name.
 * It checks the method's argument count, return type and static modifier, and records the result
 * kind with setType. evaluate then evaluates each argument expression in this expression's own
 * context and converts the results to Java objects. It invokes the method and wraps the return
 * value according to the recorded kind, reporting failures as XPathException codes 8 to 15.
 */
package xDB.core;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ExternalMethodExpr
    extends BaseFactory
{
    private String      methodName;
    private IntList     args;
    /**
     * Cached bound method, null until binding succeeds. Being transient it is not serialized, and
     * evaluate rebinds whenever it is null.
     */
    private transient Method      method;
    /**
     * Created once from args and reset at the start of every evaluate, so each call walks all
     * argument expressions from the first.
     */
    private ListSequenceIterator argIterator;

    public ExternalMethodExpr( String methodName, IntList arg )
    {
        this.methodName   = methodName;
        this.args         = arg;
        argIterator       = args.elements();
        method            = null;
    }
    
    private void bindMethod()
    {
        String className = bindings.getClassName( methodName );

        //
        // Before we kick off the hair searching method, let's check to see if
        // the class is bound, if not, throw an exception that method name may be wrong
        //
        if ( className == null )
            throw new XPathException( 15, "UNBOUND USER SPECIFIED METHOD USED", methodName );

        try
        {

            // The class is loaded through the expression's class resolver rather than directly.
            Class methodClass   = getClassResolver().classForName( className );
            Method[] methods    = methodClass.getMethods();

            method = null;
            // Only names are compared, and the last match in getMethods order is kept. For an
            // overloaded name, the argument count check below therefore applies to that one method
            // alone.
            for ( int i = 0; i < methods.length; i++ )
                if ( methodName.equals( methods[i].getName() ) )
                    method = methods[i];

            if ( method == null )
                throw new XPathException( 8, "USER SPECIFIED METHOD NOT FOUND", methodName );

            Class[] parameterTypes = method.getParameterTypes();

            //
            // If the specified method has the incorrect # of
            // args, raise an exception, otherwise it will crash later
            //
            if ( args.size() != parameterTypes.length )
                throw new XPathException( 9,
                                          "USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",
                                          methodName );
            //
            // Set the return type of the object, so that we can instantiate the correct object
            // (1 node set, 2 boolean, 3 string, 4 number)
            //
            Class returnClass;

            // Return types are compared by identity with exact classes. A primitive boolean or
            // double return type, or a subclass or implementation of one of these, falls through
            // to code 10.
            returnClass = Boolean.class;
            if ( method.getReturnType() == returnClass )
            {
                setType( (short) 2 );
            }
            else
            {
                returnClass = MinetraLocationIteratorIf.class;
                if ( method.getReturnType() == returnClass )
                {
                    setType( (short) 1 );
                }
                else
                {
                    returnClass = Double.class;
                    if ( method.getReturnType() == returnClass )
                    {
                        setType( (short) 4 );
                    }
                    else
                    {
                        returnClass = String.class;
                        if ( method.getReturnType() == returnClass )
                        {
                            setType( (short) 3 );
                        }
                        else
                        {
                            throw new XPathException( 10,
                                                      "USER SPECIFIED METHOD HAS INVALID RETURN TYPE",
                                                      methodName );
                        }
                    }
                }
            }

            //
            // Make sure that method is static
            //
            int modifiers = method.getModifiers();
            // This runs after setType, so a non-static method leaves the type set but has method
            // cleared by the catch below.
            if ( !Modifier.isStatic( modifiers ) )
            {
                throw new XPathException( 11,
                                          "USER SPECIFIED METHOD IS NON-STATIC",
                                          methodName );
            }

        }
        catch ( XPathException xe )
        {
            // Clearing the half-checked method makes the next evaluate retry binding instead of
            // calling it.
            method = null;
            throw xe;
        }
        catch ( ClassNotFoundException cnf )
        {
            throw new XPathException( 12,
                                      "CLASS FOR USER SPECIFIED METHOD NOT FOUND",
                                      "Binding: " + methodName +
                                      "to " +
                                      className );
        }
    }
    
    /**
     * Evaluates the arguments, invokes the bound static method
     * and wraps its result.
     *
     * @exception XPathException if the method cannot be bound or its invocation fails
     *
     * @return ExecutionResult
     */
    @Override
    public ExecutionResult evaluate()
    {
        if ( this.method == null )
        {
            bindMethod();
        }

        // One slot per argument expression, filled in iteration order.
        Object[] args = new Object[this.args.size()];

        argIterator.reset();

        int index = 0;
        try
        {
            while ( argIterator.hasMoreElements() )
            {
                BaseFactory next = (BaseFactory)argIterator.nextElement();
                // Each argument is evaluated with this expression's own bindings, context node,
                // position, size and variables.
                next.setContext( bindings, contextNode, 
                    contextPosition, contextSize, this.variables );

                ExecutionResult nextResult = next.evaluate();
                // Result kinds use the same codes as setType; a result of any other kind leaves
                // its slot null.
                switch ( nextResult.getType() )
                {
                    case 1:
                    {
                        NodeIterator2 nodeSet = nextResult.getNodeSet();
                        // The node set gets the same context before wrapping, so it reaches the
                        // method already initialized.
                        nodeSet.initContext( bindings, contextNode, 
                            contextPosition, contextSize, this.variables );
                        args[index] = new NodeSetArgument( nodeSet );
                        break;
                    }
                    case 2:
                    {
                        args[index] = nextResult.getBooleanValue();
                        break;
                    }
                    case 3:
                    {
                        args[index] = nextResult.getStringValue();
                        break;
                    }
                    case 4:
                    {
                        args[index] = new Double( nextResult.getNumberValue() );
                        break;
                    }
                }
                ++index;
            }
            StringResult stringResult;
            Boolean bResult;
            Double dResult;

            switch ( getType() )
            {
                case 1:
                    // invoke gets null as its target because binding accepted static methods only.
                    return new NodeSetResult( new LocationIteratorWrapper( (MinetraLocationIteratorIf)method.invoke( null,
                            args ) ) );

                    case 2:
                    bResult = (Boolean)method.invoke( null, args );
                    return new BooleanValue( bResult );

                    case 3:
                    // The string case leaves the switch and returns stringResult after it; every
                    // other case returns directly.
                    stringResult = new StringResult( (String)method.invoke( null, args ) );
                    break;
                    
                case 4:
                    dResult = (Double)method.invoke( null, args );
                    return new DoubleResult( dResult );

                    // Reached only if getType holds none of the four codes bindMethod sets.
                    default:
                    return null;
            }
            return stringResult;
        }
        catch ( ClassCastException cc )
        {
            // A failed cast anywhere in the try block is reported as code 14. Examples are an
            // argument expression that is not a BaseFactory, or a return value of another class.
            throw new XPathException( 14,
                                      "USER SPECIFIED METHOD HAS AN INVALID ARGUMENT TYPE",
                                      methodName );

        }
        catch ( XPathException xe )
        {
            // Rethrown unchanged, so binding errors and errors from argument evaluation keep their
            // own codes instead of becoming code 13.
            throw xe;
        }
        catch ( Exception e )
        {
            XPathException xe = new XPathException( 13,
                                      "EXCEPTION IN EXECUTION OF USER SPECIFIED METHOD",
                                      methodName );
            // Any other failure, including an exception thrown by the method itself and wrapped by
            // reflection, becomes the cause of a code 13 error.
            xe.initCause( e );
            throw xe;
        }
    }
}
