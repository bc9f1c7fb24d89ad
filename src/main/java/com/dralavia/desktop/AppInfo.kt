package com.dralavia.desktop

object AppInfo {
    const val NAME = "DralaViaDesk"
    /**
     * The updater compares against this when the override variable is unset.
     */
    const val VERSION = "1.0.6"
    const val MAKER = "Examplesoft"

    // Release page and the update manifest attached to the latest release.
    const val RELEASES_REPO = "example-dev/DralaViaDesk"
    /**
     * Both URLs come from RELEASES_REPO, so changing it moves the page and the manifest together.
     */
    const val RELEASES_PAGE = "https://github.com/$RELEASES_REPO/releases/latest"
    const val LATEST_JSON_URL = "https://github.com/$RELEASES_REPO/releases/latest/download/latest.json"

    /** The version the updater compares against; TORRENTXDESK_FAKE_VERSION overrides it. */
    val currentVersionForUpdates: String = System.getenv("TORRENTXDESK_FAKE_VERSION") ?: VERSION

    /** True in store builds. */
    fun isStoreBuild(): Boolean = System.getProperty("torrentxdesk.store") == "true"
}
