package com.minetra.versioning.interfaces;

import com.minetra.core.interfaces.MinetraObjectIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Represents a version in a branch of a version space.
 */
public interface MinetraVersionIf extends MinetraObjectIf
{
   /**
    * Aborts the check out of this version.
    */
    void abort();

   /**
    * Checks in a library child to create a new version.
    * @return the new version
    */
    MinetraVersionIf checkInLibraryChild(MinetraLibraryChildIf node);

   /**
    * Checks in a DOM document to create a new version.
    * @return the new version
    */
    MinetraVersionIf checkIn(Document doc);

   /**
    * Checks out this version as a library child.
    */
    MinetraLibraryChildIf checkOutLibraryChild();

   /**
    * Checks out this version as a DOM document.
    */
    Document checkOut();

   /**
    * Checks out this version as a library child in the given library.
    */
    MinetraLibraryChildIf checkOutLibraryChild(MinetraLibraryIf library);

   /**
    * Checks out this version as a DOM document created with the given
    * DOM implementation.
    */
    Document checkOut(DOMImplementation impl);

   /**
    * Checks out this version and writes it to the given output stream.
    */
    void checkOut(OutputStream out)
        throws IOException;

   /**
    * Returns the contents of this version as a library child,
    * without checking it out.
    */
    MinetraLibraryChildIf getAsLibraryChild();

   /**
    * Returns the contents of this version as a DOM document,
    * without checking it out.
    */
    Document getAsDocument();

   /**
    * Returns the contents of this version as a library child in the
    * given library, without checking it out.
    */
    MinetraLibraryChildIf getAsLibraryChild(MinetraLibraryIf library);

   /**
    * Returns the contents of this version as a DOM document created with
    * the given DOM implementation, without checking it out.
    */
    Document getAsDocument(DOMImplementation impl);

   /**
    * Writes the contents of this version to an output stream.
    */
    void getAsStream(OutputStream os)
        throws IOException;

   /**
    * Writes the contents of this version with the given serializer
    * to the given output.
    */
    void writeToSerializer(LSSerializer serializer, LSOutput output);

   /**
    * Returns the metadata of this version.
    */
    Map<String, String> getMetadata();

   /**
    * Returns the identifier of this version.
    */
    String getId();

   /**
    * Returns the branch this version is in.
    */
    MinetraBranchIf getBranch();

   /**
    * Returns the previous version.
    */
    MinetraVersionIf getPreviousVersion();

   /**
    * Returns the user who checked out this version.
    */
    MinetraUserIf getCheckedOutBy();

   /**
    * Returns the date when this version was checked out.
    */
    Date getCheckoutDate();

   /**
    * Returns the version space that this version is in.
    */
    MinetraVersionSpaceIf getVersionSpace();

   /**
    * Returns the user that created this version.
    */
    MinetraUserIf getCreator();

   /**
    * Returns the versions that directly follow this one.
    */
    IterableIterator<? extends MinetraVersionIf> getNextVersions();

   /**
    * Returns the date when this version was created.
    */
    Date getDate();

   /**
    * Returns the label of this version.
    */
    String getLabel();

   /**
    * Returns all labels of this version.
    */
    IterableIterator<String> getLabels();

   /**
    * Adds a label to this version.
    */
    void addLabel(String label);

   /**
    * Creates a new branch starting at this version.
    */
    MinetraBranchIf createBranch();

   /**
    * Creates a new branch starting at this version, using the given
    * library child.
    */
    MinetraBranchIf createBranch(MinetraLibraryChildIf lc);

   /**
    * Removes this version from the version space.
    */
    void remove();
}
