package com.dralavia.desktop

/** Все настраиваемые параметры приложения. */
data class AppSettings(
    // Загрузки
    val downloadDir: String = AppPaths.defaultDownloadDir.absolutePath,
    val downloadLimitKb: Int = 0,
    val uploadLimitKb: Int = 0,
    val listenPort: Int = 6881,
    // Очередь
    val maxActiveDownloads: Int = 5,
    val maxActiveSeeds: Int = 5,
    val maxConnections: Int = 500,
    // Сеть
    val upnp: Boolean = true,
    val dht: Boolean = true,
    val lsd: Boolean = true,             // поиск пиров в локальной сети
    val encryption: EncryptionMode = EncryptionMode.PREFER,
    // Интерфейс
    val theme: ThemeMode = ThemeMode.SYSTEM,
    val closeToTray: Boolean = true,     // крестик прячет в трей
    /** Пользователь уже выбирал действие для кнопки ×. */
    val closeAsked: Boolean = false,
    val notifyOnComplete: Boolean = true,
    val askWhereToSave: Boolean = true,   // спрашивать папку при добавлении
    val sequentialByDefault: Boolean = false,   // новые торренты на последовательную
    val watchClipboard: Boolean = true,         // подхватывать magnet из буфера обмена
    val seedRatioLimit: Float = 0f,             // сид-лимит по умолчанию
    val autoCheckUpdates: Boolean = true,
    val skippedVersion: String = "",
    val magnetPromptShown: Boolean = false,
)
