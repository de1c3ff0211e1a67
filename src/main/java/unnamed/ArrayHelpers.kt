package unnamed

object ArrayHelpers {
    /**
     * Creates a new array of the same type as the [reference] array, with the specified [size].
     *
     * @param T The type of elements in the array. This type is automatically inferred from the [reference] array.
     * @param reference An existing array from which the new array will inherit its type. The content of the [reference] array is not copied to the new array.
     * @param size The size of the new array.
     * @return A new array of the same type as [reference], with the specified [size].
     * @throws NegativeArraySizeException If the [size] is negative.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    @JvmName("newTypedArray")
    fun <T> newTypedArray(reference: Array<T>, size: Int): Array<T> {
        // The component type is read at run time, so a String array reference yields a String
        // array, not an Object array. All elements start as null.
        return java.lang.reflect.Array.newInstance(reference.javaClass.componentType, size) as Array<T>
    }

    @JvmStatic
    fun checkToIndex(toIndex: Int, size: Int) {
        // Only the upper bound is checked. toIndex equal to size is allowed as an exclusive end.
        if (toIndex > size) throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
    }
}
