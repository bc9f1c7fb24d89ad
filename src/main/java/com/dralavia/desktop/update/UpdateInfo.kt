package com.dralavia.desktop.update

import com.google.gson.annotations.SerializedName
import com.dralavia.desktop.AppInfo

/** Metadata for one release offered as an update. */
data class UpdateInfo(
  val version: String = "",
  val url: String = "",
  /** MSI installer for this release, or null when none is offered. */
  @SerializedName("msiUrl") val msiUrl: String? = null,
  /** SHA-256 checksum of the file at [url], or null when unknown. */
  val sha256: String? = null,
  val size: Long = 0,
  val notes: String? = null,
  val minVersion: String? = null,
) {
  /** True if this build is older than [minVersion], forcing an update. */
  val isMandatory: Boolean
    get() {
      // A release without minVersion is never mandatory, whatever version is installed.
      val min = minVersion ?: return false
      // Mandatory only when the current build sorts strictly below minVersion; a build equal to it
      // is not forced.
      return Updater.compare(AppInfo.currentVersionForUpdates, min) < 0
    }
}
