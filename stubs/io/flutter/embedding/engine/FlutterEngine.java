// Stand-in for the Flutter engine, with no Dart VM and no renderer: its plugin registry attaches
// plugins to its messenger (getDartExecutor, through which a caller plays Dart), and destroy()
// detaches them all.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    private final BinaryMessenger dartExecutor = new BinaryMessenger();
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final List<FlutterPlugin> attached = new ArrayList<>();
    private final PluginRegistry plugins = new PluginRegistry();

    public FlutterEngine(Context context) {
        binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor);
    }

    public PluginRegistry getPlugins() { return plugins; }

    /**
     * This returns the messenger itself, whereas Flutter's returns a DartExecutor.
     */
    public BinaryMessenger getDartExecutor() { return dartExecutor; }

    public void destroy() {
        for (FlutterPlugin plugin : attached) plugin.onDetachedFromEngine(binding);
        attached.clear();
    }

    public class PluginRegistry {
        /**
         * A plugin that was already added attaches again here, whereas Flutter's registry skips a
         * second plugin of the same class.
         */
        public void add(FlutterPlugin plugin) {
            attached.add(plugin);
            plugin.onAttachedToEngine(binding);
        }
    }
}
