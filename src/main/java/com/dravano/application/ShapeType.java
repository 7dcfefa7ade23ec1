/*
 * Two shape kinds, rectangle and circle.
 */
package com.dravano.application;

public enum ShapeType {
    RECT,
    CIRCLE;
}
