package xDB.core;

import java.io.IOException;

/**
 * A step of the serializer's work list: writing one step may push further steps, so that deep
 * structures are written without deep recursion. The mirror of ExpressionNode on the read side.
 */
public abstract class SerializerStack {

    private final SerializerStack next;

    public SerializerStack(SerializerStack next) {
        this.next = next;
    }

    public SerializerStack getNext() {
        return next;
    }

    /**
     * Writes this step and returns the step to run next; <code>stack</code> is the rest of the
     * list, and null ends the work.
     */
    public abstract SerializerStack writeValue(Serializer serializer, SerializerStack stack) throws IOException;
}
