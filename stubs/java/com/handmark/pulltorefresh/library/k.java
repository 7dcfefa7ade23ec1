// Stand-in for the pull-to-refresh library's orientation setting (shortened name); a = vertical.
package com.handmark.pulltorefresh.library;

public enum k {
    a
}
