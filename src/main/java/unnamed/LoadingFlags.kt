package unnamed

/**
 * The set of [BitFlag]s that are on, as one Int: 0 when none is set. Adding a flag that is
 * already set, or removing one that is not, changes nothing.
 */
class LoadingFlags {
    private var flags: Int = 0

    fun add(flag: BitFlag) {
        flags = flags or flag.value()
    }

    fun remove(flag: BitFlag) {
        flags = flags and flag.value().inv()
    }

    fun get(): Int = flags
}
