/*
 * Typed schema value that allows only operators 0 and 1, and only against other types 340 through
 * 344. Any other operator or type gives false.
 */
package xDB.core;

import org.w3c.dom.TypeInfo;

public abstract class SchemaTypeDerivation extends SchemaTypedValue {

    public SchemaTypeDerivation(TypeInfo aSchemaTypeInfo) {
        super(aSchemaTypeInfo);
    }

    public SchemaTypeDerivation() {}

    @Override
    public boolean isOperatorSupported(short operator, short otherType) {
        switch (otherType) {
        case (340):
        case (341):
        case (342):
        case (343):
        case (344):
            if (operator == (short) 0 || operator == (short) 1) {
                return true;
            }
            return false;
        }

        return false;
    }
    
}
