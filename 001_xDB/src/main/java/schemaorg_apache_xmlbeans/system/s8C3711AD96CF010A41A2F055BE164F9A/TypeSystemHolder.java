/*
 * Holds the XMLBeans schema type system for this package. It is created once, when the class
 * initializes, by reflectively constructing SchemaTypeSystemImpl with this class as its argument.
 */
package schemaorg_apache_xmlbeans.system.s8C3711AD96CF010A41A2F055BE164F9A;

import org.apache.xmlbeans.SchemaTypeSystem;

public class TypeSystemHolder
{
    private TypeSystemHolder () { }
    
    public static final SchemaTypeSystem typeSystem = loadTypeSystem( );
    
    private static final SchemaTypeSystem loadTypeSystem()
    {
        try 
        {
            // Any failure is rethrown as a RuntimeException, so initializing the holder class
            // fails.
            return (SchemaTypeSystem) Class.forName("org.apache.xmlbeans.impl.schema.SchemaTypeSystemImpl", true, TypeSystemHolder.class.getClassLoader()).getConstructor(Class.class).newInstance(TypeSystemHolder.class);
        }
        catch (ClassNotFoundException e) { throw new RuntimeException("Cannot load org.apache.xmlbeans.impl.SchemaTypeSystemImpl: make sure xbean.jar is on the classpath.", e); }
        catch (Exception e) { throw new RuntimeException("Could not instantiate SchemaTypeSystemImpl (" + e.toString() + "): is the version of xbean.jar correct?", e); } 
    }
}
