/*
 * Defines the xquery command, which runs an XQuery string and logs each result value. The query's
 * context is the default library, or a node resolved from it by path when the path argument is
 * given. The results are then iterated, and each value's string form is written through the
 * command context's log.
 */
package xDB.core;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Iterator;

//-----------------------------------------------------------------------------

public class XQueryCommand extends BaseCommand
{
    // --------------------------------------------------------------------------

    /**
     * Creates a command
     */
    public XQueryCommand()
    {
        super("execute an XQuery", false, null);
    }

    // --------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCommandName()
    {
        return "xquery";
    }

    // --------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void configure()
    {
        super.configure();

        // Optional: when absent, execute runs the query against the default library itself.
        addNamedArgument("path", "context path for the XQuery");
        addRequiredArgument("xquery", "the XQuery to run");
    }


    // --------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute(CommandRunner.CommandContext context,
                        MinetraSessionIf session) throws Exception
    {
        MinetraLibraryChildIf queryContext;
        String queryContextPath = context.getOptionValue("path");
        if(queryContextPath==null){
            queryContext=context.getDefaultLibrary(session);
        } else {
            // The path is looked up relative to the default library; a null lookup fails with
            // MinetraException code 902, carrying the path.
            queryContext = context.getDefaultLibrary(session).getByPath(queryContextPath);
            if(queryContext==null){
                throw new MinetraException(902, queryContextPath);
            }
        }

        String xquery = context.getArgumentValue("xquery");

        IterableIterator<? extends MinetraXQueryValueIf> result = queryContext.executeXQuery(xquery);
        Iterator<? extends MinetraXQueryValueIf> iterator = result.iterator();
        MinetraXQueryValueIf value;

        // Each value gets its own log call as it is iterated, so an empty result logs nothing.
        while(iterator.hasNext()){
            value = iterator.next();
            context.log(value.toString());
        }
    }

    // --------------------------------------------------------------------------
}
