/*
 * Holds one reflection factory: the kotlin-reflect implementation when it can be loaded and cast,
 * otherwise the plain ReflectionFactory. Each method forwards its reference, class or lambda to
 * that factory unchanged, so what callers get depends on which factory was chosen when the object
 * first initialised.
 */
package unnamed

import java.util.Collections

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.MutablePropertyReference2
import kotlin.jvm.internal.PropertyReference0
import kotlin.jvm.internal.PropertyReference1
import kotlin.jvm.internal.PropertyReference2

object Reflections {
    /**
     * Any of the four caught failures yields null and selects the fallback factory; other
     * throwables, such as errors raised while initialising the class, propagate out of object
     * initialisation.
     */
    val factory = run {
        try {
            @Suppress("Reflection")
            Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance() as ReflectionFactory
        } catch (_: ClassCastException) {
            null
        } catch (_: ClassNotFoundException) {
            null
        } catch (_: InstantiationException) {
            null
        } catch (_: IllegalAccessException) {
            null
        }
    } ?: ReflectionFactory()

    /**
     * One shared zero-length array, so callers need not allocate their own.
     */
    val emptyClasses = arrayOf<KClass<*>>()

    fun function(reference: FunctionReference) = factory.function(reference)

    fun classOf(c: Class<*>) = factory.b(c)

    /**
     * Passes an empty name; typeOfWithName passes the caller's name to the same call.
     */
    fun typeOf(c: Class<*>) = factory.c(c, "")

    fun typeOfWithName(c: Class<*>, name: String) = factory.c(c, name)

    fun mutableProperty0(reference: MutablePropertyReference0) = factory.mutableProperty0(reference)

    fun mutableProperty1(reference: MutablePropertyReference1) = factory.mutableProperty1(reference)

    fun mutableProperty2(reference: MutablePropertyReference2) = factory.mutableProperty2(reference)

    /**
     * Builds a type from classOf's result with an empty argument list and true as the third
     * argument.
     */
    fun kotlinPackage(c: Class<*>) = factory.typeOf(classOf(c), Collections.emptyList(), true)

    fun property0(reference: PropertyReference0) = factory.property0(reference)

    fun property1(reference: PropertyReference1) = factory.property1(reference)

    fun property2(reference: PropertyReference2) = factory.property2(reference)

    /**
     * renderType and renderLambda both go through renderLambdaToString and differ only in the
     * parameter type they accept.
     */
    fun renderType(type: FunctionBase<*>) = factory.renderLambdaToString(type)

    fun renderLambda(lambda: Lambda<*>) = factory.renderLambdaToString(lambda)
}
