/*
 * Represents a coroutine context as a chain leaning left: each node holds one element and points,
 * through left, to the rest of the context. The chain ends at a plain element. Lookups walk from
 * the newest element leftward, and fold visits elements oldest first. minusKey rebuilds only the
 * nodes in front of the removed element and returns this same instance when the key is absent.
 */
package context.element

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

public class CombinedContext : CoroutineContext, Serializable {
    public val element: kotlin.coroutines.CoroutineContext.Element
    public val left: kotlin.coroutines.CoroutineContext
    public constructor(element: kotlin.coroutines.CoroutineContext.Element, left: kotlin.coroutines.CoroutineContext) {
        this.left = left
        this.element = element
    }

    public override fun <R> fold(initial: R, operation: (R, kotlin.coroutines.CoroutineContext.Element) -> R): R =
        operation(left.fold(initial, operation), element)

    public override fun minusKey(key: kotlin.coroutines.CoroutineContext.Key<*>): kotlin.coroutines.CoroutineContext {
        // A match in this node drops it by returning the older part of the chain unchanged.
        if (element[key] != null) {
            return left
        }
        val newLeft = left.minusKey(key)
        return if (newLeft !== left) {
            // A single survivor is returned bare, never wrapped with EmptyCoroutineContext, which
            // keeps every chain ending in an Element.
            if (newLeft === EmptyCoroutineContext) element else CombinedContext(element, newLeft)
        } else {
            this
        }
    }

    /**
     * Summing makes the hash independent of element order, which matches equals below, since
     * equals ignores order.
     */
    public override fun hashCode(): Int = left.hashCode() + element.hashCode()

    // Equal when both chains hold the same number of elements and every element of this chain is found in the other.
    public override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is CombinedContext) {
            return false
        }
        // Counting starts at 2 because the node's element and its non-combined tail each count
        // once, so a chain with one further CombinedContext gives 3.
        var otherSize = 2
        var otherCursor: CombinedContext = other
        while (true) {
            otherCursor = otherCursor.left as? CombinedContext ?: break
            otherSize++
        }
        var thisSize = 2
        var thisCursor: CombinedContext = this
        while (true) {
            thisCursor = thisCursor.left as? CombinedContext ?: break
            thisSize++
        }
        if (otherSize != thisSize) {
            return false
        }
        var current: CombinedContext = this
        while (true) {
            if (other[current.element.key] != current.element) {
                return false
            }
            val next = current.left
            if (next !is CombinedContext) {
                // This cast relies on the chain ending in an Element, which minusKey preserves.
                val last = next as kotlin.coroutines.CoroutineContext.Element
                return other[last.key] == last
            }
            current = next
        }
    }

    /**
     * Returns the first match found walking from the newest element toward the oldest. The final
     * tail answers through its own get.
     */
    public override operator fun <E : kotlin.coroutines.CoroutineContext.Element> get(key: kotlin.coroutines.CoroutineContext.Key<E>): E? {
        var current: CombinedContext = this
        while (true) {
            val found = current.element[key]
            if (found != null) {
                return found
            }
            val next = current.left
            if (next !is CombinedContext) {
                return next[key]
            }
            current = next
        }
    }

    /**
     * Because fold runs oldest first, elements added as A then B print as "[A, B]".
     */
    public override fun toString(): String =
        "[" + fold("") { acc, item -> if (acc.isEmpty()) item.toString() else "$acc, $item" } + "]"
}
