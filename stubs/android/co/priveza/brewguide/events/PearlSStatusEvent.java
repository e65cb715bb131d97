// Stand-in for the scale's communication library (the maker's; not rebuilt here).
package co.priveza.brewguide.events;

/**
 * The scale's settings as it reports them. Modes and beep are 1 for on; unit 2 is g and 5 is oz.
 */
public class PearlSStatusEvent {
    public int unit;
    public int weighingMode;
    public int dualDispMode;
    public int brewguide;
    public int pourOverAutoStartMode;
    public int protaMode;
    public int espressoMode;
    public int flowRateMode;
    public int flowRatePracticeMode;
    public int countdownMode;
    public int autoOff;
    public int beep;
    public int volume;
    public int notification_timer;
    public int notification_weight;
}
