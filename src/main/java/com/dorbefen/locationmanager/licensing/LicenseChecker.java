/*
 * Decides whether the host app is licensed by hashing a variant string, chosen by which classes
 * can be loaded, together with the app's package name, and comparing the result, ignoring case,
 * with a key read from the manifest meta-data. isLicensed is the entry point: it runs
 * verifyLicense when checkDone is false and caches the outcome in static fields that later calls
 * read. A failed check logs a boxed message and posts a LicenseErrorRunnable to the main thread.
 * In a non-debuggable build a failure also clears checkDone so the next call verifies again, while
 * debuggable builds are reported as licensed whatever the outcome.
 */
package com.dorbefen.locationmanager.licensing;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.LicenseErrorRunnable;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LicenseChecker {
    /**
     * Created lazily by getMainHandler and reused, so every error report is posted to the main
     * looper.
     */
    private static Handler mainHandler;

    private static final String encryptedStringA = Application.decodeString("");
    private static final String encryptedStringB = Application.decodeString("");
    private static final String encryptedStringC = Application.decodeString("");
    private static final String encryptedStringD = Application.decodeString("");
    private static final String encryptedStringE = Application.decodeString("");
    private static final String encryptedStringF = Application.decodeString("");
    private static final String encryptedStringG = Application.decodeString("");
    private static final String encryptedStringH = Application.decodeString("");
    private static final String encryptedStringI = Application.decodeString("");
    private static final String encryptedStringJ = Application.decodeString("");
    private static final String encryptedStringK = Application.decodeString("");
    private static final String encryptedStringL = Application.decodeString("");
    private static final String encryptedStringM = Application.decodeString("");
    private static final String encryptedStringN = Application.decodeString("");
    private static final String encryptedStringO = Application.decodeString("");
    private static final String encryptedStringQ = Application.decodeString("");
    private static final String encryptedStringR = Application.decodeString("");
    private static final String encryptedStringS = Application.decodeString("");
    private static final String encryptedStringT = Application.decodeString("");

    // Package name segments that may be stripped before the key is checked again
    private static final List<String> variantSuffixes = Arrays.asList(new String[]{Application.decodeString(""),
            Application.decodeString(""),
            Application.decodeString(""), Application.decodeString(""),
            Application.decodeString(""), Application.decodeString(""),
            Application.decodeString("")});

    /**
     * Set at the start of each verification and cleared again after a failure in a non-debuggable
     * build; isLicensed re-verifies only while this is false.
     */
    private static boolean checkDone = false;
    /**
     * Becomes true only when readManifestKey finds a non-null key, and nothing shown clears it
     * afterwards.
     */
    private static boolean keyFoundInManifest = false;
    /**
     * Holds the last result of verifyLicense; isLicensed accepts it only together with checkDone
     * and keyFoundInManifest.
     */
    private static boolean cachedLicensed = false;

    /**
     * Returns the key from the app's meta-data by trying two names in order and taking the first
     * one present; a present entry that holds a null or non-string value yields null. Null
     * meta-data returns null without any report, while an unknown package name reports an error
     * and then returns null.
     */
    private static String readManifestKey(Context context) {
        try {
            final ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA
            );

            Bundle metaData = appInfo.metaData;
            if (metaData == null) { return null; }

            String key = null;
            if (metaData.containsKey(Application.decodeString(""))) {
                key = metaData.getString(Application.decodeString(""));
            } else if (metaData.containsKey(Application.decodeString(""))) {
                key = metaData.getString(Application.decodeString(""));
            }

            if (key != null) {
                keyFoundInManifest = true;
                return key;
            }
        } catch (PackageManager.NameNotFoundException e) {
            String exceptionMessage = e.getMessage();
            reportError(
                    context,
                    Application.decodeString(""),
                    exceptionMessage
            );
        }
        return null;
    }

    private static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    private static boolean hasFirstClassSet() {
        return (isClassPresent(Application.decodeString("")) ||
                isClassPresent(Application.decodeString("")));
    }

    private static boolean hasSecondClassSet() {
        return (isClassPresent(Application.decodeString("")) ||
                isClassPresent(Application.decodeString("")));
    }

    private static boolean hasThirdClassSet() {
        return isClassPresent(Application.decodeString(""));
    }

    private static boolean hasFourthClassSet() {
        return isClassPresent(Application.decodeString("")) ||
                isClassPresent(Application.decodeString(""));
    }

    /**
     * Checks the class sets in a fixed order (second, first, fourth, third) and falls back to the
     * last string; when several sets are present, the earliest in that order wins. The returned
     * string is what verifyLicense hashes together with the package name.
     */
    public static String getLicenseVariant() {
        return Application.decodeString(
                hasSecondClassSet() ? "" :
                        hasFirstClassSet()  ? "" :
                                hasFourthClassSet() ? "" :
                                        hasThirdClassSet()  ? "" :
                                                ""
        );
    }

    // Compares the hex form of the computed digest with the expected value
    private static boolean matchesDigest(String packageName, String key, String expectedDigest) {
        // The hashed input is the key, a separator, the package name and two more fixed pieces, so
        // changing any piece or their order changes every digest.
        byte[] digest = computeDigest(key + Application.decodeString("") + packageName + Application.decodeString("")
                + Application.decodeString(""));
        if (digest != null) {
            // The number digest.length * 2, for example 64 for a 32-byte digest, is spliced
            // between the two format pieces; BigInteger(1, digest) reads the bytes as unsigned, so
            // a leading byte above 127 does not make the number negative.
            String computedDigest = String.format(
                    Application.decodeString("") +
                            (digest.length * 2) +
                            Application.decodeString(""),
                    new BigInteger(1, digest)
            );
            return computedDigest.equalsIgnoreCase(expectedDigest);
        }
        // A null digest from a failed reflective lookup counts as no match.
        return false;
    }

    /**
     * Runs one full check: it first tries the full package name and, failing that, the package
     * name without a trailing variant segment. Each failure path reports an error before returning
     * false.
     */
    private static boolean verifyLicense(Context context) {
        String variant = getLicenseVariant();
        String packageName = context.getPackageName();
        String expectedDigest = readManifestKey(context);
        boolean isDebugging = isDebuggable(context);

        // Marked before any outcome, so only the two failure paths below can clear it again.
        markCheckDone();

        // Without a key the check fails at once; in a non-debuggable build checkDone is then
        // cleared, so the next isLicensed call retries and reports again.
        if (expectedDigest == null) {
            reportError(
                    context,
                    Application.decodeString(""),
                    Application.decodeString("")
            );
            if (isDebugging == false) {
                checkDone = false;
            }
            return false;
        }

        try {
            // Arguments go in as package, variant, digest, so the variant string fills the key
            // slot of matchesDigest.
            if (matchesDigest(packageName, variant, expectedDigest)) return true;
            // String.split treats the separator as a regular expression. If the last segment is in
            // variantSuffixes, the other segments are rejoined and tried again: for parts p1, p2,
            // p3 with p3 in the list, the retry hashes p1 and p2 joined by the separator.
            String[] parts = packageName.split(Application.decodeString(""));
            String lastSegment = parts[parts.length - 1];
            if (variantSuffixes.contains(lastSegment)) {
                String packageWithoutVariant = joinWithSeparator(
                        Arrays.asList(Arrays.copyOf(parts, parts.length - 1)),
                        Application.decodeString("")
                );
                if (matchesDigest(packageWithoutVariant, variant, expectedDigest)) return true;
            }
        } catch (Exception e) {
            // Any exception during matching is only logged, and control falls through to the
            // failure report below.
            String exceptionMessage = TSLog.error(
                    Application.decodeString("") +
                            e.getMessage()
            );
            Log.e(Application.decodeString(""), exceptionMessage);
        }

        // The expected key itself is appended to the message that is logged and posted.
        String errorMessage =
                Application.decodeString("") +
                        expectedDigest;

        reportError(
                context,
                Application.decodeString(""),
                errorMessage
        );
        if (isDebugging == false) {
            checkDone = false;
        }
        return false;
    }

    /**
     * Builds a boxed log entry with TSLog, adding one extra row in debuggable builds, and writes
     * it at error level. It then posts a LicenseErrorRunnable carrying the same header and message
     * to the main thread, so the runnable runs there whichever thread called.
     */
    private static void reportError(Context context, String header, String message) {
        StringBuffer errorBox = new StringBuffer();
        String packageName = context.getPackageName();
        errorBox.append(TSLog.header(header + Application.decodeString("") + packageName));
        errorBox.append(TSLog.boxRow(message));

        if (isDebuggable(context)) {
            errorBox.append(TSLog.boxRow(Application.decodeString("")));
        }
        errorBox.append(Application.decodeString(""));

        String logMessage = errorBox.toString();
        Log.e(Application.decodeString(""), logMessage);

        Handler mainHandler = getMainHandler();
        mainHandler.post(new LicenseErrorRunnable(context, header, message));
    }

    /**
     * Creates the main-looper handler on first use and returns that same instance afterwards.
     */
    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Places the separator only between elements, never before the first or after the last; an
     * empty list gives an empty string and a single element comes back as it is.
     */
    private static String joinWithSeparator(List<String> elements, String separator) {
        StringBuilder joined = new StringBuilder();
        boolean isFirst = true;
        for (String element : elements) {
            if (isFirst) { isFirst = false; }
            else { joined.append(separator); }
            joined.append(element);
        }
        return joined.toString();
    }

    // Hashes the data through a class and methods resolved by reflection
    private static byte[] computeDigest(String data) {
        try {
            // Resolves the class by name, then a factory method that takes a String and a hash
            // method that takes a byte array. The object the factory returns becomes the instance
            // whose hash method receives the data's bytes in a named charset.
            Class<?> digestClass = Class.forName(Application.decodeString(""));
            Method factoryMethod = digestClass.getMethod(Application.decodeString(""), String.class);
            Method hashMethod = digestClass.getMethod(Application.decodeString(""), byte[].class);
            Object digestInstance = factoryMethod.invoke(digestClass, Application.decodeString(""));
            return (byte[]) hashMethod.invoke(digestInstance, data.getBytes(Application.decodeString("")));
        } catch (ClassNotFoundException e) {
            String message = Application.decodeString("") + e.getMessage();
            Log.e(Application.decodeString(""), message);
            return null;
        } catch (NoSuchMethodException e) {
            String message = Application.decodeString("") + e.getMessage();
            Log.e(Application.decodeString(""), message);
            return null;
        } catch (IllegalAccessException e) {
            String message = Application.decodeString("") + e.getMessage();
            Log.e(Application.decodeString(""), message);
            return null;
        } catch (InvocationTargetException e) {
            String message = Application.decodeString("") + e.getMessage();
            Log.e(Application.decodeString(""), message);
            return null;
        } catch (Exception e) {
            String message = Application.decodeString("") + e.getMessage();
            Log.e(Application.decodeString(""), message);
            return null;
        }
    }

    /**
     * Looks up a field of ApplicationInfo by name through reflection, reads its int value as a
     * mask, and returns true when any of those bits are set in the app's flags. A missing field or
     * denied access is logged, and those cases and an unknown package all give false.
     */
    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            try {
                Field flagsFIeld = ApplicationInfo.class.getDeclaredField(Application.decodeString(""));
                flagsFIeld.getInt(flagsFIeld);
                int flagValue = appInfo.flags;
                int debugFlag = flagsFIeld.getInt(flagsFIeld);
                return (flagValue & debugFlag) != 0;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException ignored) {}
        return false;
    }

    private static void markCheckDone() {
        checkDone = true;
    }

    /**
     * Calls verifyLicense only while checkDone is false, which means the first call and any call
     * after a non-debuggable failure. Debuggable builds then return true regardless, and other
     * builds need all three cached flags to be set.
     */
    public static boolean isLicensed(Context context) {
        if (!checkDone) {
            cachedLicensed = verifyLicense(context);
        }
        if (isDebuggable(context)) {
            return true;
        }
        return checkDone && cachedLicensed && keyFoundInManifest;
    }

    /**
     * Runs the same check for its side effects, namely the error log and the posted runnable on
     * failure, and discards the result.
     */
    public static void checkLicense(Context context) {
        isLicensed(context);
    }
}
