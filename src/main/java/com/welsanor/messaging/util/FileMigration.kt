/*
 * Moves media from an older root directory into the directories FileUtils now provides, once per
 * install as tracked by a SharedPreferences flag. migrateFiles checks the flag and that the old
 * root exists. It then launches an IO coroutine that waits five seconds, moves each of five media
 * folders whose path depends on DeviceFeatures.isUChat, and sets the flag to false.
 * moveDirectoryContents does the copying, deleting and cleanup for each folder.
 */
package com.welsanor.messaging.util

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.DeviceFeatures
import unnamed.FileUtils
import unnamed.Logger2

object FileMigration {
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.IO + job)


    @JvmStatic
    fun migrateFiles(context: Context) {
        val sharedPreferences = context.getSharedPreferences("com.welsanor.messaging.file.migration", Context.MODE_PRIVATE)
        // The default is true, so a missing flag counts as not yet migrated; the flag flips only
        // after the coroutine has finished every move.
        val appIsNotMigrated = sharedPreferences.getBoolean("com.welsanor.messaging.util.FileMigration.KEY", true)
        val oldDirectory = File(FileUtils.getRootDirectory())

        if (appIsNotMigrated && oldDirectory.exists()) {
            Logger2.log("Starting file migration")
            scope.launch {
                delay(5000)
                // On UChat both sent and received name "UChat Files", so the sent move empties and
                // deletes that folder, and the received check then finds nothing and skips it.
                val fileSentDir = File("$oldDirectory/Media/${if(DeviceFeatures.isUChat()) "UChat Files" else "Files/Sent"}")
                val fileReceivedDir = File("$oldDirectory/Media/${if(!DeviceFeatures.isUChat()) "Files/Received" else "UChat Files"}")
                val imagesDir = File("$oldDirectory/Media/${if(DeviceFeatures.isUChat()) "UChat Images" else "Images"}")
                val videosDir = File("$oldDirectory/Media/${if(DeviceFeatures.isUChat()) "UChat Videos" else "Videos"}")
                val voiceClipDir = File("$oldDirectory/Media/${if(DeviceFeatures.isUChat()) "UChat Voice Clip" else "Voice Clip"}")

                if (fileSentDir.exists()) {
                    Logger2.log("***old files sent dir exists***")
                    val newDir = FileUtils.getOutgoingDirectory()
                    moveDirectoryContents(fileSentDir, newDir)
                }

                if (fileReceivedDir.exists()) {
                    Logger2.log("***old files received dir exists***")
                    val newDir = FileUtils.getIncomingDirectory()
                    moveDirectoryContents(fileReceivedDir, newDir)
                }

                if (imagesDir.exists()) {
                    Logger2.log("***old images dir exists***")
                    val newDir = FileUtils.getImageDirectory()
                    moveDirectoryContents(imagesDir, newDir)
                }

                if (videosDir.exists()) {
                    Logger2.log("***old videos dir exists***")
                    val newDir = FileUtils.getVideoDirectory()
                    moveDirectoryContents(videosDir, newDir)
                }

                if (voiceClipDir.exists()) {
                    Logger2.log("***old voice clip dir exists***")
                    val newDir = FileUtils.getAudioDirectory()
                    moveDirectoryContents(voiceClipDir, newDir)
                }
                sharedPreferences.edit().putBoolean("com.welsanor.messaging.util.FileMigration.KEY", false).apply()
            }
            // Runs as soon as the coroutine is launched, not after it. File.delete removes a
            // directory only when it is empty and otherwise returns false, leaving it in place.
            oldDirectory.delete()
        } else {
            Logger2.log("Already migrated or old dir doesn't exist. Ignoring migration attempt")
        }
    }

    fun moveDirectoryContents(sourceDirectory: File, targetDirectory: File) {
        // listFiles returns null when the source is not a readable directory, and in that case
        // nothing is copied or deleted.
        val listOfFiles = sourceDirectory.listFiles()
        val destinationPath = targetDirectory.path

        listOfFiles?.let {
            Logger2.log("Count = ${listOfFiles.size}")
            sourceDirectory.listFiles()?.forEach {
                val newPath = File("$destinationPath/${it.name}")
                // Each entry is copied to the same name under the target and then deleted, so a
                // source file is removed only after its copy call returns.
                FileUtils.copy(it, newPath)
                Logger2.log("${it.path}, new file = ${newPath.path}")
                it.delete()
            }
            // Removes whatever is left under the source, including subdirectories, and then the
            // source folder itself.
            sourceDirectory.deleteRecursively()
        }
    }
}
