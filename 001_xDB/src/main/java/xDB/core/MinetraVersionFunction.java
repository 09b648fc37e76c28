/*
 * Query function with exactly two arguments that yields versions as library-child context nodes.
 * The arguments feed VersionSequenceBase, and each nextItem asks it for the next version.
 */
package xDB.core;

import com.minetra.versioning.interfaces.MinetraVersionIf;

public class MinetraVersionFunction implements FunctionDefinition {
    public ItemSequence createResult(ExpressionInfo info, DynamicContext context, boolean ordered, Argument[] args) {
        return new MinetraVersionResult(info, context, args);
    }

    public boolean acceptsArgCount(int argc) {
        return argc == 2;
    }

    private static class MinetraVersionResult extends VersionSequenceBase {

        public MinetraVersionResult(ExpressionInfo info, DynamicContext context, Argument[] args) {
            super(context, args[0], args[1], info);
        }

        @Override
        public Item nextItem() {
            MinetraVersionIf version = getVersion();
            // nextItem returns null once getVersion yields no version.
            if (version == null) {
                return null;
            }
            return (ContextNode) version.getAsLibraryChild();
        }

        /** Property bit flags of the result, depending on those of the source sequence. */
        @Override
        public int getProperties() {
            // Only bit 8 of the source sequence's properties decides which flag set the result
            // reports.
            if ((getSourceSequence().getProperties() & 8) == 8) {
                return 15;
            } else {
                return 4;
            }
        }
    }

    public SequenceType getResultType() {
        return SequenceType.of((short) 9, (short) 1);
    }

    public boolean isUpdating() {
        return false;
    }

}
