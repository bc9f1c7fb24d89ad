package com.dralavia.desktop.engine

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// Blocks for at most 5 seconds waiting for every pending resume-data save to count down the latch.
internal fun awaitAllSaved(latch: CountDownLatch): Boolean {
    // Returns false if five seconds pass before the count reaches zero.
    return latch.await(5L, TimeUnit.SECONDS)
}
