/*
 * Builds and caches grind-setting labels for each grinder model, keyed by the model's string
 * resource id. getOptions lower-cases the requested name, compares it with each model's localized
 * name, and hands off to that model's getter. Each getter fills the shared hashMap on its first
 * call and returns the cached array after that. Most lists are generated by
 * createDoubleNumberArray or createIntegerNumberArray. The common and Capresso lists come from a
 * resource array, so those two need a Context.
 */
package co.priveza.android.brewguide.util;

import android.content.Context;

import co.priveza.android.brewguide.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GrinderOptionProvider {

    /**
     * These resource ids do two jobs: their localized text is what getOptions compares against,
     * and the ids themselves are the cache keys in hashMap.
     */
    public static int COMMON = R.string.common;
    public static int MAHLKONIG_EK43 = R.string.mahlkonig_ek43;
    public static int MAHLKONIG_EK43S = R.string.mahlkonig_ek43s;

    public static int BARATZA_SETTE = R.string.baratza_sette;
    public static int BARATZA_FORTE = R.string.baratza_forte;
    public static int BARATZA_VARIO = R.string.baratza_vario;
    public static int BARATZA_ENCORE = R.string.baratza_encore;
    public static int EG1 = R.string.eg1;
    public static int CAPRESSO_INFINITY = R.string.capresso_infinity;

    public static int BREVILLLE_SMART_GRINDER_PRO = R.string.breville_smart_grinder_pro;
    public static int HANDGROUND = R.string.handground;
    public static int KALITA_NEXT_G = R.string.kalita_next_g;
    public static int KALITA_NICE_CUT = R.string.kalita_nice_cut;
    public static int FUJI_ROYAL_R220 = R.string.fuji_royal_r220;


    /**
     * volatile lets getInstance's unlocked first check see a fully constructed instance once
     * another thread has published it.
     */
    private static volatile GrinderOptionProvider grinderOptionProvider = null;
    /**
     * Nothing ever clears this cache, so each list is built at most once for the singleton's
     * lifetime. Callers receive the cached array itself, so changing an element changes it for
     * every later caller.
     */
    private HashMap<Integer,String[]> hashMap = null;


    private GrinderOptionProvider() {
        if (hashMap == null) {
            hashMap = new HashMap<>();
        }
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating one.
     */
    public static GrinderOptionProvider getInstance() {
        if (grinderOptionProvider == null) {
            synchronized (GrinderOptionProvider.class) {
                if (grinderOptionProvider == null) {
                    grinderOptionProvider = new GrinderOptionProvider();
                }
            }
        }
        return grinderOptionProvider;
    }


    /**
     * Both sides are lower-cased, so the match ignores case, but it is made against strings in the
     * current locale's resources. A name stored under another language matches nothing and gets
     * null. A null grinder throws. The branches are tested in order, and the first equal name
     * wins.
     */
    public String[] getOptions(Context context, String grinder) {
        String targetGrinder = grinder.toLowerCase();

        if (context.getResources().getString(COMMON).toLowerCase()
                .equals(targetGrinder)) {

            return getCommon(context);

        } else if (context.getResources().getString(MAHLKONIG_EK43).toLowerCase()
                .equals(targetGrinder)) {

            return getMahlkonigEK43();

        } else if (context.getResources().getString(MAHLKONIG_EK43S).toLowerCase()
                .equals(targetGrinder)) {

            return getMahlkonigEK43s();

        } else if (context.getResources().getString(BARATZA_SETTE).toLowerCase()
                .equals(targetGrinder)) {

            return getBaratzaSette();

        } else if (context.getResources().getString(BARATZA_FORTE).toLowerCase()
                .equals(targetGrinder)) {

            return getBaratzaForte();

        } else if (context.getResources().getString(BARATZA_VARIO).toLowerCase()
                .equals(targetGrinder)) {

            return getBaratzaVario();
        } else if (context.getResources().getString(BARATZA_ENCORE).toLowerCase()
                .equals(targetGrinder)) {

            return getBaratzaEncore();
        } else if (context.getResources().getString(EG1).toLowerCase()
                .equals(targetGrinder)) {

            return getEG1();
        } else if (context.getResources().getString(CAPRESSO_INFINITY).toLowerCase()
                .equals(targetGrinder)) {

            return getCapressoInfinity(context);
        } else if (context.getResources().getString(BREVILLLE_SMART_GRINDER_PRO).toLowerCase()
                .equals(targetGrinder)) {

            return getBrevilleSmartGringerPro();

        } else if (context.getResources().getString(HANDGROUND).toLowerCase()
                .equals(targetGrinder)) {

            return getHandground();

        } else if (context.getResources().getString(KALITA_NEXT_G).toLowerCase()
                .equals(targetGrinder)) {

            return getKalitaNextG();

        } else if (context.getResources().getString(KALITA_NICE_CUT).toLowerCase()
                .equals(targetGrinder)) {

            return getKalitaNiceCut();

        } else if (context.getResources().getString(FUJI_ROYAL_R220).toLowerCase()
                .equals(targetGrinder)) {

            return getFujiRoyalR220();
        } else {

            // An unrecognised grinder name gives null rather than an empty array, so callers must
            // check for it.
            return null;

        }
    }

    /**
     * Unlike the other models, these labels come from a resource array rather than being
     * generated.
     */
    public String[] getCommon(Context context) {
        if (hashMap.get(COMMON) == null) {
            // grind size
            hashMap.put(COMMON, context.getResources().getStringArray(R.array.common_setting));
        }
        return hashMap.get(COMMON);
    }

    /**
     * Fixed one-decimal labels in tenths from "0.0" up to about "22.9". Because the steps are
     * summed as doubles, whether the final label appears depends on rounding.
     */
    public String[] getMahlkonigEK43() {
        if (hashMap.get(MAHLKONIG_EK43) == null) {
            // grind size
            hashMap.put(MAHLKONIG_EK43, createDoubleNumberArray(0.0, 22.9, 0.1, "", false));
        }
        return hashMap.get(MAHLKONIG_EK43);
    }

    public String[] getMahlkonigEK43s() {
        if (hashMap.get(MAHLKONIG_EK43S) == null) {
            // grind size
            hashMap.put(MAHLKONIG_EK43S, createDoubleNumberArray(1.0, 16.0, 0.1, "", false));
        }
        return hashMap.get(MAHLKONIG_EK43S);
    }

    public String[] getBaratzaSette() {
        if (hashMap.get(BARATZA_SETTE) == null) {
            // grind size
            hashMap.put(BARATZA_SETTE, createIntegerNumberArray(1, 31, 1, ""));
        }
        return hashMap.get(BARATZA_SETTE);
    }

    public String[] getBaratzaForte() {
        if (hashMap.get(BARATZA_FORTE) == null) {
            // grind size
            hashMap.put(BARATZA_FORTE, createIntegerNumberArray(1, 10, 1, ""));
        }
        return hashMap.get(BARATZA_FORTE);
    }

    public String[] getBaratzaVario() {
        if (hashMap.get(BARATZA_VARIO) == null) {
            // grind size
            hashMap.put(BARATZA_VARIO, createIntegerNumberArray(1, 40, 1, "#"));
        }
        return hashMap.get(BARATZA_VARIO);
    }

    public String[] getBaratzaEncore() {
        if (hashMap.get(BARATZA_ENCORE) == null) {
            // grind size
            hashMap.put(BARATZA_ENCORE, createIntegerNumberArray(1, 40, 1, "#"));
        }
        return hashMap.get(BARATZA_ENCORE);
    }

    public String[] getEG1() {
        if (hashMap.get(EG1) == null) {
            // grind size
            hashMap.put(EG1, createDoubleNumberArray(0.0, 9.9, 0.1, "", false));
        }
        return hashMap.get(EG1);
    }

    /**
     * Each common label is expanded into four variants with suffixes 1 to 4. For a common list
     * ["A", "B"], this yields ["A1", "A2", "A3", "A4", "B1", …, "B4"], so the length is four times
     * the common list.
     */
    public String[] getCapressoInfinity(Context context) {
        if (hashMap.get(CAPRESSO_INFINITY) == null) {
            String[] common = getCommon(context);
            // grind size
            String[] capresso = new String[common.length * 4];
            int j = 0;
            for (int i = 0; i < common.length; i++) {
                for (int k = 0; k < 4; k++) {
                    // j runs from 0 to 4·n−1 and fills the array in order, without gaps.
                    capresso[j++] = common[i] + (k+1);
                }
            }
            hashMap.put(CAPRESSO_INFINITY, capresso);
        }
        return hashMap.get(CAPRESSO_INFINITY);
    }

    public String[] getBrevilleSmartGringerPro() {
        if (hashMap.get(BREVILLLE_SMART_GRINDER_PRO) == null) {
            hashMap.put(BREVILLLE_SMART_GRINDER_PRO, createIntegerNumberArray(1, 60, 1, ""));
        }
        return hashMap.get(BREVILLLE_SMART_GRINDER_PRO);
    }

    public String[] getHandground() {
        if (hashMap.get(HANDGROUND) == null) {
            hashMap.put(HANDGROUND, createIntegerNumberArray(1, 8, 1, ""));
        }
        return hashMap.get(HANDGROUND);
    }

    public String[] getKalitaNextG() {
        if (hashMap.get(KALITA_NEXT_G) == null) {
            hashMap.put(KALITA_NEXT_G, createIntegerNumberArray(1, 15, 1, ""));
        }
        return hashMap.get(KALITA_NEXT_G);
    }

    public String[] getKalitaNiceCut() {
        if (hashMap.get(KALITA_NICE_CUT) == null) {
            // With optional decimals and a 0.5 step, the labels are "1", "1.5", "2", … "8". Halves
            // are exact in binary, so no rounding drift builds up.
            hashMap.put(KALITA_NICE_CUT, createDoubleNumberArray(1.0, 8.0, 0.5, "", true));
        }
        return hashMap.get(KALITA_NICE_CUT);
    }

    public String[] getFujiRoyalR220() {
        if (hashMap.get(FUJI_ROYAL_R220) == null) {
            hashMap.put(FUJI_ROYAL_R220, createDoubleNumberArray(1.0, 10.0, 0.5, "", true));
        }
        return hashMap.get(FUJI_ROYAL_R220);
    }

    /**
     * A do-while is used, so initialVal is always emitted, even when it is above maxVal. The
     * running sum x is not rounded between steps. Only the printed label is rounded.
     */
    private String[] createDoubleNumberArray(double initialVal, double maxVal, double increaseVal, String prefix,
                                             boolean useOptionalDecimal) {
        DecimalFormat df;

        // "0.#" drops a zero fraction (1.0 → "1", 1.5 → "1.5"). "0.0" always shows one digit (1 →
        // "1.0").
        if (useOptionalDecimal) {
            df = new DecimalFormat("0.#"); // e.g. 1 / 1.5
        } else {
            df = new DecimalFormat("0.0");
        }
        // HALF_UP keeps labels whole when the summed tenths land just under a step. For example,
        // 0.30000000000000004 prints as "0.3".
        df.setRoundingMode(RoundingMode.HALF_UP);
        List<String> list = new ArrayList<String>();
        double x = initialVal;
        do {
            list.add(df.format(x));
            x += increaseVal;
        } while (x <= maxVal);

        // convert list to string array
        String[] originOptions = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {

            String num = list.get(i);
            // DecimalFormat uses the default locale's symbols, so the separator may be a comma.
            // Replacing it makes the labels read "1.5" in every locale.
            if (num.contains(",")) {
                num = num.replace(",", ".");
            }
            originOptions[i] = prefix + num;
        }
        return originOptions;
    }

    /**
     * As with the double version, the do-while always emits initialVal. Values below 1 get a
     * leading "0", so 0 becomes "00".
     */
    private String[] createIntegerNumberArray(int initialVal, int maxVal, int increaseVal, String prefix) {
        List<String> list = new ArrayList<String>();
        int x = initialVal;
        do {
            if (x < 1) {
                list.add("0" + x);
            } else {
                list.add(String.valueOf(x));
            }
            x += increaseVal;
        } while (x <= maxVal);

        // convert list to string array
        String[] originOptions = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            // The prefix goes before each number: with "#", 5 becomes "#5".
            originOptions[i] = prefix + list.get(i);
        }
        return originOptions;
    }
}
