/*
 * An empty abstract base type that declares no fields or methods.
 */
package com.priberio.mirage.data;

public abstract class DataSource {
}
