/*
 * Exposes picture-in-picture control to Dart over pip_channel: it checks and opens the system PiP
 * permission, enters and leaves PiP on the activity held in PipState, and records playback and
 * video-shape data there. PipState is process-wide companion state, shared by every plugin
 * instance and readable by other classes. play, pause and sendLandScape update it and then invoke
 * listener so the registered code can react. Every call needs context, which is set on attach and
 * cleared on detach, and entering PiP also needs PipState.activity to be non-null.
 */
package flutter.plugins

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.provider.Settings
import android.util.Log
import com.shdj.test.MainActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class PipPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * The defaults are no activity, not playing, portrait, and a 0 by 0 video size until
     * sendLandScape reports a size.
     */
    companion object PipState {
        var activity: MainActivity? = null
        var playing: Boolean = false
        var listener: (() -> Unit)? = null
        var landScape: Boolean = false
        var videoWidth: Int = 0
        var videoHeight: Int = 0
    }

    private lateinit var channel: MethodChannel
    private var context: Context? = null

    private fun isPipAllowed(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Only MODE_ALLOWED counts, so MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all give false.
        val mode = appOps.unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
            Process.myUid(),
            context.packageName
        )

        return mode == AppOpsManager.MODE_ALLOWED
    }


    private fun openPipSettings(context: Context) {
        val intent = Intent(
            Settings.ACTION_PICTURE_IN_PICTURE_SETTINGS,
            Uri.parse("package:${context.packageName}")
        )
        // The stored context is the application context, and Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "pip_channel")
        channel.setMethodCallHandler(this)
        context = binding.applicationContext
    }


    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        context = null
        PipState.activity = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val ctx = context
        if (ctx == null) {
            result.error(
                "NO_CONTEXT",
                "Context is null",
                null,
            )
            return
        }

        when (call.method) {
            "isPipAllowed" -> {
                result.success(isPipAllowed(ctx))
            }

            "openPipSettings" -> {
                openPipSettings(ctx)
                result.success(null)
            }

            "enterPip" -> {
                val activity = PipState.activity
                if (activity == null) {
                    result.error(
                        "NO_ACTIVITY",
                        "MainActivity is null",
                        null,
                    )
                    return
                }

                activity.enterPictureInPictureMode(
                    activity.buildPipParams()
                )
                result.success(true)
            }

            "exitPip" -> {
                val activity = PipState.activity
                if (activity != null && activity.isInPictureInPictureMode) {
                    // Sends the task to the background instead of expanding PiP back to full
                    // screen; outside PiP nothing moves and the reply is false.
                    activity.moveTaskToBack(false)
                    result.success(true)
                } else {
                    result.success(false)
                }
            }

            "isInPipMode" -> {
                val activity = PipState.activity
                result.success(activity?.isInPictureInPictureMode ?: false)
            }

            "play" -> {
                PipState.playing = true
                PipState.listener?.invoke()
                result.success(null)
            }

            "pause" -> {
                PipState.playing = false
                PipState.listener?.invoke()
                result.success(null)
            }

            "sendLandScape" -> {
                val args = call.arguments as? Map<*, *>
                if (args == null) {
                    result.error(
                        "INVALID_ARGUMENT",
                        "Arguments must be a Map",
                        null,
                    )
                    return
                }

                val landScape = args["landscape"]
                val width = args["width"]
                val height = args["height"]

                // A missing or non-Boolean landscape value rejects the call before any field
                // changes.
                if (landScape !is Boolean) {
                    result.error(
                        "INVALID_ARGUMENT",
                        "landScape must be Boolean",
                        null,
                    )
                    return
                }

                PipState.landScape = landScape

                // Dart numbers can arrive as Int, Long or Double, so each is narrowed to Int.
                // Fractions are truncated, so 1280.9 becomes 1280, and a missing or other-typed
                // value becomes 0.
                PipState.videoWidth = when (width) {
                    is Int -> width
                    is Long -> width.toInt()
                    is Double -> width.toInt()
                    is Float -> width.toInt()
                    else -> 0
                }

                PipState.videoHeight = when (height) {
                    is Int -> height
                    is Long -> height.toInt()
                    is Double -> height.toInt()
                    is Float -> height.toInt()
                    else -> 0
                }

                Log.e("pipModel" , "Flutter video info -> isLandScape=${PipState.landScape}, width=${PipState.videoWidth}, height=${PipState.videoHeight}")


                // listener runs only after all three fields are set, so it sees matching
                // landscape, width and height values.
                PipState.listener?.invoke()
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }

}
