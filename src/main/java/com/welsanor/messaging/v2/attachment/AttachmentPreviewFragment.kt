/*
 * Shows one message attachment. Images are decoded into a zoomable view, while other files show an
 * icon and an open button. newInstance packs the message and the FileProvider authority into
 * arguments, and onActivityCreated reads them back. The button's handler resolves the file under a
 * directory chosen by file type and message direction, and checks that the path stays inside that
 * directory. It then hands a content URI to a viewer app, and any failure on that path ends in one
 * toast.
 */
package com.welsanor.messaging.v2.attachment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.MessageDetails
import com.github.chrisbanes.photoview.PhotoView
import java.io.File
import unnamed.FileUtils
import unnamed.BitmapDecoder
import unnamed.FileIconResolver

/**
 * Shows the preview of the message attachment
 */
class AttachmentPreviewFragment : Fragment(R.layout.fragment_attachment_preview) {

    /**
     * Nullable because it can only be looked up once the fragment's view exists.
     */
    private var photoView: PhotoView? = null

    /**
     * Assigned before the attachment null check, so openAttachment can read it even for messages
     * without an attachment.
     */
    private lateinit var messageWithAttachment: MessageDetails

    private lateinit var fileProviderPackage: String

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        photoView = view?.findViewById(R.id.photo_view)
        val btView = view?.findViewById<Button>(R.id.bt_view)

        fileProviderPackage = arguments?.getString("extra_file_provider_package").toString()

        // A missing argument makes this cast throw, because the target type is non-null.
        messageWithAttachment = arguments?.getSerializable("extra_attachment_info") as MessageDetails
        // Without an attachment, both views keep their layout defaults.
        val attachment = messageWithAttachment.attachment ?: return

        if (attachment.isImage) {
            photoView?.setZoomable(true)
            // The incoming flag decides which directory getFile reads from.
            photoView?.setImageBitmap(BitmapDecoder.openBitmap(attachment.getFile(messageWithAttachment.message.isIncoming)))
            photoView?.setImageDrawable(photoView?.drawable)

            btView?.visibility = View.GONE
        } else {
            photoView?.setZoomable(false)
            photoView?.setImageResource(FileIconResolver.getFileIcon(attachment.name))

            btView?.apply {
                visibility = View.VISIBLE
                // The open button is only wired for non-image files, since images are already
                // shown inline.
                setOnClickListener { onOpenClicked(it) }
            }
        }
    }

    private fun onOpenClicked(view: View) {
        openAttachment(fileProviderPackage)
    }

    private fun openAttachment(fileProviderAuthority: String) {

        val attachment = messageWithAttachment.attachment
        val fileName = attachment?.name

        // file type 1 is read from the cache directory
        val dirType =
            if (FileUtils.getFileType(fileName) == 1)
                FileUtils.getCacheDirectory()
            else {
                if (messageWithAttachment.message.isIncoming) {
                    FileUtils.getIncomingDirectory()
                } else {
                    FileUtils.getOutgoingDirectory()
                }
            }

        // The raw attachment name is joined to the directory, so a name containing ".." can
        // resolve outside it; the check below catches that.
        val receivedFilePath = File(dirType, fileName)

        try {
            // require throws IllegalArgumentException, which the catch below turns into the same
            // toast shown when no viewer exists. For example, with directory /d/cache and name
            // "../x", the canonical path /d/x does not start with "/d/cache/".
            require(isWithinDirectory(File(dirType, ""), receivedFilePath))
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(
                FileProvider.getUriForFile(requireActivity(), fileProviderAuthority, receivedFilePath),
                FileUtils.getMimeType(receivedFilePath)
            )
            intent.addFlags(
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            requireActivity().startActivity(intent)
        } catch (e: Throwable) {
            // Catches every failure on the open path, including a missing viewer activity and a
            // URI outside the provider's configured paths.
            Toast.makeText(requireActivity(), requireActivity().getString(R.string.no_compatible_viewer), Toast.LENGTH_SHORT).show()
        }

    }

    private fun isWithinDirectory(directory: File, file: File): Boolean {
        // The trailing separator makes a sibling such as /d/cache2/x fail the prefix test against
        // /d/cache.
        val basePath = directory.canonicalFile.path.trimEnd(File.separatorChar) + File.separator
        return file.canonicalFile.path.startsWith(basePath)
    }

    companion object {
        /**
         * These keys must match the ones onActivityCreated reads.
         */
        fun newInstance(details: MessageDetails?, fileProviderPackage: String): Fragment {
            val fragment = AttachmentPreviewFragment()

            val args = Bundle()
            args.putSerializable("extra_attachment_info", details)
            args.putString("extra_file_provider_package", fileProviderPackage)
            fragment.arguments = args

            return fragment
        }
    }
}
