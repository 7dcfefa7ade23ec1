/*
 * Callback ShakeDetector invokes each time it recognizes a shake.
 */
package com.dravano.shake;

public interface ShakeListener {
    public void onShake();
}
