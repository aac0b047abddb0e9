/*
 * divide and subtract return new vectors and leave this one unchanged.
 */
package com.galvitro.mathlibrary.math

/** A 2D vector. */
class Vector2(var x: Double = 0.0, var y: Double = 0.0) {

    fun divide(right: Double): Vector2 = Vector2(x / right, y / right)

    fun subtract(right: Vector2): Vector2 = Vector2(x - right.x, y - right.y)
}
