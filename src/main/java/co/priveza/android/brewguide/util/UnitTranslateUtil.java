package co.priveza.android.brewguide.util;

import java.text.DecimalFormat;

public class UnitTranslateUtil {

    /**
     * Rounds to three decimals: 100 g gives 3.215. Returns -1.0 on any parse failure, which is
     * indistinguishable from a real result of -1.
     */
    public static double gramToOunce(double gram) {
        try {
            // The pattern has no mandatory integer digit, so 0.5 g formats as ".016".
            // Double.parseDouble still accepts this.
            DecimalFormat df = new DecimalFormat("##.000");
            // some locales format with a decimal comma
            String str = df.format(gram / 31.1035).replace(",", ".");
            double result = Double.parseDouble(str);
            return result;
        } catch (Exception e) {
            return -1.0;
        }
    }


    public static double ounceToGram(double ounce) {
        try {
            // One decimal: 1 oz gives 31.1.
            DecimalFormat df = new DecimalFormat("##.0");
            // some locales format with a decimal comma
            String str = df.format(ounce * 31.1035).replace(",", ".");
            double result = Double.parseDouble(str);
            return result;
        } catch (Exception e) {
            return -1.0;
        }
    }

    public static int fahrenheitToCelsius(double fahrenheit) {
        try {
            // (°F − 32) x 5/9 = °C
            DecimalFormat df = new DecimalFormat("##");
            String str = df.format((fahrenheit - 32) * 5 / 9);
            int result = Integer.parseInt(str);
            return result;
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
            int result = Integer.parseInt(str);
            return result;
        } catch (Exception e) {
            return -1;
        }
    }

}
