package net.sylarel.examples

import com.r3.libs.obfuscator.ConfigObfuscator
import com.r3.libs.obfuscator.ObfuscationOptions
import java.io.File

/**
 * Obfuscates the HOCON file named by the first argument with the passphrase given as the second,
 * prints the result, then prints that result deobfuscated again.
 */
fun main(args: Array<String>) {
    require(args.size == 2) { "Usage: ObfuscatorExample <config file> <passphrase>" }
    val options = ObfuscationOptions(args[1].toByteArray())
    val obfuscated = ConfigObfuscator.obfuscateConfiguration(File(args[0]).readText(), options)
    println("# ${obfuscated.fieldCount} field(s) obfuscated: ${obfuscated.rawFields}")
    println(obfuscated.content)
    println("# deobfuscated")
    println(ConfigObfuscator.deobfuscateConfiguration(obfuscated.content, options).content)
}
