package co.priveza.android.brewguide.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleUtil {

    /**
     * The English text of a string resource whatever the device language, so names can be
     * stored and compared in one language.
     */
    public static String getEnglishString(Context context, int resId) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(Locale.ENGLISH);
        return context.createConfigurationContext(config).getString(resId);
    }
}
