/*
 * Serializes an optional value: null as the single byte -128, otherwise the value's type byte
 * followed by its contents. The returned stack is whatever writeContents produced, or the one
 * passed in when the value is null.
 */
package xDB.core;

import java.io.IOException;

public final class NullableValueWriter extends SerializerStack
{
	private final SerializableValue value;

	public NullableValueWriter(SerializableValue value, SerializerStack next)
	{
		super(next);
		this.value = value;
	}

	@Override
	public SerializerStack writeValue(Serializer serializer, SerializerStack stack) throws IOException
	{
		if(value == null)
			serializer.writeByte(-128);
		else
		{
			final int typeByte = value.getTypeByte();
			serializer.writeByte(typeByte);
			stack = value.writeContents(serializer, stack);
		}
		return stack;
	}
}
