package com.r3.libs.obfuscator

import java.net.NetworkInterface

/**
 * The passphrase and seed from which [AESKeyGenerator] derives the key. The seed defaults to this
 * machine's hardware address, so by default a configuration can only be read back on the machine
 * that obfuscated it.
 */
class ObfuscationOptions(val passphrase: ByteArray, val seed: ByteArray = hardwareAddress()) {

    companion object {
        /**
         * @throws MissingHardwareAddressException if no network interface has a hardware address.
         */
        fun hardwareAddress(): ByteArray = NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { !it.isLoopback }
            .sortedBy { it.index }
            .mapNotNull { it.hardwareAddress }
            .firstOrNull { it.isNotEmpty() }
            ?: throw MissingHardwareAddressException()
    }
}
