/*
 * Runs a channel call and any main-looper work it posts, so tests read a finished reply.
 */
package com.shdj.test

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side: calls a method on a channel of the activity's engine and lets the reply arrive. */
fun MainActivity.callDart(channel: String, method: String, arguments: Any? = null): BinaryMessenger.Reply {
    val reply = flutterEngine.dartExecutor.invokeMethod(channel, method, arguments)
    // Without this, an answer posted for later, like the referrer client's, would leave the reply
    // unfilled.
    shadowOf(Looper.getMainLooper()).idle()
    return reply
}
