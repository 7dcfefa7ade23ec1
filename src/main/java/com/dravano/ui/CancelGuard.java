package com.dravano.ui;

/**
 * Tells whether the contacts widget may leave its edit or bulk mode by a cancel tap: not while a
 * capture for the chosen contacts is under way.
 */
public final class CancelGuard {
    private final HomeScreen screen;

    CancelGuard(HomeScreen screen) {
        this.screen = screen;
    }

    public final boolean isBlocked() {
        return screen.touchDragging;
    }
}
