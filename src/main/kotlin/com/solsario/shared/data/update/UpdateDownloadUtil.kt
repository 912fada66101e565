/*
 * Streams an update artifact from one HTTP GET into a file, reports fractional progress, then
 * checks the length and an optional SHA-256 before returning the file. download runs the whole
 * flow: status check, copy loop, truncation check, then verifyChecksumOrFail, which reads the
 * written file again to hash it. Failures come back as Result.failure with the destination file
 * deleted. Cancellation is the exception: it is rethrown after cleanup.
 */
package com.solsario.shared.data.update

import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.utils.io.readAvailable

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException

import org.slf4j.LoggerFactory

/**
 * Shared HTTP download utility for update artifacts.
 * Handles streaming download with progress callback and SHA-256 verification.
 */
object UpdateDownloadUtil {

    private val log = LoggerFactory.getLogger("UpdateDownloadUtil")
    private const val HTTP_ERROR_THRESHOLD = 400

    /**
     * Stream a file from [url] to [dest], reporting progress 0..1 when the content length is known.
     * If [expectedSha256] is non-null and non-blank, the download is verified.
     * Uses a single GET request via [HttpClient.prepareGet].
     */
    suspend fun download(
        client: HttpClient,
        url: String,
        dest: File,
        expectedSha256: String?,
        onProgress: (Float) -> Unit,
    ): Result<File> {
        return try {
            client.prepareGet { url(url) }.execute { response ->
                val httpStatus = response.status.value
                // Any status of 400 or above is thrown here, so the catch below deletes dest and
                // wraps the error; every lower status falls through and its body is written to
                // dest.
                if (httpStatus >= HTTP_ERROR_THRESHOLD) {
                    throw IOException("HTTP error $httpStatus")
                }

                val channel = response.bodyAsChannel()
                // A missing or non-numeric Content-Length becomes null, which turns off both
                // progress reporting and the truncation check below.
                val contentLength = response.headers[HttpHeaders.ContentLength]?.toLongOrNull()

                var bytesRead = 0L
                dest.outputStream().buffered().use { out ->
                    val buffer = ByteArray(8192)
                    while (!channel.isClosedForRead) {
                        val read = channel.readAvailable(buffer, 0, buffer.size)
                        // A non-positive read count ends the copy, as does a channel closed for
                        // reading.
                        if (read <= 0) break
                        out.write(buffer, 0, read)
                        bytesRead += read
                        if (contentLength != null) {
                            // Progress is reported after each chunk; for example, 4096 of 8192
                            // bytes reports 0.5.
                            onProgress(bytesRead.toFloat() / contentLength)
                        }
                    }
                }

                // Verify we got everything before checksum check
                if (contentLength != null && bytesRead < contentLength) {
                    // The partial file is removed so a short download is never left at dest; this
                    // failure is returned rather than thrown, so the catch block does not log it.
                    dest.delete()
                    return@execute Result.failure(
                        IOException("Download truncated: expected $contentLength bytes but got $bytesRead"),
                    )
                }

                // SHA-256 verification if checksum provided
                val checksumErr = verifyChecksumOrFail(dest, expectedSha256)
                if (checksumErr != null) return@execute checksumErr

                log.info(
                    "Downloaded {} ({} bytes)" + (if (expectedSha256.isNullOrBlank()) "" else " — SHA-256 verified"),
                    dest.name,
                    bytesRead,
                )
                Result.success(dest)
            }
        } catch (e: Exception) {
            log.warn("Download failed: {}", e.message)
            if (dest.exists()) dest.delete()
            // Cleanup runs first, then cancellation is rethrown so coroutine cancellation
            // propagates instead of becoming a failed Result.
            if (e is CancellationException) throw e
            Result.failure(e)
        }
    }

    private fun verifyChecksumOrFail(
        dest: File,
        expectedSha256: String?,
    ): Result<File>? {
        // Null or blank means no verification; a null return means no error, and download goes on
        // to success.
        if (expectedSha256 == null || expectedSha256.isBlank()) return null

        val digest = MessageDigest.getInstance("SHA-256")
        dest.inputStream().buffered().use { input ->
            val buf = ByteArray(8192)
            var n: Int
            while (input.read(buf).also { n = it } >= 0) {
                if (n > 0) digest.update(buf, 0, n)
            }
        }
        // Each digest byte becomes two lowercase hex digits, 64 characters in all; the expected
        // value is lowercased, so an uppercase checksum still matches.
        val actualHex = digest.digest().joinToString("") { "%02x".format(it) }
        if (actualHex != expectedSha256.lowercase()) {
            // On a mismatch the file is deleted before the failure is returned, so unverified
            // content is not kept.
            dest.delete()
            return Result.failure(
                IllegalStateException("Checksum mismatch: expected $expectedSha256, got $actualHex"),
            )
        }
        return null
    }
}
