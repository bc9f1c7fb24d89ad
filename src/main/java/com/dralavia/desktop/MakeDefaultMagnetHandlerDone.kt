package com.dralavia.desktop

import com.dralavia.desktop.platform.Platform

/** True if the app was made the default magnet handler. */
internal fun makeDefaultMagnetHandlerDone(): Boolean = Platform.makeDefaultMagnetHandler()
