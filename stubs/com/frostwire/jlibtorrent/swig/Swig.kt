// Stand-in for com.frostwire.jlibtorrent.swig over org.libtorrent4j.swig (libtorrent 2.0),
// because no reachable registry serves jlibtorrent 2.0. Only the members the engine calls.
package com.frostwire.jlibtorrent.swig

import com.frostwire.jlibtorrent.Vectors
import org.libtorrent4j.swig.byte_vector
import org.libtorrent4j.swig.file_progress_flags_t
import org.libtorrent4j.swig.info_hash_t
import org.libtorrent4j.swig.int_vector
import org.libtorrent4j.swig.libtorrent
import org.libtorrent4j.swig.peer_info
import org.libtorrent4j.swig.torrent_status

typealias error_code = org.libtorrent4j.swig.error_code
typealias status_flags_t = org.libtorrent4j.swig.status_flags_t

class torrent_flags_t internal constructor(internal val lt: org.libtorrent4j.swig.torrent_flags_t) {
    fun or_(other: torrent_flags_t): torrent_flags_t = torrent_flags_t(lt.or_(other.lt))
    fun and_(other: torrent_flags_t): torrent_flags_t = torrent_flags_t(lt.and_(other.lt))
    fun inv(): torrent_flags_t = torrent_flags_t(lt.inv())
    fun nonZero(): Boolean = lt.non_zero()
    fun delete() = lt.delete()
}

class session internal constructor(private val lt: org.libtorrent4j.swig.session) {
    fun async_add_torrent(params: add_torrent_params) = lt.async_add_torrent(params.lt)
}

class add_torrent_params internal constructor(internal val lt: org.libtorrent4j.swig.add_torrent_params) {
    var flags: torrent_flags_t
        get() = torrent_flags_t(lt.flags)
        set(value) { lt.flags = value.lt }

    fun delete() = lt.delete()

    companion object {
        fun read_resume_data(buffer: byte_vector, ec: error_code): add_torrent_params =
            add_torrent_params(libtorrent.read_resume_data_ex(buffer, ec))
        fun write_resume_data_buf(params: add_torrent_params): byte_vector = libtorrent.write_resume_data_buf_ex(params.lt)
    }
}

class torrent_handle internal constructor(private val lt: org.libtorrent4j.swig.torrent_handle) {
    fun clear_error() = lt.clear_error()
    fun status(flags: status_flags_t): torrent_status = lt.status(flags)
    fun info_hashes(): info_hash_t = lt.info_hashes()
    fun get_peer_info(v: peer_info_vector) = lt.get_peer_info(v.lt)
    fun trackers(): announce_entry_vector = announce_entry_vector(lt.trackers())
    fun file_progress(flags: file_progress_flags_t): int64_vector = int64_vector(lt.file_progress(flags))

    /** File priorities as ints (libtorrent4j only gives them as bytes). */
    fun get_file_priorities2(): int_vector {
        val bytes = lt.get_file_priorities_ex()
        try {
            // Each byte is masked with 0xFF, so a priority held as the byte 0xFF comes out as 255
            // rather than -1.
            return int_vector(Vectors.byte_vector2bytes(bytes).map { it.toInt() and 0xFF }.toIntArray())
        } finally {
            bytes.delete()
        }
    }

    companion object {
        @JvmField val piece_granularity: file_progress_flags_t = org.libtorrent4j.swig.torrent_handle.piece_granularity
    }
}

class peer_info_vector {
    internal val lt = org.libtorrent4j.swig.peer_info_vector()
    fun size(): Long = lt.size.toLong()
    fun get(i: Int): peer_info = lt[i]
    fun delete() = lt.delete()
}

class announce_entry_vector internal constructor(private val lt: org.libtorrent4j.swig.announce_entry_vector) {
    fun size(): Long = lt.size.toLong()
    fun get(i: Int): org.libtorrent4j.swig.announce_entry = lt[i]
    fun delete() = lt.delete()
}

class int64_vector internal constructor(private val lt: org.libtorrent4j.swig.int64_vector) {
    fun size(): Int = lt.size
    fun get(i: Int): Long = lt[i]
    fun delete() = lt.delete()
}

/** Only the settings names the engine uses, pointing at libtorrent4j's own values. */
class settings_pack {
    object string_types {
        @JvmField val listen_interfaces = org.libtorrent4j.swig.settings_pack.string_types.listen_interfaces
        @JvmField val user_agent = org.libtorrent4j.swig.settings_pack.string_types.user_agent
    }
    object bool_types {
        @JvmField val enable_upnp = org.libtorrent4j.swig.settings_pack.bool_types.enable_upnp
        @JvmField val enable_natpmp = org.libtorrent4j.swig.settings_pack.bool_types.enable_natpmp
    }
    object int_types {
        @JvmField val out_enc_policy = org.libtorrent4j.swig.settings_pack.int_types.out_enc_policy
        @JvmField val in_enc_policy = org.libtorrent4j.swig.settings_pack.int_types.in_enc_policy
    }
    object enc_policy {
        @JvmField val pe_enabled = org.libtorrent4j.swig.settings_pack.enc_policy.pe_enabled
        @JvmField val pe_forced = org.libtorrent4j.swig.settings_pack.enc_policy.pe_forced
        @JvmField val pe_disabled = org.libtorrent4j.swig.settings_pack.enc_policy.pe_disabled
    }
}
