package com.minetra.versioning.interfaces;

import com.minetra.core.interfaces.MinetraObjectIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Date;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Represents a branch in a <code>MinetraVersionSpaceIf</code>.
 */
public interface MinetraBranchIf extends MinetraObjectIf
{
   /**
    * Removes this branch from the version space.
    */
    void delete();

   /**
    * Returns the head document of this branch.
    */
    MinetraDocumentIf getHeadDocument();

   /**
    * Returns the head library child of this branch.
    */
    MinetraLibraryChildIf getHeadLibraryChild();

   /**
    * Returns the identifier of the branch.
    */
    String getId();

   /**
    * Returns the version of this branch at the given date.
    */
    MinetraVersionIf getVersionByDate(Date date);

   /**
    * Returns the versions in this branch.
    */
    IterableIterator<? extends MinetraVersionIf> getVersions();

   /**
    * Returns the versions in this branch, depending on the given flag.
    */
    IterableIterator<? extends MinetraVersionIf> getVersions(boolean history);

   /**
    * Returns the labels of this branch.
    */
    IterableIterator<String> getLabels();

   /**
    * Adds a label to this branch.
    */
    void addLabel(String label);

   /**
    * Checks out the given node.
    */
     MinetraCheckoutIf checkOutNode(Node node, Object version);

   /**
    * Checks out the metadata field with the given key.
    */
    MinetraCheckoutIf checkOutMetadataField(String key);

    /**
     * Returns an iterator over the checkouts on this branch.
     *
     * @return an iterator over the checkouts on this branch
     */
    IterableIterator<? extends MinetraCheckoutIf> getCheckouts();

   /**
    * Checks in the given nodes and metadata, creating a new version
    * in this branch.
    */
    MinetraVersionIf checkInNodesAndMetadata(Map<? extends Node, ? extends Node> nodeMap, Map<String, String> metaMap, int checkoutFailAction);
}
