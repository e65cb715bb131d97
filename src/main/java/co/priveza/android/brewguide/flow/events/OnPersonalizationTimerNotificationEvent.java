/*
 * Empty event; PersonalizationActivity answers it by showing the timer sound settings fragment.
 */
package co.priveza.android.brewguide.flow.events;

public class OnPersonalizationTimerNotificationEvent {
}
