package com.dralavia.desktop.util

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.spi.InetAddressResolver
import java.net.spi.InetAddressResolver.LookupPolicy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.stream.Stream

/**
 * DNS resolver that keeps whatever the OS returns BUT moves addresses that don't
 * accept a TCP connection on port 443 to the end of the list.
 */
class ReachableFirstResolver(private val builtin: InetAddressResolver) : InetAddressResolver {
    private companion object {
        // Connect timeout of each reachability probe.
        const val PROBE_TIMEOUT_MS = 2500
        // Re-probe after this long.
        const val CACHE_MS = 5 * 60_000L
    }

    private data class Entry(val order: List<InetAddress>, val expires: Long)
    private val cache = ConcurrentHashMap<String, Entry>()
    // Daemon pool so hanging probes don't keep the JVM alive.
    private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "dns-probe").apply { isDaemon = true }
    }

    override fun lookupByName(host: String, lookupPolicy: LookupPolicy): Stream<InetAddress> {
        val all = builtin.lookupByName(host, lookupPolicy).toList()
        // Single answer (or IP literal): nothing to reorder.
        if (all.size < 2) return all.stream()

        val now = System.currentTimeMillis()
        // Sets are compared, so a cached order is reused even if the OS returned the addresses in
        // a different order.
        cache[host]?.let { c ->
            // Reuse the cached order only while it is fresh and covers the same addresses.
            if (c.expires > now && c.order.toSet() == all.toSet()) return c.order.stream()
        }

        // Keep the count — only the ORDER changes.
        val probes = all.map { addr ->
            pool.submit<Boolean> {
                try {
                    Socket().use { it.connect(InetSocketAddress(addr, 443), PROBE_TIMEOUT_MS) }
                    true
                } catch (_: Throwable) {
                    false
                }
            }
        }
        val reachable = all.indices.map {
            // A probe not finished within 3000 ms counts as unreachable.
            try { probes[it].get((PROBE_TIMEOUT_MS + 500).toLong(), TimeUnit.MILLISECONDS) } catch (_: Throwable) { false }
        }
        val ok = all.filterIndexed { i, _ -> reachable[i] }
        val dead = all.filterIndexed { i, _ -> !reachable[i] }
        // Stable partition: each group keeps the OS order, so when every address fails the list
        // comes back unchanged.
        val ordered = ok + dead

        if (ordered != all) Log.i("DNS: $host — skipping unreachable ${dead.joinToString { it.hostAddress }}")
        // Stored even when nothing answered, so repeat lookups skip probing until the entry
        // expires.
        cache[host] = Entry(ordered, now + CACHE_MS)
        return ordered.stream()
    }

    /**
     * Reverse lookups pass straight through.
     */
    override fun lookupByAddress(addr: ByteArray): String = builtin.lookupByAddress(addr)
}
