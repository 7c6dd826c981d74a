package util;

import android.content.Context;
import android.os.Build;
import android.text.Spanned;
import android.util.Log;

import androidx.core.text.HtmlCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Static app helpers: the device id sent to the licence functions, HTML labels, the locale of
 * stored dates and the target of downloaded .url/.webloc files.
 */
public final class DeviceIdProvider {

    private DeviceIdProvider() {
    }

    // A stable id of this device, built from its build properties, so it stays the same across
    // reinstalls and needs no permission.
    public static String getDeviceId() {
        String hardware = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        return new UUID(hardware.hashCode(), Build.FINGERPRINT.hashCode()).toString();
    }

    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    // Dates and cache file names are written and parsed back with this locale, so it must be the
    // same everywhere and give ASCII digits.
    public static Locale getLocale() {
        return Locale.US;
    }

    // Reads the URL from a downloaded Windows .url file ("URL=..." line) or macOS .webloc file
    // (the plist <string> element). Gives "" when the file has none or cannot be read.
    public static String readUrlFile(Context context, String savedFileName) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(savedFileName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("URL=")) {
                    return line.substring(4).trim();
                }
                int start = line.indexOf("<string>");
                int end = line.indexOf("</string>");
                if (start >= 0 && end > start) {
                    return line.substring(start + "<string>".length(), end).trim();
                }
            }
        } catch (IOException e) {
            Log.e("DeviceIdProvider", "readUrlFile: " + savedFileName, e);
        }
        return "";
    }
}
