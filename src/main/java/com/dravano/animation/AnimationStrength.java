/*
 * Three interpolator tensions (1, 3, 5) for bounce and scale animations.
 */
package com.dravano.animation;

public enum AnimationStrength {

    Low(1), Medium(3), High(5);

    public final int tension;

    private AnimationStrength(int tension) {
        this.tension = tension;
    }

}
