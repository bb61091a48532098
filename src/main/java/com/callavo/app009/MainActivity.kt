/*
 * Android activity that hosts the Flutter app and registers its generated plugins with the engine.
 */
package com.callavo.app009

import androidx.annotation.NonNull
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

class  MainActivity: FlutterActivity() {
    override fun configureFlutterEngine(@NonNull flutterEngine: FlutterEngine) {
        // Without this call, these plugins' platform channels get no handler on the Android side.
        GeneratedPluginRegistrant.registerWith(flutterEngine)
    }
}
