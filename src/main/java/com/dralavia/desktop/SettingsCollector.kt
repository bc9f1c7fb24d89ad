/*
 * Pushes every settings value it collects into the engine, so the engine's configuration follows
 * the app settings.
 */
package com.dralavia.desktop

import kotlinx.coroutines.flow.FlowCollector

internal class SettingsCollector(
    private val controller: AppController,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) { controller.engine.applySettings(value) }
}
