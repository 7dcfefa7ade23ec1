/*
 * Callback that receives the code of the country the user picked.
 */
package com.dravano.ui;

public interface CountrySelectListener {
    void select(String country);
}
