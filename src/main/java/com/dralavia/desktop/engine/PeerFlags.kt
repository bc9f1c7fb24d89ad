/*
 * Each constant is a distinct single bit, so several can combine in one Int and each is tested
 * with a bitwise and.
 */
package com.dralavia.desktop.engine

// Peer wire-state flags.
object PeerFlags {
    const val INTERESTING = 0x01
    const val CHOKED = 0x02
    const val OUTGOING = 0x20
    const val SEED = 0x400
    const val UTP = 0x20000
    const val RC4 = 0x80000
    const val PLAINTEXT_ENCRYPTED = 0x100000
}
