/*
 * Empty event; PersonalizationActivity answers it by showing the countdown settings fragment.
 */
package co.priveza.android.brewguide.flow.events;

public class OnPersonalizationCountdownEvent {
}
