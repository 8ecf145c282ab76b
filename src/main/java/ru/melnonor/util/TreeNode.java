/*
 * A mutable tree node with data, a fixed parent and a set of children. New nodes come only from
 * asRoot or add, so each non-root node links back to the node that created it. Equality and hash
 * use the data alone, which decides how children behave in their HashSet: siblings are told apart
 * by data, and removal finds a child by equal data.
 */
package ru.melnonor.util;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class TreeNode<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Data should not change while the node sits in a set, since the hash depends on it.
     */
    private final T data;
    private final TreeNode<T> parent;
    private final Set<TreeNode<T>> children;
    
    private TreeNode(T data, TreeNode<T> parent) {
        this.data = data;
        this.parent = parent;
        this.children = new HashSet<>();
    }
    
    /**
     * creates root node
     * @param t
     * @return 
     */
    public static <T> TreeNode<T> asRoot(T t) {
        return new TreeNode<>(t, null);
    }
    
    /**
     * If a sibling with equal data exists, the set keeps the existing one and the returned node,
     * though its parent is this node, is not among the children.
     */
    public TreeNode<T> add(T t) {
        TreeNode<T> n = new TreeNode<>(t, this);
        children.add(n);
        return n;
    }

    public boolean remove(TreeNode<T> n) {
        // Matches by data equality, not identity.
        return children.remove(n);
    }

    public T get() {
        return data;
    }
    
    public TreeNode<T> getParent() {
        return this.parent;
    }

    public Set<TreeNode<T>> getChildren() {
        // Returns the live set, so changes to it change the tree.
        return children;
    }

    public boolean isRoot() {
        return this.parent == null;
    }

    public void clear() {
        // Empties the descendants depth-first; the cleared nodes keep their parent links.
        this.children.forEach(c -> {
            c.clear();
        });
        children.clear();
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 13 * hash + Objects.hashCode(this.data);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TreeNode<?> other = (TreeNode<?>) obj;
        if (!Objects.equals(this.data, other.data)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints the children recursively but not the parent, which avoids a loop through the
        // parent link.
        return "TreeNode{" + "data=" + data + ", isRoot=" + isRoot() + ", children=" + children + '}';
    }


    
}
