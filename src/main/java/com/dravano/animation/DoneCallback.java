package com.dravano.animation;

// Called when an animation has finished
public interface DoneCallback {
    /**
     * Called from onAnimationEnd, which Android also delivers after a cancel.
     */
    public void onComplete();
}
