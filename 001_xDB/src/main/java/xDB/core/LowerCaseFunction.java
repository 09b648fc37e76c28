package xDB.core;

import java.util.Locale;

/**
 * This function converts the input string to lower-case. If the input is the empty sequence,
 * a zero-length string will be returned.
 */
public class LowerCaseFunction extends ItemFunction {
  private static final SequenceType[] ARGUMENT_TYPES = {
    SequenceType.of((short) 318, (short) 3)
  };

  public boolean isValidArgCount(int nargs) {
    return nargs == 1;
  }

  public Item evaluate(ExpressionInfo info, DynamicContext context, Item[] args) {
    // A null argument stands for the empty sequence and yields a zero-length string, not an empty
    // result.
    if (args[0] == null) {
      // the empty sequence yields the empty string
      return new StringValue("");
    }
    else {
      // A fixed locale keeps the result independent of the default locale. Under Turkish rules,
      // for example, "I" would lower-case to a dotless i.
      return new StringValue(args[0].asString().toLowerCase(Locale.ENGLISH));
    }
  }

  public boolean isFocusDependent() {
    return false;
  }

  public SequenceType getReturnType() {
    return SequenceType.single((short) 318);
  }

  public SequenceType[] getArgumentTypes(int argc) {
    return ARGUMENT_TYPES;
  }
}
