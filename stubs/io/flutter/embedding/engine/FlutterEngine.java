// Stand-in for the Flutter engine (a host program no registry serves): only what this app uses.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.LinkedHashMap;
import java.util.Map;

public class FlutterEngine {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final Plugins plugins;

    /**
     * Starts no native engine or Dart runtime, unlike Flutter's, which loads its native library;
     * this one only builds the messenger and plugin registry.
     */
    public FlutterEngine(Context context) {
        plugins = new Plugins(new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), messenger));
    }

    public Plugins getPlugins() {
        return plugins;
    }

    /** The messenger that carries method calls between Dart's side and the plugins' channels. */
    public BinaryMessenger getDartExecutor() {
        return messenger;
    }

    public static class Plugins {
        private final Map<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();
        private final FlutterPlugin.FlutterPluginBinding binding;

        Plugins(FlutterPlugin.FlutterPluginBinding binding) {
            this.binding = binding;
        }

        public void add(FlutterPlugin plugin) {
            if (plugins.putIfAbsent(plugin.getClass(), plugin) == null) {
                plugin.onAttachedToEngine(binding);
            }
        }

        public boolean has(Class<? extends FlutterPlugin> type) {
            return plugins.containsKey(type);
        }

        public FlutterPlugin get(Class<? extends FlutterPlugin> type) {
            return plugins.get(type);
        }
    }
}
