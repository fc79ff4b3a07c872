/*
 * Holds an immutable rectangle as four edge coordinates, converts to and from an Android Rect, and
 * derives width and height from edge differences; equality and hashing cover all four edges.
 */
package app.window

import android.graphics.Rect

class Bounds(
    private val left: Int, private val top: Int, private val right: Int, private val bottom: Int,
) {
    fun getLeft(): Int {
        return this.left
    }

    fun getTop() : Int {
        return this.top
    }

    fun getWidth() : Int {
        return (this.right - this.left)
    }

    fun getHeight() : Int {
        return (this.bottom - this.top)
    }

    /**
     * True only when width and height are both zero; bounds 0,0,5,0 have width 5 and height 0, so
     * they are not empty.
     */
    fun isEmpty(): Boolean {
        return ((getHeight() == 0) && (getWidth() == 0))
    }

    constructor(rect: Rect) : this(rect.left, rect.top, rect.right, rect.bottom)

    fun toRect() : Rect {
        return Rect(this.left, this.top, this.right, this.bottom)
    }

    override fun toString(): String {
        return "${this.javaClass.simpleName} { [${this.left},${this.top},${this.right},${this.bottom}] }"
    }

    override fun equals(other: Any?) : Boolean {
        if (this === other) return true
        // Compares exact runtime classes, so a subclass instance never equals a Bounds even with
        // the same edges.
        if (other?.javaClass != javaClass) return false
        other as Bounds
        if (left != other.left) return false
        if (top != other.top) return false
        if (right != other.right) return false
        if (bottom != other.bottom) return false
        return true
    }

    override fun hashCode() : Int {
        var result = left
        result = 31 * result + top
        result = 31 * result + right
        return 31 * result + bottom
    }
}
