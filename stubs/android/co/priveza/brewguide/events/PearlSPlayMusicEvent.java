// Stand-in for the scale's communication library (the maker's; not rebuilt here).
package co.priveza.brewguide.events;

/**
 * Plays (playOrStop 1) or stops (0) a sound of the scale.
 */
public class PearlSPlayMusicEvent {
    public final short playOrStop;
    public final short groupId;
    public final short soundId;

    public PearlSPlayMusicEvent(short playOrStop, short groupId, short soundId) {
        this.playOrStop = playOrStop;
        this.groupId = groupId;
        this.soundId = soundId;
    }
}
