package com.dralavia.desktop.update

/** Update lifecycle. */
sealed class UpdateState {
  /** Nothing checked yet. */
  object Idle : UpdateState()

  /** A check is in flight. */
  object Checking : UpdateState()

  /** The installed build is at or ahead of the latest release. */
  object UpToDate : UpdateState()

  /** A newer version exists. [info] carries the download URL, SHA-256 and `minVersion`. */
  data class Available(val info: UpdateInfo) : UpdateState()

  /** Downloading the update; [progress] tells how far the download has got. */
  data class Downloading(val info: UpdateInfo, val progress: Float) : UpdateState()

  /**
   * A failed step carries [message]; [info] is nullable, so a failure can be reported even when no
   * release is known.
   */
  data class Failed(val message: String, val info: UpdateInfo?) : UpdateState()
}
