/*
 * Holds one declared user function. The name, parameter names, arity and flags are fixed at
 * construction. Body, frame size, parameter types and return type arrive later through setters, so
 * their getters return null or 0 until then. Two definitions are equal exactly when their names
 * and arities match.
 */
package xDB.core;

import java.util.LinkedHashSet;

import javax.xml.namespace.QName;

/*
 * A user-defined function.
 */

public class UserFunctionDefinition
{
    private final ExpressionInfo staticInfo;

    /* Construction properties */
    private final QName name;
    private final int arity;
    private final boolean updating;
    private Argument body;
    /**
     * The number of variable slots, set through setFrameSize and 0 until then.
     */
    private int frameSize;
    private SequenceType[] paramTypes;
    private SequenceType returnType;

    private final boolean external;
    private final boolean imported;
    private final LinkedHashSet<QName> paramNames;
    
    public UserFunctionDefinition(ExpressionInfo info, QName q, LinkedHashSet<QName> args, boolean updating,
        boolean external, boolean imported)
    {
        staticInfo = info;
        this.name = q;
        this.paramNames = args;
        // Arity is the size of the set at construction. A LinkedHashSet keeps declaration order
        // and holds no duplicate names.
        this.arity = args.size();
        this.updating = updating;
        this.external = external;
        this.imported = imported;
    }

    public QName getName()
    {
        return name;
    }

    public LinkedHashSet<QName> getParamNames()
    {
        
        // This returns the constructor's set itself; arity was fixed when the object was built and
        // does not follow later changes to the set.
        return paramNames;
    }

    public int getArity()
    {
        return arity;
    }

    public Argument getBody()
    {
        return body;
    }

    public int getFrameSize()
    {
        return frameSize;
    }

    public void setFrameSize(int numVars)
    {
        frameSize = numVars;
    }

    public SequenceType[] getParamTypes()
    {
        return paramTypes;
    }

    public void setParamTypes(SequenceType[] signature)
    {
        paramTypes = signature;
    }

    public SequenceType getReturnType()
    {
        return returnType;
    }

    public void setReturnType(SequenceType returnType)
    {
        this.returnType = returnType;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof UserFunctionDefinition)
        {
            UserFunctionDefinition other = (UserFunctionDefinition) obj;
            // Body, types and flags are ignored, so definitions with the same name and different
            // arities stay distinct.
            return other.arity == arity && other.name.equals(name);
        }
        else
            return false;
    }

    @Override
    public int hashCode()
    {
        // Built from the same two fields as equals, so equal definitions always hash alike.
        return name.hashCode() + arity;
    }

    public boolean isUpdating()
    {
        return updating;
    }

    public boolean isExternal()
    {
        return external;
    }
    
    public void setBody(Argument e)
    {
        body = e;
    }

    public ExpressionInfo getStaticInfo()
    {
        return staticInfo;
    }
}
