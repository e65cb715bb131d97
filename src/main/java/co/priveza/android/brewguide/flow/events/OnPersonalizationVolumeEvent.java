/*
 * Empty event; PersonalizationActivity answers it by showing the volume settings fragment.
 */
package co.priveza.android.brewguide.flow.events;

public class OnPersonalizationVolumeEvent {
}
