package com.pspdfkit.datastructures;

/**
 * A span of positions, from start to end (e.g. the text around a search hit that a preview shows).
 */
public final class Range {

    private final int start;
    private final int end;

    public Range(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Range && ((Range) o).start == start && ((Range) o).end == end;
    }

    @Override
    public int hashCode() {
        return 31 * start + end;
    }
}
