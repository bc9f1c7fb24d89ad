package com.dralavia.desktop.engine

// Runs the engine's periodic resume-data save loop.
internal suspend fun TorrentEngine.runPeriodicResumeSave() {
    // Suspends until periodicResumeSave returns or throws.
    periodicResumeSave()
}
