package com.minetra.anttasks.librarytasks;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.minetra.anttasks.util.FilenameUtils;
import com.minetra.anttasks.util.LibraryChildUtils;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.FileScanner;
import org.apache.tools.ant.types.FileSet;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSParser;

/**
 * The Upload task uploads collections of documents and binaries from the file system to the X-Hive
 * database. The way the documents and binaries are stored in the database is determined by several
 * attributes of this task.
 */

public class Upload extends NewLibraryTask {
    private List<FileSet> filesets = Lists.newArrayList();
    private boolean flatten;
    /**
     * Recognised values are "always", "newer" and any value getBoolean accepts. The default
     * replaces only older stored children.
     */
    private String overwrite = "newer";
    private String namequery;
    // Whether documents must be validated
    private Boolean validate = false;
    // Whether the task takes care of name spaces
    private Boolean usenamespaces = true;
    // Whether the builder must make information available on the XML schema used for validation
    private Boolean psvi = false;
    // Comma-separated extensions of files that are parsed as XML documents.
    // By default this is xml.
    private String xmlextensions;
    /**
     * initXmlExtensions fills this from xmlextensions on every execution. Entries are only added,
     * never removed.
     */
    private Set<String> xmlExtensionSet = Sets.newHashSet();
    private boolean versionable;

    /**
     * Should paths be ignored when creating the structure.
     */
    public boolean isFlatten() {
        return flatten;
    }

    /**
     * Set the flatten mode.
     */
    public void setFlatten(boolean flatten) {
        this.flatten = flatten;
    }

    /**
     * Sets the filesets to upload into this library.
     */
    public void addFileset(FileSet set) {
        filesets.add(set);
    }

    public void setOverwrite(String overwrite) {
        this.overwrite = overwrite;
    }

    public String getOverwrite() {
        return overwrite;
    }

    public boolean alwaysOverwrite() {
        return "always".equalsIgnoreCase(overwrite);
    }

    public Boolean getValidate() {
        return validate;
    }

    public void setValidate(Boolean validate) {
        this.validate = validate;
    }

    public void setPsvi(Boolean psvi) {
        this.psvi = psvi;
    }

    private Boolean getPsvi() {
        return psvi;
    }

    /**
     * Return whether namespaces should be taken care of or not. By default true.
     */
    public Boolean getUsenamespaces() {
        return usenamespaces;
    }

    public void setUsenamespaces(Boolean usenamespaces) {
        this.usenamespaces = usenamespaces;
    }

    /**
     * Get the comma-separated extensions of files that are parsed as XML documents.
     */
    public String getXmlextensions() {
        return xmlextensions;
    }

    /**
     * Comma-separated extensions of files that are parsed as XML documents.
     * <p>By default this is xml.</p>
     */
    public void setXmlextensions(String xmlExts) {
        this.xmlextensions = xmlExts;
    }

    public String getNamequery() {
        return namequery;
    }

    /**
     * Prescribe the XQuery that sets the name of the document or binary that is uploaded. The value
     * of the query is set as the name of the document or binary that is added, overriding the
     * default value. The name query will be evaluated on the document that is added.
     */
    public void setNamequery(String namequery) {
        this.namequery = namequery;
    }

    public void setVersionable(boolean versionable) {
        this.versionable = versionable;
    }

    @Override
    public void libraryExecute(MinetraLibraryIf library) {
        // Libraries are created from the root because dbPath is a full path.
        MinetraLibraryIf root = library.getDatabase().getRoot();
        // collect the extensions of files to parse as XML
        initXmlExtensions();

        for (FileSet fset : filesets) {
            FileScanner ds = fset.getDirectoryScanner(getProject());
            File base = ds.getBasedir();
            // Without flatten, every included directory, even an empty one, gets a library of the
            // same relative path.
            if (!isFlatten()) {
                for (String dir : Arrays.asList(ds.getIncludedDirectories())) {
                    String dir0 = normalizePath(dir);
                    String dbPath = FilenameUtils.concat(library.getFullPath(), dir0);
                    LibraryChildUtils.createLibraries(dbPath, root);
                }
            }

            List<String> fileList = Arrays.asList(ds.getIncludedFiles());
            for (String filename : fileList) {

                //process file name
                String filenameOnDB = normalizePath(filename);

                String dbPath = FilenameUtils.concat(library.getFullPath(), filenameOnDB);
                String prePath = FilenameUtils.getPathNoEndSeparator(dbPath);

                MinetraLibraryIf targetLib;
                if (isFlatten()) {
                    // With flatten, all files land in one library. Files with the same name from
                    // different directories clash, and the overwrite rule decides which one stays.
                    targetLib = library;
                } else {
                    // lazy creation of the libraries for the directory paths.
                    targetLib = LibraryChildUtils.createLibraries(prePath.trim(), root);
                }

                try {
                    File fileToUpload = new File(base, filename);
                    // The child is created before the name check, so a file is read or parsed even
                    // when it is later skipped as not newer.
                    MinetraLibraryChildIf child = createChild(filename, targetLib, fileToUpload);
                    String name = assignName(filenameOnDB, child);

                    // The lookup uses the final name, which may come from namequery rather than
                    // the file name.
                    MinetraLibraryChildIf oldDoc = targetLib.get(name);
                    if (oldDoc != null) {
                        // Overwrite values are tested in this order: a value getBoolean accepts
                        // replaces the existing child, "newer" replaces only older children, and
                        // anything else reports the clash through message 20007.
                        if (getBoolean(getOverwrite())) {
                            targetLib.removeChild(oldDoc);
                        } else if (isOverwriteNewer()) {
                            // The stored child is replaced only if it is strictly older than the
                            // file. Equal times keep the stored child.
                            if (oldDoc.getLastModified().before(new Date(fileToUpload.lastModified()))) {
                                targetLib.removeChild(oldDoc);
                            } else {
                                //don't overwrite with an older file
                                log(20504, new String[]{filename, targetLib.getName()});
                                continue;
                            }
                        } else {
                            handleError(20007, FilenameUtils.concat(targetLib.getFullPath(), name));
                        }
                    }
                    targetLib.appendChild(child);

                    if (versionable) {
                        // Versioning is enabled only after the child has been appended.
                        child.makeVersionable();
                    }
                } catch (IOException e) {
                    // An IOException ends the whole task, and files not yet processed are not
                    // uploaded.
                    throw new BuildException(e.getMessage(), e);
                }
            }
        }
    }

    private String assignName(String filename1, MinetraLibraryChildIf child) {
        String name;
        if (getNamequery() == null) {
            name = FilenameUtils.getName(filename1);
        } else {
            name = evaluateNameQuery(child);
        }
        // The name is set on the child so that the stored name matches the one used in the clash
        // lookup.
        child.setName(name);
        return name;
    }

    private MinetraLibraryChildIf createChild(String filename, MinetraLibraryIf targetLib, File fileToUpload) throws IOException {
        if (isXmlFile(filename)) {
            return parseDocument(targetLib, filename, fileToUpload);
        } else {
            return createBlobChild(targetLib, filename, fileToUpload);
        }
    }

    private MinetraLibraryChildIf createBlobChild(MinetraLibraryIf library, String filename, File fileToUpload) throws IOException {
        log(20506, new String[]{filename, library.getFullPath()});
        MinetraBlobNodeIf blob = library.createBlob();
        blob.setContents(new FileInputStream(fileToUpload));
        return blob;
    }

    private MinetraLibraryChildIf parseDocument(MinetraLibraryIf library, String filename, File fileToUpload) throws MalformedURLException {
        log(20505, new String[]{filename, library.getFullPath()});
        LSParser builder = library.createLSParser();
        builder.getDomConfig().setParameter("namespaces", getUsenamespaces());
        builder.getDomConfig().setParameter("validate", getValidate());
        builder.getDomConfig().setParameter("minetra-psvi", getPsvi());
        // The file is parsed through its file URL, so relative references in the document resolve
        // against the file's location.
        return (MinetraDocumentIf) builder.parseURI(fileToUpload.toURI().toURL().toString());
    }

    private String evaluateNameQuery(MinetraLibraryChildIf context) {
        // The query is evaluated with the new child as context, and only the first result item is
        // used. An empty result makes next() throw NoSuchElementException.
        Iterator<? extends MinetraXQueryValueIf> result = context.executeXQuery(getNamequery());
        MinetraXQueryValueIf value = result.next();
        String name = "";
        // An element result yields its node name, not its text. Any other item is converted with
        // asString.
        if (value.getNodeType() == Node.ELEMENT_NODE) {
            name = value.asNode().getNodeName();
        } else {
            name = value.asString();
        }
        return name;
    }

    private boolean isOverwriteNewer() {
        return "newer".equalsIgnoreCase(overwrite);
    }

    private boolean isXmlFile(String filename) {
        // if the task is the parse task without extensions, every file is parsed.
        if (isParseTask() && xmlextensions == null) {
            return true;
        } else {
            // else we check whether the extension is one of the defined extensions
            // default is "xml".
            String ext = FilenameUtils.getExtension(filename);
            // The match is case-sensitive, so "DATA.XML" is not parsed when the set holds only
            // "xml".
            return xmlExtensionSet.contains(ext);
        }
    }

    private boolean isParseTask() {
        return "parse".equals(getTaskName());
    }

    private void initXmlExtensions() {
        // Null or empty means "xml" only. Otherwise entries are trimmed and blanks dropped, so
        // "xml, ,xsd" gives {"xml", "xsd"}.
        if (getXmlextensions() == null || getXmlextensions().equals("")) {
            xmlExtensionSet.add("xml");
        } else {
            for (String ext : getXmlextensions().split(",")) {
                if (!ext.trim().equals("")) {
                    xmlExtensionSet.add(ext.trim());
                }
            }
        }
    }

    private String normalizePath(String filename) {
        // Backslashes become slashes so that Windows paths map onto library paths. A leading slash
        // is prefixed with ".", so "/a/b.xml" becomes "./a/b.xml" and stays relative.
        String filename0 = filename.replace('\\', '/');
        if (filename0.startsWith("/")) {
            filename0 = "." + filename0;
        }
        return filename0;
    }
}
