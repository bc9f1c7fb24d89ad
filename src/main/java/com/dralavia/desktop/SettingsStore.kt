/*
 * Keeps the app's settings in a StateFlow and mirrors them to a Java properties file. The file is
 * read once, when the store is built. Each field falls back to its AppSettings default when its
 * key is missing or cannot be parsed, and an unreadable file yields all defaults. Every update
 * publishes the new value first, then rewrites all keys through a temporary file.
 */
package com.dralavia.desktop

import java.io.File
import java.util.Properties
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 设置存取（java.util.Properties）。
 */
class SettingsStore(private val file: File = AppPaths.settingsFile) {

    /**
     * load() runs during construction, so the flow starts with the file's contents, or with
     * defaults if there is no file.
     */
    private val _state = MutableStateFlow(load())
    val state: StateFlow<AppSettings> = _state.asStateFlow()

    /**
     * Observers see the new value before the file is written; saving runs on the caller's thread.
     */
    fun update(transform: (AppSettings) -> AppSettings) {
        val next = transform(_state.value)
        _state.value = next
        save(next)
    }

    val current: AppSettings get() = _state.value

    private fun load(): AppSettings {
        val d = AppSettings()
        if (!file.exists()) return d
        val p = Properties()
        // The return inside onFailure leaves load() itself, so a read error gives plain defaults.
        runCatching { file.inputStream().use { p.load(it) } }.onFailure { return d }
        fun s(k: String, def: String) = p.getProperty(k) ?: def
        fun i(k: String, def: Int) = p.getProperty(k)?.toIntOrNull() ?: def
        // Only exactly "true" or "false" parse, so a stored "TRUE" or "yes" falls back to the
        // default.
        fun b(k: String, def: Boolean) = p.getProperty(k)?.toBooleanStrictOrNull() ?: def
        fun f(k: String, def: Float) = p.getProperty(k)?.toFloatOrNull() ?: def
        return AppSettings(
            downloadDir = s("downloadDir", d.downloadDir),
            downloadLimitKb = i("downloadLimitKb", d.downloadLimitKb),
            uploadLimitKb = i("uploadLimitKb", d.uploadLimitKb),
            listenPort = i("listenPort", d.listenPort),
            maxActiveDownloads = i("maxActiveDownloads", d.maxActiveDownloads),
            maxActiveSeeds = i("maxActiveSeeds", d.maxActiveSeeds),
            maxConnections = i("maxConnections", d.maxConnections),
            upnp = b("upnp", d.upnp),
            dht = b("dht", d.dht),
            lsd = b("lsd", d.lsd),
            encryption = runCatching {
                // valueOf throws on an unknown name, for example a lowercase "dark", and
                // getOrDefault then keeps the default mode.
                EncryptionMode.valueOf(s("encryption", d.encryption.name))
            }.getOrDefault(d.encryption),
            theme = runCatching {
                ThemeMode.valueOf(s("theme", d.theme.name))
            }.getOrDefault(d.theme),
            closeToTray = b("closeToTray", d.closeToTray),
            closeAsked = b("closeAsked", d.closeAsked),
            notifyOnComplete = b("notifyOnComplete", d.notifyOnComplete),
            askWhereToSave = b("askWhereToSave", d.askWhereToSave),
            sequentialByDefault = b("sequentialByDefault", d.sequentialByDefault),
            watchClipboard = b("watchClipboard", d.watchClipboard),
            seedRatioLimit = f("seedRatioLimit", d.seedRatioLimit),
            autoCheckUpdates = b("autoCheckUpdates", d.autoCheckUpdates),
            skippedVersion = s("skippedVersion", d.skippedVersion),
            magnetPromptShown = b("magnetPromptShown", d.magnetPromptShown),
        )
    }

    private fun save(s: AppSettings) {
        val p = Properties()
        p["downloadDir"] = s.downloadDir
        p["downloadLimitKb"] = s.downloadLimitKb.toString()
        p["uploadLimitKb"] = s.uploadLimitKb.toString()
        p["listenPort"] = s.listenPort.toString()
        p["maxActiveDownloads"] = s.maxActiveDownloads.toString()
        p["maxActiveSeeds"] = s.maxActiveSeeds.toString()
        p["maxConnections"] = s.maxConnections.toString()
        p["upnp"] = s.upnp.toString()
        p["dht"] = s.dht.toString()
        p["lsd"] = s.lsd.toString()
        p["encryption"] = s.encryption.name
        p["theme"] = s.theme.name
        p["closeToTray"] = s.closeToTray.toString()
        p["closeAsked"] = s.closeAsked.toString()
        p["notifyOnComplete"] = s.notifyOnComplete.toString()
        p["askWhereToSave"] = s.askWhereToSave.toString()
        p["sequentialByDefault"] = s.sequentialByDefault.toString()
        p["watchClipboard"] = s.watchClipboard.toString()
        p["seedRatioLimit"] = s.seedRatioLimit.toString()
        p["autoCheckUpdates"] = s.autoCheckUpdates.toString()
        p["skippedVersion"] = s.skippedVersion
        p["magnetPromptShown"] = s.magnetPromptShown.toString()
        // Any exception while writing or renaming is caught and dropped, so update() never throws
        // from saving.
        runCatching {
            // Writing to a sibling ".tmp" first means a failed write leaves the existing settings
            // file untouched.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.outputStream().use { p.store(it, "DralaViaDesk settings") }
            // If the rename fails, for example because the target already exists on some
            // platforms, the old file is deleted and the rename is tried again.
            if (!tmp.renameTo(file)) {
                file.delete(); tmp.renameTo(file)
            }
        }
    }
}
