/*
 * Holds one node of a doubly linked chain: a byte type, a flag word, five int values, a depth, an
 * optional Vec2 and a separate word of transient bits. setNext links a node to its parent and the
 * parent back to it. The lookups and setters that take a mask walk parent links recursively until
 * some node carries one of the bits. start, proceed and finish raise bits 0x800000, 0x400000 and
 * 0x1000000, and resolveTarget reads these bits to stay on a node, move to its child or defer to
 * its parent. The is...Shot methods read the lowest five flag bits one at a time.
 */
package unnamed;

public final class Event {
    /**
     * Stored as a byte, so values outside -128..127 wrap; getPosition and setValue compare it
     * against 1 and 2.
     */
    private byte type;
    public int flags;
    /**
     * Always five slots; every index argument below must lie in 0..4 or the array access throws.
     */
    private int[] values;
    /**
     * Transient bits kept apart from flags; start, proceed, finish, configure and clearDirty all
     * reset it to zero.
     */
    private int dirtyFlags;
    public byte depth;
    /**
     * Allocated by the constructor only for type 1, and lazily by configure or setVector for any
     * type.
     */
    private Vec2 vector;
    /**
     * Set by setNext on the node that names this one as its parent, and cleared by detachChild.
     */
    public Event child;
    /**
     * Walked upward by every recursive lookup; the chain is expected to end in null, since a cycle
     * would recurse until the stack overflows.
     */
    private Event parent;
    static {
        final String[] array = {"TABLE", "LEGAL", "ILLEGAL", "COLLISION", "BALLBALL", "BALL_CUSHION", "BALLPOCKET", "PREDICTED", "DOUBLE", "PLANT", "BANK", "CANNON", "PHASE", "MODE", "MATCH", "FRAME", "DYNAMIC", "STATIC", "START", "FINISH", "PLAYERCHANGE", "CHALLENGE", "POTWHITE", "POTBLACK", "ILLEGALCONTACT", "NORAIL", "POTNINEBALL", "PUSHOUT", "FAIL", "SUCCEED", "CONTINUE", "CAMERA", "ANIMATOR", "SPEEDMOD", "MENU", "OVERLAY", "GAMELOGIC", "BREAK_SHOT", "LAG", "CHALLENGE", "SURVIVAL", "ARCADE", "EVENTHANDLER", "SHOT", "PUSHOUT_REPLY", "UNKNOWN_EVENT"};
    }
    
    /**
     * Slots 3 and 4 are not written here but start at zero, as new Java int arrays do.
     */
    public Event(final int type) {
        this.values = new int[5];
        this.type = (byte)type;
        this.flags = 0;
        this.values[0] = 0;
        this.values[1] = 0;
        this.values[2] = 0;
        this.depth = 0;
        this.dirtyFlags = 0;
        if (this.type == 1) {
            this.vector = new Vec2();
        }
    }

    /**
     * Reuses the node by overwriting every value slot and clearing the transient bits; the links
     * are left untouched, and a null vec keeps whatever vector was already there.
     */
    public final void configure(final int type, final int flags, final int value0, final int value1, final int value2, final int value3, final int value4, final int depth, final Vec2 vec) {
        this.type = (byte)type;
        this.flags = flags;
        this.values[0] = value0;
        this.values[1] = value1;
        this.values[2] = value2;
        this.values[3] = value3;
        this.values[4] = value4;
        // Truncated to a byte, so a depth of 200 is stored as -56.
        this.depth = (byte)depth;
        this.dirtyFlags = 0;
        if (vec != null) {
            if (this.vector == null) {
                this.vector = new Vec2();
            }
            this.vector.set(vec);
        }
    }

    /**
     * The argument becomes this node's parent, and that parent's child link is pointed back here.
     */
    public final void setNext(final Event parent) {
        this.parent = parent;
        if (this.parent != null) {
            this.parent.child = this;
        }
    }

    /**
     * Returns the nearest node, starting with this one, whose flags share any bit with mask, or
     * null if none does; a mask of 0 never matches.
     */
    public final Event findAncestorWithFlag(final int mask) {
        if ((this.flags & mask) != 0x0) {
            return this;
        }
        if (this.parent != null) {
            return this.parent.findAncestorWithFlag(mask);
        }
        return null;
    }

    /**
     * When finish's bit is set, the child is returned, which may be null. Otherwise a node that is
     * started but not done defers to its parent, and a root in that state or any other node
     * returns itself. For example, flags 0x800000 with a parent hand the call up, while 0xC00000
     * stops here.
     */
    public final Event resolveTarget() {
        if (((this.flags & 0x400000) == 0x0 && (this.flags & 0x800000) != 0x0) || (this.flags & 0x1000000) != 0x0) {
            if ((this.flags & 0x1000000) != 0x0) {
                return this.child;
            }
            if (this.parent != null) {
                return this.parent.resolveTarget();
            }
        }
        return this;
    }

    public final int getValue(final int index) {
        return this.values[index];
    }

    public final Vec2 getPosition() {
        // Only type 1 exposes its vector; a vector that configure or setVector adds to another
        // type is kept but never returned here.
        if (this.type == 1) {
            return this.vector;
        }
        return null;
    }

    /**
     * Reads index from the nearest node up the chain that carries a bit of mask, or returns -1
     * when none does, which cannot be told apart from a stored -1.
     */
    public final int getValueWithFlag(final int mask, final int index) {
        if ((this.flags & mask) != 0x0) {
            return this.values[index];
        }
        if (this.parent != null) {
            return this.parent.getValueWithFlag(mask, index);
        }
        return -1;
    }

    public final int getThirdValue() {
        return this.values[2];
    }

    public final int getFirstValue() {
        return this.values[0];
    }

    public final int getSecondValue() {
        return this.values[1];
    }

    public final Event findRoot() {
        if (this.parent != null) {
            return this.parent.findRoot();
        }
        return this;
    }

    public final void addFlags(final int mask) {
        this.flags |= mask;
    }

    public final void removeFlag(final int mask) {
        this.flags &= ~mask;
    }

    /**
     * For a type 2 node with bit 0x10000000, writing slot 0 also forwards the value to
     * LayoutEngine.setCurrentIndex.
     */
    public final void setValue(final int index, final int value) {
        this.values[index] = value;
        if (this.type == 2 && (this.flags & 0x10000000) != 0x0 && index == 0) {
            LayoutEngine.setCurrentIndex(value);
        }
    }

    /**
     * Writes into the nearest node up the chain that carries a bit of mask, going through setValue
     * so its forwarding still applies; if no node matches, nothing is written.
     */
    public final void setValueWithFlag(final int mask, final int index, final int value) {
        if ((this.flags & mask) != 0x0) {
            this.setValue(index, value);
            return;
        }
        if (this.parent != null) {
            this.parent.setValueWithFlag(mask, index, value);
        }
    }

    public final void setDepth(final int depth) {
        this.depth = (byte)depth;
    }

    /**
     * A null argument leaves the current vector in place.
     */
    public final void setVector(final Vec2 vec) {
        if (vec != null) {
            if (this.vector == null) {
                this.vector = new Vec2();
            }
            this.vector.set(vec);
        }
    }

    public final void clearDirty() {
        this.dirtyFlags = 0;
    }

    /**
     * Same upward walk as findAncestorWithFlag, but only reports whether such a node exists.
     */
    public final boolean hasFlag(final int mask) {
        if ((this.flags & mask) != 0x0) {
            return true;
        }
        if (this.parent != null) {
            return this.parent.hasFlag(mask);
        }
        return false;
    }

    /**
     * Requires the whole flag word to equal mask; hasAllFlags below ignores extra bits, and
     * hasAllFlags(0) is always true.
     */
    public final boolean matchesFlags(final int mask) {
        return this.flags == mask;
    }

    public final boolean hasAllFlags(final int mask) {
        return (this.flags & mask) == mask;
    }

    /**
     * hasStep and isBusy both test dirtyFlags for any bit of mask, and setStep sets bits exactly
     * as setDirtyFlag does.
     */
    public final boolean hasStep(final int mask) {
        return (this.dirtyFlags & mask) != 0x0;
    }

    public final void setDirtyFlag(final int mask) {
        this.dirtyFlags |= mask;
    }

    public final void clearDirtyFlag(final int mask) {
        this.dirtyFlags &= ~mask;
    }

    public final void setStep(final int mask) {
        this.dirtyFlags |= mask;
    }

    /**
     * start, proceed and finish each clear the transient bits and add one state bit without
     * removing the others, so a node can show several at once.
     */
    public final void start() {
        this.dirtyFlags = 0;
        this.flags |= 0x800000;
    }

    public final void proceed() {
        this.dirtyFlags = 0;
        this.flags |= 0x400000;
    }

    public final void finish() {
        this.dirtyFlags = 0;
        this.flags |= 0x1000000;
    }

    public final boolean isStarted() {
        return (this.flags & 0x800000) != 0x0;
    }

    public final boolean isDone() {
        return (this.flags & 0x400000) != 0x0;
    }

    /**
     * Calling setNext(null) on the child clears its parent link without touching any other node;
     * this side of the link is then dropped.
     */
    public final void detachChild() {
        if (this.child != null) {
            this.child.setNext(null);
            this.child = null;
        }
    }

    public final boolean isBusy(final int mask) {
        return (this.dirtyFlags & mask) != 0x0;
    }

    /**
     * Covers the five bits 0x1 to 0x10 that the following methods test one by one.
     */
    public final boolean hasAnyTypeFlag() {
        return (this.flags & 0x1F) != 0x0;
    }

    public final boolean isBankShot() {
        return (this.flags & 0x1) != 0x0;
    }

    public final boolean isKickShot() {
        return (this.flags & 0x4) != 0x0;
    }

    public final boolean isComboShot() {
        return (this.flags & 0x2) != 0x0;
    }

    public final boolean isJumpShot() {
        return (this.flags & 0x8) != 0x0;
    }

    public final boolean isLongShot() {
        return (this.flags & 0x10) != 0x0;
    }
}
