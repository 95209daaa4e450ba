/*
 * Serves as the base for inner tree levels. It holds the child nodes, sets each child's parent,
 * and precomputes cumulative start offsets. Length, text and position lookups then work without
 * re-measuring the children.
 */
package se.synenia.media.reader.reader;

import java.lang.reflect.Array;

abstract class DocumentLevel<ParentType extends DocumentLevel, ChildType extends DocumentNode, NodeContentType>
    extends DocumentNode<ParentType, NodeContentType> {
    public final ChildType[] nodes;
    public final int[] startPositions;

    @SuppressWarnings("unchecked")
    public DocumentLevel(Class<ChildType> clazz, ChildType[] children) {
        // A null child array becomes an empty array of the correct runtime type. Reflection is
        // needed because a generic array cannot be created directly.
        this.nodes = children == null ? (ChildType[]) Array.newInstance(clazz, 0) : children;
        // Holds n + 1 entries, and the last one is the total length. Child lengths 3, 5, 2 give
        // [0, 3, 8, 10].
        this.startPositions = new int[this.nodes.length + 1];
        this.startPositions[0] = 0;
        for (int i = 0; i < this.nodes.length; i++) {
            // Child lengths are read once here, so later changes to a child's length are not
            // reflected.
            this.nodes[i].parent = this;
            this.startPositions[i + 1] = this.startPositions[i] + this.nodes[i].length();
        }
    }

    @Override
    public int length() {
        return this.startPositions[this.startPositions.length - 1];
    }

    public ChildType nodeAtIndex(int index) {
        return this.nodes[index];
    }

    /**
     * Binary search over the start offsets. With [0, 3, 8, 10] and position 9, the first probe is
     * i = 1 (3..8), so a becomes 1. The next probe is again i = 1, which equals a, so a jumps to b
     * = 2 and 2 is returned. Positions past the end give the last index, and negative positions or
     * no children give 0.
     */
    public int nodeIndexAtPosition(int position) {
        int a = 0, b = this.nodes.length - 1;
        while (b > a) {
            final int i = (a + b) / 2;
            final int start = this.startPositions[i];
            final int end = this.startPositions[i + 1];
            if (position >= start && position < end) return i;
            if (position < start) b = i;
            if (position >= end) {
                if (i != a) {
                    a = i;
                    continue;
                }
                a = b;
            }
        }
        return a;
    }

    @Override
    public String text() {
        StringBuilder str = new StringBuilder();
        if (this.nodes != null) {
            for (ChildType child : this.nodes) {
                str.append(child.text());
            }
        }
        return str.toString();
    }
}
