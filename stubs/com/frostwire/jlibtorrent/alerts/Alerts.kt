// Stand-in for com.frostwire.jlibtorrent.alerts over org.libtorrent4j.alerts (libtorrent 2.0),
// because no reachable registry serves jlibtorrent 2.0. The wrappers are only valid inside the
// listener callback: libtorrent frees the native alert afterwards.
package com.frostwire.jlibtorrent.alerts

import com.frostwire.jlibtorrent.AddTorrentParams
import com.frostwire.jlibtorrent.ErrorCode
import com.frostwire.jlibtorrent.TorrentHandle
import org.libtorrent4j.swig.add_torrent_alert
import org.libtorrent4j.swig.file_error_alert
import org.libtorrent4j.swig.listen_failed_alert
import org.libtorrent4j.swig.save_resume_data_alert
import org.libtorrent4j.swig.storage_moved_failed_alert
import org.libtorrent4j.swig.torrent_error_alert

typealias AlertType = org.libtorrent4j.alerts.AlertType

/**
 * Only type() is offered here, while jlibtorrent's Alert also gives what() and message(). Alert
 * types other than the six with their own classes below reach the engine as a plain TorrentAlert
 * or AbstractAlert, whereas jlibtorrent gives each alert type its own class.
 */
interface Alert<T : org.libtorrent4j.swig.alert> {
    fun type(): AlertType
}

open class AbstractAlert<T : org.libtorrent4j.swig.alert> internal constructor(
    private val lt: org.libtorrent4j.alerts.Alert<T>,
) : Alert<T> {
    override fun type(): AlertType = lt.type()
}

open class TorrentAlert<T : org.libtorrent4j.swig.torrent_alert> internal constructor(
    private val lt: org.libtorrent4j.alerts.TorrentAlert<T>,
) : AbstractAlert<T>(lt) {
    fun handle(): TorrentHandle = TorrentHandle(lt.handle())
    fun torrentName(): String = lt.torrentName()
}

class AddTorrentAlert internal constructor(private val lt: org.libtorrent4j.alerts.AddTorrentAlert) :
    TorrentAlert<add_torrent_alert>(lt) {
    fun error(): ErrorCode = ErrorCode(lt.error())
}

class SaveResumeDataAlert internal constructor(private val lt: org.libtorrent4j.alerts.SaveResumeDataAlert) :
    TorrentAlert<save_resume_data_alert>(lt) {
    fun params(): AddTorrentParams = AddTorrentParams(lt.params())
}

class StorageMovedFailedAlert internal constructor(private val lt: org.libtorrent4j.alerts.StorageMovedFailedAlert) :
    TorrentAlert<storage_moved_failed_alert>(lt) {
    fun error(): ErrorCode = ErrorCode(lt.error())
}

class TorrentErrorAlert internal constructor(private val lt: org.libtorrent4j.alerts.TorrentErrorAlert) :
    TorrentAlert<torrent_error_alert>(lt) {
    fun error(): ErrorCode = ErrorCode(lt.error())
}

class FileErrorAlert internal constructor(private val lt: org.libtorrent4j.alerts.FileErrorAlert) :
    TorrentAlert<file_error_alert>(lt) {
    fun error(): ErrorCode = ErrorCode(lt.error())
}

class ListenFailedAlert internal constructor(private val lt: org.libtorrent4j.alerts.ListenFailedAlert) :
    AbstractAlert<listen_failed_alert>(lt) {
    fun listenInterface(): String = lt.listenInterface()
    fun error(): ErrorCode = ErrorCode(lt.error())
}

/** Wraps a libtorrent4j alert in the stand-in class the engine casts it to. */
internal fun wrapAlert(a: org.libtorrent4j.alerts.Alert<*>): Alert<*> = when (a) {
    is org.libtorrent4j.alerts.AddTorrentAlert -> AddTorrentAlert(a)
    is org.libtorrent4j.alerts.SaveResumeDataAlert -> SaveResumeDataAlert(a)
    is org.libtorrent4j.alerts.StorageMovedFailedAlert -> StorageMovedFailedAlert(a)
    is org.libtorrent4j.alerts.TorrentErrorAlert -> TorrentErrorAlert(a)
    is org.libtorrent4j.alerts.FileErrorAlert -> FileErrorAlert(a)
    is org.libtorrent4j.alerts.ListenFailedAlert -> ListenFailedAlert(a)
    is org.libtorrent4j.alerts.TorrentAlert<*> -> TorrentAlert(a)
    else -> AbstractAlert(a)
}
