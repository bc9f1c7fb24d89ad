package com.dralavia.desktop.platform

import com.dralavia.desktop.AppInfo
import com.dralavia.desktop.AppPaths
import com.dralavia.desktop.util.Log
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter
import java.net.URI

/**
 * Native desktop glue. Windows uses cmd/explorer/reg, Linux uses xdg tooling,
 * and macOS uses `open` and the AWT Desktop APIs.
 */
object Platform {

    /**
     * Runs on first use of Platform. If the system look and feel fails, the default stays in
     * place.
     */
    init {
        runCatching {
            javax.swing.UIManager.setLookAndFeel(
                javax.swing.UIManager.getSystemLookAndFeelClassName(),
            )
        }
    }

    /**
     * Any OS that is neither Windows nor macOS is handled as Linux.
     */
    private val isLinux = !AppPaths.isWindows() && !AppPaths.isMac()

    /** Open a target with xdg-open; false if the process could not be started. */
    private fun xdgOpen(target: String): Boolean = runCatching {
        ProcessBuilder("xdg-open", target).start(); true
    }.getOrDefault(false)

    fun openFile(file: File): Boolean = try {
        if (file.exists()) {
            when {
                AppPaths.isWindows() ->
                    ProcessBuilder("cmd", "/c", "start", "\"\"", file.absolutePath).start()
                // On Linux try xdg-open first, falling back to Desktop.open.
                isLinux -> if (!xdgOpen(file.absolutePath)) Desktop.getDesktop().open(file)
                else -> Desktop.getDesktop().open(file)
            }
            true
        } else false
    } catch (e: Throwable) {
        Log.e("openFile failed", e)
        false
    }

    fun revealInFolder(file: File): Boolean = try {
        when {
            AppPaths.isWindows() && file.exists() ->
                ProcessBuilder("explorer.exe", "/select,", file.absolutePath).start()
            AppPaths.isMac() && file.exists() ->
                ProcessBuilder("open", "-R", file.absolutePath).start()
            else -> {
                // A relative name without a parent falls back to the file itself.
                val dir = if (file.isDirectory) file else (file.parentFile ?: file)
                if (dir.exists()) {
                    // On Linux try xdg-open first, falling back to Desktop.open.
                    if (isLinux) { if (!xdgOpen(dir.absolutePath)) Desktop.getDesktop().open(dir) }
                    else Desktop.getDesktop().open(dir)
                } else return false
            }
        }
        true
    } catch (e: Throwable) {
        Log.e("reveal failed", e)
        false
    }

    /**
     * Open an http(s) URL. On Linux xdg-open is tried first; Desktop.browse is
     * used when that is not possible.
     */
    fun openUrl(url: String): Result<Unit> = runCatching {
        if (isLinux) {
            if (xdgOpen(url)) return@runCatching
        }
        // A malformed URL throws here and ends up in the failed Result.
        Desktop.getDesktop().browse(URI(url))
    }

    /** Copy text to the system clipboard. */
    fun copyToClipboard(text: String): Result<Unit> = runCatching {
        java.awt.Toolkit.getDefaultToolkit().systemClipboard
            .setContents(java.awt.datatransfer.StringSelection(text), null)
    }

    /** Read plain text from the system clipboard, or null if unavailable. */
    fun clipboardText(): String? = runCatching {
        val cb = java.awt.Toolkit.getDefaultToolkit().systemClipboard
        if (cb.isDataFlavorAvailable(
                java.awt.datatransfer.DataFlavor.stringFlavor)) {
            // Non-string clipboard data yields null instead of throwing.
            cb.getData(java.awt.datatransfer.DataFlavor.stringFlavor) as? String
        } else null
    }.getOrNull()

    fun chooseTorrentFiles(parent: Frame?): List<File> {
        val dialog = FileDialog(parent, "Open torrent file", FileDialog.LOAD).apply {
            isMultipleMode = true
            filenameFilter = FilenameFilter { _, name -> name.endsWith(".torrent", true) }
            // Windows dialogs do not apply FilenameFilter, so a wildcard file name filters there
            // instead.
            if (AppPaths.isWindows()) file = "*.torrent"
        }
        dialog.isVisible = true
        // A cancelled dialog gives an empty list, never null.
        return dialog.files?.toList().orEmpty()
    }

    /**
     * "Browse for folder", chosen per platform: a Swing JFileChooser on Windows
     * and Linux, the macOS-native directory dialog on macOS. Returns the selected
     * absolute path, or null if cancelled.
     */
    fun chooseFolder(parent: Frame?, title: String, start: String?): String? {
        if (AppPaths.isMac()) {
            // On macOS the AWT FileDialog renders Apple's native "choose a folder"
            // panel when this system property is set. Toggle it only for this call.
            System.setProperty("apple.awt.fileDialogForDirectories", "true")
            return try {
                val dialog = FileDialog(parent, title, FileDialog.LOAD).apply {
                    if (start != null) this.directory = start
                }
                dialog.isVisible = true
                val picked = dialog.file
                if (picked != null) File(dialog.directory, picked).absolutePath else null
            } finally {
                System.setProperty("apple.awt.fileDialogForDirectories", "false")
            }
        }
        val chooser = javax.swing.JFileChooser(start).apply {
            dialogTitle = title
            fileSelectionMode = javax.swing.JFileChooser.DIRECTORIES_ONLY
            isAcceptAllFileFilterUsed = false
        }
        return if (chooser.showOpenDialog(parent) == javax.swing.JFileChooser.APPROVE_OPTION)
            chooser.selectedFile.absolutePath else null
    }

    private const val PROG_ID = "DralaViaDesk.Magnet"
    private const val LINUX_ENTRY = "torrentxdesk-handler.desktop"

    /**
     * Path of the native app launcher, derived from the current process command:
     * either the command itself or the launcher found in the installation layout.
     * Null when no launcher can be found.
     */
    private fun launcherPath(): String? {
        // Some processes report no command, and then there is no launcher.
        val command = ProcessHandle.current().info().command().orElse(null) ?: return null
        val launcher = File(command)
        if (launcher.name.equals("DralaViaDesk.exe", ignoreCase = true) ||
            launcher.name == "DralaViaDesk"
        ) return launcher.absolutePath

        return if (isLinux) {
            // When the process is not the launcher itself, the layout is walked upward. For
            // example, a command of /opt/x/lib/runtime/bin/java gives /opt/x, and then
            // /opt/x/bin/DralaViaDesk must be executable.
            val appDir = launcher.parentFile?.parentFile?.parentFile?.parentFile ?: return null
            val inAppLauncher = File(appDir, "bin/DralaViaDesk")
            inAppLauncher.takeIf { it.canExecute() }?.absolutePath
        } else {
            // On Windows this is three levels up. For example, C:\x\runtime\bin\java.exe gives
            // C:\x\TorrentXDesk.exe.
            val appDir = launcher.parentFile?.parentFile?.parentFile ?: return null
            val exe = File(appDir, "DralaViaDesk.exe")
            exe.takeIf { it.exists() }?.absolutePath
        }
    }

    /**
     * Magnet registration is available on Windows and Linux desktop installs.
     * Linux uses the standard XDG MIME/desktop-entry model.
     */
    val canRegisterMagnetHandler: Boolean
        get() = (AppPaths.isWindows() || isLinux) && !AppInfo.isStoreBuild() && launcherPath() != null

    fun ensureMagnetHandler(): MagnetStatus = try {
        if (!canRegisterMagnetHandler) {
            MagnetStatus.UNAVAILABLE
        } else if (isLinux) {
            val entry = writeLinuxHandlerEntry() ?: return MagnetStatus.UNAVAILABLE
            // Register ownership without silently changing an existing user choice.
            if (linuxMagnetStatus() == MagnetStatus.NONE) {
                setLinuxDefault(entry.name, "x-scheme-handler/magnet")
            }
            // Status is re-read, so an existing user choice that was kept is reported as
            // OTHER_APP.
            linuxMagnetStatus()
        } else {
            val exe = launcherPath() ?: return MagnetStatus.UNAVAILABLE
            writeWindowsAppRegistration(exe)
            // Do not silently replace the class of another app. If the class is
            // absent or already this app's command, keep it current.
            if (windowsMagnetStatus() == MagnetStatus.NONE || ownsWindowsMagnetClass()) {
                writeWindowsMagnetClass(exe)
            }
            windowsMagnetStatus()
        }
    } catch (t: Throwable) {
        Log.e("Magnet registration failed", t)
        MagnetStatus.UNAVAILABLE
    }

    fun magnetStatus(): MagnetStatus = try {
        if (!canRegisterMagnetHandler) MagnetStatus.UNAVAILABLE
        else if (isLinux) linuxMagnetStatus() else windowsMagnetStatus()
    } catch (_: Throwable) { MagnetStatus.UNAVAILABLE }

    fun makeDefaultMagnetHandler(): Boolean = try {
        if (!canRegisterMagnetHandler) false
        else if (isLinux) {
            val entry = writeLinuxHandlerEntry() ?: return false
            setLinuxDefault(entry.name, "x-scheme-handler/magnet")
            // Verify that the default actually changed.
            linuxMagnetStatus() == MagnetStatus.OURS
        } else {
            val exe = launcherPath() ?: return false
            writeWindowsAppRegistration(exe)
            writeWindowsMagnetClass(exe)
            // When the registry writes still do not yield OURS, the settings page is opened and
            // false is returned.
            if (windowsMagnetStatus() == MagnetStatus.OURS) true
            else {
                // Otherwise open the Windows default-apps settings for this app.
                ProcessBuilder(
                    "cmd", "/c", "start", "\"\"",
                    "ms-settings:defaultapps?registeredAppUser=DralaViaDesk",
                ).start()
                false
            }
        }
    } catch (t: Throwable) {
        Log.e("Make default failed", t); false
    }

    /**
     * stderr is merged into stdout and read to the end before waitFor, so a full output pipe
     * cannot block the child while we wait.
     */
    private fun reg(vararg args: String): Pair<Int, String> {
        val p = ProcessBuilder(listOf("reg") + args)
            .redirectErrorStream(true).start()
        val text = p.inputStream.bufferedReader().readText()
        return p.waitFor() to text
    }

    private fun regGet(key: String, name: String? = null): String? {
        val (code, out) = if (name == null) reg("query", key, "/ve")
        else reg("query", key, "/v", name)
        if (code != 0) return null
        // Takes the text after the REG_SZ or REG_EXPAND_SZ type column on the first matching line.
        // Other value types and nonzero exit codes yield null.
        val line = Regex("REG_(?:EXPAND_)?SZ\\s*(.*)$", RegexOption.MULTILINE).find(out)
        return line?.groupValues?.get(1)?.trim()
    }

    private fun regImport(values: List<Triple<String, String?, String>>) {
        // Builds a .reg file with one [key] section per distinct key. The HKCU prefix is spelled
        // out in full, and a null name writes the default value as @.
        val sb = StringBuilder("Windows Registry Editor Version 5.00\r\n")
        for ((key, entries) in values.groupBy { it.first }) {
            sb.append("\r\n[").append(key
                .replaceFirst("HKCU\\", "HKEY_CURRENT_USER\\")).append("]\r\n")
            for ((_, name, data) in entries) {
                sb.append(if (name == null) "@" else "\"${esc(name)}\"").append("=")
                    .append("\"${esc(data)}\"\r\n")
            }
        }
        val file = File.createTempFile("torrentxdesk-", ".reg")
        try {
            // Unicode .reg files start with a UTF-16LE byte-order mark.
            file.writeBytes(byteArrayOf(0xFF.toByte(), 0xFE.toByte()) +
                sb.toString().toByteArray(Charsets.UTF_16LE))
            val (code, out) = reg("import", file.absolutePath)
            // Import failure is only logged. Callers learn the outcome by re-reading status
            // afterwards.
            if (code != 0) Log.w("reg import failed: ${out.trim()}")
        } finally { file.delete() }
    }

    /**
     * Any command that contains DralaViaDesk.exe, in any case, counts as ours.
     */
    private fun isOurCommand(cmd: String?): Boolean = cmd?.contains("DralaViaDesk.exe", ignoreCase = true) == true

    private fun ownsWindowsMagnetClass(): Boolean =
        isOurCommand(regGet("HKCU\\Software\\Classes\\magnet\\shell\\open\\command"))

    private fun windowsMagnetStatus(): MagnetStatus {
        val assoc = regGet(
            "HKCU\\Software\\Microsoft\\Windows\\Shell\\Associations" +
                "\\UrlAssociations\\magnet\\UserChoice", "ProgId",
        )
        // A ProgId of plain "magnet" is not treated as another app. The class command below
        // decides the result instead.
        if (assoc != null && assoc != PROG_ID &&
            assoc != "magnet") return MagnetStatus.OTHER_APP
        if (assoc == PROG_ID) return MagnetStatus.OURS

        // The per-user class is checked before the machine-wide one, so an HKCU command wins over
        // HKLM.
        regGet("HKCU\\Software\\Classes\\magnet\\shell\\open\\command")?.let {
            return if (isOurCommand(it)) MagnetStatus.OURS else MagnetStatus.OTHER_APP
        }
        regGet("HKLM\\Software\\Classes\\magnet\\shell\\open\\command")?.let {
            return if (isOurCommand(it)) MagnetStatus.OURS else MagnetStatus.OTHER_APP
        }
        return MagnetStatus.NONE
    }

    private fun writeWindowsMagnetClass(exe: String) {
        val key = "HKCU\\Software\\Classes\\magnet"
        // The quotes keep paths with spaces intact, and %1 receives the magnet URL.
        val command = "\"$exe\" \"%1\""
        // Skips the import when the command already matches, so an unchanged install writes
        // nothing.
        if (regGet("$key\\shell\\open\\command") == command) return
        regImport(listOf(
            Triple(key, null, "URL:Magnet Link"),
            Triple(key, "URL Protocol", ""),
            Triple("$key\\DefaultIcon", null, "\"$exe\",0"),
            Triple("$key\\shell\\open\\command", null, command),
        ))
    }

    private fun writeWindowsAppRegistration(exe: String) {
        val command = "\"$exe\" \"%1\""
        val progKey = "HKCU\\Software\\Classes\\$PROG_ID"
        val caps = "HKCU\\Software\\SampleVendor\\DralaViaDesk\\Capabilities"
        // The import runs only if either the ProgId command or the capability mapping is out of
        // date.
        if (regGet("$progKey\\shell\\open\\command") == command &&
            regGet("$caps\\URLAssociations", "magnet") == PROG_ID) return
        regImport(listOf(
            Triple(progKey, null, "Magnet link"),
            Triple(progKey, "URL Protocol", ""),
            Triple("$progKey\\DefaultIcon", null, "\"$exe\",0"),
            Triple("$progKey\\shell\\open\\command", null, command),
            Triple(caps, "ApplicationName", "DralaViaDesk"),
            Triple(caps, "ApplicationDescription",
                "Fast, simple torrents on your desktop"),
            Triple(
                caps + "\\URLAssociations",
                "magnet",
                PROG_ID,
            ),
            Triple(
                "HKCU\\Software\\RegisteredApplications",
                "DralaViaDesk",
                "Software\\SampleVendor\\DralaViaDesk\\Capabilities",
            ),
        ))
    }

    private fun linuxMagnetStatus(): MagnetStatus {
        // If a user's saved default points at an entry, prefer their explicit file.
        val home = System.getProperty("user.home")
        val configHome = System.getenv("XDG_CONFIG_HOME") ?: "$home/.config"
        val mimeapps = File(configHome, "mimeapps.list")
        // Looks only in the [Default Applications] section and takes the first non-blank entry of
        // the semicolon list. A saved entry whose file does not exist falls through to xdg-mime.
        mimeapps.takeIf { file -> file.exists() }?.useLines { lines ->
            lines.dropWhile { line -> line.trim() != "[Default Applications]" }
                .drop(1).takeWhile { line -> !line.trim().startsWith("[") }
                .firstOrNull { line -> line.startsWith("x-scheme-handler/magnet=") }
                ?.substringAfter('=')?.split(';')?.firstOrNull { it.isNotBlank() }?.trim()
        }?.let { saved ->
            if (linuxDesktopEntryExists(saved)) {
                return if (saved == LINUX_ENTRY) MagnetStatus.OURS else MagnetStatus.OTHER_APP
            }
        }

        // Output is read fully before waitFor, for the same pipe reason as reg().
        val (p, out) = ProcessBuilder(
            "xdg-mime", "query", "default", "x-scheme-handler/magnet",
        ).redirectErrorStream(true).start().let { it to it.inputStream.bufferedReader().readText().trim() }
        p.waitFor()
        return when {
            // Only a different name ending in .desktop counts as another app. Empty or unrelated
            // output is NONE.
            out.isNotEmpty() && out != LINUX_ENTRY && out.endsWith(".desktop") -> MagnetStatus.OTHER_APP
            else -> MagnetStatus.NONE
        }
    }

    private fun linuxDesktopEntryExists(name: String): Boolean {
        val home = System.getProperty("user.home")
        val dataHome = System.getenv("XDG_DATA_HOME") ?: "$home/.local/share"
        val dataDirs = System.getenv("XDG_DATA_DIRS")
            ?: "/usr/local/share:/usr/share"
        // The user data directory is checked before the system data directories.
        return (listOf(dataHome) + dataDirs.split(':')).any {
            File(it, "applications/$name").exists()
        }
    }

    private fun setLinuxDefault(entry: String, mime: String): Boolean =
        ProcessBuilder("xdg-mime", "default", entry, mime)
            .redirectErrorStream(true).start().waitFor() == 0

    /**
     * Make DralaViaDesk the default handler for `application/x-bittorrent`
     * (.torrent files) on Linux, reusing the magnet handler's desktop entry.
     * No-op on other platforms and on store builds.
     */
    fun ensureLinuxTorrentAssociation() {
        // Store builds never touch file associations.
        if (!isLinux || AppInfo.isStoreBuild()) return
        try {
            val entry = writeLinuxHandlerEntry() ?: return
            ProcessBuilder(
                "xdg-mime", "default", entry.name, "application/x-bittorrent",
            ).redirectErrorStream(true).start().waitFor()
        } catch (t: Throwable) {
            Log.w("Linux .torrent association failed: ${t.message}")
        }
    }

    private fun writeLinuxHandlerEntry(): File? {
        val launcher = launcherPath() ?: return null
        // For example, /opt/x/bin/DralaViaDesk gives /opt/x. A launcher without a grandparent
        // throws here, and every caller catches it.
        val appDir = File(launcher).parentFile.parentFile

        val libraryIcon = File(appDir, "lib/DralaViaDesk.png")
        val desktopIcon = if (libraryIcon.exists()) libraryIcon.absolutePath else "torrentxdesk"
        val home = System.getProperty("user.home")
        val dataHome = System.getenv("XDG_DATA_HOME") ?: "$home/.local/share"
        val applications = File(dataHome, "applications").also { it.mkdirs() }
        val entry = File(applications, LINUX_ENTRY)
        // Exec quotes the launcher path, and %u passes one URL or file. NoDisplay keeps the entry
        // out of menus.
        entry.writeText(
            """
            [Desktop Entry]
            Type=Application
            Name=DralaViaDesk
            Comment=Open magnet links and torrent files
            Exec="$launcher" %u
            Icon=$desktopIcon
            Terminal=false
            NoDisplay=true
            Categories=Network;FileTransfer;P2P;
            MimeType=x-scheme-handler/magnet;application/x-bittorrent;
            """.trimIndent() + "\n",
        )
        // Failure to refresh the desktop database is ignored, and the entry is still returned.
        runCatching {
            ProcessBuilder("update-desktop-database", applications.absolutePath)
                .start().waitFor()
        }
        return entry
    }

    /**
     * Backslashes are doubled before quotes are escaped; the other order would double the
     * backslash added for each quote. For example, C:\a"b becomes C:\\a\"b.
     */
    private fun esc(v: String) = v.replace("\\", "\\\\").replace("\"", "\\\"")

    enum class MagnetStatus { OURS, OTHER_APP, NONE, UNAVAILABLE }
}
