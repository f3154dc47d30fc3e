package com.jalrenex.helper;

import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import com.jalrenex.controller.AppController;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Text helpers for what is sent to and read from the web service.
 */
public final class Util {

    private Util() {
    }

    /**
     * Stable per device and install: built from the hardware fields and ANDROID_ID, so it needs no
     * permission.
     */
    public static String getUniquePsuedoID() {
        String hardware = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        String androidId = Settings.Secure.getString(AppController.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Each 32-bit hash is sign-extended into one 64-bit half, and a null ANDROID_ID hashes as
        // "null". The result is not random: the same inputs always give the same string.
        return new UUID(hardware.hashCode(), String.valueOf(androidId).hashCode()).toString();
    }

    /**
     * Escapes every non-ASCII character as \\uXXXX and leaves ASCII text unchanged. Null gives "".
     */
    public static String encode(String text) {
        return escape(text, false);
    }

    /**
     * Escapes non-ASCII characters, and also '\\' and '%', as \\uXXXX, so that
     * decodeFromNonLossyAscii gives back the original text.
     */
    public static String encodeToNonLossyAscii(String text) {
        return escape(text, true);
    }

    private static String escape(String text, boolean escapeMarkers) {
        if (text == null)
            return "";
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Characters are handled one UTF-16 unit at a time, so a surrogate pair becomes two
            // escapes.
            if (c > 0x7F || (escapeMarkers && (c == '\\' || c == '%')))
                builder.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
            else
                builder.append(c);
        }
        return builder.toString();
    }

    /**
     * Undoes \\uXXXX escapes and %XX (UTF-8 bytes) escapes. Anything else, such as a bare '%' or a
     * backslash not followed by a full escape, is kept as it is. Null gives "".
     */
    public static String decodeFromNonLossyAscii(String text) {
        if (text == null)
            return "";
        StringBuilder builder = new StringBuilder(text.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // Consecutive %XX bytes collect in bytes so that multi-byte UTF-8 sequences decode
            // together: "%C3%A9" gives two bytes that flush as "é".
            if (c == '%' && isHex(text, i + 1, 2)) {
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 3;
                continue;
            }
            // Pending bytes are flushed before any other character, so byte runs and plain text
            // keep their order.
            flush(bytes, builder);
            if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'u' && isHex(text, i + 2, 4)) {
                builder.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 6;
            } else {
                builder.append(c);
                i++;
            }
        }
        // Flushes bytes still pending when the text ends with a %XX escape.
        flush(bytes, builder);
        return builder.toString();
    }

    private static boolean isHex(String text, int start, int count) {
        // A remainder that is too short means no escape, rather than an index error.
        if (start + count > text.length())
            return false;
        for (int i = start; i < start + count; i++) {
            if (Character.digit(text.charAt(i), 16) < 0)
                return false;
        }
        return true;
    }

    private static void flush(ByteArrayOutputStream bytes, StringBuilder builder) {
        if (bytes.size() > 0) {
            // Invalid UTF-8 sequences decode to replacement characters instead of throwing.
            builder.append(new String(bytes.toByteArray(), Charset.forName("UTF-8")));
            bytes.reset();
        }
    }

    @SuppressWarnings("deprecation")
    public static CharSequence fromHtml(String html) {
        // FROM_HTML_MODE_LEGACY matches the behaviour of the older single-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }

    /**
     * Returns 0 for null or text that is not a number.
     */
    public static double getDouble(String value) {
        try {
            // Surrounding whitespace is allowed: " 12.5 " gives 12.5.
            return Double.parseDouble(value.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
