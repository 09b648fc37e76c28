package xDB.core;

import java.io.IOException;

/**
 * The rest of a slot record that is written after the values it refers to: the record's page,
 * its bounds and the position reached so far. Subclasses write the remaining fields in
 * <code>process</code> (or <code>resume</code>, the same hook under its other name).
 */
public abstract class SerializerContinuation extends SerializerStack {

    protected final Page page;
    protected final int start;
    protected final int end;
    protected int position;

    public SerializerContinuation(Page page, int start, int end, int position, SerializerStack next) {
        super(next);
        this.page = page;
        this.start = start;
        this.end = end;
        this.position = position;
    }

    @Override
    public SerializerStack writeValue(Serializer serializer, SerializerStack stack) throws IOException {
        return process(serializer, stack);
    }

    public SerializerStack process(Serializer serializer, SerializerStack stack) throws IOException {
        return resume(serializer, stack);
    }

    public SerializerStack resume(Serializer serializer, SerializerStack stack) throws IOException {
        return stack;
    }
}
