package co.priveza.android.brewguide.event;

/**
 * Posted when the user pulls a brew list down; HomeActivity then syncs the brews. Carries no
 * data.
 */
public class SwipeRefreshEvent {
}
