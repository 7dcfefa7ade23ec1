/*
 * ViewDragHelper callback for ConsumptionSlidingLayout's panel, reading and writing the layout's
 * fields directly (dragLocked, panelView, slideDirection, slideRange, slideOffset, panelState). A
 * touch that grabs the panel goes through tryCaptureView and onViewCaptured. Each move then goes
 * through the clamp methods and onViewPositionChanged, and onViewDragStateChanged runs when motion
 * stops. While moving, clamping keeps the panel between its collapsed and expanded positions on
 * the slideDirection axis. Once idle, the final offset selects EXPANDED, COLLAPSED, ANCHORED or
 * HIDDEN and calls the matching layout method.
 */
package com.dravano.ui;

import android.support.v4.widget.ViewDragHelper;
import android.view.View;

final class SlidingPanelCallback extends ViewDragHelper.Callback {
    final ConsumptionSlidingLayout layout;
    
    private SlidingPanelCallback(final ConsumptionSlidingLayout consumptionSlidingLayout) {
        layout = consumptionSlidingLayout;
    }
    
    /**
     * The byte argument is never read; this constructor only delegates to the private one.
     */
    SlidingPanelCallback(ConsumptionSlidingLayout consumptionsslidinglayout, byte ignored) {
        this(consumptionsslidinglayout);
    }
    
    // Only the panel view may be captured, and only while dragging is not locked
    @Override
    public final boolean tryCaptureView(View view, int pointerId) {
        return !layout.dragLocked && view == layout.panelView;
    }
    
    // Drag state changed; once idle, derive the panel state from the final slide offset
    @Override
    public final void onViewDragStateChanged( int state ) {
        // 0 is ViewDragHelper.STATE_IDLE. Dragging and settling states are ignored, so panelState
        // changes only once the panel is at rest.
        if( state == 0 )
        {
            // Any direction other than UP or DOWN, including unexpected values, takes the offset
            // from the left edge via access$2500. UP and DOWN take it from the top via
            // access$2200.
            if(layout.slideDirection != ConsumptionSlidingLayout.DIRECTION_UP && layout.slideDirection != ConsumptionSlidingLayout.DIRECTION_DOWN )
            {
                layout.slideOffset = ConsumptionSlidingLayout.access$2500( layout, layout.panelView.getLeft() );
            }
            else
            {
                layout.slideOffset = ConsumptionSlidingLayout.access$2200( layout, layout.panelView.getTop() );
            }
            // The comparisons are exact: only exactly 1.0 counts as expanded and exactly 0.0 as
            // collapsed, so an offset of 0.999 ends up ANCHORED.
            if( layout.slideOffset == 1.0F )
            {
                // The state guard stops access$3800 from firing again when an idle event repeats
                // at the same end.
                if( layout.panelState != PanelState.EXPANDED )
                {
                    layout.updateCoveredViewVisibility();
                    layout.panelState = PanelState.EXPANDED;
                    ConsumptionSlidingLayout.access$3800( layout );
                }
            }
            else
            {
                if( layout.slideOffset == 0.0F )
                {
                    if( layout.panelState != PanelState.COLLAPSED )
                    {
                        layout.panelState = PanelState.COLLAPSED;
                        ConsumptionSlidingLayout.access$4000( layout );
                    }
                }
                else
                {
                    // A negative offset means HIDDEN. Unlike the other branches there is no state
                    // guard here, so each idle event sets HIDDEN, sets the view to GONE and calls
                    // access$4100 again.
                    if( layout.slideOffset < 0.0F )
                    {
                        layout.panelState = PanelState.HIDDEN;
                        layout.panelView.setVisibility( View.GONE );
                        ConsumptionSlidingLayout.access$4100( layout );
                    }
                    else
                    {
                        // Any offset strictly between 0 and 1, such as 0.5, anchors the panel.
                        if( layout.panelState != PanelState.ANCHORED )
                        {
                            layout.updateCoveredViewVisibility();
                            layout.panelState = PanelState.ANCHORED;
                            ConsumptionSlidingLayout.access$4200( layout );
                        }
                    }
                }
            }
        }
    }
    
    // The panel view moved: vertical directions follow the top, horizontal ones the left edge
    @Override
    public final void onViewPositionChanged( View changedView, int left, int top, int dx, int dy ) {
        // Only direction values 1 to 4 forward a coordinate; any other value just redraws.
        switch( layout.slideDirection )
        {
        case 1:
        case 2:
            ConsumptionSlidingLayout.access$3000( layout, top );
            break;
        case 3:
        case 4:
            ConsumptionSlidingLayout.access$3200( layout, left );
            break;
        default:
            break;
        }
        // Invalidating on every move makes the layout redraw at the new panel position.
        layout.invalidate();
    }
    
    @Override
    public final int getViewVerticalDragRange(View child) {
        // The vertical range is slideRange for every direction, horizontal ones included.
        return layout.slideRange;
    }

    // Horizontal directions drag along the same range
    @Override
    public final int getViewHorizontalDragRange(View child) {
        // A zero range for UP, DOWN or any other value tells ViewDragHelper the panel has no
        // horizontal drag.
        return layout.slideDirection == ConsumptionSlidingLayout.DIRECTION_LEFT || layout.slideDirection == ConsumptionSlidingLayout.DIRECTION_RIGHT ? layout.slideRange : 0;
    }
    
    // Keeps the panel between its collapsed and expanded positions for vertical directions
    @Override
    public final int clampViewPositionVertical( final View view, final int paramInt1, final int paramInt2 ) {
        int result;
        // For LEFT and RIGHT, the default ViewDragHelper.Callback implementation returns 0, which
        // pins the panel's top at 0.
        if( ( layout.slideDirection == ConsumptionSlidingLayout.DIRECTION_RIGHT ) || ( layout.slideDirection == ConsumptionSlidingLayout.DIRECTION_LEFT ) )
        {
            result = super.clampViewPositionVertical( view, paramInt1, paramInt2 );
        }
        else
        {
            // The tops for offsets 0 and 1 bound the drag. For UP the range is [expanded,
            // collapsed]: with expanded 100 and collapsed 900, a proposed 50 gives 100 and 1000
            // gives 900. If the lower bound were above the upper, the result would always be the
            // upper one.
            final int collapsedOffsetW = ConsumptionSlidingLayout.access$2600( layout, 0.0F );
            final int expandedOffsetW = ConsumptionSlidingLayout.access$2600( layout, 1.0F );
            if( layout.slideDirection == ConsumptionSlidingLayout.DIRECTION_UP )
            {
                result = Math.min( Math.max( paramInt1, expandedOffsetW ), collapsedOffsetW );
            }
            else
            {
                // DOWN, and any other non-horizontal value, use the bounds the other way round:
                // [collapsed, expanded].
                result = Math.min( Math.max( paramInt1, collapsedOffsetW ), expandedOffsetW );
            }
        }
        return result;
    }
    
    // Keeps the panel between its collapsed and expanded positions for horizontal directions
    @Override
    public final int clampViewPositionHorizontal( final View view, final int paramInt1, final int paramInt2 ) {
        int result;
        // This mirrors the vertical clamp using left-edge positions from access$2900. LEFT clamps
        // to [expanded, collapsed] and other horizontal values to [collapsed, expanded].
        if( ( layout.slideDirection != ConsumptionSlidingLayout.DIRECTION_UP ) && ( layout.slideDirection != ConsumptionSlidingLayout.DIRECTION_DOWN) )
        {
            final int collapsedOffsetH = ConsumptionSlidingLayout.access$2900( layout, 0.0F );
            final int expandedOffsetH = ConsumptionSlidingLayout.access$2900( layout, 1.0F );
            if( layout.slideDirection == ConsumptionSlidingLayout.DIRECTION_LEFT )
            {
                result = Math.min( Math.max( paramInt1, expandedOffsetH ), collapsedOffsetH );
            }
            else
            {
                result = Math.min( Math.max( paramInt1, collapsedOffsetH ), expandedOffsetH );
            }
        }
        else
        {
            // For UP and DOWN the default returns 0, which pins the panel's left edge at 0.
            result = super.clampViewPositionHorizontal( view, paramInt1, paramInt2 );
        }
        return result;
    }
    
    @Override
    public final void onViewCaptured( View view, int pointerId ) {
        // This runs after tryCaptureView has accepted the panel and before any movement is
        // clamped.
        layout.prepareForDrag();
    }
}
