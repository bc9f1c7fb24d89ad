package com.dralavia.desktop.util

import java.net.spi.InetAddressResolver
import java.net.spi.InetAddressResolverProvider

/**
 * Resolver provider SPI that wraps the platform resolver with [ReachableFirstResolver].
 */
class ReachableFirstResolverProvider : InetAddressResolverProvider() {
    /**
     * Every answer still comes from the built-in resolver; the wrapper only changes the order.
     */
    override fun get(configuration: InetAddressResolverProvider.Configuration): InetAddressResolver =
        ReachableFirstResolver(configuration.builtinResolver())

    override fun name(): String = "torrentxdesk-reachable-first"
}
