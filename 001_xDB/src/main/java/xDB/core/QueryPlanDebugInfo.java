package xDB.core;

import com.minetra.error.xquery.MinetraXQueryInternalException;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The query plan output (option minetra:queryplan-debug): the optimizer's decisions and, for each
 * top a path is evaluated from, its plan as XML: an index lookup (iindex, with its filters and
 * counts) or a walk.
 */
public final class QueryPlanDebugInfo
{
    private final PrintWriter out;
    private final VcmdTrace trace;

    public QueryPlanDebugInfo(PrintWriter out)
    {
        this.out = out;
        this.trace = new VcmdTrace(out);
    }

    public VcmdTrace getOptimizerTrace()
    {
        return trace;
    }

    /** Prints the plan of the path from the top: plan null for a walk. */
    public void writePlan(ExprParent path, String top, IndexPlan plan)
    {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element element = document.createElement("pathexpr");
            document.appendChild(element);
            element.setAttribute("path", path.toString());
            element.setAttribute("top", top);
            if (plan == null)
                element.appendChild(document.createElement("walk"));
            else
                plan.writeXml(document, element);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter text = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(text));
            out.println("queryplan: " + text);
            out.flush();
        } catch (javax.xml.parsers.ParserConfigurationException | javax.xml.transform.TransformerException e) {
            throw new MinetraXQueryInternalException("Cannot print the query plan: " + e);
        }
    }
}
