package xDB.core;

import java.util.List;

/**
 * Turns module text into a compiled XQueryModule: XQueryLexer through OperatorTokenSource into
 * XQueryParser, the tree through AstRewriter, then XQueryTreeCompiler. A syntax error is a
 * MinetraXQueryParseException with code XPST0003; a static error has its own code.
 */
public final class XQueryModuleParser {
    private XQueryModuleParser() {
    }

    /**
     * What the compiler needs to import modules: the services of ModuleImporter (importModule
     * restoring the chain of imports in progress it found, isImportAllowed, the static
     * loadJavaModule with the importer's context library). ModuleImporter waits on BlobNode (the
     * index part); until it compiles, queries are compiled without an importer and an import is
     * XQST0059.
     */
    interface Importer {
        XQueryModule importModule(String namespace, String parentLocation, List<String> locations, ExpressionInfo info);

        /** True if module imports are allowed here. */
        boolean isImportAllowed();

        JavaModuleBinder loadJavaModule(ExpressionInfo info, String namespace, String className);
    }

    /**
     * Compiles a main or library module.
     *
     * @param text the module text
     * @param importer resolves the module imports of the text; null where imports are not available
     * @param location the module's location (null for a query), against which imports resolve
     * @param settings the compiler settings the text is compiled with
     */
    public static XQueryModule parse(String text, Importer importer, String location,
            XQueryCompiler.StaticXQuerySettings settings) {
        AstNode module = AstRewriter.rewrite(XQueryParser.parse(text, location));
        return new XQueryTreeCompiler(importer, location, settings, text).compile(module);
    }
}
