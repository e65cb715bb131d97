package co.priveza.android.brewguide.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Util {

    /**
     * The build flavor: false builds the global app (YouTube player, Bluetooth scan), true the CN
     * one (VideoView, distance connect). This build has only the global flavor.
     */
    private static final boolean FLAVOR_CN = false;

    /**
     * Start of a brew's link, as BrewDetailActivity shares it: BREW_URL + objectId, or
     * BREW_URL + objectId + "/qrcode" for its QR image.
     */
    private static final String BREW_URL = "https://recipes.example/";

    public static boolean isFlavorCN() {
        return FLAVOR_CN;
    }

    /**
     * The brew objectId in a scanned brew link, or null when the text is no brew link.
     */
    public static String getQRCodeInUrl(String text) {
        if (text == null || !text.startsWith(BREW_URL)) {
            return null;
        }
        String objectId = text.substring(BREW_URL.length()).split("[/?#]", 2)[0];
        return objectId.isEmpty() ? null : objectId;
    }

    /**
     * A readable file path for a picked image. Since KitKat the picker returns content Uris that
     * need not have a file behind them, so their bytes are copied to a file in the cache. Null
     * when the image cannot be read.
     */
    public static String handleImageOnKitKat(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            File file = File.createTempFile("picked_", ".jpg", context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            return file.getPath();
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /**
     * Launch times (epoch millis) kept under SPHelper.LAUNCH_DATE_LIST as comma-separated
     * numbers, oldest first; empty when none were saved.
     */
    public static List<Long> getLaunchDates(Context context) {
        List<Long> dates = new ArrayList<>();
        String saved = SPHelper.getString(context, SPHelper.LAUNCH_DATE_LIST);
        if (saved != null && !saved.isEmpty()) {
            for (String date : saved.split(",")) {
                dates.add(Long.parseLong(date));
            }
        }
        return dates;
    }

    /**
     * Adds this launch to the launch dates, once a day, keeping the last three: the rating prompt
     * asks when three launch days fall within one week.
     */
    public static void saveLaunchDate(Context context) {
        List<Long> dates = getLaunchDates(context);
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        if (!dates.isEmpty() && day.format(new Date(dates.get(dates.size() - 1))).equals(day.format(new Date()))) {
            return;
        }
        dates.add(System.currentTimeMillis());
        SPHelper.saveString(context, SPHelper.LAUNCH_DATE_LIST, TextUtils.join(",", dates.subList(Math.max(0, dates.size() - 3), dates.size())));
    }

    /**
     * Would tag crash reports with the signed-in user; this build has no crash-report service,
     * so there is nothing to tag.
     */
    public static void setCrashlyticsLog(Context context) {
    }
}
