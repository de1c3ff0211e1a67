/*
 * Shares one marker object, also exposed through a static getter, and unwraps a RemovedNode to its
 * node, otherwise casting the value to a node.
 */
package unnamed

import kotlinx.coroutines.internal.LockFreeLinkedListNode

// Helpers for unwrapping lock-free linked list nodes
object LockFreeSupport {
    @JvmField
    val conditionFalse: Any = Symbol("CONDITION_FALSE")

    @JvmStatic
    fun conditionFalse(): Any = conditionFalse

    @JvmStatic
    fun asLockFreeNode(any: Any?): LockFreeLinkedListNode =
        (any as? RemovedNode)?.node ?: any as LockFreeLinkedListNode
}
