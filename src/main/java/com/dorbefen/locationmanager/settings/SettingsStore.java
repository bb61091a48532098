/*
 * Holds the location manager's configuration as public static fields backed by a SharedPreferences
 * store, and keeps the two in step. Each setting is described by a SettingDescriptor in the
 * settings list, which carries a key, a type code, a default, an optional minimum, an optional
 * transform method, and read-only and keep-existing flags. applyConfig parses a JSONObject through
 * parseSettingValue and resolveValue, writes each result into the same-named field by reflection,
 * and writes it to preferences through writeSetting; applyDefaults does the same with default
 * values, and readSetting and toJson read stored values back. A package-hash check (verifyPackage,
 * used by ensureInitialized) decides whether defaults are forced, and it reports failures to
 * Logcat and EventBus. prefs must be set before any of these methods run.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Priority;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsStore {
    /**
     * Anti-piracy
     */
    private static boolean preloaded = false;
    /**
     * ensureInitialized checks these three flags together: initAttempted is set once verifyPackage
     * has obtained a digest instance, and metaDataFound is set once the manifest key has been
     * read.
     */
    private static boolean initAttempted = false;
    private static boolean metaDataFound = false;
    private static boolean platformReady = false;
    /**
     * Refreshed on every verifyPackage call; reportFailure reads it to decide whether to
     * substitute fixed texts.
     */
    private static boolean debuggable = false;

    /**
     * Backing store for every persisted setting. All readers, writers and persisting setters
     * dereference it, so it must be assigned before the first load, save or setter call.
     */
    private static SharedPreferences prefs;
    /**
     * Becomes true only at the end of applyConfig, after the editor has been applied; isLoaded
     * exposes it.
     */
    private static boolean loaded                                  = false;
    /**
     * In-memory only: set by setHeadlessRunning and read by isHeadlessRunning and isDebugActive,
     * and never written to preferences.
     */
    private static boolean headlessRunning                         = false;

    public static final Float defaultAccuracy = 100f;
    public static final Float defaultDistance = 10.0F;
    public static final Float defaultMultiplier = 1.0F;
    public static final Integer defaultIntervalSeconds = 60;
    public static final Integer defaultSpeedValue = 25;
    public static final Boolean defaultFlag = false;
    public static final Integer defaultZero = 0;
    public static final Integer oneMinuteMillis = 60000;
    public static final Integer defaultOffset = defaultZero;
    public static final String noDefault = null;

    public static String buildFlavor;
    public static Boolean tracking;
    /**
     * Starts as false rather than null, so isRunning can unbox it before any configuration has
     * been applied.
     */
    public static Boolean running = defaultFlag;
    public static Boolean foreground;
    public static Boolean paused;
    public static Boolean providerEnabled;
    public static Boolean offlineMode;
    public static Boolean batteryOptimized;
    public static Boolean motionDetection;
    public static Boolean fixedRate;
    public static Long lastLocationElapsed;
    public static Long lastMotionTime;
    public static Long lastHeartbeatTime;
    public static Long lastSyncTime;
    public static Long motionStartDelay;

    public static Boolean autoStart;
    public static Boolean headless;
    public static Boolean headlessMode;
    public static Boolean stopOnBoot;
    public static Boolean startOnBoot;
    public static Boolean initialized;
    public static Boolean stopDetectionEnabled;
    public static Boolean oreoOrLater;
    public static Boolean heartbeatEnabled;
    public static Boolean loggingEnabled;

    public static Boolean syncPending;

    public static Integer heartbeatIntervalSeconds;
    /**
     * logLevelValue and maxLogHistory start non-null, so applyConfig can pass them to TSLog even
     * when a config sets neither.
     */
    public static Integer logLevelValue = 5;
    public static Integer maxLogEntries;
    public static Integer maxLogHistory = 3;
    public static Integer maxRecords;
    public static Integer syncInterval;
    public static Integer persistenceMode;
    public static Integer retryLimit;
    public static Integer desiredAccuracy;
    public static Integer maxRetryCount;
    public static Integer requestTimeout;
    public static Integer maxLocations;
    public static Integer locationTimeout;
    public static Integer stationaryRadiusLevel;
    public static String logFilePath;

    public static String serverUrl;
    public static String projectId;
    public static String deviceToken;
    public static String clientId;
    public static String trackingUrl;
    public static String sendUrl;
    public static String appName;
    public static String licenseKey;
    public static String userAgent;
    public static String httpRootUrl;
    public static String activityName;
    public static String deviceId;
    public static String logLevel;

    public static Float baseMultiplier;
    public static Float speedMultiplier;
    public static Float speedThreshold;

    /**
     * Built by parseActivityTypes and returned as the same list instance by getActivityTypes.
     */
    public static ArrayList<Integer> activityTypes;
    /**
     * Strips the characters matched by one pattern, splits on another, and maps each token
     * case-insensitively to one of five DetectedActivity constants. Unrecognised tokens are logged
     * as warnings and skipped, so the result keeps input order and repeats a type if a name
     * appears twice.
     */
    private static ArrayList<Integer> parseActivityTypes(String commaDelimitedString) {
        ArrayList<Integer> types = new ArrayList<Integer>();
        List<String> names = Arrays.asList(commaDelimitedString.replaceAll(Application.xjCb(""), "").split(Application.xjCb("")));
        for (String type : names) {
            int typeValue;
            if (type.equalsIgnoreCase(Application.xjCb(""))) {
                typeValue = DetectedActivity.IN_VEHICLE;
            } else if (type.equalsIgnoreCase(Application.xjCb(""))) {
                typeValue = DetectedActivity.ON_BICYCLE;
            } else if (type.equalsIgnoreCase(Application.xjCb(""))) {
                typeValue = DetectedActivity.ON_FOOT;
            } else if (type.equalsIgnoreCase(Application.xjCb(""))) {
                typeValue = DetectedActivity.RUNNING;
            } else if (type.equalsIgnoreCase(Application.xjCb(""))) {
                typeValue = DetectedActivity.WALKING;
            } else {
                TSLog.logger.warn(TSLog.error(Application.xjCb("") + type));
                continue;
            }
            types.add(typeValue);
        }
        return types;
    }

    /**
     * Held in memory as parsed JSON; getGeofenceArray, getConfigJson, getUserJson and
     * getOverrideJson return these same instances.
     */
    public static JSONArray geofenceArray;
    public static JSONObject configJson;
    public static JSONObject userJson;
    public static JSONObject overrideJson;

    public static Long lastStopTime;
    public static Integer stopTimeout;

    public static final long defaultDelay = 5L;
    public static final long tenSecondsMillis = 10000L;
    public static final long timeoutMillis = 10000L;
    public static final long oneSecondMillis = 1000L;

    public static Float accuracyThreshold;
    public static final boolean locationUpdatesEnabled = false;
    public static final boolean geofenceEnabled = false;

    public static final int defaultSpeed = 25;
    public static final boolean autoSyncEnabled = false;
    public static final int defaultBatchSize = 5;

    public static final boolean flagTrue = true;
    public static final boolean flagEnabled = true;
    public static final boolean strictMode = true;
    public static final boolean flagDisabled = false;
    public static final boolean cancelOnExit = false;
    public static final boolean optionDisabled = false;
    public static final boolean featureDisabled = false;
    public static final long pollIntervalMillis = 1000L;
    public static final int invalidIndex = -1;

    public static final int noValue = -1;
    public static final int singleValue = 1;
    public static final int noneValue = 0;

    public static final String webhookPrefix = Application.xjCb("");

    public static final String tagPrefix      = Application.xjCb("");
    public static final String dataKey        = Application.xjCb("");
    public static final String headerName     = Application.xjCb("");
    public static final String blankHeader    = "";
    public static final String blankFooter    = "";
    public static final String tagSuffix      = Application.xjCb("");
    public static final String blankSeparator = "";
    public static final String blankLabel     = "";
    public static final String typeKey        = Application.xjCb("");
    public static final String cacheKey  = Application.xjCb("");
    public static final String emptyFormat    = "";
    public static final String emptyPrefix    = "";
    public static final String versionKey     = Application.xjCb("");

    public static final boolean debugEnabled = false;
    public static Boolean debugLogEnabled;

    public static final int batteryLimitPercent = 75;
    public static final float maxAccuracyPercent = 100.0F;
    public static final int unknownAccuracy = -1;

    public static final int zeroValue = 0;
    public static final long zeroMillis = 0L;
    public static final int retryCount = 3;

    public static Boolean notificationEnabled;
    /**
     * Updates the field first and then queues an asynchronous write with apply(), so the in-memory
     * value changes at once while the disk write may finish later.
     */
    private static void setLoggingEnabled(Boolean enabled) {
        loggingEnabled = enabled;
        prefs
                .edit()
                .putBoolean(Application.xjCb(""), enabled)
                .apply();
    }
    /**
     * putFloat unboxes the Float, so a null threshold throws NullPointerException after the field
     * has already been assigned.
     */
    private static void setAccuracyThreshold(Float threshold) {
        accuracyThreshold = threshold;
        prefs
                .edit()
                .putFloat(Application.xjCb(""), accuracyThreshold)
                .apply();
    }
    /**
     * Unlike the persisting setters nearby, this changes only the field; nothing is written to
     * preferences here.
     */
    private static void setStationaryRadiusLevel(Integer level) {
        stationaryRadiusLevel = level;
    }
    /**
     * Takes a primitive long, so the field always receives a non-null value; the value is
     * persisted with apply() like the others.
     */
    private static void setLastSyncTime(long time) {
        lastSyncTime = time;
        prefs.edit().putLong(Application.xjCb(""), lastSyncTime).apply();
    }
    /**
     * getTrackingUrl and isTrackingUrlEmpty read the field written here.
     */
    private static void setTrackingUrl(String url) {
        trackingUrl = url;
        prefs.edit().putString(Application.xjCb(""), trackingUrl).apply();
    }
    private static void setHeartbeatEnabled(boolean enabled) {
        heartbeatEnabled = enabled;
        prefs.edit().putBoolean(Application.xjCb(""), heartbeatEnabled).apply();
    }
    /**
     * In-memory only, like setDeviceToken below; scaleRate uses this value as its base.
     */
    private static void setBaseMultiplier(float multiplier) {
        baseMultiplier = multiplier;
    }
    private static void setDeviceToken(String token) {
        deviceToken = token;
    }
    private static void setStopDetectionEnabled(boolean enabled) {
        stopDetectionEnabled = enabled;
        prefs
                .edit()
                .putBoolean(Application.xjCb(""), enabled)
                .apply();
    }
    private static void setHeadlessRunning(boolean headlessRunning) {
        SettingsStore.headlessRunning = headlessRunning;
    }

    private static void noOp() {}

    // Maps an accuracy setting to a priority code.
    private static Integer translateDesiredAccuracy(Integer accuracy) {
        // Unboxes the input, so null throws NullPointerException. Inputs -2, -1 and 0 give high
        // accuracy, 10 gives balanced, 100 gives low power, and 1000 and 3000 give passive. Any
        // other value, for example 50, also falls through to balanced power accuracy.
        int value = accuracy;
        if (value == -2 || value == -1 || value == 0) {
            return Priority.PRIORITY_HIGH_ACCURACY;
        }
        if (value == 10) {
            return Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        }
        if (value == 100) {
            return Priority.PRIORITY_LOW_POWER;
        }
        if (value == 1000 || value == 3000) {
            return Priority.PRIORITY_PASSIVE;
        }
        return Priority.PRIORITY_BALANCED_POWER_ACCURACY;
    }

    private static Integer normalizePriority(Integer priority) {
        // Unboxes the argument, so null throws NullPointerException; otherwise the value that
        // comes in is returned, so 1 gives 1 and 7 gives 7.
        int value = priority;
        if (value == -2 || value == -1 || value == 0 || value == 1 || value == 2) {
            priority = value;
        }
        return priority;
    }

    /**
     * Looks up the static field whose name equals the descriptor key and assigns the value to it;
     * because the field is static, the receiver argument to set is ignored. A missing field or an
     * access failure is logged, and the field keeps its previous value.
     */
    private static void setFieldValue(Object value, SettingDescriptor descriptor) {
        try {
            Field field = SettingsStore.class.getDeclaredField(descriptor.key);
            field.set(field, value);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.xjCb("") + descriptor.key));
            e.printStackTrace();
        }
    }
    /**
     * Replaces null with the descriptor default. If the descriptor names a transform method, it
     * finds a one-argument method of this class by the boxed class for the type code (0 String, 1
     * Integer, 2 Float, 3 Boolean, 4 Long) and returns that method's result. Other type codes
     * select no method and return the default; lookup or invocation failures are logged and yield
     * null.
     */
    private static Object resolveValue(Object value, SettingDescriptor descriptor) {
        if (value == null) {
            value = descriptor.defaultValue;
        }
        if (descriptor.methodName == null) {
            return value;
        }
        try {
            Method method = null;
            switch(descriptor.type) {
                case 0:
                    method = SettingsStore.class.getDeclaredMethod(descriptor.methodName, String.class);
                    break;
                case 1:
                    method = SettingsStore.class.getDeclaredMethod(descriptor.methodName, Integer.class);
                    break;
                case 2:
                    method = SettingsStore.class.getDeclaredMethod(descriptor.methodName, Float.class);
                    break;
                case 3:
                    method = SettingsStore.class.getDeclaredMethod(descriptor.methodName, Boolean.class);
                    break;
                case 4:
                    method = SettingsStore.class.getDeclaredMethod(descriptor.methodName, Long.class);
                    break;
            }
            if (method != null) {
                // For example, a type-1 descriptor naming translateDesiredAccuracy turns a config
                // value of 100 into PRIORITY_LOW_POWER before setFieldValue stores it.
                return method.invoke(SettingsStore.class, value);
            } else {
                return descriptor.defaultValue;
            }
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        return null;
    }

    private static Object parseSettingValue(JSONObject config, SettingDescriptor descriptor) throws JSONException {
        // config.get throws JSONException when the key is absent, which is why applyConfig checks
        // has() first. A JSON null is JSONObject.NULL, whose equals(null) is true, so it yields
        // the descriptor default.
        Object value = config.get(descriptor.key);
        if (value.equals(null)) {
            return descriptor.defaultValue;
        }
        Object minValue = null;
        try {
            // Re-reads the key with the typed getter so that coercible strings such as "5" become
            // numbers. A value that cannot be coerced logs a warning and falls back to the
            // default. Type 0 and the JSON types keep the raw object from get.
            switch(descriptor.type) {
                case 3:
                    value = config.getBoolean(descriptor.key);
                    break;
                case 1:
                    value = config.getInt(descriptor.key);
                    break;
                case 2:
                    value = (float)config.getDouble(descriptor.key);
                    break;
                case 4:
                    value = config.getLong(descriptor.key);
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.xjCb("") + descriptor.key + Application.xjCb("") + value + Application.xjCb("") + descriptor.defaultValue + Application.xjCb("")));
            return descriptor.defaultValue;
        }

        // The minimum applies only to types 1, 2 and 4. A value below minValue is raised to it
        // with a warning, so an Integer 3 with minimum 10 becomes 10; values at or above the
        // minimum pass through unchanged.
        if (descriptor.minValue == null) {
            return value;
        }
        switch(descriptor.type) {
            case 1:
                minValue = (Integer)value < (Integer)descriptor.minValue ? descriptor.minValue : null;
                break;
            case 2:
                minValue = (Float)value < (Float)descriptor.minValue ? descriptor.minValue : null;
                break;
            case 4:
                minValue = (Long)value < (Long)descriptor.minValue ? descriptor.minValue : null;
                break;
        }
        if (minValue != null) {
            TSLog.logger.warn(TSLog.warn(Application.xjCb("") + descriptor.key + Application.xjCb("") + value + Application.xjCb("") + minValue));
            value = minValue;
        }
        return value;
    }

    /**
     * Reads the stored value with the getter for the descriptor's type code and uses the default
     * when the key is absent. Types 5 and 6 parse stored text into a JSONObject or JSONArray, and
     * unparsable text is replaced by an empty one. A key stored under a different type makes
     * SharedPreferences throw ClassCastException, and the default is returned instead.
     */
    private static Object readSetting(SettingDescriptor descriptor) {
        Object setting = null;
        try {
            switch(descriptor.type) {
                case 1:
                    setting = prefs.getInt(descriptor.key, (Integer)descriptor.defaultValue);
                    break;
                case 2:
                    setting = prefs.getFloat(descriptor.key, (Float)descriptor.defaultValue);
                    break;
                case 3:
                    setting = prefs.getBoolean(descriptor.key, (Boolean)descriptor.defaultValue);
                    break;
                case 4:
                    setting = prefs.getLong(descriptor.key, (Long)descriptor.defaultValue);
                    break;
                case 0:
                    setting = prefs.getString(descriptor.key, (descriptor.defaultValue == null) ? null : descriptor.defaultValue.toString());
                    break;
                case 5:
                    try {
                        setting = new JSONObject(prefs.getString(descriptor.key, descriptor.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.xjCb("") + descriptor.key));
                        e.printStackTrace();
                        setting = new JSONObject();
                    }
                    break;
                case 6:
                    try {
                        setting = new JSONArray(prefs.getString(descriptor.key, descriptor.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.xjCb("") + descriptor.key));
                        e.printStackTrace();
                        setting = new JSONArray();
                    }
                    break;
            }
        } catch (ClassCastException e) {
            String error = Application.xjCb("") + descriptor.key + Application.xjCb("");
            TSLog.logger.warn(TSLog.warn(error));
            setting = descriptor.defaultValue;
        }
        return setting;
    }

    /**
     * Mirror of readSetting: numeric and boolean values are unboxed into their typed putters, and
     * types 5 and 6 are stored as JSON text that readSetting can parse back. Nothing is committed
     * here; the caller applies the editor once after all writes.
     */
    private static void writeSetting(Object value, SettingDescriptor descriptor, SharedPreferences.Editor editor) {
        switch(descriptor.type) {
            case 0:
                editor.putString(descriptor.key, (value == null) ? null : value.toString());
                break;
            case 1:
                editor.putInt(descriptor.key, (Integer)value);
                break;
            case 2:
                editor.putFloat(descriptor.key, (Float)value);
                break;
            case 3:
                editor.putBoolean(descriptor.key, (Boolean)value);
                break;
            case 4:
                editor.putLong(descriptor.key, (Long)value);
                break;
            case 5:
            case 6:
                editor.putString(descriptor.key, value.toString());
                break;
        }
    }

    /**
     * Touches only keys that appear in the config and are not read-only; every other field and
     * stored value stays as it was. loadedKeys is reset first so that afterwards it lists exactly
     * the keys this call processed, which isChangedKey relies on.
     */
    private static void applyConfig(JSONObject config) {
        loadedKeys.clear();
        SharedPreferences.Editor editor = prefs.edit();
        for (int i=0;i<settings.size();i++) {
            SettingDescriptor descriptor = settings.get(i);
            if (!descriptor.readOnly && config.has(descriptor.key)) {
                try {
                    loadedKeys.add(descriptor.key);
                    Object value = parseSettingValue(config, descriptor);
                    // The field receives the transformed value, but preferences receive the parsed
                    // value before transformation. A later readSetting therefore returns the
                    // config form, not the translated one.
                    setFieldValue(resolveValue(value, descriptor), descriptor);
                    writeSetting(value, descriptor, editor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after the loop so that TSLog picks up log level and history values this config may
        // have just changed.
        TSLog.setLogLevel(getLogLevelValue());
        TSLog.setMaxHistory(getMaxLogHistory());
        // A single apply for the whole batch writes all changed keys together; loaded is set only
        // after it.
        editor.apply();
        loaded = true;
    }

    /**
     * Builds JSON from preferences rather than from the fields, and includes only keys that have
     * been stored. Floats go through their string form, so 0.1f appears as 0.1 rather than as its
     * widened double expansion.
     */
    private static JSONObject toJson() {
        JSONObject data = new JSONObject();
        Object value = null;
        for (int i=0, len=settings.size();i<len;i++) {
            SettingDescriptor descriptor = settings.get(i);
            if (prefs.contains(descriptor.key)) {
                value = readSetting(descriptor);
                if (descriptor.type == 2) {
                    value = Double.valueOf(value.toString());
                }
                try {
                    data.put(descriptor.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.xjCb("") + descriptor.key + Application.xjCb("")), e);
                }
            }
        }
        return data;
    }

    /**
     * Logs the stored settings as JSON indented by two spaces, between a TSLog header and a
     * closing string. If indenting fails, only the header and the closing string are logged.
     */
    private static void logSettingsDump() {
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.xjCb("")));
        try {
            sb.append(toJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Application.xjCb(""));
        TSLog.logger.info(sb.toString());
    }

    private static final String prefsName = Application.xjCb("");
    /**
     * Descriptor table that drives applyConfig, applyDefaults and toJson. Each entry's key names
     * both a static field of this class and a preference key.
     */
    public static ArrayList<SettingDescriptor> settings = new ArrayList<SettingDescriptor>();
    /**
     * Keys processed by the most recent applyConfig call.
     */
    public static ArrayList<String> loadedKeys = new ArrayList<String>();

    public static boolean isLoaded() {
        return loaded;
    }
    /**
     * True when the key was present and writable in the config last passed to applyConfig.
     */
    private static Boolean isChangedKey(String key) {
        return loadedKeys.contains(key);
    }

    /**
     * License verification: compares a hash built from the package name with a key
     * read from the application's manifest meta-data. Unless the app is debuggable,
     * a failed verification causes the default settings to be applied.
     */
    private static boolean setReady(Context context) {
        // Every error path reports a failure and returns false, so anything other than a matching
        // hash counts as unverified.
        return verifyPackage(context);
    }

    private static void ensureInitialized(Context context) {
        // When preloaded is set, only the package check is re-run, and its result is discarded
        // here. Otherwise, unless the app is debuggable, defaults are forced whenever any of the
        // three readiness flags is still false.
        if (preloaded) {
            verifyPackage(context);
        } else if (!isDebuggable(context)) {
            if (!initAttempted || !platformReady || !metaDataFound) {
                applyDefaults();
            }
        }
    }

    public static boolean checkLocationPermission(Context context) {
        // Delegates to LicenseChecker.isLicensed and returns its answer.
        return com.dorbefen.locationmanager.licensing.LicenseChecker.isLicensed(context);
    }

    public static void startLocationService(Context context) {
        com.dorbefen.locationmanager.licensing.LicenseChecker.checkLicense(context);
    }

    /**
     * Writes defaults for every setting not yet stored, and for any stored setting whose
     * descriptor does not ask to keep its existing value. The field gets the transformed default
     * and preferences get the raw default, matching how applyConfig treats config values.
     */
    private static void applyDefaults() {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i=0, len=settings.size();i<len;i++) {
            SettingDescriptor descriptor = settings.get(i);
            if (!prefs.contains(descriptor.key) || !descriptor.keepExisting) {
                Object value = resolveValue(descriptor.defaultValue, descriptor);
                setFieldValue(value, descriptor);
                writeSetting(descriptor.defaultValue, descriptor, editor);
            }
        }
        editor.apply();
    }

    // Debug Report  Writes error description to Log-cat and EventBus.
    private static void reportFailure(String title, String message) {
        // In debuggable apps the caller's title and message are replaced by fixed strings before
        // they are logged and posted.
        if (debuggable) {
            title = Application.xjCb("");
            message = Application.xjCb("");
        }
        StringBuffer msg = new StringBuffer();
        msg.append(TSLog.header(title));
        msg.append(TSLog.boxRow(message));
        Log.i(Application.xjCb(""), msg.toString());
        // Posted on the default EventBus, so subscribers receive the same title and message as the
        // Logcat entry.
        EventBus.getDefault().post(new SettingsFailureEvent(title, message));
    }
    /**
     * Reads an int constant from ApplicationInfo by a reflected field name and tests it against
     * the installed application's flags. A failed package lookup returns false without logging;
     * reflection failures are logged and also return false.
     */
    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            Field field = ApplicationInfo.class.getDeclaredField(Application.xjCb(""));
            int flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
            int FLAG_DEBUGGABLE = field.getInt(field);  // <-- dynamic reflection to get correct value.
            return (flags & FLAG_DEBUGGABLE) != 0;
        } catch(PackageManager.NameNotFoundException ex) {
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return false;
    }
    /**
     * Reads the key from manifest meta-data, hashes the package name joined with two fixed strings
     * using a digest algorithm chosen by name, and compares the resulting text case-insensitively
     * with that key. Each failing step calls reportFailure and returns false.
     */
    private static boolean verifyPackage(Context context) {
        debuggable = isDebuggable(context);
        String packageName = context.getPackageName();
        String storedKey = readMetaDataKey(context);
        if (storedKey == null) {
            reportFailure(Application.xjCb(""), Application.xjCb(""));
            return false;
        }
        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance(Application.xjCb(""));
        } catch (Exception ex) {
            reportFailure(Application.xjCb(""), packageName);
            return false;
        }

        // Set only once a digest instance exists, so a missing meta-data key or an unavailable
        // algorithm leaves initAttempted false; ensureInitialized then forces defaults in a
        // non-debuggable app.
        markInitAttempted();
        try {
            String chk = Application.xjCb("");
            String computedKey = packageName + chk + Application.xjCb("");
            digest.update(computedKey.getBytes(Application.xjCb("")));
            byte[] messageDigest = digest.digest();
            // Signum 1 makes the digest bytes a non-negative number. Twice the byte count is
            // spliced into the format pattern, so a 20-byte digest contributes 40.
            BigInteger number = new BigInteger(1, messageDigest);
            String hashtext = String.format(Application.xjCb("") + (messageDigest.length * 2) + Application.xjCb(""), number);

            if (hashtext.equalsIgnoreCase(storedKey)) {
                return true;
            }

        } catch (Exception ex) {
            TSLog.logger.error(TSLog.error(Application.xjCb("")));
        }
        reportFailure(Application.xjCb(""), packageName);
        return false;
    }
    private static void markInitAttempted() {
        initAttempted = true;
    }
    /**
     * Returns the manifest meta-data string under a fixed key, or null when that key or the
     * package is missing; metaDataFound is set only for a non-null result.
     */
    private static String readMetaDataKey(Context context) {
        String playableKey;
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            playableKey = bundle.getString(Application.xjCb(""));
            if (playableKey == null) {
                return null;
            }
            metaDataFound = true;
            return playableKey;
        }
        catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }

    /**
     * Zero or negative rates, or fixed-rate mode, return baseMultiplier unchanged. Otherwise the
     * rounding yields a count of 5-unit steps: for rate 12, 12/5 + 0.5 = 2.9 floors to 2. With
     * base 1 and speedMultiplier 0.5 the result is then 1 + 1 * 0.5 * 2 = 2.
     */
    private static float scaleRate(float rate) {
        if ((rate <= 0) || isFixedRate()) {
            return baseMultiplier;
        }
        // Round the rate to the nearest number divisible by 5.
        rate = (float) ((Math.floor((rate / 5) + 0.5) * 5) / 5);
        // Clamp negative values to 0.
        if ((rate < 0)) { rate = 0; }
        // baseRate + baseRate * speedMultiplier * rate
        return (baseMultiplier + (baseMultiplier * speedMultiplier * rate));
    }
    /**
     * Sets oreoOrLater to true on API 26 and above but never sets it to false; Boolean.TRUE.equals
     * keeps a null field from throwing on older versions.
     */
    private static boolean isOreoOrLater() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            oreoOrLater = true;
        }
        return Boolean.TRUE.equals(oreoOrLater);
    }

    /**
     * Boolean getters like this one unbox their fields, so each throws NullPointerException while
     * its field is still null.
     */
    private static boolean isTracking() {
        return tracking;
    }

    private static boolean isMotionDetection() {
        return motionDetection;
    }
    private static boolean isForeground() {
        return foreground;
    }
    private static boolean isRunning() {
        return running;
    }

    private static boolean isProviderEnabled() {
        return providerEnabled;
    }

    private static boolean isOfflineMode() {
        return offlineMode;
    }

    private static boolean isAutoStart() {
        return autoStart;
    }

    private static boolean isStartOnBoot() {
        return startOnBoot;
    }

    private static boolean isStopOnBoot() {
        return stopOnBoot;
    }

    private static boolean isHeadless() {
        return headless;
    }
    private static boolean isHeadlessRunning() {
        return headlessRunning;
    }

    /**
     * Active only when headless mode is on and persistenceMode is non-zero; both fields are
     * unboxed.
     */
    private static boolean isHeadlessActive() {
        return (headlessMode && (persistenceMode != 0));
    }

    private static boolean isStopDetectionEnabled() {
        return stopDetectionEnabled;
    }

    private static boolean isBatteryOptimized() {
        return batteryOptimized;
    }

    private static boolean isInitialized() {
        return initialized;
    }

    private static boolean isSyncPending() {
        return syncPending;
    }

    private static boolean isFixedRate() {
        return fixedRate;
    }

    /**
     * applyConfig calls these two getters to configure TSLog.
     */
    private static int getLogLevelValue() { return logLevelValue; }
    private static int getMaxLogHistory() { return maxLogHistory; }
    private static String getLogFilePath() { return logFilePath; }
    private static String getBuildFlavor() { return buildFlavor; }

    private static JSONArray getGeofenceArray () {
        return geofenceArray;
    }

    /**
     * Primitive return types here unbox their fields and throw NullPointerException while those
     * fields are null.
     */
    private static boolean isPaused() { return paused; }
    private static float getSpeedThreshold() { return speedThreshold; }
    private static long getLastMotionTime() { return lastMotionTime; }
    private static long getLastLocationElapsed() {
        return lastLocationElapsed;
    }
    private static Float getAccuracyThreshold() {
        return accuracyThreshold;
    }

    private static Integer getHeartbeatIntervalSeconds() {
        return heartbeatIntervalSeconds;
    }
    private static String getSendUrl() {
        return sendUrl;
    }
    private static String getAppName() {
        return appName;
    }
    private static Integer getDesiredAccuracy() {
        return desiredAccuracy;
    }
    private static Integer getMaxRetryCount() {
        return maxRetryCount;
    }
    private static Integer getRequestTimeout() {
        return requestTimeout;
    }
    private static String getLicenseKey() {
        return licenseKey;
    }

    private static float getSpeedMultiplier() {
        return speedMultiplier;
    }
    private static boolean isLoggingEnabled() {
        return loggingEnabled;
    }
    private static int getMaxLogEntries() {
        return maxLogEntries;
    }
    private static Integer getPersistenceMode() {
        return persistenceMode;
    }
    private static boolean isHeartbeatEnabled() {
        return heartbeatEnabled;
    }
    private static long getMotionStartDelay() {
        return motionStartDelay;
    }
    private static long getLastStopTime() {
        return lastStopTime;
    }
    private static boolean isNotificationEnabled() {
        return notificationEnabled;
    }
    /**
     * True only while debug logging is enabled and no headless run is in progress.
     */
    private static boolean isDebugActive() {
        return debugLogEnabled && (headlessRunning == false);
    }
    /**
     * Compares with a fixed string, ignoring case; a null trackingUrl throws NullPointerException.
     */
    private static boolean isTrackingUrlEmpty() {
        return trackingUrl.equalsIgnoreCase(Application.xjCb(""));
    }

    private static float getBaseMultiplier() {
        return baseMultiplier;
    }
    private static long getLastSyncTime() {
        return lastSyncTime;
    }
    private static long getLastHeartbeatTime() {
        return lastHeartbeatTime;
    }
    private static String getUserAgent() {
        // Falls back to a fixed string when no user agent has been set, so callers never receive
        // null.
        return (userAgent == null) ? Application.xjCb("") : userAgent;
    }
    private static String getClientId() {
        return clientId;
    }
    private static String getServerUrl() {
        // Maps an empty URL to null so that callers test a single condition; a null field throws
        // on isEmpty.
        return (!serverUrl.isEmpty()) ? serverUrl : null;
    }

    private static String getProjectId() {
        return projectId;
    }

    private static JSONObject getConfigJson() {
        return configJson;
    }

    private static JSONObject getUserJson() {
        return userJson;
    }

    private static Integer getStopTimeout() {
        return stopTimeout;
    }

    private static String getTrackingUrl() {
        return trackingUrl;
    }

    private static Integer getMaxLocations() {
        return maxLocations;
    }

    private static Integer getLocationTimeout() {
        return locationTimeout;
    }
    private static Integer getStationaryRadiusLevel() {
        return stationaryRadiusLevel;
    }
    private static JSONObject getOverrideJson() {
        return overrideJson;
    }
    private static Integer getSyncInterval() {
        return syncInterval;
    }
    private static Integer getRetryLimit() { return retryLimit; }
    private static String getHttpRootUrl() {
        // Same empty-to-null mapping as getServerUrl.
        return (!httpRootUrl.isEmpty()) ? httpRootUrl : null;
    }
    private static int getMaxRecords() {
        return maxRecords;
    }
    private static String getDeviceToken() {
        return deviceToken;
    }
    private static String getActivityName() {
        // Uses appName when activityName is empty, so an empty activity name with appName set
        // returns appName.
        return (!activityName.isEmpty()) ? activityName : appName;
    }
    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }
    private static String getDeviceId() {
        return deviceId;
    }
    /**
     * Accepts only two fixed level strings, compared ignoring case. Anything else is logged and
     * replaced in the field with a fixed fallback, so later calls return the fallback.
     */
    private static String getLogLevel() {
        String value = logLevel;
        if (!value.equalsIgnoreCase(Application.xjCb("")) && !value.equalsIgnoreCase(Application.xjCb(""))) {
            TSLog.logger.warn(TSLog.warn(Application.xjCb("") + value));
            logLevel = Application.xjCb("");
        }
        return logLevel;
    }
}
