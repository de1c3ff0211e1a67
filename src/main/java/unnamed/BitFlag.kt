package unnamed

/**
 * One bit of a flag set, e.g. BitFlag(4) is the third bit; see [LoadingFlags].
 */
class BitFlag(private val bit: Int) {
    fun value(): Int = bit
}
