// Stand-in for the Flutter engine (a host program no registry serves): only what this app uses.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /**
     * Holds only the context and messenger; Flutter's binding also gives the engine, textures and
     * assets.
     */
    class FlutterPluginBinding {
        private final Context applicationContext;
        private final BinaryMessenger messenger;

        public FlutterPluginBinding(Context applicationContext, BinaryMessenger messenger) {
            this.applicationContext = applicationContext;
            this.messenger = messenger;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        public BinaryMessenger getBinaryMessenger() {
            return messenger;
        }
    }
}
