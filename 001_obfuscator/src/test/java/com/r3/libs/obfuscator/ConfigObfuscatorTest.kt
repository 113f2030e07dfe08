package com.r3.libs.obfuscator

import com.typesafe.config.ConfigFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.util.Base64

class ConfigObfuscatorTest {
    /**
     * A fixed seed stands in for the default hardware address, so the derived key is the same on
     * every machine that runs the test.
     */
    private val options = ObfuscationOptions("passphrase".toByteArray(), "seed".toByteArray())

    private val plain = """
        db { user = admin, password = "<{s3cret}>", url = "jdbc:<{host}>:<{port}>" }
        hosts = [ "a", "<{b}>" ]
        port = 5
        token = "<{}>"
    """.trimIndent()

    @Test
    fun `obfuscates every blob and deobfuscates it back`() {
        val obfuscated = ConfigObfuscator.obfuscateConfiguration(plain, options) { key -> "asked-$key" }
        assertFalse(obfuscated.content.contains("s3cret"))
        assertEquals(listOf("db.password", "db.url", "db.url", "hosts.1", "token"), obfuscated.rawFields.sorted())
        // Both rawFields and fieldCount count the five blobs, not the four keys that hold them.
        assertEquals(5, obfuscated.fieldCount)

        val result = ConfigObfuscator.deobfuscateConfiguration(obfuscated.content, options)
        val config = ConfigFactory.parseString(result.content)
        assertEquals(5, result.fieldCount)
        assertEquals("s3cret", config.getString("db.password"))
        assertEquals("jdbc:host:port", config.getString("db.url"))
        assertEquals("admin", config.getString("db.user"))
        assertEquals(listOf("a", "b"), config.getStringList("hosts"))
        assertEquals(5, config.getInt("port"))
        assertEquals("asked-token", config.getString("token"))
    }

    @Test
    fun `reads legacy blobs`() {
        val key = AESKeyGenerator(options).getKey(legacy = true)
        val blob = CipherText.encryptBLOB("old".toByteArray(), key, CipherText.LEGACY_AAD, legacy = true)
        val encoder = Base64.getEncoder()
        val legacy = "password = \"<{${encoder.encodeToString(blob.initializationVector)}:${encoder.encodeToString(blob.bytes)}}>\""
        val result = ConfigObfuscator.deobfuscateConfiguration(legacy, options)
        assertEquals("old", ConfigFactory.parseString(result.content).getString("password"))
    }

    @Test
    fun `refuses malformed input, another passphrase, tampering and bad Base64`() {
        assertThrows<ObfuscationFailedException> { ConfigObfuscator.obfuscateConfiguration("a = {", options) }
        val content = ConfigObfuscator.obfuscateConfiguration("password = \"<{s3cret}>\"", options).content
        val other = ObfuscationOptions("other".toByteArray(), "seed".toByteArray())
        assertThrows<DeobfuscationFailedException> { ConfigObfuscator.deobfuscateConfiguration(content, other) }
        // Every character after a colon is changed: "A" becomes "B" and anything else becomes "A".
        // This alters the start of each ciphertext part, and the test expects decryption to fail.
        val tampered = content.replace(Regex(""":(.)""")) { if (it.groupValues[1] == "A") ":B" else ":A" }
        assertThrows<DeobfuscationFailedException> { ConfigObfuscator.deobfuscateConfiguration(tampered, options) }
        // "%%%" is not Base64, so decoding the IV part must fail.
        assertThrows<DeobfuscationFailedException> { ConfigObfuscator.deobfuscateConfiguration("p = \"<{%%%:abc}>\"", options) }
        assertThrows<DeobfuscationFailedException> { ConfigObfuscator.deobfuscateConfiguration("a = {", options) }
    }

    /**
     * Wraps JUnit's assertThrows with a reified type, so callers name only the exception type.
     */
    private inline fun <reified T : Throwable> assertThrows(crossinline block: () -> Unit) {
        org.junit.Assert.assertThrows(T::class.java) { block() }
    }
}
