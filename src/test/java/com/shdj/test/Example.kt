/*
 * Prints one call to every channel method, in list order, against a single MainActivity, and
 * asserts nothing. Each call sees the PipState that the calls before it left.
 */
package com.shdj.test

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's example, run only when asked (mvn -q test -Dtest=Example): starts MainActivity, then, as
 * the Dart side, calls every method of both channels and prints each call and its reply.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each Triple is channel, method and arguments. The sendLandScape map sets a 1920 by 1080
        // landscape video before play and enterPip run.
        val calls = listOf(
            Triple("pip_channel", "isPipAllowed", null),
            Triple("pip_channel", "openPipSettings", null),
            Triple("pip_channel", "sendLandScape", mapOf("landscape" to true, "width" to 1920, "height" to 1080)),
            Triple("pip_channel", "play", null),
            Triple("pip_channel", "enterPip", null),
            Triple("pip_channel", "isInPipMode", null),
            Triple("pip_channel", "exitPip", null),
            Triple("pip_channel", "pause", null),
            Triple("install_referrer_channel", "getInstallReferrer", null),
        )
        for ((channel, method, arguments) in calls) {
            // A null argument prints as empty parentheses, and the Reply's toString gives success,
            // error or not implemented.
            println("$channel $method(${arguments ?: ""}) -> ${activity.callDart(channel, method, arguments)}")
        }
    }
}
