package xDB.core;

import java.io.IOException;

/**
 * A stored value that the serializer writes as a type byte followed by its contents (see
 * NullableValueWriter); the type byte tells the reader which kind of value to create.
 */
public interface SerializableValue {

    int getTypeByte();

    /**
     * Writes the contents, or pushes the steps that write them, and returns the new work list.
     */
    SerializerStack writeContents(Serializer serializer, SerializerStack stack) throws IOException;
}
