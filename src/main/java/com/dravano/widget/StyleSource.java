/*
 * Contract for objects that report and accept integer style and weight codes.
 */
package com.dravano.widget;

public interface StyleSource {
	public int getStyleCode();
	public int getWeightCode();
	public void applyStyleCode(int styleCode);
	public void setStyleCode(int styleCode);
}
