/*
 * An immutable pair of strings: a source and its replacement.
 */
package com.dravano.util.text;

public final class StringPair {
    public final String from;
    public final String to;

    public StringPair(String from, String to) {
        this.from = from;
        this.to = to;
    }
}
