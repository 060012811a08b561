/*
 * Checks the pip_channel methods against a MainActivity that is built and set up fresh for each
 * test, calling them as Dart would through callDart. PipState is reached through its type rather
 * than an instance, so it outlives each test, and resetPipState returns every field to its
 * default. The tests cover handing over the activity and detaching it, the app op, the settings
 * intent, entering and leaving PiP, onUserLeaveHint, and the aspect ratio that sendLandScape sets.
 */
package com.shdj.test

import android.app.AppOpsManager
import android.content.Intent
import android.os.Process
import android.provider.Settings
import android.util.Rational
import flutter.plugins.PipPlugin
import flutter.plugins.PipPlugin.PipState
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PipChannelTest {

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    /**
     * Without this, a playing flag or video size left by one test would change the PiP behaviour
     * or aspect ratio in the next.
     */
    @After
    fun resetPipState() {
        PipState.activity = null
        PipState.listener = null
        PipState.playing = false
        PipState.landScape = false
        PipState.videoWidth = 0
        PipState.videoHeight = 0
    }

    private fun call(method: String, arguments: Any? = null) = activity.callDart("pip_channel", method, arguments)

    @Test
    fun startHandsTheActivityOverAndDestroyDetaches() {
        assertSame(activity, PipState.activity)
        // Destroy runs FlutterActivity.onDestroy, which destroys the engine and detaches the
        // plugins. After that the channel has no handler, so calls answer not implemented.
        controller.pause().stop().destroy()
        assertNull(PipState.activity)
        assertTrue(call("isInPipMode").notImplemented)

        // A PipPlugin that was never attached to an engine has no context, so it answers with a
        // NO_CONTEXT error.
        val reply = BinaryMessenger.Reply()
        PipPlugin().onMethodCall(MethodCall("isInPipMode", null), reply)
        assertEquals("NO_CONTEXT", reply.errorCode)
    }

    @Test
    fun isPipAllowedFollowsTheAppOp() {
        assertEquals("success true", call("isPipAllowed").toString())
        // The picture-in-picture app op starts as allowed, so the first answer is true. Setting it
        // to ignored for this uid and package turns the answer false.
        shadowOf(activity.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), "com.shdj.test", AppOpsManager.MODE_IGNORED
        )
        assertEquals("success false", call("isPipAllowed").toString())
    }

    @Test
    fun openPipSettingsStartsTheAppsPipSettings() {
        assertEquals("success null", call("openPipSettings").toString())
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_PICTURE_IN_PICTURE_SETTINGS, intent.action)
        assertEquals("package:com.shdj.test", intent.dataString)
        // Infix and binds tighter than !=, so this checks that the NEW_TASK bit is set.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun enterAndExitPip() {
        assertEquals("success false", call("exitPip").toString())
        assertEquals("success true", call("enterPip").toString())
        assertEquals("success true", call("isInPipMode").toString())
        assertEquals("success true", call("exitPip").toString())
        assertEquals("success false", call("isInPipMode").toString())

        // The plugin stays attached here, unlike after destroy, so enterPip reaches it and fails
        // with NO_ACTIVITY, while isInPipMode still answers false.
        PipState.activity = null
        assertEquals("NO_ACTIVITY", call("enterPip").errorCode)
        assertEquals("success false", call("isInPipMode").toString())
    }

    @Test
    fun leavingTheAppEntersPipOnlyWhilePlaying() {
        assertEquals("success null", call("play").toString())
        // userLeaving calls onUserLeaveHint, which enters PiP because play set PipState.playing.
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)

        // This is a new activity, since the first one is already in PiP. The pause before
        // userLeaving leaves PipState.playing false, so this activity stays out of PiP.
        start()
        assertEquals("success null", call("pause").toString())
        controller.userLeaving()
        assertFalse(activity.isInPictureInPictureMode)
    }

    @Test
    fun sendLandScapeSetsTheAspectRatio() {
        // Numbers of any type are accepted: 1280.9 becomes 1280, and the Long 720 becomes 720.
        val video = mapOf("landscape" to false, "width" to 1280.9, "height" to 720L)
        assertEquals("success true", call("sendLandScape", video).toString())
        assertEquals(1280, PipState.videoWidth)
        assertEquals(720, PipState.videoHeight)
        // Sizes win over the landscape flag. Landscape is false here, yet the ratio is the video's
        // 1280/720 rather than 9:16.
        assertEquals(Rational(1280, 720), activity.buildPipParams().aspectRatio)

        // A width that is not a number leaves no positive size, so buildPipParams falls back to
        // the landscape ratio of 16:9.
        call("sendLandScape", mapOf("landscape" to true, "width" to "wide", "height" to 720))
        assertEquals(Rational(16, 9), activity.buildPipParams().aspectRatio)
        call("sendLandScape", mapOf("landscape" to false))
        assertEquals(Rational(9, 16), activity.buildPipParams().aspectRatio)
    }

    @Test
    fun sendLandScapeRejectsBadArguments() {
        // The call is refused when it gets a list instead of a map, or a landscape value that is
        // not a Boolean.
        assertEquals("INVALID_ARGUMENT", call("sendLandScape", listOf(true)).errorCode)
        assertEquals("INVALID_ARGUMENT", call("sendLandScape", mapOf("landscape" to "yes")).errorCode)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertTrue(call("resize").notImplemented)
    }
}
