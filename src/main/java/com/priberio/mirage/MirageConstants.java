/*
 * Re-exports the networking library's SDK version under this package.
 */
package com.priberio.mirage;

import com.dravano.net.NetConstants;

public final class MirageConstants {
	public static final int sdkVersion = NetConstants.sdkVersion;
}
