package com.priberio.mirage.animation;

/**
 * Codes of the animation an item is drawn with: none, scaling in or scaling out. Items start with
 * DEFAULT, which draws no animation.
 */
public final class RenderAnimationCodes {
	public static final int NONE = 0;
	public static final int SCALE_IN = 1;
	public static final int SCALE_OUT = 2;
	public static final int DEFAULT = NONE;

	private RenderAnimationCodes() {
	}
}
