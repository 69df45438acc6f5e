/*
 * Read-only list helpers: a singleton list, an empty list, and an extension that hands size-0 and
 * size-1 lists to f's factories and returns larger lists unchanged.
 */
package kotlin.a

import java.util.Collections

internal open class g {

    companion object {
        @JvmStatic
        fun <T> a(element: T): List<T> = Collections.singletonList(element)

        @JvmStatic
        fun <T> a(): List<T> = n.a

        @JvmStatic
        fun <T> List<T>.a(): List<T> =
                when (this.size) {
                    0 -> f.a()
                    1 -> f.a(this.get(0))
                    else -> this
                }
    }
}
