/*
 * Receives panel slide progress, open and close events, and state changes as an int.
 */
package com.dravano.ui;

import android.view.View;

public interface SlidingPanelListener {
    void onPanelSlide( View view, float slideOffset, int position );
    
    void onPanelOpened( int position );
    
    void onPanelClosed();
    
    void onPanelStateChanged( int panelState );
}
