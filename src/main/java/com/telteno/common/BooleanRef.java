package com.telteno.common;

/**
 * A boolean passed by reference, so a callee can hand a flag back to its caller.
 */
public class BooleanRef {
    public boolean value;

    public BooleanRef() {
    }

    /**
     * A non-zero byte starts the reference as true.
     */
    public BooleanRef(byte value) {
        this.value = value != 0;
    }
}
