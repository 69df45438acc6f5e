package kotlin.a

import java.util.Arrays

internal open class d : c() {

    companion object {
        // Returns a list view backed by the given array, without copying it
        @JvmStatic
        fun <T> a(receiver: Array<out T>): List<T> = e.a(receiver)

        @JvmStatic
        fun <T> Array<out T>.a(comparator: Comparator<in T>) {
            // Fewer than two elements are already sorted; the sort is stable.
            if (this.size > 1) Arrays.sort(this, comparator)
        }
    }
}
