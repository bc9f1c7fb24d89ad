package com.dralavia.desktop

import com.dralavia.desktop.util.Log
import java.io.File

/**
 * Отслеживает «грязные» перезапуски: файл-маячок хранит число подряд
 * прерванных запусков. Если прошлый сеанс не убрал маячок, следующий запуск
 * уходит в [Level.SAFE], а при повторном сбое — в [Level.RESCUE].
 */
object CrashGuard {

    enum class Level { NORMAL, SAFE, RESCUE }

    private val marker get() = File(AppPaths.dataDir, "running.marker")
    @Volatile
    var level: Level = Level.NORMAL
        private set

    fun begin(): Level {
        // A missing marker means the last exit was clean. A leftover count n gives n + 1, and
        // unreadable text counts as 1. For example, a leftover "1" gives 2, which means RESCUE.
        val crashes = runCatching {
            if (!marker.exists()) 0
            else marker.readText().trim().toIntOrNull()?.plus(1) ?: 1
        }.getOrDefault(0)
        level = when {
            crashes <= 0 -> Level.NORMAL      // чистый прошлый сеанс
            crashes == 1 -> Level.SAFE        // прошлый запуск не завершился — щадящий режим
            else -> Level.RESCUE              // сбои подряд — спасательный режим
        }
        // The count is written before startup continues, so a crash from here on is counted on the
        // next launch.
        write(crashes)
        if (level != Level.NORMAL) {
            Log.w("Previous session didn't close properly ($crashes in a row): starting in $level mode")
        }
        // Штатное завершение JVM убирает маячок через shutdown hook.
        Runtime.getRuntime().addShutdownHook(Thread({ markCleanExit() }, "crash-guard"))
        // «Стабильный запуск»: через две минуты обнуляем счётчик.
        Thread({
            runCatching { Thread.sleep(STABLE_AFTER_MS) }
            // The existence check stops a clean exit's deleted marker from being recreated.
            if (marker.exists()) write(0)
        }, "crash-guard-stable").apply { isDaemon = true }.start()
        return level
    }

    /** Убирает маячок; вызывается из shutdown hook. */
    fun markCleanExit() {
        runCatching { marker.delete() }
    }

    private fun write(count: Int) {
        runCatching { marker.writeText(count.toString()) }
    }

    private const val STABLE_AFTER_MS = 120_000L
}
