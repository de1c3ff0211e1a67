/*
 * Holds a one-element array with the KProperty metadata for a local property named backStackEntry,
 * created through Kotlin's Reflection helpers.
 */
package unnamed

import kotlin.jvm.internal.PropertyReference0Impl
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KProperty

/**
 * Reflection metadata of the local delegated property `backStackEntry`.
 */
object NavigationProperties {
    @JvmField
    val backStackEntryDelegates: Array<KProperty<*>> = arrayOf(
        Reflection.property0(PropertyReference0Impl(
            Reflection.getOrCreateKotlinPackage(NavigationProperties::class.java, "navigation-fragment-ktx_release"),
            "backStackEntry", "<v#0>"))
    )
}
