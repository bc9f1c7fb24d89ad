package com.dralavia.desktop.engine

/** 引擎事件（下载完成 / 错误 / 信息）。 */
sealed class EngineEvent {
    /**
     * Finished and MagnetResolved name a torrent; Error and Info carry plain text.
     */
    data class Finished(val hash: String, val name: String) : EngineEvent()
    data class MagnetResolved(val hash: String, val name: String) : EngineEvent()
    data class Error(val message: String) : EngineEvent()
    data class Info(val message: String) : EngineEvent()
}
