/*
 * Implements an extension function that takes a class name as its first argument, checks it
 * against the context's security policy, loads and instantiates that class through the context's
 * class resolver, and calls it with the remaining arguments. MinetraJavaFunction itself only
 * reports arity, static type and non-updating status. call hands everything to MinetraJavaResult,
 * whose constructor does all the work at once, so failures surface when call runs rather than when
 * items are read. The objects returned by the Java call are then handed out through an
 * ObjectArrayIterator.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;

import java.util.Iterator;

/**
 * Implementation of the minetra:java() function.
 */
public class MinetraJavaFunction implements FunctionDefinition {
    @Override
    public boolean isValidArgumentCount(int argc) {
        // Needs at least two arguments: the class name plus one or more values for the Java call,
        // so a call with only a class name is rejected.
        return (argc > 1);
    }

    @Override
    public SequenceType getStaticType() {
        return SequenceType.ANY_SEQUENCE;
    }

    @Override
    public boolean isUpdating() {
        return false;
    }

    @Override
    public ItemSequence call(ExpressionInfo info, DynamicContext context, boolean ordered, Argument[] args) {
        ItemSequence result = new MinetraJavaResult(info, context, args);
        return result;
    }


    private static class MinetraJavaResult extends TypedSequence {
        private final ObjectArrayIterator resultIterator;

        public MinetraJavaResult(ExpressionInfo info, DynamicContext context, Argument[] args) {
            super(info, context, "class \"{0}\" not a legal result in minetra:java call");
            // The class name comes from the first item of argument 0, and an empty sequence there
            // is a type error.
            ItemSequence result = args[0].evaluate(context, true);

            //parse the classname
            Item value = result.first();
            if (value == null) {
                throw new MinetraXQueryTypeException(info, "XPTY0004", "empty sequence as classname in minetra:java call");
            }
            String name = value.asString();

            //first check security
            if (!context.getSecurityPolicy().allowMinetraJava(name)) {
                throw new MinetraXQuerySecurityException(info, "Query not allowed to instantiate " + name);
            }


            //construct the Java Object
            MinetraXQueryExtensionFunctionIf function;
            try {
                // Loading happens only after the policy check above has passed. newInstance needs
                // an accessible no-argument constructor, and each failure, including a class that
                // does not implement the extension interface, becomes a query error that names the
                // class.
                Class<?> userClass = context.getClassResolver().classForName(name);
                Object instance = userClass.newInstance();
                function = (MinetraXQueryExtensionFunctionIf) instance;
            } catch (ClassNotFoundException e) {
                throw new MinetraXQueryErrorException(info, null, e, "class \"" + name + "\" not found in minetra:java call");
            } catch (InstantiationException e) {
                throw new MinetraXQueryErrorException(info, null, e, "class \"" + name + "\" not instantiable in minetra:java call");
            } catch (IllegalAccessException e) {
                throw new MinetraXQueryErrorException(info, null, e, "class \"" + name + "\" not accessible in minetra:java call");
            } catch (ClassCastException e) {
                throw new MinetraXQueryErrorException(info, null, e, "class \"" + name + "\" in minetra:java call does not implement MinetraXQueryExtensionFunctionIf");
            }

            //prepare the call arguments
            UserDefinedFunctionResult[] userResult = new UserDefinedFunctionResult[args.length - 1];
            Object[] callResult;
            try {
                // Query argument i goes to slot i - 1 of userResult. If an evaluation throws, the
                // later slots stay null, which is why the cleanup loop skips null entries.
                for (int i = 1; i < args.length; i++) {
                    result = args[i].evaluate(context, true);
                    userResult[i - 1] = new UserDefinedFunctionResult(result);
                }

                //call the Java Object
                callResult = function.call(userResult);
            } finally {
                //close the UserDefinedFunctionResults
                for (int i = 0; i < args.length - 1; i++) {
                    // The wrappers are closed once the call has returned or failed. The returned
                    // objects are read later through resultIterator.
                    if (userResult[i] != null) {
                        userResult[i].close();
                    }
                }
            }

            // callResult is assigned only when function.call returned normally, so on reaching
            // this line the wrappers are already closed and the returned array holds the result
            // objects.
            resultIterator = new ObjectArrayIterator(callResult);
        }

        @Override
        public int getProperties() {
            return 0;
        }

        @Override
        public Iterator<?> getSequence() {
            return resultIterator;
        }
    }
}
