/*
 * Drives the screen that connects the phone to a scale over Bluetooth and then either uploads a
 * brew guide or hands off to personalization, depending on the upload mode set before display.
 * Most scale interaction goes through the default EventBus: button handlers post scan, connect,
 * disconnect and command events, and the @Subscribe handlers react to connection state, weight,
 * firmware, version and upload progress events by updating the views. Two Timers act as watchdogs,
 * one comparing the last weight time while connecting and one comparing the last progress time
 * while uploading, and they switch the view to an error state when data stops. The flags
 * is_uploading, has_uploaded and upload_error are shared across the handlers and decide what the
 * single personalization button does.
 */
package co.priveza.android.brewguide.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import co.priveza.android.brewguide.Brewguide;
import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.anim.DotsLoading;
import co.priveza.android.brewguide.base.BasicFragment;
import co.priveza.android.brewguide.flow.events.OnPersonalizationEvent;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.util.DialogHelper;
import co.priveza.android.brewguide.util.PermissionUtil;
import co.priveza.android.brewguide.util.SPHelper;
import co.priveza.android.brewguide.util.Util;
import co.priveza.ble.events.ScaleConnectStateEvent;
import co.priveza.brewguide.BrewguideUploader;
import co.priveza.brewguide.events.BrewguideCommandEvent;
import co.priveza.brewguide.events.PearlSModeEvent;
import co.priveza.brewguide.events.PearlSUploadProgressEvent;
import co.priveza.communications.events.ConnectDeviceEvent;
import co.priveza.communications.events.DeviceFoundEvent;
import co.priveza.communications.events.DistanceConnectEvent;
import co.priveza.communications.events.FirmwareEvent;
import co.priveza.communications.events.ManualDisconnectEvent;
import co.priveza.communications.events.PearlSVersionEvent;
import co.priveza.communications.events.ScanDeviceEvent;
import co.priveza.communications.events.WeightEvent;
import co.priveza.communications.protocol.ver20.ScaleProtocol;
import co.priveza.communications.scaleService.ScaleCommunicationService;
import co.priveza.communications.scaleService.gatt.Log;
import co.priveza.communications.scalecommand.ScaleConnectionCommandEvent;
import co.priveza.communications.scalecommand.ScaleConnectionCommandEventType;
import co.priveza.communications.scaleevent.NewScaleConnectionStateEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registers on the default EventBus in onCreateView and unregisters in onDestroy, so its handlers
 * can run at any point between those two callbacks, including before onViewCreated has bound most
 * views.
 */
public class ConnectFragment extends BasicFragment {

    private static final String TAG = "ConnectFragment";

    private ImageView scaleDeactivateImg;
    private ImageView scaleActivateImg;
    private ImageView uploadingImg;
    private Button connectBtn;
    private Button personalizationBtn;
    private ConstraintLayout layout_progress;
    private TextView disconnectText;
    private TextView titleText;
    private TextView messageText;
    private DotsLoading loading;
    private ProgressDialog progressDialog;
    private BluetoothAdapter blueadapter;

    /**
     * Filled from DeviceFoundEvent during a scan and emptied before each new non-CN scan; the
     * connect watchdog reads its size to choose between the device chooser and a toast.
     */
    private List<BluetoothDevice> devices = new ArrayList();
    private List<String> deviceNames = new ArrayList<>();

    /**
     * Static, so the value from the last PearlSVersionEvent outlives this instance; it selects the
     * 2022 setting index when the unit is sent and the 2022 success title in the weight handler.
     */
    public static boolean isPearlSGen2022 = false;
    public Brew brew;
    private DotsLoading upLoading;
    /**
     * Set once the upload command is posted; while true, the weight handler returns right after
     * stamping the time, so live readings stop overwriting the progress text.
     */
    private boolean is_uploading;
    /**
     * Becomes true when progress reaches 100; it keeps the disconnect branch from resetting to the
     * connect prompt, makes process_upload_error do nothing, and makes the next button tap finish
     * the activity.
     */
    private boolean has_uploaded;
    /**
     * Set by either upload watchdog; once true, each later weight event re-shows the error and the
     * button tap disconnects and closes instead of uploading.
     */
    private boolean upload_error;
    /**
     * Set from each FirmwareEvent; being public static, it can be read without a reference to this
     * fragment.
     */
    public static boolean havePourOverAutoStartMode=false;

    private final static int PERMISSION_REQUEST_BLUETOOTH = 2;
    private final static int PERMISSION_REQUEST_LOCATION = 1;

    /**
     * Connect watchdog, replaced on each connect attempt and cancelled when the scale reports
     * connected and in onDestroy.
     */
    private Timer connectCheckTimer;
    /**
     * Upload watchdog, replaced on each progress event so only the newest check is pending.
     */
    private Timer dataCheckTimer;

    /**
     * Has to be set before the view is created: onViewCreated reads it to decide whether to open
     * the upload view at once.
     */
    private UPLOAD_MODE upload_mode;
    public enum UPLOAD_MODE {MODE_BREWGUIDE, MODE_MESSAGE}

    public void set_upload_mode(UPLOAD_MODE mode) {
        this.upload_mode = mode;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connect, container, false);

        // Paired with unregister in onDestroy; the flags below are reset here so a recreated view
        // starts in the pre-upload state.
        EventBus.getDefault().register(this);
        is_uploading = false;
        has_uploaded = false;
        upload_error = false;

        // Only these two views are bound here; the rest are looked up in onViewCreated, which is
        // why the version handler checks messageText for null.
        titleText = view.findViewById(R.id.connect_tittle_textview);
        messageText = view.findViewById(R.id.connect_message_textview);

        return view;
    }

    /**
     * Time of the last upload progress event, read by both upload watchdogs from their Timer
     * threads.
     */
    long last_data_time = 0;

    /**
     * Uses the default thread mode, so it runs on the posting thread and view changes are sent to
     * the UI thread. Each event cancels the previous watchdog and arms a new 2-second one, so the
     * error path is taken only once progress has stopped for about 2 seconds.
     */
    @Subscribe
    public void onEvent(final PearlSUploadProgressEvent event) {
        last_data_time = System.currentTimeMillis();

        if(dataCheckTimer != null){
            dataCheckTimer.cancel();
        }

        dataCheckTimer = new Timer();

        // Flag an upload error if no further progress arrives within 2 seconds
        dataCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long dt = System.currentTimeMillis() - last_data_time;

                if(dt > 2000) {
                    upload_error = true;
                    process_upload_error();
                }
            }
        }, 1000*2);

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // At 100 the flag is set and the pending watchdog cancelled before the views
                // change, so the completed screen is not later replaced by the error view.
                if(event.progress == 100){
                    has_uploaded = true;

                    if(dataCheckTimer != null) dataCheckTimer.cancel();

                    upLoading.stopAnimator();
                    layout_progress.setVisibility(View.GONE);
                    personalizationBtn.setVisibility(View.VISIBLE);
                    personalizationBtn.setText(getResources().getString(R.string.done));

                    titleText.setText(getResources().getString(R.string.upload_complete));

                    // Outside the CN flavor the scale is told to disconnect after a finished
                    // upload; the CN flavor keeps the link.
                    if(!Util.isFlavorCN()) {
                        EventBus.getDefault().post(new ScaleConnectionCommandEvent(ScaleConnectionCommandEventType.connection_command.DISCONNECT.ordinal(), null));
                    }
                }

                // For example progress 42 shows "42%"; Locale.US keeps ASCII digits whatever the
                // device locale.
                String value = String.format(Locale.US, "%d", event.progress) + "%";
                messageText.setText(value);
            }
        });
    }

    /**
     * Called from the watchdog Timer thread and from the weight handler. The null-activity check
     * covers a detached fragment, and the has_uploaded check on the UI thread keeps a finished
     * upload's screen in place. The button is relabelled Back; with upload_error set, tapping it
     * disconnects and closes.
     */
    private void process_upload_error(){
        if(getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if(has_uploaded) return;

                titleText.setText(getResources().getString(R.string.upload_brewguide_error));
                upLoading.stopAnimator();
                personalizationBtn.setVisibility(View.VISIBLE);
                personalizationBtn.setText(getResources().getString(R.string.back));
            }
        });
    }

    /**
     * Called from the connect watchdog's Timer thread; it stops the dots and makes the connect
     * button clickable again so the user can retry.
     */
    private void process_connect_error(){
        if(getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                messageText.setText(getResources().getString(R.string.try_again));
                loading.stopAnimator();
                connectBtn.setText(getResources().getString(R.string.connect));
                connectBtn.setClickable(true);
            }
        });
    }

    /**
     * Only records whether the firmware supports pour-over auto start; the log line does not
     * affect the view.
     */
    @Subscribe
    public void onEvent(FirmwareEvent event){
        Log.d("Mike", "Firmware Version: " + event.getFirmwareVersion());
        havePourOverAutoStartMode =  event.havePourOverAutoStartMode();
    }

    /**
     * Can arrive before onViewCreated, hence the null check. The flag it sets changes which
     * setting index the unit command uses and which title the weight handler shows.
     */
    @Subscribe
    public void onEvent(PearlSVersionEvent event) {

        isPearlSGen2022 = event.isPealSGen2022();
        if(messageText!=null) {
            messageText.setText(R.string.successfully_connected_2022_message);
        }
    }

    /**
     * With upload true it swaps the scale images for the upload image and labels the button for
     * uploading; with false it only sets the connected message and leaves the images as they are.
     */
    private void showUploadView(boolean upload){
        if(upload) {
            scaleDeactivateImg.setVisibility(View.GONE);
            scaleActivateImg.setVisibility(View.GONE);
            uploadingImg.setVisibility(View.VISIBLE);
            personalizationBtn.setText(getResources().getString(R.string.upload_brewguide));
        }
        else{
            messageText.setText(getResources().getString(R.string.successfully_connected_message));
        }
    }

    /**
     * Switches between the connect button and the disconnect link plus personalization button; the
     * connect text is restored so a later disconnect shows Connect rather than Connecting.
     */
    private void updateView(boolean connected){

        if(connected) {
            connectBtn.setText(getResources().getString(R.string.connect));
            connectBtn.setClickable(false);
            connectBtn.setVisibility(View.GONE);
            personalizationBtn.setVisibility(View.VISIBLE);
            disconnectText.setVisibility(View.VISIBLE);
        }
        else{
            disconnectText.setVisibility(View.GONE);
            connectBtn.setVisibility(View.VISIBLE);
            connectBtn.setClickable(true);
            personalizationBtn.setVisibility(View.GONE);
        }

    }

    /**
     * Delivered on the main thread, so views are touched directly; the progress dialog shown after
     * picking a device is dismissed on any state change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScaleConnectStateEvent connectionEvent) {
        if (progressDialog.isShowing()) progressDialog.dismiss();
        boolean connected = connectionEvent.isConnected;

        if(connected){
            // The connection succeeded, so the connect watchdog must not later report an error or
            // open the device chooser.
            if(connectCheckTimer != null) connectCheckTimer.cancel();

            showUploadView(upload_mode == UPLOAD_MODE.MODE_BREWGUIDE);
            loading.stopAnimator();
            updateView(true);
        }
        else{
            // After a finished upload the non-CN flavor disconnects on purpose, so the complete
            // screen is kept instead of falling back to the connect prompt.
            if(!has_uploaded) {
                scaleDeactivateImg.setVisibility(View.VISIBLE);
                scaleActivateImg.setVisibility(View.GONE);
                uploadingImg.setVisibility(View.GONE);
                updateView(false);
                titleText.setText(getResources().getString(R.string.connect_to_pearl_s));
                // Undoes the bold style the weight handler applies, so the prompt reads as plain
                // text.
                messageText.setTypeface(Typeface.DEFAULT);
                messageText.setTextSize(14);
                messageText.setText(getResources().getString(R.string.connect_to_pearl_s_message));
            }
        }
    }

    /**
     * Sends the user's weighing unit to the scale on every new connection state event: 2 when the
     * stored preference equals "Gram (g)", 5 otherwise. The setting index comes from the 2022 enum
     * or the older one according to whatever isPearlSGen2022 holds at that moment.
     */
    @Subscribe
    public void onEvent(NewScaleConnectionStateEvent connectionEvent) {
        short unit = 2;

        if(SPHelper.getUnitsWeighing(getActivity()).equals("Gram (g)"))
            unit = 2;
        else
            unit = 5;

        int settingItem = isPearlSGen2022?
                ScaleProtocol.ESETTING_ITEM_PEARLS_2022.e_setting_unit_2022.ordinal()
                :
                ScaleProtocol.ESETTING_ITEM.e_setting_unit.ordinal();

        PearlSModeEvent command = new PearlSModeEvent((short) settingItem, unit);
        EventBus.getDefault().post(command);
    }

    /**
     * Time of the last weight reading; the connect watchdog compares against it, and
     * scanAndConnectDevice resets it to 0 so only readings from the current attempt count.
     */
    long last_weight_time = 0;

    /**
     * A reading shows the scale is connected and streaming, so it switches the screen to the
     * connected state with the value shown. The time is stamped before the early returns, so the
     * connect watchdog still sees fresh data during an upload or after an error.
     */
    @Subscribe
    public void onEvent(WeightEvent event) {
        last_weight_time = System.currentTimeMillis();

        if(upload_error){
            process_upload_error();
            return;
        }

        // During an upload the message text shows the progress percent, so readings stop here.
        if(is_uploading) return;

        String unit = event.weight.getUnitText();
        double value = event.weight.getValue();
        String text;

        scaleDeactivateImg.setVisibility(View.GONE);
        scaleActivateImg.setVisibility(View.VISIBLE);

        if(isPearlSGen2022)
            titleText.setText(getResources().getString(R.string.connect_to_pearl_s_2022_success_msg));
        else
            titleText.setText(getResources().getString(R.string.connect_to_pearl_s_success_msg));

        // Grams show one decimal and ounces three, e.g. 12.34 g gives "12.3 g" and 0.4321 oz gives
        // "0.432 oz"; any other unit text leaves the message unchanged.
        switch (unit) {
            case "g":
                text = String.format(Locale.US, "%.1f", value);
                messageText.setText(text + " " + unit);
                break;
            case "oz":
                text = String.format(Locale.US, "%.3f", value);
                messageText.setText(text + " " + unit);
        }

        // Bold is applied on each reading; the disconnect branch resets the typeface to
        // Typeface.DEFAULT.
        messageText.setTypeface(messageText.getTypeface(), Typeface.BOLD);
        loading.stopAnimator();
        disconnectText.setVisibility(View.VISIBLE);
        connectBtn.setVisibility(View.GONE);
        personalizationBtn.setVisibility(View.VISIBLE);

        // In brew guide mode the active-scale image just shown is swapped for the upload image and
        // the button becomes the upload action.
        if(upload_mode == UPLOAD_MODE.MODE_BREWGUIDE) {
            scaleActivateImg.setVisibility(View.GONE);
            uploadingImg.setVisibility(View.VISIBLE);
            personalizationBtn.setText(getResources().getString(R.string.upload_brewguide));
        }
    }

    /**
     * Returns whether the needed permission is already held; when it is not, it also starts the
     * system request, answered in onRequestPermissionsResult, and the caller returns without
     * scanning, so the user taps Connect again after granting. On Android 12 and later only
     * BLUETOOTH_CONNECT is checked while scan, connect and fine location are requested; earlier,
     * fine location is checked.
     */
    private Boolean isPermissionGranted(){
        Boolean granted = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            granted = getActivity().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED ? true : false;

            if(!granted) requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_BLUETOOTH);
        } else {
            granted = getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ? true : false;

            if(!granted) requestPermissions(new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_BLUETOOTH);
        }

        return granted;
    }

    /**
     * Both request variants are handled alike: an empty result, as Android gives for an
     * interrupted request, or a plain denial shows a toast, and a denial the system will no longer
     * prompt for opens a dialog pointing to settings. A full grant does nothing here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        String message = getResources().getString(R.string.permission_denied_msg);

        if (grantResults.length > 0) {
            if (!PermissionUtil.allPermissionsGranted(grantResults)) {
                boolean isNeverAsk = PermissionUtil.somePermissionForeverDenied(getActivity(), permissions);

                if (isNeverAsk) {
                    DialogHelper.showGoSettingDialog(DialogHelper.Action.BLUETOOTH, getActivity(), getResources().getString(R.string.permission_request_title), getResources().getString(R.string.permission_request_msg));
                } else {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("Connect Fragment", "Unregister event bus");
        EventBus.getDefault().unregister(this);

        if (connectCheckTimer != null) {
            connectCheckTimer.cancel();
            connectCheckTimer.purge();
            connectCheckTimer = null;
        }
    }

    /**
     * devices and deviceNames are parallel lists: showDevices picks devices.get(which) by the row
     * index in deviceNames, so both must keep the same order and length. Repeat reports of the
     * same device are ignored.
     */
    private void addDevice(BluetoothDevice device) {
        if (!devices.contains(device)) {
            devices.add(device);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (getActivity().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) return;
            }
            deviceNames.add(device.getName());
        }
    }

    /**
     * Clears both lists together so they stay parallel; called before each non-CN scan so the
     * chooser lists only devices from that scan.
     */
    private void clearDevices(){
        devices.clear();
        deviceNames.clear();
    }

    @Subscribe
    public void onEvent(DeviceFoundEvent event) {
        // Repeat reports of a device are dropped inside addDevice.
        addDevice(event.device);
    }

    /**
     * Lists the names in scan order; tapping a row connects to the device at the same index and
     * shows the blocking progress dialog, which the connection state handler dismisses.
     */
    private void showDevices() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose device");
        builder.setItems(deviceNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                progressDialog.show();
                EventBus.getDefault().post(new ConnectDeviceEvent(devices.get(which)));
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Checks preconditions in order: Bluetooth must be on, then the GPS provider, each failure
     * opening a dialog that links to the matching settings page instead of scanning. Only then
     * does it show the connecting state, start a scan, or in the CN flavor a distance connect, and
     * arm the 10-second watchdog.
     */
    private void scanAndConnectDevice(){
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // A null adapter skips this check and falls through to the location check.
        if (blueadapter != null && !blueadapter.isEnabled()) {
            showGoBluetoothSettingsDialog();
        }
        else if(lm != null && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            showGoLocationSettingsDialog();
        }
        else {
            titleText.setText(getResources().getString(R.string.connect_to_pearl_s));
            messageText.setText(getResources().getString(R.string.connecting) + "...");
            connectBtn.setText(getResources().getString(R.string.connecting));
            connectBtn.setClickable(false);
            loading.startAnimator();

            if(!Util.isFlavorCN()) {
                clearDevices();
                EventBus.getDefault().post(new ScanDeviceEvent(true));
            }
            else
                EventBus.getDefault().post(new DistanceConnectEvent());

            if(connectCheckTimer != null) connectCheckTimer.cancel();

            connectCheckTimer = new Timer();
            // Reset so a reading from an earlier attempt cannot satisfy this attempt's watchdog.
            last_weight_time = 0;

            // After 10 seconds without weight data, stop scanning and offer the devices found
            connectCheckTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // If no reading arrived, last_weight_time is still 0, dt is the whole epoch
                    // time and the error path runs; a reading at, say, 8 s gives dt of about 2000
                    // at the 10-second check, so the attempt counts as connected.
                    long dt = System.currentTimeMillis() - last_weight_time;
                    if(dt > 5000) {
                        // The scan is stopped before the found devices are offered, so the chooser
                        // shows a fixed list.
                        EventBus.getDefault().post(new ScanDeviceEvent(false));
                        process_connect_error();

                        // Timer tasks run on a background thread, so the dialog and toast are
                        // posted to the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if(devices.size() > 0){
                                    showDevices();
                                }
                                else{
                                    Toast.makeText(getActivity(), "No device found.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            }, 1000*10);
        }
    }

    /**
     * Binds the remaining views, creates the progress dialog used after choosing a device and
     * wires the buttons. If the app's communication service already reports connected and the mode
     * is brew guide, it opens the upload view at once without waiting for a connection event.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Not cancelable, so it stays up until a connection state event dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        scaleDeactivateImg = getView().findViewById(R.id.scale_deactivate_img);
        scaleActivateImg = getView().findViewById(R.id.scale_activate_img);
        uploadingImg = getView().findViewById(R.id.uploading_img);
        connectBtn = getView().findViewById(R.id.connect_button);
        personalizationBtn = getView().findViewById(R.id.personalization_button);
        disconnectText = getView().findViewById(R.id.disconnect_textview);
        layout_progress = getView().findViewById((R.id.layout_progress));
        layout_progress.setVisibility(View.GONE);


        blueadapter = BluetoothAdapter.getDefaultAdapter();
        setTittleView(view);

        loading = view.findViewById(R.id.loading);
        upLoading = view.findViewById(R.id.uploading);

        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When permission is missing, isPermissionGranted has already started the system
                // request; this only shows the explanation dialog and stops.
                if (!isPermissionGranted()) {
                    showBluetoothPermissionDialog();
                    return;
                }
                scanAndConnectDevice();
            }
        });

        // One button with several roles, chosen in this order: after an upload error it
        // disconnects and closes; in message mode it starts personalization; before an upload it
        // starts one; after a finished upload it closes.
        personalizationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (upload_error) {
                    EventBus.getDefault().post(new ManualDisconnectEvent());
                    getActivity().finish();
                } else if (upload_mode == UPLOAD_MODE.MODE_MESSAGE) {
                    EventBus.getDefault().post(new OnPersonalizationEvent());
                } else if (!has_uploaded) {
                    // A guide with no steps is rejected before anything is sent to the scale.
                    if (brew.getStepItems().size() <= 0) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.upload_brewguide_no_step_err), Toast.LENGTH_LONG).show();
                        return;
                    }

                    personalizationBtn.setVisibility(View.GONE);

                    // The guide is converted and set on the shared uploader before the sync
                    // command is posted.
                    BrewguideUploader brewguideUploader = Brewguide.brewguideUploader;
                    brewguideUploader.upload_mode = BrewguideUploader.UPLOAD_MODE.upload_mode_brewguide;
                    brewguideUploader.setBrewguideData(new co.priveza.brewguide.model.Brewguide(brew.createParse(getActivity())));

                    BrewguideCommandEvent command = new BrewguideCommandEvent((short) ScaleProtocol.ECMD.new_cmd_sync_brewguide_s.ordinal(), (short) 5);
                    EventBus.getDefault().post(command);

                    layout_progress.setVisibility(View.GONE);
                    disconnectText.setVisibility(View.GONE);
                    // From here weight events no longer update the message text.
                    is_uploading = true;

                    titleText.setText(getResources().getString(R.string.upload) + "...");

                    String text = String.format(Locale.US, "%d", 0) + "%";
                    messageText.setText(text);
                    upLoading.startAnimator();
                    has_uploaded = false;

                    // This first watchdog waits 10 seconds for the first progress event; each
                    // progress event cancels it and arms the 2-second check instead. If it does
                    // fire, last_data_time is 0 or from an earlier upload, so dt normally exceeds
                    // 5000 and the error is raised.
                    dataCheckTimer = new Timer();

                    // Flag an upload error if no progress has arrived after 10 seconds
                    dataCheckTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            long dt = System.currentTimeMillis() - last_data_time;

                            if(dt > 5000) {
                                upload_error = true;
                                process_upload_error();
                            }
                        }
                    }, 1000*10);

                } else if (has_uploaded) {
                    getActivity().finish();
                }
            }
        });

        disconnectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new ManualDisconnectEvent());
            }
        });

        // The application object is cast to the app class to reach its communication service; a
        // null or disconnected service leaves the initial connect layout.
        ScaleCommunicationService scaleCommunicationService = ((Brewguide) getActivity().getApplication()).getScaleCommunicationService();

        if (scaleCommunicationService != null && scaleCommunicationService.isConnected() && upload_mode == UPLOAD_MODE.MODE_BREWGUIDE) {
            showUploadView(true);
            updateView(true);
        }
    }

    /**
     * Sets up the shared title bar with a cancel icon that closes the hosting activity.
     */
    private void setTittleView(View view) {
        TextView tittleTextView = (TextView) view.findViewById(R.id.tv_title);
        ImageView cancelImageView = (ImageView) view.findViewById(R.id.btn_cancel);

        tittleTextView.setText(getResources().getString(R.string.connect));
        cancelImageView.setVisibility(View.VISIBLE);

        cancelImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
    }
    /**
     * Shown when the adapter is off; the negative button opens the system Bluetooth settings and
     * OK only dismisses, after which the user taps Connect again.
     */
    private final void showGoBluetoothSettingsDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.connect_to_pearl_s_message));

        builder.setNegativeButton(getResources().getString(R.string.settings),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.ok),null);
        builder.show();
    }

    /**
     * Shown because scanAndConnectDevice does not scan while the GPS provider is off; the negative
     * button opens the location settings.
     */
    private final void showGoLocationSettingsDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.connect_to_pearl_s_message_gps));

        builder.setNegativeButton(getResources().getString(R.string.settings),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.ok),null);
        builder.show();
    }

}
