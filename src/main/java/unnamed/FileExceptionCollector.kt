package unnamed

import java.nio.file.FileSystemException
import java.nio.file.Path

/**
 * Exception collector for tree walking
 */
class FileExceptionCollector(private val maxSize: Int = 64) {
    val exceptions = mutableListOf<Exception>()
    var currentPath: Path? = null

    var exceptionCount: Int = 0
        private set

    /**
     * Adds an exception to the collection. If *maxSize* exceptions have already
     * been collected in this instance, the exception is not stored but the total
     * count is incremented.
     */
    fun addException(exception: Exception) {
        // The count grows even once the list is full. With maxSize 64 and 70 failures, 64 are
        // stored and exceptionCount is 70.
        exceptionCount++
        exceptions.apply {
            if (size < maxSize) {
                add(
                    when (val path = currentPath) {
                        null -> exception
                        else -> {
                            PathApiCompat.ensureAvailable()
                            // When a path is known, the stored exception names that path and keeps
                            // the original as its cause.
                            FileSystemExceptionFactory.create(path.toString()).initCause(exception) as FileSystemException
                        }
                    }
                )
            }
        }
    }

    fun enterDirectory(name: Path) {
        // While currentPath is null it stays null, so entering a directory has no effect.
        currentPath = currentPath?.resolve(name)
    }

    fun exitDirectory(name: Path) {
        // The name must match the last directory entered. A null currentPath also fails, because
        // name is non-null.
        require(name == currentPath?.fileName)
        currentPath = currentPath?.parent
    }
}
