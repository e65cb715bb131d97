// Stand-in for the scale's communication library (the maker's; not rebuilt here).
package co.priveza.brewguide.events;

/**
 * Share of the brew guide sent to the scale, in percent; 100 when done.
 */
public class PearlSUploadProgressEvent {
    public final int progress;

    public PearlSUploadProgressEvent(int progress) {
        this.progress = progress;
    }
}
