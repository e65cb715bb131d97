/*
 * Runs a multi-screen personalization flow inside one frame layout, showing one fragment at a time
 * in response to EventBus messages. The flow starts on ConnectFragment in message upload mode.
 * Each subscribed handler builds the matching settings fragment, records it in mCurrentFragment
 * and replaces the frame's content. Back presses are mapped through the current fragment's class
 * name to an event for the preceding screen, so back navigation runs through the same handlers
 * rather than the fragment back stack. The activity stays registered with the default bus from the
 * end of onCreate until onDestroy.
 */
package co.priveza.android.brewguide.flow;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.flow.events.OnConnectEvent;
import co.priveza.android.brewguide.flow.events.OnCustomizeCompleteEvent;
import co.priveza.android.brewguide.flow.events.OnDefaultPersonalizationEvent;
import co.priveza.android.brewguide.flow.events.OnHelloMessageViewEvent;
import co.priveza.android.brewguide.flow.events.OnManualPersonalizationEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizationCountdownEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizationEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizationTimeout;
import co.priveza.android.brewguide.flow.events.OnPersonalizationTimerNotificationEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizationVolumeEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizationWeightNotificationEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizeBeepEvent;
import co.priveza.android.brewguide.flow.events.OnUnitPersonalizationEvent;
import co.priveza.android.brewguide.fragment.ConnectFragment;
import co.priveza.android.brewguide.fragment.PersonalizationCompleteFragment;
import co.priveza.android.brewguide.fragment.PersonalizationFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingCountdownFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingMessageFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingModeFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingSoundFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingTimerFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingTimerSoundFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingUnitsFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingVolumeFragment;
import co.priveza.android.brewguide.fragment.PersonalizationSettingWeightSoundFragment;
import co.priveza.communications.scaleService.gatt.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PersonalizationActivity extends AppCompatActivity {
    private final static String TAG = "PersonalizationActivity";

    /**
     * The fragment most recently placed in the frame; onBackPressed reads its simple class name to
     * choose where back leads. It is set in onCreate, so it is non-null for every later back
     * press. Each handler updates it before commit, although the transaction itself runs later.
     */
    private Fragment mCurrentFragment;

    /**
     * Shows the first screen and only then subscribes, so no event can replace the frame before
     * the initial transaction is queued. savedInstanceState is not consulted, so a re-created
     * activity starts again at the connect screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personalization);

        ConnectFragment _new_fr = new ConnectFragment();
        mCurrentFragment = _new_fr;
        // Configured before the commit, so the value is in place before any of the fragment's
        // lifecycle callbacks run.
        _new_fr.set_upload_mode(ConnectFragment.UPLOAD_MODE.MODE_MESSAGE);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Neither this transaction nor any handler calls addToBackStack, so the fragment back
        // stack stays empty and onBackPressed does the navigation itself.
        transaction.replace(R.id.dynamic_fragment_frame_layout, _new_fr);
        transaction.commit();

        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEvent(OnCustomizeCompleteEvent d){
        PersonalizationCompleteFragment _new_fr = new PersonalizationCompleteFragment();
        mCurrentFragment = _new_fr;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.dynamic_fragment_frame_layout, _new_fr);
        transaction.commit();
        Log.v(TAG, "message fragment");
    }

    @Subscribe
    public void onEvent(OnHelloMessageViewEvent d){
        PersonalizationSettingMessageFragment _new_fr = new PersonalizationSettingMessageFragment();
        mCurrentFragment = _new_fr;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.dynamic_fragment_frame_layout, _new_fr);
        transaction.commit();
        Log.v(TAG, "message fragment");
    }

    @Subscribe
    public void onEvent(OnPersonalizeBeepEvent d){
        PersonalizationSettingSoundFragment _new_fr = new PersonalizationSettingSoundFragment();
        mCurrentFragment = _new_fr;
        // Always opened in manual mode here; this is where back from the message screen lands.
        _new_fr.set_personalization_mode(PersonalizationSettingSoundFragment.PERSONALIZATION_MODE.PERSONAL_MODE_MANUAL);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.dynamic_fragment_frame_layout, _new_fr);
        transaction.commit();
        Log.v(TAG, "sound fragment");
    }

    @Subscribe
    public void onEvent(OnPersonalizationTimeout d){
        // The event name speaks of a timeout, but this opens the timer settings screen; back from
        // the sound screen posts this event to get here.
        PersonalizationSettingTimerFragment _new_fr = new PersonalizationSettingTimerFragment();
        mCurrentFragment = _new_fr;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.dynamic_fragment_frame_layout, _new_fr);
        transaction.commit();
        Log.v(TAG, "timeout fragment");
    }

    @Subscribe
    public void onEvent(OnUnitPersonalizationEvent d){
        PersonalizationSettingUnitsFragment _new_fr = new PersonalizationSettingUnitsFragment();
        mCurrentFragment = _new_fr;
        // Uses the same fragment class as the default-mode handler below. The mode set here is
        // what onBackPressed later reads through the static getter to decide where back goes from
        // the units screen.
        _new_fr.set_personalization_mode(PersonalizationSettingUnitsFragment.PERSONALIZATION_MODE.PERSONAL_MODE_MANUAL);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.dynamic_fragment_frame_layout, _new_fr);
        transaction.commit();
        Log.v(TAG, "Unit fragment");
    }

    @Subscribe
    public void onEvent(OnPersonalizationEvent d){
        // Back from this screen posts OnConnectEvent, which restarts the activity.
        PersonalizationFragment _pr = new PersonalizationFragment();
        mCurrentFragment = _pr;
        FragmentManager _fm = getSupportFragmentManager();
        FragmentTransaction transaction = _fm.beginTransaction();
        transaction.replace(R.id.dynamic_fragment_frame_layout, _pr);
        transaction.commit();
        Log.v(TAG, "Adding fragment");
    }

    @Subscribe
    public void onEvent(OnDefaultPersonalizationEvent d){
        PersonalizationSettingUnitsFragment _pr = new PersonalizationSettingUnitsFragment();
        mCurrentFragment = _pr;
        // In default mode, back from the units screen returns to PersonalizationFragment instead
        // of the mode selection screen.
        _pr.set_personalization_mode(PersonalizationSettingUnitsFragment.PERSONALIZATION_MODE.PERSONAL_MODE_DEFAULT);
        FragmentManager _fm = getSupportFragmentManager();
        FragmentTransaction transaction = _fm.beginTransaction();
        transaction.replace(R.id.dynamic_fragment_frame_layout, _pr);
        transaction.commit();
    }

    /**
     * The countdown, weight sound, timer sound and volume screens have no case in onBackPressed,
     * so back on them takes the default route.
     */
    @Subscribe
    public void onEvent(OnPersonalizationCountdownEvent d){
        PersonalizationSettingCountdownFragment _pr = new PersonalizationSettingCountdownFragment();
        mCurrentFragment = _pr;
        FragmentManager _fm = getSupportFragmentManager();
        FragmentTransaction transaction = _fm.beginTransaction();
        transaction.replace(R.id.dynamic_fragment_frame_layout, _pr);
        transaction.commit();
    }

    @Subscribe
    public void onEvent(OnPersonalizationWeightNotificationEvent d){
        PersonalizationSettingWeightSoundFragment _pr = new PersonalizationSettingWeightSoundFragment();
        mCurrentFragment = _pr;
        FragmentManager _fm = getSupportFragmentManager();
        FragmentTransaction transaction = _fm.beginTransaction();
        transaction.replace(R.id.dynamic_fragment_frame_layout, _pr);
        transaction.commit();
    }

    @Subscribe
    public void onEvent(OnPersonalizationTimerNotificationEvent d){
        PersonalizationSettingTimerSoundFragment _pr = new PersonalizationSettingTimerSoundFragment();
        mCurrentFragment = _pr;
        FragmentManager _fm = getSupportFragmentManager();
        FragmentTransaction transaction = _fm.beginTransaction();
        transaction.replace(R.id.dynamic_fragment_frame_layout, _pr);
        transaction.commit();
    }

    @Subscribe
    public void onEvent(OnPersonalizationVolumeEvent d){
        PersonalizationSettingVolumeFragment _pr = new PersonalizationSettingVolumeFragment();
        mCurrentFragment = _pr;
        FragmentManager _fm = getSupportFragmentManager();
        FragmentTransaction transaction = _fm.beginTransaction();
        transaction.replace(R.id.dynamic_fragment_frame_layout, _pr);
        transaction.commit();
    }

    @Subscribe
    public void onEvent(OnManualPersonalizationEvent d){
        PersonalizationSettingModeFragment _pr = new PersonalizationSettingModeFragment();
        mCurrentFragment = _pr;
        FragmentManager _fm = getSupportFragmentManager();
        FragmentTransaction transaction = _fm.beginTransaction();
        transaction.replace(R.id.dynamic_fragment_frame_layout, _pr);
        transaction.commit();
    }

    @Subscribe
    public void onEvent(OnConnectEvent d){ // not really connect.
        // Starts a fresh instance of this same activity and finishes the current one, which resets
        // the flow to ConnectFragment in message mode. finish also leads to onDestroy, which
        // unregisters this instance from the bus.
        Intent _intent = new Intent(PersonalizationActivity.this, PersonalizationActivity.class);
        startActivity(_intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the register call in onCreate; without it the default bus would keep a
        // reference to a destroyed activity and keep delivering events to it.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Matching is by simple class name, so renaming any fragment class below silently drops it
        // to the default case.
        String _fragmentTag = mCurrentFragment.getClass().getSimpleName();

        switch (_fragmentTag){ // the definition of back is different on different fragments
            // The message screen goes back to the sound screen, opened in manual mode.
            case "PersonalizationSettingMessageFragment":
                EventBus.getDefault().post(new OnPersonalizeBeepEvent());
                break;

            // The mode selection screen goes back to PersonalizationFragment.
            case "PersonalizationSettingModeFragment":
                EventBus.getDefault().post(new OnPersonalizationEvent());
                break;

            // The timer screen goes back to the units screen in manual mode.
            case "PersonalizationSettingTimerFragment":
                EventBus.getDefault().post(new OnUnitPersonalizationEvent());
                break;

            // PersonalizationFragment goes back by restarting the whole activity.
            case "PersonalizationFragment":
                EventBus.getDefault().post(new OnConnectEvent());
                break;

            // The sound screen goes back to the timer screen.
            case "PersonalizationSettingSoundFragment":
                EventBus.getDefault().post(new OnPersonalizationTimeout());
                break;

            case "PersonalizationSettingUnitsFragment":
                Log.e(TAG, PersonalizationSettingUnitsFragment.getPersonalizationMode()+"");
                // The mode comes from a static getter, so it reflects whichever handler last
                // configured the units fragment. For example, after OnDefaultPersonalizationEvent
                // set PERSONAL_MODE_DEFAULT, back posts OnPersonalizationEvent; after
                // OnUnitPersonalizationEvent set manual, back posts OnManualPersonalizationEvent.
                // Because equals is called on the constant, a null mode takes the manual branch.
                if (PersonalizationSettingUnitsFragment.PERSONALIZATION_MODE.PERSONAL_MODE_DEFAULT.equals(PersonalizationSettingUnitsFragment.getPersonalizationMode()))
                    EventBus.getDefault().post(new OnPersonalizationEvent());
                else
                    EventBus.getDefault().post(new OnManualPersonalizationEvent());
                break;

            // ConnectFragment, PersonalizationCompleteFragment and the four screens without cases
            // land here. With nothing on the fragment back stack, the standard back handling
            // finishes the activity.
            default:
                super.onBackPressed();
                break;
        }
    }
}
