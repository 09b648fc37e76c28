package com.minetra.versioning.interfaces;

/**
 * A node or metadata field checked out on a branch, until it is checked in again.
 *
 * @see MinetraBranchIf#checkOutNode(org.w3c.dom.Node, Object)
 */
public interface MinetraCheckoutIf
{
}
