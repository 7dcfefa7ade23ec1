// Stand-in for the pull-to-refresh library's mode setting (shortened name): where a pull may start.
package com.handmark.pulltorefresh.library;

public enum e {
    PULL_FROM_START,
    DISABLED
}
