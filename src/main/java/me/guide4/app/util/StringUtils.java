/*
 * Static text helpers for display: byte sizes, distances, mm:ss durations, dollar amounts with
 * raised cents, filenames derived from categories and marker colors, a per-character XOR transform
 * and an array join.
 */
package me.guide4.app.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;

import java.text.DecimalFormat;
import java.util.Locale;

import me.guide4.app.R;
import me.guide4.app.persist.file.MediaManager;

public class StringUtils {


    public static String formatAsDataSize(double size) {
        if (size <= 0) {
            return "0";
        }
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB" ,"PB", "EB"};

        // Picks the 1024-based unit by logarithm; 1536 gives log10(1536)/log10(1024) ≈ 1.06,
        // truncated to 1, so 1536/1024 prints as "1.5 KB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#")
                .format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static String join(String[] array, String delimiter) {
        String delim = "";
        String result = "";
        // A null array yields the empty string; the delimiter goes only between elements, so
        // {"a","b"} with ", " gives "a, b".
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                result += delim;
                result += array[i];
                delim = delimiter;
            }
        }
        return result;
    }

    public static String formatAsDistance(Context ctx, double size) {
        if (size <= 0) {
            return "0 " + ctx.getString(R.string.poi_unit_meter);
        }
        final int[] units = new int[]{R.string.poi_unit_meter, R.string.poi_unit_kilometer};

        // Same scheme with base 1000: 2500 gives ≈ 1.13, truncated to 1, so 2.5 with the kilometre
        // string. From 1,000,000 upward digitGroups reaches 2, past both units, and the method
        // returns an empty string.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1000));
        if (digitGroups < units.length) {
            return new DecimalFormat("#,##0.#")
                    .format(size / Math.pow(1000, digitGroups)) + " " + ctx.getString(units[digitGroups]);

        }
        return "";
    }

    public static String formatAsDuration(int seconds) {
        // Hours are discarded: 3725 seconds gives 3725 % 3600 = 125, so 2 minutes and 5 seconds,
        // printed as "02:05".
        int mins = seconds % 3600 / 60;
        int secs = seconds % 60;

        return String.format("%02d:%02d", mins, secs);
    }

    public static String stringTransform(String s, int key) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // XORs each char with the low 16 bits of key, so applying the transform twice with the
            // same key returns the input.
            chars[i] = (char) (chars[i] ^ key);
        }
        return String.valueOf(chars);
    }

    public static Spannable formatAsAmount(double price) {
        // String.format uses the default locale's decimal separator; the last two characters, the
        // cents, are raised and shrunk to 60%, so 4.5 becomes "$4.50" with "50" superscripted.
        Spannable amount = new SpannableString(String.format("$%.2f", price));
        amount.setSpan(new SuperscriptSpan(), amount.length() - 2, amount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        amount.setSpan(new RelativeSizeSpan(0.6f), amount.length() - 2, amount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return amount;
    }

    public static String formatCategoryToFilename(String category) {
        // "Food, Drinks-Bar" becomes "food_drinks_bar". Lower-casing ignores the device locale.
        return category.replace("-", "_")
                .replace(" ", "_")
                .replace(",", "")
                .toLowerCase(Locale.US);
    }

    public static String formatColorToFilename(MediaManager.PoiColor color) {
        String markerName;
        // Any color other than green, red or yellow falls back to the grey marker name.
        switch (color) {
            case PoiColorGreen:
                markerName = "marker_green";
                break;
            case PoiColorRed:
                markerName = "marker_red";
                break;
            case PoiColorYellow:
                markerName = "marker_yellow";
                break;
            default:
                markerName = "marker_grey";
                break;
        }
        return markerName;
    }
}
