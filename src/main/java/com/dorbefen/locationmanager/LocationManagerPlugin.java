/*
 * Bridges a Flutter method channel to the SDK's command queue. When the engine attaches, the
 * plugin keeps the application context and registers itself as the channel's handler. Each
 * incoming call becomes a JSON array holding the method name and, when present, its wrapped
 * arguments. That array is handed to CommandTask.enqueue, and the call is answered at once with a
 * null success.
 */
package com.dorbefen.locationmanager;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorbefen.locationmanager.command.CommandTask;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;

/** The SDK's Flutter plugin: each call on its channel becomes a command [method, arguments] in CommandTask's queue. */
public class LocationManagerPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public static final String CHANNEL = "com.dorbefen.locationmanager/methods";

    private MethodChannel channel;
    private Context context;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        JSONArray params = new JSONArray().put(call.method);
        if (call.arguments != null) {
            // A null element would make CommandTask's parser throw: no argument then.
            params.put(JSONObject.wrap(call.arguments));
        }
        CommandTask.enqueue(context, params);
        // Answered before the command runs, so the Dart side learns only that it was queued; a
        // later failure never reaches the caller.
        result.success(null);
    }
}
