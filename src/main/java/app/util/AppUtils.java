/*
 * Static helpers for a jigsaw puzzle app. They cover logging into an in-memory diagnostics buffer
 * mirrored to Crashlytics, device, installer and country checks, storage paths and file I/O, AES
 * text encryption and hashing, display and puzzle-board sizing, and bitmap loading, sampling,
 * scaling and saving. The diagnostics string and the cached analytics instance are the only shared
 * state, and logDebug, logInfo and logError all feed appendDiagnostics. Image loading first reads
 * only the header to pick a power-of-two sample size, then decodes, cover-scales and center-crops.
 * The resize, flip, crop and rotate helpers recycle their input and return a new bitmap, so
 * callers must switch to the returned instance.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;

public class AppUtils {

    /**
     * Shared text buffer of timestamped log lines, built by appendDiagnostics and read by
     * getDiagnostics. It is reset to empty once it grows past 100000 characters or when an append
     * fails.
     */
    private static String diagnostics      = "";
    /**
     * Cached analytics instance. The first setUserProperty or logAnalyticsEvent call that passes a
     * non-null context creates it, and later calls reuse it, so those calls may pass a null
     * context.
     */
    private static FirebaseAnalytics firebaseAnalytics = null;

    /**
     * Returns a constant true, so the early return at the start of appendDiagnostics is never
     * taken.
     */
    public static boolean isDiagnosticsEnabled() {
        return true;
    }

    /**
     * Builds a "message -> toString" summary of the exception, writes it to the debug log with the
     * calling site and reports the exception to Crashlytics. Returns "NA" when the exception is
     * null or both text parts are empty.
     */
    public static String getExceptionMessage(Exception e) {
        String s = "NA";
        try {
            if (e != null) {

                // d only tests whether any message or toString text exists; a null message
                // contributes an empty string.
                String d = (e.getMessage() != null ? e.getMessage() : "") +
                        (e.toString() != null ? e.toString() : "");

                if (d.length() > 0) {
                    s = (e.getMessage() != null ? e.getMessage() : "") +
                            " -> " + (e.toString() != null ? e.toString() : "");
                    // Index 3 of the current thread's stack is read as the frame whose file,
                    // method and line number label the debug line, so the label depends on how
                    // deep this call sits.
                    StackTraceElement s1[] = Thread.currentThread().getStackTrace();
                    StackTraceElement stl = s1[3];
                    logDebug(stl.getFileName(), stl.getMethodName() + " #" + String.valueOf(stl.getLineNumber()) + " -> " + s);
                }
            }
            // This runs for a null argument as well as for real exceptions, so every call forwards
            // its argument to Crashlytics.
            Crashlytics.logException(e);
        } catch (Exception e2) {
            // A failure while formatting or reporting leaves only a fixed debug line, and the
            // method still returns the summary built so far or "NA".
            logDebug("Utility", "getExceptionMessage");
        }
        return s;
    }

    /**
     * Logcat output happens only when isProblematicDevice is true, while the diagnostics buffer
     * receives the line on every call. logDebug and logInfo follow the same pattern with their own
     * type names.
     */
    public static void logError(String source, String s) {
        if ( AppUtils.isProblematicDevice() )
            Log.e(source, s);
        // "eLog" lines are the ones appendDiagnostics reports to Crashlytics as non-fatal
        // exceptions.
        appendDiagnostics("eLog", source, s);
    }

    public static void logDebug(String source, String s) {
        if ( AppUtils.isProblematicDevice() )
            Log.d(source, s);
        appendDiagnostics("dLog", source, s);
    }

    public static void logInfo(String source, String s) {
        if ( AppUtils.isProblematicDevice() )
            Log.i(source, s);
        appendDiagnostics("iLog", source, s);
    }

    public static String getDiagnostics() {
        return diagnostics;
    }

    /**
     * Appends one line "date | type:T | tag:S | msg:M" to the buffer and mirrors it to Crashlytics
     * according to its type. A null type, source or message drops the call silently.
     */
    public static void appendDiagnostics(String typeName, String source, String msg) {
        if (!isDiagnosticsEnabled())
            return;
        if (typeName == null || source == null || msg == null)
            return;
        try {
            // Clearing before the append keeps the buffer bounded. Once it passes 100000
            // characters it restarts with a marker line followed by the new entry.
            if (diagnostics.length() > 100000) {
                clearDiagnostics();
                diagnostics += "clearDiagnostics\n";
            }
            // Messages longer than 150 characters keep their first 145 characters plus four dots,
            // so a 200-character message becomes 149 characters.
            if (msg.length() > 150) msg = msg.substring(0, 145) + "....";
            String s = DateFormat.getDateTimeInstance().format(new Date()) +
                    " | type:" + typeName + " | tag:" + source + " | msg:" + msg;
            diagnostics += s + "\n";
            // Info and analytics lines are only kept locally
            if ( !typeName.equalsIgnoreCase("iLog") && !typeName.equalsIgnoreCase("aLog") ) {
                // Error lines become non-fatal exception reports that carry the formatted line.
                // Any other type that reaches this point, such as "dLog", goes in as plain
                // Crashlytics log text.
                if ( typeName.equalsIgnoreCase("eLog") ) {
                    Crashlytics.logException(new Exception(s));
                } else {
                    Crashlytics.log(s);
                }
            }

        } catch (Exception e) {
            // Any failure while formatting or reporting wipes the whole buffer.
            clearDiagnostics();
        }
    }

    /**
     * Only the diagnostics buffer is cleared; no files or cache directories are touched.
     */
    public static void clearCache() {
        clearDiagnostics();
    }

    public static void clearDiagnostics() {
        diagnostics = "";
    }

    /**
     * Heuristic check of the build fingerprint, model, manufacturer, brand, device and product
     * strings against values common to emulator images. Any single match returns true.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")

                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Returns true only when isDebuggable(null) holds and the build fingerprint, model and
     * manufacturer all match one of the four fixed device entries, compared case-insensitively.
     */
    public static boolean isProblematicDevice(){
        boolean ret = false;
        if (AppUtils.isDebuggable(null)) {
            if (Build.FINGERPRINT.equalsIgnoreCase("google/flame/flame:10/QQ1B.200105.004/6031802:user/release-keys")
                    && Build.MODEL.equalsIgnoreCase("Pixel 4")
                    && Build.MANUFACTURER.equalsIgnoreCase("Google")) {
                ret = true;
            }
            if (Build.FINGERPRINT.equalsIgnoreCase("google/angler/angler:8.1.0/OPM6.171019.030.B1/4768815:user/release-keys")
                    && Build.MODEL.equalsIgnoreCase("Nexus 6P")
                    && Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
                ret = true;
            }
            if (Build.FINGERPRINT.equalsIgnoreCase("samsung/j3xnltexx/j3xnlte:5.1.1/LMY47V/J320FNXXS0APL1:user/release-keys")
                    && Build.MODEL.equalsIgnoreCase("SM-J320FN")
                    && Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                ret = true;
            }
            if (Build.FINGERPRINT.equalsIgnoreCase("samsung/p4noterfxx/p4noterf:4.1.2/JZO54K/N8000XXCMF1:user/release-keys")
                    && Build.MODEL.equalsIgnoreCase("GT-N8000")
                    && Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Returns false on any device that isEmulator flags and for a null context. Otherwise it reads
     * the debuggable flag from the application info.
     */
    public static boolean isDebuggable(Context context) {
        if (isEmulator())
            return false;
        return ( context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)!=0 );
    }

    /**
     * True when the installer package name contains either of the two fixed store package names,
     * or when isProblematicDevice is true. A null context, an unknown installer ("NA") or a failed
     * lookup gives false.
     */
    public static boolean isInstalledFromStore(Context context) {
        boolean ret = false;
        if ( context == null)
            return ret;
        String installerPackage = AppUtils.getInstallerPackage(context);
        ret = installerPackage.contains("com.android.vending");
        if (installerPackage.contains("com.amazon.venezia"))
            ret = true;
        if ( isProblematicDevice() )
            ret = true;
        return ret;
    }

    /**
     * Returns "NA" when the package manager reports no installer, reports an empty name, or
     * throws.
     */
    public static String getInstallerPackage(Context context) {
        String s = "NA";
        try {
            s = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            if (s == null || s.length() == 0) s = "NA";
        } catch (Exception e) {
            getExceptionMessage(e);
        }
        return s;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Returns "Mobile" or "Wifi" for a connected active network. It returns an empty string when
     * offline, for other network types, or on failure.
     */
    public static String getNetworkType(Context context) {
        String s = "";
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                switch (activeNetwork.getType() ) {
                    case ConnectivityManager.TYPE_MOBILE:
                        s = "Mobile";
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        s = "Wifi";
                        break;
                }
            }
        } catch (Exception e) {
            getExceptionMessage(e);
        }
        return s;
    }

    /**
     * Returns the network operator name from the telephony service, or an empty string if the
     * lookup throws. getNetworkOperatorName below performs the same lookup.
     */
    public static String getCarrierName(Context context) {
        String s = "";
        try {
            s = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        } catch (Exception e) {
            getExceptionMessage(e);
        }
        return s;
    }

    public static String getNetworkOperatorName(Context context) {
        String s = "";
        try {
            s = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        } catch (Exception e) {
            getExceptionMessage(e);
        }
        return s;
    }

    /**
     * Reads a dimension resource and treats a value that truncates to 1 as a tablet. A missing
     * resource or any other failure yields false.
     */
    public static boolean isTablet(Context context) {
        boolean ret = false;
        try {
            ret = (int) context.getResources().getDimension(R.dimen.is_tablet_device) == 1;
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Compares the code from getSimCountryCode case-insensitively with the two listed entries. An
     * empty code or a failed lookup gives false.
     */
    public static boolean isUsCountry(Context context) {
        boolean ret = false;
        try {
            final String[] ALLOWED_US_COUNTRIES = {
                    "us", "usa"
            };
            String s = AppUtils.getSimCountryCode(context);
            if (s == null || s.length() <= 0)
                return ret;
            s = s.toLowerCase();
            int n = ALLOWED_US_COUNTRIES.length;
            for (int i = 0; i < n; i++) {
                if (s.equalsIgnoreCase(ALLOWED_US_COUNTRIES[i])) {
                    ret = true;
                    break;
                }
            }
        } catch (Exception e) {
            getExceptionMessage(e);
        }
        return ret;
    }

    /**
     * True when either check passes. Because isEuCountry returns true for an empty country code, a
     * device with no detectable country also passes.
     */
    public static boolean isUsOrEuCountry(Context context) {
        return (AppUtils.isUsCountry(context) || AppUtils.isEuCountry(context));
    }

    /**
     * Uses the same lookup as isUsCountry against the listed two-letter codes. Here, though, an
     * empty country code returns true, so an unknown country counts as a match.
     */
    public static boolean isEuCountry(Context context) {
        boolean ret = false;
        try {
            final String[] ALLOWED_EU_COUNTRIES = {
                    "at", "be", "bg", "cy", "cz", "de", "dk", "ee",
                    "es", "fi", "fr", "gb", "gr", "hr", "hu", "ie",
                    "is", "it", "li", "lt", "lu", "lv", "mt", "nl",
                    "no", "pl", "pt", "ro", "se", "si", "sk", "gf",
                    "gi", "gp", "gg", "im", "je", "mq", "yt", "re",
                    "bl", "mf", "pm"
            };
            String s = AppUtils.getSimCountryCode(context);
            if ( s == null || s.length() <= 0 )
                return true;
            s = s.toLowerCase();
            int n = ALLOWED_EU_COUNTRIES.length;
            for (int i = 0; i < n; i++) {
                if (s.equalsIgnoreCase(ALLOWED_EU_COUNTRIES[i])) {
                    ret = true;
                    break;
                }
            }
        } catch (Exception e) {
            getExceptionMessage(e);
        }
        return ret;
    }

    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().toString();
    }

    public static String getCacheDirPath(Context context) {
        return context.getCacheDir().toString();
    }

    /**
     * The four puzzle data locations are fixed subfolders of the app's internal files directory.
     * These methods only build the paths; they do not create them.
     */
    public static String getPuzzleHistoryPath(Context context) {
        return getFilesDirPath(context) + "/puzzleHistory";
    }

    public static String getPuzzleImagesPath(Context context) {
        return getFilesDirPath(context) + "/puzzleImages";
    }

    public static String getPuzzleListDataPath(Context context) {
        return getFilesDirPath(context) + "/puzzleListData";
    }

    public static String getPuzzleUserDataPath(Context context) {
        return getFilesDirPath(context) + "/puzzleUserData";
    }

    /**
     * Tries the SIM country ISO, then the network country ISO, then the locale's country code, and
     * finally the locale's display country name, taking the first non-empty value. The result is
     * upper-cased with the default locale. It is an empty string if every source is empty or the
     * lookup throws.
     */
    public static String getSimCountryCode(Context context) {
        String s = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String iso = tm.getSimCountryIso();
            if ( iso == null || iso.length() == 0 )
                iso = tm.getNetworkCountryIso();
            if ( iso == null || iso.length() == 0 )
                iso = context.getResources().getConfiguration().locale.getCountry();
            if (iso == null || iso.length() == 0)
                iso = context.getResources().getConfiguration().locale.getDisplayCountry();
            if ( iso != null && iso.length() != 0 )
                s = iso;
        } catch (Exception e) {
            getExceptionMessage(e);
        }
        return s.toUpperCase(Locale.getDefault());
    }

    /**
     * Returns 0 when the package info lookup fails; getVersionName below returns an empty string
     * in the same case.
     */
    public static int getVersionCode(Context context) {
        int i = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            i = pi.versionCode;
        } catch (Exception e) {
            getExceptionMessage(e);
        }
        return i;
    }

    public static String getVersionName(Context context) {
        String s = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            s = pi.versionName;
        } catch (Exception e) {
            getExceptionMessage(e);
        }
        return s;
    }

    public static InputStream openAssetOrFile(Context context, String path) throws IOException {
        InputStream is = null;
        if ( path.indexOf("assets/") == 0 || path.indexOf("file:///android_asset/") == 0 ) {
            path = path.replace("assets/", "");
            path = path.replace("file:///android_asset/", "");
            is = context.getAssets().open(path);
        } else {
            File fl = new File(path);
            if (fl.exists()) {
                is = new FileInputStream(fl);
            } else {
                // A missing file is reported as FileNotFoundException carrying the path, so this
                // method fails by throwing rather than by returning null.
                throw new FileNotFoundException(path);
            }
        }
        return is;
    }

    /**
     * Reads the whole stream as UTF-8 text. readLine drops line terminators and the lines are
     * joined with nothing between them, so "a\nb" comes back as "ab".
     */
    public static String readAssetText(Context context, String path) throws IOException {
        InputStream is = openAssetOrFile(context, path);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

        String s;
        StringBuilder sb = new StringBuilder();
        while ((s = reader.readLine()) != null) {
            sb.append(s);
        }

        reader.close();
        is.close();

        return sb.toString();
    }

    /**
     * Follows the same prefix rule as openAssetOrFile. An asset counts as present if it can be
     * opened, and it is closed at once; a file counts if File.exists is true. Any failure,
     * including a null path, gives false.
     */
    public static boolean assetOrFileExists(Context context, String path) {
        boolean ret = false;
        try {
            if (path.indexOf("assets/") == 0 || path.indexOf("file:///android_asset/") == 0) {
                InputStream inputStream = null;
                try {
                    path = path.replace("assets/", "");
                    path = path.replace("file:///android_asset/", "");
                    inputStream = context.getAssets().open(path);
                    ret = true;
                } catch (Exception e) {
                } finally {
                    if (inputStream != null)
                        try { inputStream.close(); } catch (Exception e) {}
                }
            } else {
                File fl = new File(path);
                ret = fl.exists();
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Reads a file with the platform default charset and joins lines without separators, like
     * readAssetText. A missing file returns an empty string instead of throwing.
     */
    public static String readFileText(String path) throws IOException {
        BufferedReader reader = null;
        String s;
        StringBuilder sb = new StringBuilder();
        File fl = new File(path);
        if (fl.exists()){
            reader = new BufferedReader(new FileReader(fl));
            while ((s = reader.readLine()) != null) {
                sb.append(s);
            }
            reader.close();
        }
        return sb.toString();
    }

    /**
     * Reverses encryptAes. Both sides must use the same key derivation and fixed IV for text to
     * round-trip. The input is URL-safe Base64 without line wraps. Any failure, including a wrong
     * key or bad padding, yields an empty string.
     */
    public static String decryptText(String secretKey, String data) {
        String s = "";
        try {
            // Keys shorter than 16 characters are lengthened with a fixed byte string before use.
            if (secretKey.length() < 16) {
                byte[] b = {'K','E','Y','_','P','L','A','C','E','H','O','L','D','E','R'};
                secretKey += new String(b);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // The key bytes fill a 32-byte array for AES-256. Longer keys are cut at 32 bytes, and
            // shorter ones leave the remaining bytes zero.
            byte[] key = new byte[32];
            byte[] iv = { 'I','V','_', 'P', 'L','A', 'C', 'E',
                    'H','O', 'L', 'D', 'E','R', '_', '1'};
            byte[] b = secretKey.getBytes("UTF-8");
            System.arraycopy(b, 0, key, 0, b.length > 32 ? 32 : b.length);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

            byte[] encrypted = android.util.Base64.decode(data, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
            b = cipher.doFinal(encrypted);
            s = new String(b, "UTF-8");
        } catch (Exception e) {
            s = "";
        }
        return s;
    }

    /**
     * Encodes the text as UTF-8 and delegates to encryptAes, returning an empty string on failure.
     */
    public static String encryptText(String secretKey, String s) {
        String enc = "";
        try {
            enc = encryptAes(secretKey, s.getBytes("UTF-8"));
        } catch (Exception e) {
            getExceptionMessage(e);
        }
        return enc;
    }

    /**
     * Encrypts with AES/CBC/PKCS5Padding, using the key derivation and fixed IV shared with
     * decryptText, and returns URL-safe Base64 without line wraps. Failures are reported through
     * getExceptionMessage and give an empty string.
     */
    @SuppressLint("TrulyRandom")
    public static String encryptAes(String secretKey, byte[] inputBytes) {
        String s = "";
        try {
            if (secretKey.length() < 16) {
                byte[] b = {'K','E','Y','_','P','L','A','C','E','H','O','L','D','E','R'};
                secretKey += new String(b);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            byte[] key = new byte[32];
            byte[] iv = { 'I','V','_', 'P', 'L','A', 'C', 'E',
                    'H','O', 'L', 'D', 'E','R', '_', '1'};
            byte[] b = secretKey.getBytes("UTF-8");
            System.arraycopy(b, 0, key, 0, b.length > 32 ? 32 : b.length);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

            byte[] bytes = cipher.doFinal(inputBytes);
            s = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            getExceptionMessage(e);
            s = "";
        }
        return s;
    }

    /**
     * Hashes a fixed prefix, then s, then extra, with SHA-1. The 20-byte digest is returned as
     * URL-safe Base64, which is 28 characters including padding. The same s and extra always give
     * the same hash.
     */
    public static String computeSha1Hash(String s, String extra) {
        String sha1 = "";
        try {
            byte[] b = {'K','E','Y','_','P','L','A','C','E','H','O','L','D','E','R'};
            String key = new String( b ) + "SALT_PLACEHOLDER";
            s =  key + s + extra;
            b = s.getBytes("UTF-8");

            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.update(b, 0, b.length);

            byte data[] = crypt.digest();
            sha1 = android.util.Base64.encodeToString(data, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            getExceptionMessage(e);
            sha1 = "";
        }
        return sha1;
    }

    /**
     * Digests the first signing certificate with SHA and Base64-encodes the result. DEFAULT
     * encoding ends with a newline, which the final replace removes. Returns an empty string when
     * there are no signatures or the lookup fails.
     */
    public static String getAppSignatureHash(Context context) {
        String s = "";
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if ( signatures.length > 0) {
                Signature sig = signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(sig.toByteArray());
                s = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (Exception e) {
            getExceptionMessage(e);
            s = "";
        }
        return s.replace("\n", "");
    }

    /**
     * Uses the overload with flags on Android N and later and the single-argument form before
     * that, so every version gets legacy-mode parsing.
     */
    public static Spanned fromHtmlText(String html){
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * Returns the total size in bytes of every file under path, recursing into subdirectories.
     * Each directory larger than maxAllowedSizeMb is recorded in dirsToIgnore with its size,
     * unless an existing key already contains its path.
     */
    public static long getDirectorySize(String path, long maxAllowedSizeMb, Map<String, Long> dirsToIgnore) {
        long size = 0l;
        File dir = new File(path);
        if (dir.exists()) {
            File[] a = dir.listFiles();
            if (a != null) {
                for (int i = 0; i < a.length; i++) {
                    size += a[i].isDirectory()
                            ? getDirectorySize(a[i].getPath(), maxAllowedSizeMb, dirsToIgnore)
                            : a[i].length();
                }
            }
            // Children are measured before their parent, so the deepest oversized directory is
            // recorded first. With a 10 MB limit, a 15 MB "/x/big" inside a 20 MB "/x" puts
            // "/x/big" in the map. "/x" is then skipped because "/x/big" contains "/x".
            if (size > maxAllowedSizeMb * 1024 * 1024
                    && dir.isDirectory()
                    && dirsToIgnore != null) {
                Set<String> aKeys = dirsToIgnore.keySet();
                boolean existInKeys = false;
                for (String aKey : aKeys) {
                    if (aKey.contains(path)) {
                        existInKeys = true;
                        break;
                    }
                }
                if (!existInKeys) {
                    dirsToIgnore.put(path, size);
                }
            }
        }
        return size;
    }

    /**
     * Deletes children before the directory itself, because File.delete only removes empty
     * directories. A null or empty path does nothing.
     */
    public static void deleteRecursively(String path) {
        if ( path == null || path.length() <= 0 )
            return;
        File dir = new File(path);
        if (dir.exists()) {
            if ( dir.isDirectory() ) {
                File[] a = dir.listFiles();
                for (File value : a) {
                    deleteRecursively(value.toString());
                }
            }
            dir.delete();
        }
    }

    /**
     * Copies the whole source in one channel transfer and overwrites dst. Both streams are closed
     * in finally even if the transfer throws.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileInputStream fis = new FileInputStream(src);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dst);
            FileChannel fin = fis.getChannel();
            FileChannel fout = fos.getChannel();
            fin.transferTo(0, fin.size(), fout);
        } finally {
            fis.close();
            if (fos != null)
                fos.close();
        }
    }

    /**
     * Walks the '/'-separated segments and creates whatever is missing. A segment containing a dot
     * becomes an empty file and any other segment a directory, so "/data/imgs/a.jpg" yields
     * directories data and imgs plus the empty file a.jpg. Returns the File for the last segment,
     * or null for a null or empty path.
     */
    public static File ensurePath(String path) throws IOException {
        File newF = null;
        if (path == null || path.length() <= 0)
            return newF;
        String flds[] = path.split("/");
        List<String> list = new ArrayList<String>(Arrays.asList(flds));
        for (int i = 0; i < list.size(); i++) {
            if (newF == null)
                newF = new File(list.get(i));
            newF = new File(newF, list.get(i));
            if (newF.exists() == false) {
                if (list.get(i).contains(".")) {
                    newF.createNewFile();
                } else {
                    newF.mkdir();
                }
            }
        }
        return newF;
    }

    /**
     * Creates any missing folders and the file through ensurePath, then overwrites the file with s
     * in the platform default charset.
     */
    public static void writeTextFile(String fileUrl, String s) throws IOException {
        File file = ensurePath(fileUrl);
        FileOutputStream fOut = new FileOutputStream(file, false);
        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
        myOutWriter.append(s);
        myOutWriter.close();
        fOut.close();
    }

    /**
     * Saves a JPEG and registers it with the media store. Returns the inserted content Uri, or
     * null when saving fails or throws.
     */
    public static Uri saveBitmapToGallery(Context context, Bitmap bitmap, String fileName) {
        Uri uri = null;
        try {
            String path = Environment.getExternalStorageDirectory().toString() + "/" + context.getResources().getString(R.string.app_name);
            AppUtils.ensurePath(path);
            String uriString = path + "/" + fileName;
            // From Android 10 on, the media store writes the picture into Pictures/<app name>
            boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            // Before Android 10, the JPEG is first written to the app folder on external storage
            // with a 500 KB target through saveBitmapAsJpeg, and the media store row only points
            // at that file. If the write fails, no row is inserted.
            if ( scoped || AppUtils.saveBitmapAsJpeg(bitmap, uriString, 500) ) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, fileName);
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
                values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                if (scoped) values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + context.getResources().getString(R.string.app_name));
                else values.put(MediaStore.Images.ImageColumns.DATA, uriString);
                uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // On Android 10 and later, the pixels are written through the new content Uri at
                // quality 90.
                if (scoped) {
                    java.io.OutputStream out = context.getContentResolver().openOutputStream(uri);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                }
            }
            return uri;
        } catch (Exception e) {
            getExceptionMessage(e);
            return uri;
        }
    }

    /**
     * Synchronized on the class, so overlapping calls run one at a time. A missing vibrator leads
     * to no vibration, and a failing call is only reported.
     */
    public static synchronized void vibrate(Context context, long duration) {
        try {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if ( v != null ) {
                v.vibrate(duration);
            }
        } catch (Exception e) {
            getExceptionMessage(e);
        }
    }

    /**
     * Deletes plain files directly inside baseFolder whose last-modified time is older than now
     * minus hours; subfolders and their contents are left alone. For hours = 24, the cutoff is
     * 86,400,000 ms before now.
     */
    public static void deleteFilesOlderThan(String baseFolder, long hours) {
        long epochMs = new Date().getTime() - (hours * 60 * 60 * 1000);
        File fl = new File(baseFolder);
        if (fl.exists()) {
            File[] a=  fl.listFiles();
            for (int i = 0; i < a.length; i++) {
                if (a[i].isFile() && a[i].lastModified() < epochMs) {
                    a[i].delete();
                }
            }
        }
    }

    /**
     * Sets the sticky immersive flags only on API 19 and later. API 16 to 18 return early, and
     * older versions fall through without any change.
     */
    public static void setImmersiveMode(Activity activity) {
        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                                                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                                                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Applies the same version rule and flags as setImmersiveMode to the dialog's own window.
     */
    public static void setDialogImmersive(Dialog dlg) {
        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            dlg.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * requestWindowFeature must run before the activity's content view is set, so this has to be
     * called early in setup.
     */
    public static void setFullscreen(Activity activity){
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Turns a true setting into false on Android 10 and later; a false setting stays false.
     */
    public static boolean disableOnAndroid10Plus(boolean setting) {
        if (setting == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return false;
        return setting;
    }

    /**
     * Returns {long side, short side} in pixels. On Android 10 and later it defers to
     * getDisplaySizeOrReal with aspect adjustment; earlier versions use the display's usable size
     * from getSize.
     */
    public static int[] getDisplaySize(Context context) {
        if (!disableOnAndroid10Plus(true))
            return AppUtils.getDisplaySizeOrReal(context, true);
        int[] iArry = {0, 0};
        int width = 0;
        int height = 0;
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            width = display.getWidth();
            height = display.getHeight();
        }
        iArry[0] = Math.max(width, height);
        iArry[1] = Math.min(width, height);
        return iArry;
    }

    /**
     * Returns {long side, short side}. From API 19 it uses the full physical size, optionally
     * narrowed by fitToAspect; before that it uses the usable size.
     */
    public static int[] getDisplaySizeOrReal(Context context, boolean enableAdjust) {
        int[] iArry = {0, 0};
        int width = 0;
        int height = 0;
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                display.getRealSize(size);
                width = size.x;
                height = size.y;
                if ( enableAdjust ) {
                    int[] a = fitToAspect(context, width, height);
                    width = a[0];
                    height = a[1];
                }
            } else {
                display.getSize(size);
                width = size.x;
                height = size.y;
            }
        } else {
            width = display.getWidth();
            height = display.getHeight();
        }
        iArry[0] = Math.max(width, height);
        iArry[1] = Math.min(width, height);
        return iArry;
    }

    /**
     * On Android P and later with an Activity context, this replaces the physical size with the
     * decor view's size. That only happens when the view size fits within the physical size and
     * exceeds 60% of it on each side. For a 2280x1080 screen, a 2130x1080 decor view is used. A
     * 0x0 view measured before layout fails the 60% test, so the physical size is kept.
     */
    private static int[] fitToAspect(Context context, int displayWidth, int displayHeight) {
        int[] ret = {displayWidth, displayHeight};
        try {
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !(context instanceof Activity) )
                return ret;

            Activity activity = (Activity) context;
            if (activity == null)
                return ret;
            Window window = activity.getWindow();
            if (window == null)
                return ret;
            View view = window.getDecorView();
            if (view == null)
                return ret;
            int width = 0;
            int height = 0;
            width = view.getWidth();
            height = view.getHeight();
            int[] wxh = new int[]{Math.max(width, height), Math.min(width, height)};
            int[] before = new int[]{Math.max(displayWidth, displayHeight), Math.min(displayWidth, displayHeight)};

            // Make sure width and height are close enough to displayed values
            if ( wxh[0] > before[0] || wxh[1] > before[1] )
                return ret;
            if ( wxh[0] <= before[0] * 0.6 )
                return ret;
            if ( wxh[1] <= before[1] * 0.6 )
                return ret;

            // Available size is within expected area should be safe to adjust
            ret[0] = wxh[0];
            ret[1] = wxh[1];
            return ret;

        } catch (Exception e) {
            e.printStackTrace();
            return ret;
        }

    }

    /**
     * Calls the main overload with a zero minSize, so no size override applies.
     */
    public static int[] getPuzzleLayout( Context context ) {
        return AppUtils.getPuzzleLayout(context, new int[] { 0, 0 });
    }

    /**
     * Returns seven ints: board width, board height, x offset, then the left, right, top and
     * bottom margins. The screen size is the physical size, replaced by minSize when minSize fits
     * inside it and is over 60% of it on both sides. lockOffset is a theme dimension reserved
     * along the long side.
     */
    public static int[] getPuzzleLayout(Context context, int[] minSize) {
        int[] ret = { 0, 0, 0, 0, 0, 0, 0 };
        int[] scrnSz = AppUtils.getDisplaySizeOrReal( context, false );
        TypedArray playAttributes = context.getTheme()
                .obtainStyledAttributes(R.styleable.puzzle_play);
        int lockOffset = (int)(playAttributes.getDimension(R.styleable.puzzle_play_puzzlePlay18BoardLockOffset, 0));
        playAttributes.recycle();

        if ( minSize != null && minSize[0] > 0 && minSize[1] > 0
                && minSize[0] <= scrnSz[0] && minSize[1] <= scrnSz[1]) {
            // Make sure width and height are close enough to displayed values
            if ( minSize[0] > scrnSz[0] * 0.6 && minSize[1] > scrnSz[1] * 0.6 ) {
                // Available size is within expected area should be safe to adjust
                scrnSz[0] = minSize[0];
                scrnSz[1] = minSize[1];
            }
        }

        int marginTop = 0;
        int marginBottom = 0;
        int marginRight = 0;
        int marginLeft = 0;
        // With aspect fit on, a board wider than 1.5603:1 gets equal side margins. For a 2000x1000
        // screen with lockOffset 100, the ratio is 1.9, the needed length 1560 and the slack 340.
        // Each side therefore gets 170, and the width becomes 1560.
        if ( LayoutSettings.isAspectFitEnabled(context) ) {
            double aspTooWide = 1.5603;
            double aspAllowedUnder = 1.4117;
            double asp = (double)(scrnSz[0] - lockOffset) / (double)scrnSz[1];
            if (asp > aspTooWide) {
                double reqLen = scrnSz[1] * aspTooWide;
                int slack = scrnSz[0] - lockOffset - (int) reqLen;
                if (slack < 0) slack = 0;
                marginRight = slack / 2;
                marginLeft = slack / 2;
            } else if (asp < aspAllowedUnder && AppUtils.isTablet(context)) {
                // Only tablets narrower than 1.4117:1 get top and bottom margins. For 1280x1000
                // with no offset, the needed height is 906, so each margin is 47.
                double reqLen = scrnSz[0] / aspAllowedUnder;
                int slack = scrnSz[1] - (int) reqLen;
                if (slack < 0) slack = 0;
                marginTop = (slack / 2);
                marginBottom = (slack / 2);
            }
        }

        ret[0] = scrnSz[0] - lockOffset - marginLeft - marginRight;
        ret[1] = scrnSz[1] - marginTop - marginBottom;
        // The left and right margins are always set equal here, so the offset works out to
        // lockOffset; in the first example it is 100 + 170 - 170 = 100.
        ret[2] = lockOffset + marginLeft - marginRight;
        ret[3] = marginLeft;
        ret[4] = marginRight;
        ret[5] = marginTop;
        ret[6] = marginBottom;

        return ret;
    }

    /**
     * Converts using the display density and truncates the result: 10 dp at density 2.625 gives
     * 26.25, which returns 26.
     */
    public static int dpToPx(Context c, int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics()
        );
    }

    /**
     * Reads only the image header to get its size and returns {sample size, sampled width, sampled
     * height}. A 4000x3000 image with sample 4 gives {4, 1000, 750}. SneakyThrows lets an
     * IOException from opening the path escape without being declared.
     */
    @SneakyThrows
    public static int[] getImageSampleInfo(Context context, String path, int reqWidth, int reqHeight) {
        int[] ret = {0, 0, 0};
        InputStream is = AppUtils.openAssetOrFile(context, path);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        is.close();

        ret[0] = computeSampleSize(context, options, reqWidth, reqHeight);
        ret[1] = options.outWidth / ret[0];
        ret[2] = options.outHeight / ret[0];
        return ret;
    }

    /**
     * Performs the same bounds-only probe for a content Uri, with the IOException declared.
     */
    public static int[] getImageSampleInfo(Context context, Uri selectedImage, int reqWidth, int reqHeight)
            throws IOException {
        int[] ret = {0, 0, 0};
        InputStream is = AppUtils.openUriStream(context, selectedImage);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        is.close();

        ret[0] = computeSampleSize(context, options, reqWidth, reqHeight);
        ret[1] = options.outWidth / ret[0];
        ret[2] = options.outHeight / ret[0];
        return ret;
    }

    /**
     * Decodes with the given sample size and without density scaling. A null rect decodes the
     * whole image; otherwise only that region is decoded, through a region decoder. The stream is
     * closed after decoding.
     */
    @SneakyThrows
    public static Bitmap decodeBitmap(Context context, String path, int sampleSize, Rect rect, Bitmap.Config bitmapConfig) {
        InputStream is = AppUtils.openAssetOrFile(context, path);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        options.inScaled = false;
        if (bitmapConfig != null)
            options.inPreferredConfig = bitmapConfig;

        Bitmap newBitmap = null;
        if ( rect == null ) {
            newBitmap = BitmapFactory.decodeStream(is, rect, options);
        } else {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, false);
            newBitmap = decoder.decodeRegion(rect, options);
            decoder.recycle();
        }
        is.close();
        return newBitmap;
    }

    /**
     * Uri counterpart of the path-based decodeBitmap, with identical option handling.
     */
    public static Bitmap decodeBitmap(Context context, Uri selectedImage, int sampleSize, Rect rect, Bitmap.Config bitmapConfig)
            throws IOException {
        InputStream is = AppUtils.openUriStream(context, selectedImage);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        options.inScaled = false;
        if (bitmapConfig != null)
            options.inPreferredConfig = bitmapConfig;

        Bitmap newBitmap = null;
        if ( rect == null ) {
            newBitmap = BitmapFactory.decodeStream(is, rect, options);
        } else {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, false);
            newBitmap = decoder.decodeRegion(rect, options);
            decoder.recycle();
        }
        is.close();
        return newBitmap;
    }

    /**
     * Passes on the header size that a bounds-only decode left in options.
     */
    public static int computeSampleSize(Context context, BitmapFactory.Options options, int reqWidth, int reqHeight) {
        return AppUtils.computeSampleSizeForView(context, options.outWidth, options.outHeight, reqWidth, reqHeight);
    }

    /**
     * Doubles the sample size while half the image still covers 90% of the request on both axes.
     * It then doubles once more if the result would exceed a third of the memory class at 4 bytes
     * per pixel.
     */
    public static int computeSampleSizeForView(Context context, int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            int reqWidthPer =  (reqWidth * 90) / 100;   // allow rounding
            int reqHeightPer = (reqHeight * 90) / 100;  // allow rounding

            // Worked case: 4000x3000 to 1000x750 gives halves of 2000 and 1500 against 900 and
            // 675. Sample 2 leaves 1000 and 750, still enough, so it becomes 4. Then 500 and 375
            // fall short, and the loop stops at 4.
            while ((halfHeight / inSampleSize) >= reqHeightPer
                    && (halfWidth / inSampleSize) >= reqWidthPer) {

                inSampleSize *= 2;
            }
        }

        // Halve once more if the decoded image would take over a third of the memory class
        int memMb = getMemoryClass(context);
        int maximumImageMemoryBytes = (memMb * 1024 * 1024) / 3;
        int bytesPerPixel = 4;
        int sampledPixels = (width / inSampleSize) * (height / inSampleSize);
        int sampledBytes = sampledPixels * bytesPerPixel;

        // With a 128 MB memory class the cap is 44,739,242 bytes. The 1000x750 result needs
        // 3,000,000 bytes, so 4 stands.
        if ( sampledBytes > maximumImageMemoryBytes )
            inSampleSize *= 2;

        return inSampleSize;
    }

    /**
     * Doubles the sample size until the sampled area is at most maxAreaRatio times the requested
     * area. A 4000x3000 image against 1000x750 with ratio 2 starts at 16, drops to 4 at sample 2
     * and to 1 at sample 4, and returns 4. An image not larger than the request on either axis
     * returns 1.
     */
    public static int computeSampleSizeForArea(int width, int height, int reqWidth, int reqHeight, float maxAreaRatio) {
        int sampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            float imageArea = (width / 1) * (height / 1);
            float requestedArea = reqWidth * reqHeight;
            float areaRatio = imageArea / requestedArea;
            while ( areaRatio > maxAreaRatio ) {
                sampleSize *= 2;
                imageArea = (width / sampleSize) * (height / sampleSize);
                requestedArea = reqWidth * reqHeight;
                areaRatio = imageArea / requestedArea;
            }
        }
        return sampleSize;
    }

    /**
     * Overwrites uriString with a JPEG at the highest of 90, 85 or 80 whose in-memory encoding is
     * at most maxSizeKb, or at 75 when none fits. For sizes of 620, 540 and 480 KB and a 500 KB
     * limit, 80 is chosen. Returns false on any failure.
     */
    public static boolean saveBitmapAsJpeg(Bitmap bmp, String uriString, int maxSizeKb) {
        boolean ret = false;
        try {
            // Removing the old file or folder first lets ensurePath create a fresh empty file at
            // this path.
            AppUtils.deleteRecursively(uriString);
            File fl = AppUtils.ensurePath(uriString);
            int quality = 75;
            long kb = getBitmapSizeKb(bmp, 90);
            if ( kb <= maxSizeKb ) {
                quality = 90;
            } else {
                kb = getBitmapSizeKb(bmp, 85);
                if ( kb <= maxSizeKb ) {
                    quality = 85;
                } else {
                    kb = getBitmapSizeKb(bmp, 80);
                    if ( kb <= maxSizeKb ) {
                        quality = 80;
                    }
                }
            }
            FileOutputStream outStream = new FileOutputStream(fl);
            ret = bmp.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
            outStream.flush();
            outStream.close();

        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Returns the per-app memory class in MB with a floor of 16, so a failed lookup or a tiny
     * value never yields a zero budget in computeSampleSizeForView.
     */
    public static int getMemoryClass(Context context) {
        int ret = 0;
        try {
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ret = activityManager.getMemoryClass();
        } catch (Exception e) {
            ret = 0;
        }
        if ( ret < 16 )
            ret = 16;
        return ret;
    }

    /**
     * Low memory means under 64 MB of heap headroom, where headroom is the maximum heap minus the
     * used part of the current heap. Failing that, a fixed list of OS release, model and
     * manufacturer combinations also counts as low. A true result is written to the debug log
     * together with the headroom.
     */
    public static boolean isLowMemory() {
        boolean ret = false;
        long memFreeMb = 0;
        try {
            Runtime runtime = Runtime.getRuntime();
            long maxMemory = runtime.maxMemory();
            long usedMem = runtime.totalMemory() - runtime.freeMemory();
            memFreeMb = (maxMemory - usedMem) / (1024 * 1024);
            ret = ( memFreeMb < 64);

            // Models are compared after removing hyphens and upper-casing, so hyphenated and plain
            // model names match the same prefix.
            if (!ret) {
                // Specific devices are always treated as low on memory
                ret |= (Build.VERSION.RELEASE.startsWith("4.4")
                        && Build.MODEL.replace("-", "").toUpperCase().startsWith("GTP5210")
                        && Build.MANUFACTURER.equalsIgnoreCase("Samsung") );
                ret |= (Build.VERSION.RELEASE.startsWith("5.1")
                        && Build.MODEL.replace("-", "").toUpperCase().startsWith("FDRA01L")
                        && Build.MANUFACTURER.equalsIgnoreCase("Huawei") );
                ret |= (Build.VERSION.RELEASE.startsWith("6.0")
                        && Build.MODEL.replace("-", "").toUpperCase().startsWith("SMT700")
                        && Build.MANUFACTURER.equalsIgnoreCase("Samsung") );
                ret |= (Build.VERSION.RELEASE.startsWith("5.0")
                        && Build.MODEL.replace("-", "").toUpperCase().startsWith("LGUK49")
                        && Build.MANUFACTURER.equalsIgnoreCase("LGE") );

                // This entry matches every model from one manufacturer on any 5.1.x release.
                ret |= (Build.VERSION.RELEASE.startsWith("5.1.")
                        && Build.MANUFACTURER.equalsIgnoreCase("Huawei") );
            }

        } catch (Exception e) {
            // A failure returns whatever had been computed so far, without logging.
            return ret;
        }

        if ( ret )
            logDebug("Utility", "isInLowMemoryState -> " + String.valueOf(ret) + " " + String.valueOf(memFreeMb) );
        return ret;
    }

    /**
     * Always false below Android P. Otherwise it is true only when heap headroom, computed as in
     * isLowMemory, is strictly greater than minMemMb.
     */
    public static boolean hasMemoryAbove(int minMemMb) {
        boolean ret = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return false;
        long memFreeMb = 0;
        try {
            Runtime runtime = Runtime.getRuntime();
            long maxMemory = runtime.maxMemory();
            long usedMem = runtime.totalMemory() - runtime.freeMemory();
            memFreeMb = (maxMemory - usedMem) / (1024 * 1024);
            ret = (memFreeMb > minMemMb);

        } catch (Exception e) {
            ret = false;
        }

        if ( ret )
            logDebug("Utility", "isAvailableMemoryMoreThan -> " + String.valueOf(ret) + " " + String.valueOf(memFreeMb) );
        return ret;
    }

    /**
     * Returns the JPEG-encoded size in whole KB at the given quality. If compression throws, the
     * value left is width times height divided by 1024.
     */
    public static long getBitmapSizeKb(Bitmap bmp, int quality) {
        long ret = 0;
        try {
            int bytes = bmp.getWidth() * bmp.getHeight();
            ret = bytes / 1024;
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
            ret = outStream.size() / 1024;
            outStream.close();

        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Sets an analytics user property through the cached instance. Failures are reported and never
     * thrown.
     */
    public static void setUserProperty(Context context, String name, String value) {
        try {
            if ( firebaseAnalytics == null && context != null)
                firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            if ( firebaseAnalytics != null)
                firebaseAnalytics.setUserProperty(name, value);
        } catch (Exception e) {
            getExceptionMessage(e);
        }
    }

    /**
     * Logs the event to analytics and copies it into the diagnostics buffer as an "aLog" line,
     * which stays local. A null params bundle throws at toString after the event has been sent,
     * and that error is reported through getExceptionMessage.
     */
    public static void logAnalyticsEvent(Context context, String eventName, Bundle params) {
        try {
            if ( firebaseAnalytics == null && context != null)
                firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            if ( firebaseAnalytics != null)
                firebaseAnalytics.logEvent(eventName, params);
            AppUtils.appendDiagnostics("aLog", eventName, params.toString());
        } catch (Exception e) {
            getExceptionMessage(e);
        }
    }

    /**
     * Looks up a string resource by name after lower-casing, trimming and turning spaces into
     * underscores, so "Daily Puzzle" looks up "daily_puzzle". "NEW" in any case is passed
     * unchanged. Returns -1 for null, empty or failing input, and 0 when getIdentifier finds no
     * match.
     */
    public static int getStringResourceId(Context c, String resourceName) {
        int nId = -1;
        try {
            if (resourceName == null || resourceName.length() <= 0)
                return nId;
            String tName = resourceName;
            if (!tName.equalsIgnoreCase("NEW")) {
                tName = tName.toLowerCase().trim().replace(" ", "_");
            }
            nId = c.getResources().getIdentifier(tName, "string", c.getPackageName());
        } catch (Exception e) {
            nId = -1;
        }
        return nId;
    }

    /**
     * Looks up a drawable by its exact name. Returns -1 for null or empty names or on failure, and
     * 0 when not found.
     */
    public static int getDrawableResourceId(Context c, String resourceName) {
        int nId = -1;
        try {
            if (resourceName == null || resourceName.length() <= 0)
                return nId;
            nId = c.getResources().getIdentifier(resourceName, "drawable", c.getPackageName());
        } catch (Exception e) {
            nId = -1;
        }
        return nId;
    }

    /**
     * Returns the same bitmap when the size already matches. Otherwise it draws the bitmap scaled,
     * with filtering, into a new ARGB_8888 bitmap and recycles the source, so callers must use
     * only the returned bitmap.
     */
    public static Bitmap resizeBitmap(Bitmap bmp, int width, int height) {
        if (width == bmp.getWidth() && height == bmp.getHeight())
            return bmp;

        Bitmap bitmapResized = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float ratioX = width / (float) bmp.getWidth();
        float ratioY = height / (float) bmp.getHeight();

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, 0, 0);

        Canvas canvas = new Canvas(bitmapResized);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bmp, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        bmp.recycle();
        return bitmapResized;
    }

    public static Bitmap loadScaledBitmap( Context context, String path,
                                           int width, int height, int sampleSize, Bitmap.Config bitmapConfig ) {
        return loadScaledBitmap( context, path, width, height, sampleSize, null, bitmapConfig );
    }

    /**
     * Decodes the image, scales it to cover width x height and crops the center. A 1000x800 decode
     * aimed at 500x500 uses scale max(0.5, 0.625) = 0.625, giving 625x500, and crops from x = 62.
     */
    public static Bitmap loadScaledBitmap( Context context, String path,
                                           int width, int height, int sampleSize, Rect rect, Bitmap.Config bitmapConfig ) {

        Bitmap loadedBitmap = decodeBitmap( context, path, sampleSize, rect, bitmapConfig );
        if ( loadedBitmap.getWidth() == width && loadedBitmap.getHeight() == height )
            return loadedBitmap;

        // Scale to cover the target size, then crop the center
        float scaleX = width / (float)loadedBitmap.getWidth();
        float scaleY = height / (float)loadedBitmap.getHeight();
        float scale = Math.max(scaleX, scaleY);
        int w = Math.round(loadedBitmap.getWidth() * scale);
        int h = Math.round(loadedBitmap.getHeight() * scale);

        loadedBitmap = resizeBitmap(loadedBitmap, w, h);
        loadedBitmap = cropCenter(loadedBitmap, width, height);
        return loadedBitmap;
    }

    /**
     * Full-image decode through decodeBitmap with no region.
     */
    public static Bitmap loadBitmap( Context context, String asset, int sampleSize, Bitmap.Config bitmapConfig ) {
        return decodeBitmap( context, asset, sampleSize, null, bitmapConfig );
    }

    public static Bitmap loadBitmap( Context context, Uri selectedImage, int sampleSize, Bitmap.Config bitmapConfig )
            throws IOException {
        return decodeBitmap(context, selectedImage, sampleSize, null, bitmapConfig);
    }

    /**
     * isVertical true mirrors left-to-right by negating x around the center; false flips
     * top-to-bottom. The source is recycled.
     */
    public static Bitmap flipBitmap(Bitmap src, boolean isVertical) {
        Matrix matrix = new Matrix();
        if ( isVertical )
            matrix.postScale(-1, 1, src.getWidth() / 2, src.getHeight() / 2);
        else
            matrix.postScale(1, -1, src.getWidth() / 2, src.getHeight() / 2);
        Bitmap bmp = Bitmap.createBitmap(src, 0,0, src.getWidth(), src.getHeight(), matrix, false);
        src.recycle();
        return bmp;
    }

    /**
     * Returns src unchanged for null input, non-positive sizes or a matching size. The target must
     * fit inside src, because createBitmap rejects regions beyond the bitmap; the offsets are
     * clamped at 0. The source is recycled when a new bitmap is made.
     */
    public static Bitmap cropCenter(Bitmap src, int newWidth, int newHeight) {
        if ( src == null || newWidth <= 0 || newHeight <= 0 )
            return src;
        if ( src.getWidth() == newWidth && src.getHeight() == newHeight )
            return src;

        int x = (src.getWidth() - newWidth) / 2;
        int y = (src.getHeight() - newHeight) / 2;
        if ( x < 0) x = 0;
        if ( y < 0) y = 0;
        Bitmap bmp = Bitmap.createBitmap(src, x, y, newWidth, newHeight);
        src.recycle();
        return bmp;
    }

    /**
     * Angle 0 returns the input. Any other angle creates a rotated copy, with 90 or 270 swapping
     * width and height, and recycles the input.
     */
    public static Bitmap rotateBitmap(Bitmap bmp, int angle) {
        if ( angle == 0 )
            return bmp;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
        bmp.recycle();
        return rotatedBitmap;
    }

    /**
     * Reads the text the same way as readAssetText, decrypts it when dKey is non-empty, and parses
     * the result as JSON. A failed decryption gives an empty string, so the JSONObject constructor
     * then throws JSONException.
     */
    public static JSONObject loadJsonAsset(Context context, String path, String dKey) throws IOException, JSONException {
        InputStream is = openAssetOrFile(context, path);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

        String s;
        StringBuilder sb = new StringBuilder();
        while ((s = reader.readLine()) != null) {
            sb.append(s);
        }

        reader.close();
        is.close();

        s = sb.toString();
        if ( dKey != null && dKey.length() > 0)
            s = AppUtils.decryptText(dKey, s);

        return  new JSONObject(s);
    }

    /**
     * Opens the Uri through the content resolver; the caller must close the stream.
     */
    public static InputStream openUriStream(Context context, Uri uri) throws FileNotFoundException {
        return context.getContentResolver().openInputStream(uri);
    }

    /**
     * Buckets a count into labels whose upper bounds are inclusive: 500 gives "400-500", 501 gives
     * "OVER-500" and 7 gives "5-10". 1, 0 and negative numbers give "first-use".
     */
    public static String getCountRangeLabel(int number) {
        if (number > 500)
            return "OVER-500";
        if (number > 400 && number <= 500)
            return "400-500";
        if (number > 300 && number <= 400)
            return "300-400";
        if (number > 200 && number <= 300)
            return "200-300";
        if (number > 150 && number <= 200)
            return "150-200";
        if (number > 100 && number <= 150)
            return "100-150";
        if (number > 50 && number <= 100)
            return "50-100";
        if (number > 30 && number <= 50)
            return "30-50";
        if (number > 15 && number <= 30)
            return "15-30";
        if (number > 10 && number <= 15)
            return "10-15";
        if (number > 5 && number <= 10)
            return "5-10";
        if (number > 1 && number <= 5)
            return "1-5";
        return "first-use";
    }

}
