/*
 * Resolves the per-user folders and files for app data, chosen by OS name: the roaming app data
 * folder on Windows, Application Support on macOS, and the XDG config folder (or ~/.config)
 * elsewhere.
 */
package com.dralavia.desktop

import java.io.File

object AppPaths {
    private val os = System.getProperty("os.name").lowercase()
    fun isWindows() = os.contains("win")
    fun isMac() = os.contains("mac")

    val dataDir: File by lazy {
        val home = System.getProperty("user.home")
        val base = when {
            isWindows() -> File(System.getenv("APPDATA") ?: "$home\\AppData\\Roaming")
            isMac() -> File(home, "Library/Application Support")
            else -> File(System.getenv("XDG_CONFIG_HOME") ?: "$home/.config")
        }
        val name = when {
            isWindows() -> "DralaViaDesk"
            isMac() -> "DralaViaDesk"
            else -> "torrentxdesk"
        }
        val dir = File(base, name)
        // Migration from the old `DralaVia` folder name.
        val oldName = if (isWindows() || isMac()) "DralaVia" else "dralavia"
        val old = File(base, oldName)
        // The rename runs only when the new folder is absent, so existing data is not overwritten.
        // A failed rename is ignored, and mkdirs then creates an empty folder.
        if (!dir.exists() && old.isDirectory) old.renameTo(dir)
        dir.apply { mkdirs() }
    }

    val resumeDir: File by lazy { File(dataDir, "resume").apply { mkdirs() } }

    /**
     * These getters build a new File on each access and create nothing on disk.
     */
    val sessionStateFile: File get() = File(dataDir, "session.state")

    val settingsFile: File get() = File(dataDir, "settings.properties")
    val logFile: File get() = File(dataDir, "torrentxdesk.log")

    val defaultDownloadDir: File by lazy {
        File(File(System.getProperty("user.home"), "Downloads"), "DralaViaDesk")
    }
}
