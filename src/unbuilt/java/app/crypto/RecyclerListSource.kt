/*
 * Exposes a wrapped list object as an IndexedSource by forwarding size and get calls to it.
 */
package app.crypto

import androidx.recyclerview.widget.p_2

class RecyclerListSource(val list: p_2) : IndexedSource() {
    override val size get() = list.h()
    override fun get(index: Int) = list.f(index)
}
