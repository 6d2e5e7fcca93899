/* Stand-in for the server framework: count rows from start, the first row being 1. */
package com.adventnet.ds.query;

public class Range {
    final int start;
    final int count;

    public Range(int start, int count) {
        this.start = start;
        this.count = count;
    }
}
