/*
 * Panel positions. SlidingPanelCallback picks one from the slide offset once dragging stops.
 */
package com.dravano.ui;

enum PanelState {
    EXPANDED, COLLAPSED, ANCHORED, HIDDEN, DRAGGING;
}
