package xDB.core;

import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

/**
 * The full-text index (type 4): the terms of elements, or of one of their attributes. It is a path
 * value index whose key is full text, with the index options as the full-text options.
 */
public final class FullTextIndexFactory extends ValueCodec {

    public FullTextIndexFactory(Page page, int slot) {
        super(page, slot);
    }

    public static FullTextIndexFactory create(Context context, String name, int options, String elementURI,
            String elementName, String attributeURI, String attributeName, String analyzerClassName,
            MinetraIndexPluginConfigurationIf plugin) {
        String end = "<FULL_TEXT:0x" + Integer.toHexString(options)
                + (analyzerClassName == null ? "" : ":" + analyzerClassName) + ">";
        return createPathIndex(context, FULL_TEXT, name, options,
                path(elementURI, elementName, attributeURI, attributeName, end), plugin);
    }

    @Override
    public String getAnalyzerClassName() {
        return getPathSpec().getKeySpecs().get(0).getFullTextInfo().getAnalyzerClassName();
    }

    @Override
    public String toString() {
        return "Full-text index [" + getPathSpec() + "]";
    }
}
