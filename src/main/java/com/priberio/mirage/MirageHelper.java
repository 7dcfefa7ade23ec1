/*
 * Declares an empty final class that has no members at all.
 */
package com.priberio.mirage;

public final class MirageHelper {
}
