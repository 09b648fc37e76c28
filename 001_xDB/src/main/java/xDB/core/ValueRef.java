package xDB.core;

import java.io.IOException;

/**
 * The concrete SlotValue: a name with an optional reference to another value.
 */
public final class ValueRef extends SlotValue implements SerializableValue {

    /** Type byte of a value reference in a serialized stream. */
    static final int TYPE = 1;

    public ValueRef(Page page, int slot) {
        super(page, slot);
    }

    public int getTypeByte() {
        return TYPE;
    }

    public SerializerStack writeContents(Serializer serializer, SerializerStack stack) throws IOException {
        return serialize(serializer, stack);
    }
}
