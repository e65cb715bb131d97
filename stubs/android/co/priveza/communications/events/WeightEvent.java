// Stand-in for the scale's communication library (the maker's; not rebuilt here).
package co.priveza.communications.events;

/**
 * A weight reading of the connected scale.
 */
public class WeightEvent {
    public final Weight weight;

    public WeightEvent(Weight weight) {
        this.weight = weight;
    }

    /**
     * A value in the unit the scale shows ("g" or "oz").
     */
    public static class Weight {
        private final double value;
        private final String unitText;

        public Weight(double value, String unitText) {
            this.value = value;
            this.unitText = unitText;
        }

        public double getValue() {
            return value;
        }

        public String getUnitText() {
            return unitText;
        }
    }
}
