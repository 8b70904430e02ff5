package com.mivorio.dev603083.app597129;

final class Equality {
    private Equality() {
    }

    /**
     * Null-safe equals: two nulls are equal.
     */
    static boolean areEqual(Object a, Object b) {
        // Decided by a.equals, so a's class defines the comparison with b.
        return a == null ? b == null : a.equals(b);
    }
}
