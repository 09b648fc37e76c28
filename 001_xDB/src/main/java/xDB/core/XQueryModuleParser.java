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
     * loadJavaModule with the importer's context library), see {@link #importer}. Without an
     * importer an import is XQST0059.
     */
    interface Importer {
        XQueryModule importModule(String namespace, String parentLocation, List<String> locations, ExpressionInfo info);

        /** True if module imports are allowed here. */
        boolean isImportAllowed();

        JavaModuleBinder loadJavaModule(ExpressionInfo info, String namespace, String className);
    }

    /** Compiles a module whose imports the ModuleImporter resolves (a module it imports, for example). */
    public static XQueryModule parse(String text, ModuleImporter importer, String location,
            XQueryCompiler.StaticXQuerySettings settings) {
        LibraryNode library = importer.getContextLibrary();
        return parse(text, importer(importer), location, settings, library == null ? null : library.getSession());
    }

    /** The compiler's view of a ModuleImporter. */
    static Importer importer(final ModuleImporter importer) {
        return new Importer() {
            public XQueryModule importModule(String namespace, String parentLocation, List<String> locations,
                    ExpressionInfo info) {
                ModuleImporter.ModuleImport chain = importer.getModuleImport();
                try {
                    return importer.importModule(namespace, parentLocation, locations, info);
                } finally {
                    importer.setModuleImport(chain);
                }
            }

            public boolean isImportAllowed() {
                return importer.isImportAllowed();
            }

            public JavaModuleBinder loadJavaModule(ExpressionInfo info, String namespace, String className) {
                return ModuleImporter.loadJavaModule(info, namespace, className, importer.getContextLibrary());
            }
        };
    }

    /**
     * Compiles a main or library module.
     *
     * @param text the module text
     * @param importer resolves the module imports of the text; null where imports are not available
     * @param location the module's location (null for a query), against which imports resolve
     * @param settings the compiler settings the text is compiled with
     * @param session schema imports go to the catalog of its root library (none if null)
     */
    public static XQueryModule parse(String text, Importer importer, String location,
            XQueryCompiler.StaticXQuerySettings settings, Session2 session) {
        AstNode module = AstRewriter.rewrite(XQueryParser.parse(text, location));
        XQueryTreeCompiler compiler = new XQueryTreeCompiler(importer, location, settings, text);
        compiler.schemaSession = session;
        return compiler.compile(module);
    }
}
