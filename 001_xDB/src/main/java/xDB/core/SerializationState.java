package xDB.core;

/**
 * What a serialization step has to reset before it writes the rest of a record after the values
 * the record refers to (SlotValue2). The serializer keeps no state that a nested value changes, so
 * there is nothing to reset.
 */
public final class SerializationState {

    private SerializationState() {
    }

    public static void restore() {
    }
}
