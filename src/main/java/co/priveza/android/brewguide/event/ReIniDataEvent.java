package co.priveza.android.brewguide.event;

/**
 * Posted sticky by HomeActivity once the first load has had its time; each brew list reloads
 * if it is still empty. Carries no data.
 */
public class ReIniDataEvent {
}
