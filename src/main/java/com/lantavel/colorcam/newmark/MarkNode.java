/*
 * Keeps a tree of values where marking spreads upward: marking a node marks every ancestor, and
 * each parent counts its marked children so it is unmarked when that count returns to zero. Links
 * are made only through addChild, and equality follows the held value.
 */
package com.lantavel.colorcam.newmark;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MarkNode<T> implements Serializable {
    private MarkNode parent;
    private List<MarkNode<T>> children;
    private boolean marked = false;
    /**
     * Count of direct children marked under this node, kept in step by the children's setMarked.
     */
    private int markedChildCount = 0;

    private T value;

    public boolean isMarked() {
        return marked;
    }

    /**
     * package level modifier
     */
    void setMarked(boolean marked) {
        // Nothing happens when the flag is unchanged, so repeated calls neither recount nor
        // recurse.
        if (this.marked != marked) {
            this.marked = marked;
            if (parent != null) {
                if (marked) {
                    parent.setMarked(true);
                    parent.markedChildCount++;
                } else if (parent.markedChildCount != 0) {
                    // Example: a parent with two marked leaves has count 2. Unmarking one leaves
                    // 1, so the parent stays marked. Unmarking the other reaches 0 and unmarks the
                    // parent, which repeats the check a level up.
                    if (markedChildCount == 0) {
                        parent.markedChildCount--;
                    }
                    // 判断是否为最后一个 marked child, 是的话就把 parent 设为 unmarked
                    if (parent.markedChildCount == 0) {
                        parent.setMarked(false);
                    }
                }
            }
        }
    }

    MarkNode(T value) {
        this.value = value;
        ensureChildren();
    }

    public T getValue() {
        return value;
    }

    private void ensureChildren() {
        if (children == null) {
            children = new ArrayList<>();
        }
    }

    void addChild(MarkNode<T> node) {
        ensureChildren();
        children.add(node);
        node.parent = this;
    }

    boolean isLeaf() {
        return children == null || children.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MarkNode<?> markNode = (MarkNode<?>) o;

        return value.equals(markNode.value);

    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

}
