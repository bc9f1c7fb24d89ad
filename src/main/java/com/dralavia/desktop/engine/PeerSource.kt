/*
 * Distinct single-bit constants, so one Int can record several discovery sources at once.
 */
package com.dralavia.desktop.engine

// Peer discovery/source bitmask.
object PeerSource {
    const val TRACKER = 0x01
    const val DHT = 0x02
    const val PEX = 0x04
    const val LSD = 0x08
    const val INCOMING = 0x20
}
