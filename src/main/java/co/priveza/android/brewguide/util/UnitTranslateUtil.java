package co.priveza.android.brewguide.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class UnitTranslateUtil {

    /**
     * Ounces are avoirdupois (28.3495 g). Rounds to three decimals: 100 g gives 3.527. Returns -1.0
     * on any parse failure, which is indistinguishable from a real result of -1.
     */
    public static double gramToOunce(double gram) {
        try {
            // The pattern has no mandatory integer digit, so 0.5 g formats as ".018".
            // Double.parseDouble still accepts this. US symbols give Latin digits and a decimal
            // point in every locale.
            DecimalFormat df = new DecimalFormat("##.000", DecimalFormatSymbols.getInstance(Locale.US));
            String str = df.format(gram / 28.3495);
            return Double.parseDouble(str);
        } catch (Exception e) {
            return -1.0;
        }
    }


    public static double ounceToGram(double ounce) {
        try {
            // One decimal: 1 oz gives 28.3.
            DecimalFormat df = new DecimalFormat("##.0", DecimalFormatSymbols.getInstance(Locale.US));
            String str = df.format(ounce * 28.3495);
            return Double.parseDouble(str);
        } catch (Exception e) {
            return -1.0;
        }
    }

    public static int fahrenheitToCelsius(double fahrenheit) {
        try {
            // (°F − 32) x 5/9 = °C
            DecimalFormat df = new DecimalFormat("##");
            String str = df.format((fahrenheit - 32) * 5 / 9);
            return Integer.parseInt(str);
        } catch (Exception e) {
            return -1;
        }
    }

    public static int celsiusToFahrenheit(double celsius) {
        try {
            // (°C × 9/5) + 32 = °F
            DecimalFormat df = new DecimalFormat("##");
            // 100 gives 212. Failure returns -1, which is also a valid temperature.
            String str = df.format((celsius * 9 / 5) + 32);
            return Integer.parseInt(str);
        } catch (Exception e) {
            return -1;
        }
    }

}
