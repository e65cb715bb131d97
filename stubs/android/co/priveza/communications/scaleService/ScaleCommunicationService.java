// Stand-in for the scale's communication library (the maker's; not rebuilt here).
package co.priveza.communications.scaleService;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import co.priveza.ble.events.ScaleConnectStateEvent;
import co.priveza.brewguide.BrewguideUploader;
import co.priveza.brewguide.events.BrewguideCommandEvent;
import co.priveza.brewguide.events.PearlSModeEvent;
import co.priveza.brewguide.events.PearlSPlayMusicEvent;
import co.priveza.brewguide.events.PearlSStatusEvent;
import co.priveza.brewguide.events.RequestPearlSStatueEvent;
import co.priveza.communications.events.ConnectDeviceEvent;
import co.priveza.communications.events.DeviceFoundEvent;
import co.priveza.communications.events.FirmwareEvent;
import co.priveza.communications.events.ManualDisconnectEvent;
import co.priveza.communications.events.PearlSVersionEvent;
import co.priveza.communications.events.ScanDeviceEvent;
import co.priveza.communications.events.WeightEvent;
import co.priveza.communications.protocol.ver20.ScaleProtocol;
import co.priveza.communications.scaleService.gatt.Log;
import co.priveza.communications.scalecommand.ScaleConnectionCommandEvent;
import co.priveza.communications.scalecommand.ScaleConnectionCommandEventType;
import co.priveza.communications.scaleevent.NewScaleConnectionStateEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A simulated 2022 Pearl S scale, reached over EventBus. Every answer is posted on the main thread
 * after the poster's own code has run (MAIN_ORDERED), as a scale's replies come back later over
 * Bluetooth. While disconnected it takes no commands. Its settings outlive a disconnect.
 */
public class ScaleCommunicationService {
    private static final String TAG = "ScaleCommunicationService";
    /**
     * The one scale a scan finds.
     */
    private static final String ADDRESS = "C0:FF:EE:20:22:01";
    /**
     * Every connection reports this same version, while a real scale reports the firmware it
     * actually runs.
     */
    private static final String FIRMWARE_VERSION = "2.0.0";
    private static final long SETTING_REPLY_DELAY_MS = 600;

    private static ScaleCommunicationService started;

    private final BrewguideUploader brewguideUploader;
    private final PearlSStatusEvent status = new PearlSStatusEvent();
    private boolean connected;

    public ScaleCommunicationService(BrewguideUploader brewguideUploader) {
        this.brewguideUploader = brewguideUploader;
        // Factory settings, the same the app's default personalization writes.
        status.unit = 2;
        status.weighingMode = 1;
        status.dualDispMode = 1;
        status.brewguide = 1;
        status.autoOff = 1;
        status.beep = 1;
        status.volume = 3;
        status.notification_weight = 1;
    }

    /**
     * One scale link per process: a service started later takes over from the one before.
     */
    public void start() {
        if (started != null) EventBus.getDefault().unregister(started);
        started = this;
        EventBus.getDefault().register(this);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The scale answers a scan at once, so stopping one has nothing left to end.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(ScanDeviceEvent event) {
        if (event.scan) {
            EventBus.getDefault().post(new DeviceFoundEvent(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(ConnectDeviceEvent event) {
        connected = true;
        EventBus bus = EventBus.getDefault();
        bus.post(new ScaleConnectStateEvent(true));
        bus.post(new FirmwareEvent(FIRMWARE_VERSION, true));
        bus.post(new PearlSVersionEvent(true));
        bus.post(new NewScaleConnectionStateEvent());
        bus.post(status);
        bus.post(new WeightEvent(new WeightEvent.Weight(0, status.unit == 5 ? "oz" : "g")));
    }

    /**
     * Stores the setting and reports the settings after SETTING_REPLY_DELAY_MS, as the scale's
     * answer to a write arrives after the screens' 500 ms lock.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(PearlSModeEvent event) {
        if (!connected) return;
        switch (ScaleProtocol.ESETTING_ITEM_PEARLS_2022.values()[event.settingId]) {
            case e_setting_unit_2022: status.unit = event.value; break;
            case e_setting_weighingmode_2022: status.weighingMode = event.value; break;
            case e_setting_dual_displaymode_2022: status.dualDispMode = event.value; break;
            case e_setting_brewguide_mode_2022: status.brewguide = event.value; break;
            case e_setting_pourover_mode_2022: status.pourOverAutoStartMode = event.value; break;
            case e_setting_protafilter_mode_2022: status.protaMode = event.value; break;
            case e_setting_espresso_mode_2022: status.espressoMode = event.value; break;
            case e_setting_flowrate_mode_2022: status.flowRateMode = event.value; break;
            case e_setting_countdown_mode_2022: status.countdownMode = event.value; break;
            case e_setting_sleep_2022: status.autoOff = event.value; break;
            case e_setting_assistant_mode_timer_pearls_2022: status.notification_timer = event.value; break;
            case e_setting_assistant_mode_voice_pearls_2022: status.notification_weight = event.value; break;
            case e_setting_volume_2022: status.volume = event.value; break;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(status);
            }
        }, SETTING_REPLY_DELAY_MS);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(RequestPearlSStatueEvent event) {
        if (connected) EventBus.getDefault().post(status);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(BrewguideCommandEvent event) {
        if (connected && event.command == ScaleProtocol.ECMD.new_cmd_sync_brewguide_s.ordinal()) {
            brewguideUploader.upload();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(PearlSPlayMusicEvent event) {
        if (!connected) return;
        // Only logs the request; no sound is played, whereas a real scale plays or stops the sound
        // on its speaker.
        Log.i(TAG, (event.playOrStop == 1 ? "play" : "stop") + " sound " + event.groupId + "/" + event.soundId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(ManualDisconnectEvent event) {
        disconnect();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(ScaleConnectionCommandEvent event) {
        if (event.command == ScaleConnectionCommandEventType.connection_command.DISCONNECT.ordinal()) disconnect();
    }

    private void disconnect() {
        if (!connected) return;
        connected = false;
        EventBus.getDefault().post(new ScaleConnectStateEvent(false));
    }
}
