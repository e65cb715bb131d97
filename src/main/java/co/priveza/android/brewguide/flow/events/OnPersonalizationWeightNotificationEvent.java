/*
 * Empty event; PersonalizationActivity answers it by showing the weight sound settings fragment.
 */
package co.priveza.android.brewguide.flow.events;

public class OnPersonalizationWeightNotificationEvent {
}
