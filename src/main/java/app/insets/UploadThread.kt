/*
 * Runs one upload job on its own thread. It opens an HTTP connection, skips to the task's file
 * offset and streams exactly byteLength bytes, posting progress, completed, cancelled or failed
 * events to EventChannelHandler. The volatile fields cancelled and cancelReason are checked before
 * each read, so another thread can stop the copy. On every outcome, the finally block drops the
 * job from SpikeUidtService.jobs and from the stored job list under JobStore.LOCK.
 */
package app.insets

import android.app.job.JobParameters

import com.example.takvot.SpikeUidtService

import core.UploadTask

import storage.JobStore

import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Streams the selected byte range of a file directly to the upload URL.
 */
internal class UploadThread(
  val service: SpikeUidtService,
  val params: JobParameters,
  val task: UploadTask,
) : Thread("spike-uidt-${params.jobId}") {

  @JvmField @Volatile var connection: HttpURLConnection? = null
  @Volatile var cancelled = false
  @JvmField @Volatile var cancelReason: String? = null

  override fun run() {
    var bytesSent = 0L
    var lastProgressAt = 0L
    try {
      val conn = URL(task.url).openConnection() as HttpURLConnection
      connection = conn
      conn.connectTimeout = 15_000
      conn.readTimeout = 60_000
      conn.doOutput = true
      conn.useCaches = false
      // HttpURLConnection doesn't accept PATCH, so send POST and pass PATCH
      // through the method override header.
      if (task.method == "PATCH") {
        conn.requestMethod = "POST"
        conn.setRequestProperty("X-HTTP-Method-Override", "PATCH")
      } else {
        conn.requestMethod = task.method
      }
      // Fixed-length streaming avoids buffering the whole body in memory.
      conn.setFixedLengthStreamingMode(task.byteLength)
      for ((name, value) in task.headers) conn.setRequestProperty(name, value)

      FileInputStream(task.filePath).use { input ->
        var toSkip = task.fileOffset
        // skip may move fewer bytes than asked, so it loops. A zero or negative return means the
        // file ended before the offset, which is raised as EOFException.
        while (toSkip > 0) {
          val skipped = input.skip(toSkip)
          if (skipped <= 0L) throw java.io.EOFException()
          toSkip -= skipped
        }
        conn.outputStream.use { output ->
          val buffer = ByteArray(64 * 1024)
          var remaining = task.byteLength
          while (remaining > 0) {
            if (cancelled || cancelReason != null) throw java.io.InterruptedIOException()
            // Each read is capped at the smaller of 64 KiB and remaining, so no more than
            // byteLength bytes reach the fixed-length body. For example, 100,000 bytes remaining
            // gives a 65,536-byte read and then a 34,464-byte read.
            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
            if (read < 0) throw java.io.EOFException()
            output.write(buffer, 0, read)
            bytesSent += read
            remaining -= read
            // Progress is posted roughly every 256 KiB, which is every fourth full 64 KiB buffer.
            if (bytesSent - lastProgressAt >= 256 * 1024) {
              sendEvent(this, "progress", bytesSent)
              lastProgressAt = bytesSent
            }
          }
        }
      }

      // responseCode blocks until the server answers the completed body.
      val status = conn.responseCode
      val responseHeaders = mutableMapOf<String, String>()
      conn.getHeaderField("Upload-Offset")?.let { responseHeaders["upload-offset"] = it }
      // Read the response body to the end; its content is discarded.
      (if (status >= 400) conn.errorStream else conn.inputStream)?.use { response ->
        val drain = ByteArray(4 * 1024)
        while (response.read(drain) >= 0) {
        }
      }
      sendEvent(this, "completed", bytesSent, status, responseHeaders)
    } catch (error: Exception) {
      // Only the cancelled flag yields a cancelled event. A cancelReason set without cancelled is
      // reported as failed, carrying that reason.
      if (cancelled) {
        sendEvent(this, "cancelled", bytesSent)
      } else {
        // Prefer the stop reason that was set over the exception's class name.
        sendEvent(this, "failed", bytesSent, reason = cancelReason ?: error.javaClass.simpleName)
      }
    } finally {
      connection?.disconnect()
      SpikeUidtService.jobs.remove(params.jobId)
      val context = service.applicationContext
      // The job file is read, edited and written back under the lock. It is written only when the
      // task id was actually present.
      synchronized(JobStore.LOCK) {
        val state = JobStore.readJobs(context)
        val tasks = state.optJSONObject("jobs")
        if (tasks?.remove(task.taskId) != null) {
          state.put("jobs", tasks)
          JobStore.writeJobs(context, state)
        }
      }
      // Only report completion to the scheduler when no stop reason was set.
      if (cancelReason == null) service.jobFinished(params, false)
    }
  }

  companion object {
    private fun sendEvent(
      thread: UploadThread,
      type: String,
      bytesSent: Long,
      httpStatus: Int? = null,
      headers: Map<String, String> = emptyMap(),
      reason: String? = null,
    ) {
      val event = mapOf<String, Any?>(
        "taskId" to thread.task.taskId,
        "type" to type,
        "bytesSent" to bytesSent,
        "httpStatus" to httpStatus,
        "headers" to headers,
        "reason" to reason,
      )
      // The event is handed to the handler's thread instead of being emitted from this upload
      // thread.
      EventChannelHandler.handler.post { EventChannelHandler.sendEvent(event) }
    }
  }
}
