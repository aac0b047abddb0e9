package com.calnotor.view;

/**
 * The side of a {@link BalloonLayout} its arrow points out of.
 */
public enum ArrowDirection {
    LEFT,
    RIGHT,
    TOP,
    BOTTOM
}
