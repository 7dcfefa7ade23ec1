// Stand-in for the list-animation library's dismiss callback (shortened name).
package com.nhaarman.listviewanimations.a;

public interface b {
    /** The rows at these adapter positions were dismissed. */
    void a(int[] positions);
}
