/*
 * Empty interface, used as the adapter's optional listener type.
 */
package com.dravano.ui.group;

public interface ContactListener {
}
