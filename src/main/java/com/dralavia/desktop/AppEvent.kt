package com.dralavia.desktop

/** Requests from the controller that only the window can carry out. */
sealed class AppEvent {
    object CloseToTray : AppEvent()
    object RequestExit : AppEvent()
}
