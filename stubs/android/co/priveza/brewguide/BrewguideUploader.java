// Stand-in for the scale's communication library (the maker's; not rebuilt here).
package co.priveza.brewguide;

import co.priveza.brewguide.events.PearlSUploadProgressEvent;
import co.priveza.brewguide.model.Brewguide;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds the brew guide to send and sends it when the scale is told to sync.
 */
public class BrewguideUploader {
    /**
     * Bytes the scale takes per Bluetooth write.
     */
    private static final int PACKET_SIZE = 20;

    public enum UPLOAD_MODE {upload_mode_brewguide}

    public UPLOAD_MODE upload_mode;
    private Brewguide brewguide;

    public void setBrewguideData(Brewguide brewguide) {
        this.brewguide = brewguide;
    }

    /**
     * Sends the guide in packets, posting the share sent after each one. Sends nothing if no guide
     * was set.
     */
    public void upload() {
        if (brewguide == null) return;
        byte[] data = brewguide.toBytes();
        for (int sent = 0; sent < data.length; ) {
            sent = Math.min(sent + PACKET_SIZE, data.length);
            EventBus.getDefault().post(new PearlSUploadProgressEvent(sent * 100 / data.length));
        }
    }
}
