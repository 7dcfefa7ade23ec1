/*
 * Receives ConsumptionFragment events: ready after the userpic slides in, and attached after it
 * lands.
 */
package com.dravano.ui;

public interface ConsumptionScreenListener {
    public void onScreenReady();
    
    public void onScreenAttached( ConsumptionFragment consumptionFragment );
}
