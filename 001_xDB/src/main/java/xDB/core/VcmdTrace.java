package xDB.core;

import java.io.PrintWriter;

/**
 * The optimizer's account of one decision (Comparison.canUseIndex): whether an index can answer a
 * comparison, and why not. record starts a line, the other record methods give a reason, emit
 * prints the line (when the debug option is on: a null writer prints nothing) and starts over.
 */
public final class VcmdTrace
{
    private final PrintWriter out;
    private String subject;
    private boolean fits;
    private String reason;

    public VcmdTrace(PrintWriter out)
    {
        this.out = out;
    }

    public void record(Index index, boolean ok, IndexedValue value, Comparison comparison)
    {
        subject = "index " + index.getName() + " (" + value + ") for " + comparison;
        fits = ok;
        reason = null;
    }

    public void record(int pathId, int indexValueType)
    {
        reason = "the values (path " + pathId + ") do not fit the index's value type 0x" + Integer.toHexString(indexValueType);
    }

    public void recordStartsWith()
    {
        reason = "starts-with needs string keys";
    }

    public void recordAllText()
    {
        reason = "text() cannot use an index of all the text";
    }

    public void recordIndexFlags(int needed)
    {
        reason = "the index's attribute option is not 0x" + Integer.toHexString(needed);
    }

    public void emit()
    {
        if (out != null && subject != null) {
            out.println("optimizer: " + subject + ": " + (reason != null ? "no, " + reason : fits ? "yes" : "no"));
            out.flush();
        }
        subject = null;
        reason = null;
    }
}
