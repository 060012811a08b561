/*
 * Adds the picture-in-picture and install referrer plugins to the Flutter engine and points the
 * shared PipState at this activity. Dart's calls fill PipState. buildPipParams turns its size and
 * orientation into an aspect ratio, which is used whenever that state changes and when the user
 * leaves the app while PipState.playing is set.
 */
package com.shdj.test

import android.app.PictureInPictureParams
import android.util.Rational
import flutter.plugins.InstallReferrerPlugin
import flutter.plugins.PipPlugin
import flutter.plugins.PipPlugin.PipState
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(PipPlugin())
        flutterEngine.plugins.add(InstallReferrerPlugin())
        // This runs on every engine setup, so a recreated activity replaces the one held before.
        PipState.activity = this
        // A new size or play state from Dart reaches the PiP window.
        PipState.listener = { setPictureInPictureParams(buildPipParams()) }
    }

    /**
     * The video's own aspect ratio when Dart sent both sizes, else 16:9 in landscape and 9:16 in
     * portrait.
     */
    fun buildPipParams(): PictureInPictureParams {
        val ratio = when {
            // Both sizes must be positive. For example, 1920 by 1080 gives 1920/1080, but a size
            // of 0 falls back to the orientation.
            PipState.videoWidth > 0 && PipState.videoHeight > 0 ->
                Rational(PipState.videoWidth, PipState.videoHeight)

            PipState.landScape -> Rational(16, 9)
            else -> Rational(9, 16)
        }
        return PictureInPictureParams.Builder().setAspectRatio(ratio).build()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (PipState.playing) {
            enterPictureInPictureMode(buildPipParams())
        }
    }
}
