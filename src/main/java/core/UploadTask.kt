package core

/**
 * One upload: the byte range [fileOffset, fileOffset + byteLength) of filePath, sent to url.
 */
class UploadTask(
  val taskId: String,
  val filePath: String,
  val fileOffset: Long,
  val byteLength: Long,
  val url: String,
  val method: String,
  val headers: Map<String, String>,
)
