/*
 * A generic pointer to a child index within the level its parent pointer resolves to. It gives
 * bounds-checked access to the node, content, text, length and start offset. It moves to
 * neighbouring nodes with next and prev, crossing into the parent's neighbour at either end, but
 * only while the parent is itself a Pointer. Subclasses supply create so that moves produce
 * pointers of their own type. Equality compares class, index and the parent pointer, recursively
 * up the chain.
 */
package se.synenia.media.reader.reader;

abstract class Pointer<ParentLevelType extends DocumentLevel, NodeType extends DocumentNode, NodeContentType> {

    public final LevelPointer<ParentLevelType> parentPointer;
    public final int index;

    public Pointer(LevelPointer<ParentLevelType> parentPointer, int i) {
        this.parentPointer = parentPointer;
        ParentLevelType level = this.parentPointer.getLevel();
        // Negative indices wrap, so -1 with 4 children becomes 3. Non-negative indices are kept
        // even when they are past the end, and the accessors treat those as empty. A missing or
        // empty level gives index 0.
        if (level == null || level.nodes == null || level.nodes.length <= 0) {
            this.index = 0;
        } else {
            this.index = (i < 0) ? Math.floorMod(i, level.nodes.length) : i;
        }
    }

    public NodeContentType content() {
        NodeType node = node();
        return node == null ? null : (NodeContentType) node.content();
    }

    public abstract Pointer<ParentLevelType, NodeType, NodeContentType> create(LevelPointer<ParentLevelType> pointer, int index);

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Pointer pointer = (Pointer) o;
        if (index != pointer.index) return false;
        return parentPointer != null ? parentPointer.equals(pointer.parentPointer) : pointer.parentPointer == null;
    }

    @Override
    public int hashCode() {
        int result = parentPointer != null ? parentPointer.hashCode() : 0;
        result = 31 * result + index;
        return result;
    }

    public int length() {
        ParentLevelType parent = parentPointer.getLevel();
        return parent == null ? 0 : ((index < 0 || index >= parent.nodes.length) ? 0 : parent.nodeAtIndex(index).length());
    }

    /**
     * At the last child, the parent pointer is advanced and the result starts at child 0. If the
     * parent cannot move (its next returns itself), or the parent is not a Pointer, such as the
     * Document, this pointer is returned unchanged.
     */
    public Pointer<ParentLevelType, NodeType, NodeContentType> next() {
        ParentLevelType parent = parentPointer.getLevel();
        int nextIndex = index;
        LevelPointer<ParentLevelType> nextParentPointer = parentPointer;
        if (parent == null || nextIndex + 1 >= parent.nodes.length) {
            if (nextParentPointer instanceof Pointer) {
                nextParentPointer = nextParentPointer.next();
                // An identity check works here because a parent that cannot move returns itself,
                // while a successful move returns a new object from create.
                if (nextParentPointer == parentPointer) {
                    return this;
                } else {
                    nextIndex = 0;
                }
            } else {
                return this;
            }
        } else {
            nextIndex++;
        }
        return create(nextParentPointer, nextIndex);
    }

    public NodeType node() {
        ParentLevelType parent = parentPointer.getLevel();
        return parent == null ? null : ((index < 0 || index >= parent.nodes.length) ? null : (NodeType) parent.nodes[index]);
    }

    public int positionInParent() {
        ParentLevelType parent = parentPointer.getLevel();
        // An index past the end of the offsets yields the level's total length. An index equal to
        // the child count also reads the last offset, which is the total.
        return parent == null ? 0 : ((index < 0 || parent.nodes.length == 0) ? 0 : (index >= parent.startPositions.length) ? parent.startPositions[parent.startPositions.length - 1] : parent.startPositions[index]);
    }

    /**
     * At index 0 the move goes to the previous parent with index -1. The constructor wraps that -1
     * to the new parent's last child.
     */
    public Pointer<ParentLevelType, NodeType, NodeContentType> prev() {
        int nextIndex = index;
        LevelPointer<ParentLevelType> nextParentPointer = parentPointer;
        if (nextIndex > 0) {
            nextIndex--;
        } else {
            if (nextParentPointer instanceof Pointer) {
                nextParentPointer = nextParentPointer.prev();
                if (nextParentPointer == parentPointer) {
                    return this;
                }
                nextIndex = -1;
            } else {
                return this;
            }
        }
        return create(nextParentPointer, nextIndex);
    }

    public String text() {
        ParentLevelType parent = parentPointer.getLevel();
        return parent == null ? "" : ((index < 0 || index >= parent.nodes.length) ? "" : parent.nodeAtIndex(index).text());
    }

    /**
     * Uses substring bounds, start inclusive and end exclusive. Invalid bounds throw
     * StringIndexOutOfBoundsException.
     */
    public String textInRange(int p1, int p2) {
        return text().substring(p1, p2);
    }

    public String textInRange(Range r) {
        return text().substring(r.start, r.end);
    }

    @Override
    public String toString(){
        return text();
    }
}
