package se.synenia.media.reader.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import se.synenia.domain.model.IssueIdentifier
import se.synenia.domain.model.IssueMedia
import se.synenia.domain.model.Media
import se.synenia.media.reader.job.DownloadIssueMediaJob
import java.io.File
import java.io.FileOutputStream

/**
 * Thumbnails of an issue's media: downloaded ones (named by thumbnail id) and ones scaled here from
 * a media image on the device (named by media id and width), in the issue's thumbnail directory.
 */
object MediaThumbnailUtil {
    /** The downloaded thumbnail, else one scaled from the media image to the width; "" when neither can be had. */
    fun findPathForExistingOrGeneratedThumbnail(issueIdentifier: IssueIdentifier, media: Media, width: Int): String {
        getExistingThumbnailPath(issueIdentifier, media).takeIf { File(it).exists() }?.let { return it }
        val generated = File(StorageUtils.getThumbnailDir(issueIdentifier), "${media.id}_$width")
        if (generated.exists()) return generated.path
        val image = File(StorageUtils.getMediaDir(issueIdentifier), media.id)
        if (!image.exists() || width <= 0) return ""
        val bitmap = BitmapFactory.decodeFile(image.path, BitmapUtils.createScaledOptions(image.path, width, 1)) ?: return ""
        val scaled = Bitmap.createScaledBitmap(bitmap, width, maxOf(1, bitmap.height * width / bitmap.width), true)
        generated.parentFile?.mkdirs()
        FileOutputStream(generated).use { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        return generated.path
    }

    /** Where the media's downloaded thumbnail is kept. */
    fun getExistingThumbnailPath(issueIdentifier: IssueIdentifier, media: Media): String =
        File(StorageUtils.getThumbnailDir(issueIdentifier), media.thumbnailId ?: media.id).path

    /** A job that downloads the media's thumbnail, then calls onDone with the media and whether it succeeded. */
    fun createDownloadJobForMediaThumbnail(
        issueIdentifier: IssueIdentifier,
        media: Media,
        width: Int,
        onDone: (Media, Boolean) -> Unit,
    ) = DownloadIssueMediaJob(
        issueIdentifier.titleId, width, false, listOf(IssueMedia(issueIdentifier, media)),
        object : DownloadIssueMediaJob.Adapter {
            override fun onMediaDownloaded(media: Media) = Unit

            override fun onMediaCompleted(media: Media, success: Boolean) = onDone(media, success)

            override fun onJobFinished() = Unit

            override fun getTargetPathForSavingFile() = StorageUtils.getThumbnailDir(issueIdentifier)
        },
        true,
    )
}
