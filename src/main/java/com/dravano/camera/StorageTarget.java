/*
 * Lists four storage targets: none, internal, external and all.
 */
package com.dravano.camera;

public enum StorageTarget {
    NONE,
    INTERNAL,
    EXTERNAL,
    ALL
}
