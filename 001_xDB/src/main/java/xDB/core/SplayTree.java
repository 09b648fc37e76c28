/*
 * Keeps Items in a splay tree with parent links, ordered by ItemComparator, and supports insertion
 * and removal of the minimum. insert walks down from the root comparing items. A new item is
 * attached as a leaf, while an item that compares equal is not added again. In both cases splay
 * rotates that node up to the root. removeMin rotates the leftmost node to the top and replaces
 * the root with that node's right subtree. The tree root always has a null parent, and splay
 * relies on this for the node it lifts.
 */
package xDB.core;

/**
 * An Splay Tree.
 */
public final class SplayTree {



    private TreeNode root;


    private static final class TreeNode {
        private TreeNode(Item item) {
            this.item = item;
        }

        private final Item item;
        private TreeNode left;
        private TreeNode right;
        private TreeNode parent;
    }

    /**
     * Lifts the first argument, here named root, to the top of the tree, where node is its current
     * parent. It expects root.parent to be null on entry and leaves it null. Each pass does one
     * zig-zig or zig-zag step above node and its parent g, then continues with g's former parent
     * gg as the new node. A single zig rotation ends the loop when node has no parent.
     */
    private void splay(TreeNode root, TreeNode node) {
        while (true) {
            TreeNode g = node.parent;
            node.parent = root;
            if (g == null) {
                TreeNode t;
                // Single rotation: for example, when root is node's left child, node takes
                // root.right as its left child and becomes root's right child.
                if (node.left == root) {
                    t = root.right;
                    node.left = t;
                    root.right = node;
                } else {
                    t = root.left;
                    node.right = t;
                    root.left = node;
                }
                if (t != null) {
                    t.parent = node;
                }
                break;
            }
            TreeNode gg = g.parent;
            TreeNode a;
            TreeNode b;

            if (node.left == root) {
                b = root.right;
                node.left = b;
                root.right = node;
                // Zig-zig: root, node and g lie on one line, so root ends on top, with node and
                // then g below it on the same side.
                if (g.left == node) {
                    a = node.right;
                    g.left = a;
                    node.right = g;
                    g.parent = node;
                } else {
                    // Zig-zag: root sits between node and g in order, so they become its right and
                    // left children.
                    a = root.left;
                    g.right = a;
                    root.left = g;
                    g.parent = root;
                }
            } else {
                b = root.left;
                node.right = b;
                root.left = node;
                if (g.left == node) {
                    a = root.right;
                    g.left = a;
                    root.right = g;
                    g.parent = root;
                } else {
                    a = node.left;
                    g.right = a;
                    node.left = g;
                    g.parent = node;
                }
            }

            // Repoints the parent links of the subtrees moved above, b under node and a under g.
            if (b != null) {
                b.parent = node;
            }
            if (a != null) {
                a.parent = g;
            }
            if (gg == null) {
                break;
            }
            // gg now holds root where g was, and the loop continues with gg as root's parent.
            if (gg.left == g) {
                gg.left = root;
            } else {
                gg.right = root;
            }
            node = gg;
        }
        this.root = root;
    }

    /**
     * Inserts an item into the tree. If it did not exist yet, it will get a splay-operation,
     * else the existing node will get a splay-operation;
     */
    public void insert(Item value) {
        TreeNode t = root;
        if (t == null) {
            root = new TreeNode(value);
        } else
            for (;;) {
                // cmp < 0 means the stored item sorts before value, so the search goes right. A
                // tie stops the search, so an equal item is never stored twice.
                int cmp = ItemComparator.compare(t.item, value);
                if (cmp < 0) {
                    if (t.right == null) {
                        t.right = new TreeNode(value);
                        splay(t.right, t);
                        break;
                    }
                    t = t.right;
                } else if (cmp > 0) {
                    if (t.left == null) {
                        t.left = new TreeNode(value);
                        splay(t.left, t);
                        break;
                    }
                    t = t.left;
                } else {
                    /* found existing element */
                    TreeNode g = t.parent;
                    // An equal item at the root needs no splay. Otherwise its parent link is
                    // cleared first, because splay expects that.
                    if (g != null) {
                        t.parent=null;
                        splay(t, g);
                    }
                    break;
                }
            }
    }

    /**
     * Right-rotates along the left spine. For example, a spine n, l1, l2 takes two rotations and
     * returns l2 on top, with a null parent and no left child.
     */
    private TreeNode leftmostToRoot(TreeNode n) {
        TreeNode l;
        while ((l = n.left) != null) {
            n.left = l.right;
            if (l.right != null) {
                l.right.parent = n;
            }
            l.right = n;
            n.parent = l;
            l.parent = null;
            n = l;
        }
        return n;
    }

    /**
     * Removes and returns the minimum item from the tree.
     */
    public Item removeMin() {
        TreeNode n = root;
        if (n == null) {
            return null;
        }
        n = leftmostToRoot(n);
        // The minimum has no left child, so its right subtree holds every remaining item and
        // becomes the root directly.
        TreeNode r = n.right;
        if (r != null)
            r.parent = null;
        root = r;
        return n.item;
    }

    /**
     * Checks whether the tree holds at most one node.
     */
    public boolean isEmpty() {
        return root == null || (root.left == null && root.right == null);
    }
}
