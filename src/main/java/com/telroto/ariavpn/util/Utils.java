/*
 * Keeps the app's settings and credentials in one private SharedPreferences file, opened once per
 * application, and turns dates and byte counts into text for the screen. Links, the connected user
 * and server, and the remembered login are stored under fixed string keys, and each reads back as
 * null until first saved. It also builds font-styled dialogs, shares the app link and checks for
 * installed packages.
 */
package com.telroto.ariavpn.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.telephony.TelephonyManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.telroto.ariavpn.R;

import java.util.Locale;

/**
 * Stored settings and credentials, the app's dialogs and the formatting that MainActivity shows.
 */
public class Utils {

    /**
     * Replaced whenever a call passes a different application context, so the cached instance
     * never outlives its application.
     */
    private static Utils instance;
    private final Context context;
    private final SharedPreferences preferences;
    private final Typeface typeface;

    private Utils(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("ariavpn", Context.MODE_PRIVATE);
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/iransans.ttf");
    }

    /**
     * One instance for the application.
     */
    public static synchronized Utils getInstance(Context context) {
        // Holding only the application context keeps the static field from keeping an activity
        // alive.
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new Utils(application);
        }
        return instance;
    }

    private void save(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void save_site_url(String url) {
        save("site_url", url);
    }

    public String get_site_url() {
        return preferences.getString("site_url", null);
    }

    public void save_contact_url(String url) {
        save("contact_url", url);
    }

    public String get_contact_url() {
        return preferences.getString("contact_url", null);
    }

    public void save_telegram_url(String url) {
        save("telegram_url", url);
    }

    public String get_telegram_url() {
        return preferences.getString("telegram_url", null);
    }

    public void save_instagram_url(String url) {
        save("instagram_url", url);
    }

    public String get_instagram_url() {
        return preferences.getString("instagram_url", null);
    }

    public void save_connected_user(String user) {
        save("connected_user", user);
    }

    public String get_connected_user() {
        return preferences.getString("connected_user", null);
    }

    public void save_connected_server(String server) {
        save("connected_server", server);
    }

    public String get_connected_server() {
        return preferences.getString("connected_server", null);
    }

    /**
     * Stores the remembered credentials; nulls clear them.
     */
    public void save_user_pass(String username, String password) {
        preferences.edit().putString("username", username).putString("password", password).apply();
    }

    /**
     * @param key "username" or "password"
     */
    public String get_user_pass(String key) {
        return preferences.getString(key, null);
    }

    public boolean check_user_pass() {
        // True only when both remembered values are present; a saved empty string still counts as
        // present.
        return get_user_pass("username") != null && get_user_pass("password") != null;
    }

    /**
     * A dialog builder in the app's font, for the caller to fill.
     */
    public MaterialDialog.Builder show_dialog(Context context) {
        return new MaterialDialog.Builder(context).typeface(typeface, typeface);
    }

    /**
     * The device ID that the free account is keyed by; it needs READ_PHONE_STATE.
     */
    public String getUniqueID(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    /**
     * The servers archive: a zip of the .ovpn files on the web API.
     */
    public String getAddressServers() {
        // base_url must end in a slash for this concatenation, as Retrofit also requires of a base
        // URL.
        return context.getString(R.string.base_url) + "servers.zip";
    }

    /**
     * A Gregorian "yyyy-MM-dd" date in the Persian (Jalali) calendar as "yyyy/MM/dd".
     */
    public String get_persian_date(String date) {
        String[] parts = date.split("-");
        int gy = Integer.parseInt(parts[0]);
        int gm = Integer.parseInt(parts[1]);
        int gd = Integer.parseInt(parts[2]);
        int[] daysBeforeMonth = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        // Leap days count through the year whose February has passed: from March on, the next
        // year's number feeds the divisions.
        int leapYear = gm > 2 ? gy + 1 : gy;
        // Days counted from the Persian epoch, then split into 33-year and 4-year cycles.
        long days = 355666 + 365L * gy + (leapYear + 3) / 4 - (leapYear + 99) / 100
                + (leapYear + 399) / 400 + gd + daysBeforeMonth[gm - 1];
        // For 2026-03-21 the count is 1095728: 90 full 33-year cycles of 12053 days give year
        // 1375, with 10958 days left.
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        // Then 7 four-year cycles of 1461 days add 28 years, for 1403, leaving 731 days.
        jy += 4 * (days / 1461);
        days %= 1461;
        // Past the first year of a four-year cycle, one day is dropped before dividing by 365: 730
        // / 365 adds 2 for year 1405 and leaves day 0.
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        // The first six months have 31 days each (186 in all) and the rest have 30; day 0 becomes
        // month 1, day 1, so the example ends as 1405/01/01.
        long jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        long jd = 1 + (days < 186 ? days % 31 : (days - 186) % 30);
        return String.format(Locale.US, "%04d/%02d/%02d", jy, jm, jd);
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the whole power of the unit that fits in bytes: 1500 in decimal gives 1 and "1.5
        // kB", and 5242880 in binary gives 2 and "5.0 MiB". The largest long still reaches only
        // the E prefix.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    public void shareapp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "دانلود برنامه: " + get_site_url() + "app.apk");
        context.startActivity(Intent.createChooser(intent, "اشتراک گذاری"));
    }

    public boolean isAppAvailable(Context context, String packageName) {
        // A package counts as installed when the package manager knows it; the missing-package
        // exception is the no answer.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
