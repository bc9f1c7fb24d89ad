// Stand-in for com.frostwire.jlibtorrent over org.libtorrent4j (libtorrent 2.0), because no
// reachable registry serves jlibtorrent 2.0. Only the members the engine calls; each hands its
// work on to org.libtorrent4j.
package com.frostwire.jlibtorrent

import com.frostwire.jlibtorrent.alerts.Alert
import com.frostwire.jlibtorrent.alerts.wrapAlert
import com.frostwire.jlibtorrent.swig.add_torrent_params
import com.frostwire.jlibtorrent.swig.session
import com.frostwire.jlibtorrent.swig.torrent_flags_t
import com.frostwire.jlibtorrent.swig.torrent_handle
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.libtorrent4j.swig.info_hash_t
import org.libtorrent4j.swig.remove_flags_t
import org.libtorrent4j.swig.sha1_hash
import org.libtorrent4j.swig.sha256_hash

typealias LibTorrent = org.libtorrent4j.LibTorrent
typealias SessionParams = org.libtorrent4j.SessionParams
typealias SettingsPack = org.libtorrent4j.SettingsPack
typealias Sha1Hash = org.libtorrent4j.Sha1Hash
typealias Sha256Hash = org.libtorrent4j.Sha256Hash
typealias Vectors = org.libtorrent4j.Vectors
typealias SessionHandle = org.libtorrent4j.SessionHandle
typealias AnnounceEntry = org.libtorrent4j.AnnounceEntry

/** The hash a torrent is keyed by: v1 where it has one, else the truncated v2 (libtorrent's best). */
internal fun keyHash(ih: info_hash_t): Sha1Hash = Sha1Hash(if (ih.has_v1()) sha1_hash(ih.v1) else ih.get_best())

interface AlertListener {
    fun types(): IntArray?
    fun alert(alert: Alert<*>)
}

class SessionManager(logging: Boolean) {
    private val lt = org.libtorrent4j.SessionManager(logging)
    private val adapters = ConcurrentHashMap<AlertListener, org.libtorrent4j.AlertListener>()

    val isPaused: Boolean get() = lt.isPaused

    fun swig(): session = session(lt.swig())

    fun addListener(listener: AlertListener) {
        lt.addListener(adapters.getOrPut(listener) {
            object : org.libtorrent4j.AlertListener {
                override fun types(): IntArray? = listener.types()
                override fun alert(alert: org.libtorrent4j.alerts.Alert<*>) = listener.alert(wrapAlert(alert))
            }
        })
    }

    fun removeListener(listener: AlertListener) {
        adapters.remove(listener)?.let { lt.removeListener(it) }
    }

    fun start(params: SessionParams) = lt.start(params)
    fun stop() = lt.stop()
    fun pause() = lt.pause()
    fun resume() = lt.resume()
    fun applySettings(settings: SettingsPack) = lt.applySettings(settings)
    fun reopenNetworkSockets() = lt.reopenNetworkSockets()
    fun saveState(): ByteArray = lt.saveState()
    fun postSessionStats() = lt.postSessionStats()
    fun dhtNodes(): Long = lt.dhtNodes()
    fun totalDownload(): Long = lt.totalDownload()
    fun totalUpload(): Long = lt.totalUpload()

    fun find(hash: Sha1Hash): TorrentHandle? = lt.find(hash)?.let(::TorrentHandle)

    /** libtorrent 2.0 also indexes every torrent under its v2 hash truncated to 20 bytes. */
    fun find(hash: Sha256Hash): TorrentHandle? = find(Sha1Hash.parseHex(hash.toHex().take(40)))

    fun remove(h: TorrentHandle) = lt.remove(h.lt)
    fun remove(h: TorrentHandle, options: remove_flags_t) = lt.remove(h.lt, options)
}

class TorrentHandle internal constructor(internal val lt: org.libtorrent4j.TorrentHandle) {
    val isValid: Boolean get() = lt.isValid

    fun swig(): torrent_handle = torrent_handle(lt.swig())

    /** The v1 hash where the torrent has one (lt gives the truncated v2 for hybrid torrents). */
    fun infoHash(): Sha1Hash {
        val ih = lt.swig().info_hashes()
        try { return keyHash(ih) } finally { ih.delete() }
    }

    fun torrentFile(): TorrentInfo? = lt.torrentFile()?.let(::TorrentInfo)
    fun pause() = lt.pause()
    fun resume() = lt.resume()
    fun flags(): torrent_flags_t = torrent_flags_t(lt.flags)
    fun setFlags(flags: torrent_flags_t) = lt.setFlags(flags.lt)
    fun unsetFlags(flags: torrent_flags_t) = lt.unsetFlags(flags.lt)
    fun saveResumeData(flags: org.libtorrent4j.swig.resume_data_flags_t) = lt.saveResumeData(flags)
    fun needSaveResumeData(): Boolean = lt.needSaveResumeData()
    fun forceRecheck() = lt.forceRecheck()
    fun forceReannounce() = lt.forceReannounce()
    fun forceDHTAnnounce() = lt.forceDHTAnnounce()
    fun clearPieceDeadlines() = lt.clearPieceDeadlines()
    fun setPieceDeadline(index: Int, deadline: Int) = lt.setPieceDeadline(index, deadline)
    fun piecePriority(index: Int, priority: Priority) = lt.piecePriority(index, priority.lt)
    fun filePriority(index: Int): Priority = Priority.of(lt.filePriority(index))
    fun filePriority(index: Int, priority: Priority) = lt.filePriority(index, priority.lt)
    fun prioritizeFiles(priorities: Array<Priority>) = lt.prioritizeFiles(priorities.map { it.lt }.toTypedArray())
    fun addTracker(tracker: AnnounceEntry) = lt.addTracker(tracker)
    fun moveStorage(savePath: String) = lt.moveStorage(savePath)
    fun queuePositionUp() = lt.queuePositionUp()
    fun queuePositionDown() = lt.queuePositionDown()
    fun makeMagnetUri(): String = lt.makeMagnetUri()

    companion object {
        @JvmField val SAVE_INFO_DICT = org.libtorrent4j.TorrentHandle.SAVE_INFO_DICT
        @JvmField val QUERY_NAME = org.libtorrent4j.TorrentHandle.QUERY_NAME
        @JvmField val QUERY_SAVE_PATH = org.libtorrent4j.TorrentHandle.QUERY_SAVE_PATH
        @JvmField val QUERY_PIECES = org.libtorrent4j.TorrentHandle.QUERY_PIECES
    }
}

class TorrentStatus(ts: org.libtorrent4j.swig.torrent_status) {
    private val lt = org.libtorrent4j.TorrentStatus(ts)

    enum class State { CHECKING_FILES, DOWNLOADING_METADATA, DOWNLOADING, FINISHED, SEEDING, CHECKING_RESUME_DATA, UNKNOWN }

    val isFinished: Boolean get() = lt.isFinished
    val isSeeding: Boolean get() = lt.isSeeding
    val isMovingStorage: Boolean get() = lt.isMovingStorage

    fun swig(): org.libtorrent4j.swig.torrent_status = lt.swig()
    /** Points into the status object: valid while it lives, and not to be freed on its own. */
    fun flags(): torrent_flags_t = torrent_flags_t(lt.flags())
    fun errorCode(): ErrorCode = ErrorCode(lt.errorCode())
    fun state(): State = State.valueOf(lt.state().name)
    fun name(): String? = lt.name()
    fun hasMetadata(): Boolean = lt.hasMetadata()
    fun progress(): Float = lt.progress()
    fun total(): Long = lt.total()
    fun totalWanted(): Long = lt.totalWanted()
    fun totalWantedDone(): Long = lt.totalWantedDone()
    fun allTimeUpload(): Long = lt.allTimeUpload()
    fun allTimeDownload(): Long = lt.allTimeDownload()
    fun totalFailedBytes(): Long = lt.totalFailedBytes()
    fun totalRedundantBytes(): Long = lt.totalRedundantBytes()
    fun downloadPayloadRate(): Int = lt.downloadPayloadRate()
    fun uploadPayloadRate(): Int = lt.uploadPayloadRate()
    fun numSeeds(): Int = lt.numSeeds()
    fun numPeers(): Int = lt.numPeers()
    fun numComplete(): Int = lt.numComplete()
    fun numIncomplete(): Int = lt.numIncomplete()
    fun listSeeds(): Int = lt.listSeeds()
    fun listPeers(): Int = lt.listPeers()
    fun numConnections(): Int = lt.numConnections()
    fun queuePosition(): Int = lt.queuePosition()
    fun distributedCopies(): Float = lt.distributedCopies()
    fun pieces(): org.libtorrent4j.PieceIndexBitfield = lt.pieces()

    /** Seconds since the epoch (lt's addedTime() gives milliseconds). */
    fun addedTime(): Long = lt.swig().added_time
    /** Seconds since the epoch, 0 when not completed (lt's completedTime() gives milliseconds). */
    fun completedTime(): Long = lt.swig().completed_time
    /** Milliseconds. */
    fun activeDuration(): Long = lt.activeDuration()
    /** Milliseconds. */
    fun seedingDuration(): Long = lt.seedingDuration()

    fun infoHashV1(): Sha1Hash? = lt.swig().info_hashes.let { if (it.has_v1()) Sha1Hash(sha1_hash(it.v1)) else null }
    fun infoHashV2(): Sha256Hash? = lt.swig().info_hashes.let { if (it.has_v2()) Sha256Hash(sha256_hash(it.v2)) else null }
}

class TorrentInfo internal constructor(internal val lt: org.libtorrent4j.TorrentInfo) {
    constructor(file: File) : this(org.libtorrent4j.TorrentInfo(file))

    fun swig(): org.libtorrent4j.swig.torrent_info = lt.swig()
    fun files(): org.libtorrent4j.FileStorage = lt.files()
    fun name(): String = lt.name()
    fun comment(): String? = lt.comment()
    fun creator(): String? = lt.creator()
    fun creationDate(): Long = lt.creationDate()
    fun totalSize(): Long = lt.totalSize()
    fun numFiles(): Int = lt.numFiles()
    fun numPieces(): Int = lt.numPieces()
    fun pieceLength(): Int = lt.pieceLength()
    fun isPrivate(): Boolean = lt.isPrivate

    /** The v1 hash where the torrent has one (lt gives the truncated v2 for hybrid torrents). */
    fun infoHash(): Sha1Hash = keyHash(lt.swig().info_hashes())
    fun infoHashV1(): Sha1Hash? = lt.swig().info_hashes().let { if (it.has_v1()) Sha1Hash(sha1_hash(it.v1)) else null }
    fun infoHashV2(): Sha256Hash = Sha256Hash(sha256_hash(lt.swig().info_hashes().v2))
}

/** Wraps libtorrent's InfoHash; [best] is the v1 hash where there is one, as the engine keys by it. */
class InfoHashes internal constructor(private val ih: info_hash_t) {
    val best: Sha1Hash get() = keyHash(ih)
}

class AddTorrentParams internal constructor(internal val lt: org.libtorrent4j.AddTorrentParams) {
    constructor() : this(org.libtorrent4j.AddTorrentParams())

    val infoHashes: InfoHashes get() = InfoHashes(lt.swig().info_hashes)

    fun savePath(path: String) = lt.setSavePath(path)
    fun flags(): torrent_flags_t = torrent_flags_t(lt.flags)
    fun flags(flags: torrent_flags_t) { lt.flags = flags.lt }
    fun torrentInfo(ti: TorrentInfo) = lt.setTorrentInfo(ti.lt)
    fun filePriorities(priorities: Array<Priority>) = lt.filePriorities(priorities.map { it.lt }.toTypedArray())
    fun swig(): add_torrent_params = add_torrent_params(lt.swig())

    companion object {
        /** Throws on a bad URI. */
        fun parseMagnetUri(uri: String): AddTorrentParams = AddTorrentParams(org.libtorrent4j.AddTorrentParams.parseMagnetUri(uri))
    }
}

class PeerInfo(p: org.libtorrent4j.swig.peer_info) {
    private val lt = org.libtorrent4j.PeerInfo(p)

    fun ip(): String = lt.ip()
    fun client(): String? = lt.client()
    fun progress(): Float = lt.progress()
    fun totalDownload(): Long = lt.totalDownload()
    fun totalUpload(): Long = lt.totalUpload()
    fun downSpeed(): Int = lt.downSpeed()
    fun upSpeed(): Int = lt.upSpeed()
    fun flags(): Int = lt.flags()
    fun source(): Int = lt.source().toInt()
}

/** Levels 0..7 in order, so [ordinal] is the libtorrent value. */
enum class Priority(internal val lt: org.libtorrent4j.Priority) {
    IGNORE(org.libtorrent4j.Priority.IGNORE),
    ONE(org.libtorrent4j.Priority.LOW),
    TWO(org.libtorrent4j.Priority.TWO),
    THREE(org.libtorrent4j.Priority.THREE),
    FOUR(org.libtorrent4j.Priority.DEFAULT),
    FIVE(org.libtorrent4j.Priority.FIVE),
    SIX(org.libtorrent4j.Priority.SIX),
    SEVEN(org.libtorrent4j.Priority.TOP_PRIORITY);

    companion object {
        fun fromSwig(value: Int): Priority = of(org.libtorrent4j.Priority.fromSwig(value))
        internal fun of(p: org.libtorrent4j.Priority): Priority = entries.first { it.lt == p }
    }
}

object TorrentFlags {
    @JvmField val PAUSED = torrent_flags_t(org.libtorrent4j.TorrentFlags.PAUSED)
    @JvmField val AUTO_MANAGED = torrent_flags_t(org.libtorrent4j.TorrentFlags.AUTO_MANAGED)
    @JvmField val SEQUENTIAL_DOWNLOAD = torrent_flags_t(org.libtorrent4j.TorrentFlags.SEQUENTIAL_DOWNLOAD)
}

class ErrorCode internal constructor(private val lt: org.libtorrent4j.ErrorCode) {
    val isError: Boolean get() = lt.isError
    fun message(): String? = lt.message
}
