package xDB.core;

import java.io.PrintWriter;

/** The optimizer's debug output (option minetra:optimizer-debug); a null writer when it is off. */
public final class PolnDebugInfo
{
    private final VcmdTrace trace;

    public PolnDebugInfo(PrintWriter out)
    {
        trace = new VcmdTrace(out);
    }

    public VcmdTrace getOptimizerTrace()
    {
        return trace;
    }
}
