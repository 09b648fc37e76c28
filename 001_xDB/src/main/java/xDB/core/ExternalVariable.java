/*
 * Evaluates an external variable by looking its name up in the dynamic context. The iterator that
 * lookup returns is handed to TypedSequence, which converts and type-checks each object. The
 * lookup runs when the result is created, so an unbound name fails with XPDY0002 there, before any
 * item is read.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * Expression for an external variable.
 */
public class ExternalVariable extends Argument {
	private final QName name;
	public ExternalVariable(ExpressionInfo info, QName name) {
		super(info);
		this.name = name;
	}
	@Override
	public ItemSequence createResult(DynamicContext context, boolean ordered) {
		return new ExternalVarResult(context);
	}

	private class ExternalVarResult extends TypedSequence {
		private Iterator<?> iterator;
		public ExternalVarResult(DynamicContext context) {
			super(
				ExternalVariable.this.info,
				context,
				"class \"{0}\" is not a legal value for external variable {1}",
				name
			);
			this.iterator = context.getExternalVariable(name);
			if(iterator == null) {
				throw new MinetraXQueryErrorException(
					ExternalVariable.this.info,
					"XPDY0002",
					"unknown external variable "+ name
				);
			}
		}
		@Override
		public Item nextItem() {
			// Each item is read inside a frame entered just before the read. The finally block
			// leaves that frame even when a conversion or type error is thrown.
			context.enterFrame(-1);
			try {
				return super.nextItem();
			} finally {
				context.leaveFrame(-1);
			}
		}
		@Override
		public int getProperties() {
			return 0;
		}
		@Override
		public Iterator<?> getSequence() {
			return iterator;
		}
	}
	@Override
	public SequenceType getItemType() {
		return SequenceType.ANY;
	}
}
