/*
 * Extension that sorts a mutable list in place with a comparator, skipping lists with fewer than
 * two elements.
 */
package kotlin.a

import java.util.Collections

internal open class j : i() {

    companion object {
        @JvmStatic
        fun <T> MutableList<T>.a(comparator: Comparator<in T>) {
            if (this.size > 1) Collections.sort(this, comparator)
        }
    }
}
