/*
 * Returns the Unicode code points of the first item's string value as a lazy sequence of integers.
 * The argument is read once, when the result is built, and each call to nextItem yields the next
 * code point. An empty argument produces an empty sequence.
 */
package xDB.core;

/**
 * Implements fn:string-to-codepoints().
 */
public class StringToCodePointsFunction extends FunctionBase {
	private static final SequenceType[] argTypes = {SequenceType.create((short) 318, (short) 3)};

	public boolean takesOneArg(int argc) {
		return argc == 1;
	}
	
	private static class StringToCodePointsResult extends ItemSequence {
		private ItemSequence source;
		private String text;
		private int pos;
		
		public StringToCodePointsResult(ExpressionInfo info, DynamicContext context, boolean ordered, ItemSequence[] args) {
			super(info, context);
			
			this.source = args[0];
			
			// Only the first item of the argument is read; when there is none, the text is empty
			// and nextItem returns null immediately.
			Item value = source.nextItem();
			if (value == null) {
				text = "";
			} else {
				text = value.asString();
			}
			pos = 0;
		}
		
		@Override
		public Item nextItem() {
			if (pos >= text.length())
				return null;
			
			// Surrogate pairs are decoded as one code point. U+1F600 occupies two chars and is
			// returned once as 128512, with pos advancing by 2.
			int c = Character.codePointAt(text, pos);
			pos += Character.charCount(c);
			return new IntegerValue(c);
		}

		@Override
		public int getProperties() {
			return 0;
		}
	}

	public SequenceType getSignature() {
		return SequenceType.create((short) 305, (short) 1);
	}

	@Override
	public SequenceType[] getArgTypes(int argc) {
		return argTypes;
	}

    @Override
    public ItemSequence createResult(ExpressionInfo info, DynamicContext context, boolean ordered, ItemSequence[] args) {
    	return new StringToCodePointsResult(info, context, ordered, args);
    }
}
