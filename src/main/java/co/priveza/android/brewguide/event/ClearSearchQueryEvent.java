/*
 * Carries no data; only the class type identifies the event.
 */
package co.priveza.android.brewguide.event;

public class ClearSearchQueryEvent {
}
