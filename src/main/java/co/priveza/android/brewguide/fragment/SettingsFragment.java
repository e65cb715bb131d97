/*
 * Builds the settings tab. onCreateView makes the fragment the click listener for each row and
 * fills the two unit labels, and onClick then dispatches by view id. The unit rows open a bottom
 * sheet through selectUnit, which saves the picked value and refreshes the labels through
 * iniUnits. The other rows start activities. Sign out clears the account preferences, deletes each
 * locally stored brew and restarts MainActivity in a new task.
 */
package co.priveza.android.brewguide.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.activity.EditProfileActivity;
import co.priveza.android.brewguide.activity.FeedbackActivity;
import co.priveza.android.brewguide.activity.MainActivity;
import co.priveza.android.brewguide.activity.TutorialVideoActivity;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.flow.PersonalizationActivity;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.util.RealmUtil;
import co.priveza.android.brewguide.util.SPHelper;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import io.realm.Realm;

/**
 * Settings tab of the home screen: the units every brew screen shows (SPHelper "temperature" and
 * "weighing"), and the ways to the tutorials, the scale's personalization, the profile, feedback
 * and sign out.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * These labels show the stored unit values. iniUnits sets them at creation and again after
     * each pick in a unit sheet.
     */
    private TextView tv_temp_unit;
    private TextView tv_weight_unit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        tv_temp_unit = (TextView) rootView.findViewById(R.id.tv_temp_unit);
        tv_weight_unit = (TextView) rootView.findViewById(R.id.tv_weight_unit);
        // Each id here has a case in onClick. A row added to this array without a matching case
        // would take clicks but do nothing.
        int rows[] = {R.id.layout_temp_unit, R.id.layout_weight_unit, R.id.layout_tutorial, R.id.layout_personalization, R.id.layout_account, R.id.tv_feedback, R.id.tv_sign_out};
        for (int row : rows) {
            rootView.findViewById(row).setOnClickListener(this);
        }
        // Filled before the view is returned, so the labels show the stored units on first display
        // rather than the layout's own text.
        iniUnits();
        return rootView;
    }

    /**
     * Reads both units through SPHelper's getters and shows them. It runs at creation and from
     * each unit row's listener in selectUnit.
     */
    private void iniUnits() {
        tv_temp_unit.setText(SPHelper.getUnitsTemperature(getActivity()));
        tv_weight_unit.setText(SPHelper.getUnitsWeighing(getActivity()));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_temp_unit:
                // The ids and values are paired by position: tv_celsius stores VAULE_CELSIUS_C and
                // tv_fahrenheit stores VAULE_FAHRENHEIT_F. The weight case pairs tv_gram with
                // VAULE_GRAM and tv_oz with VAULE_OUNCE.
                selectUnit(R.layout.dialog_bottom_select_temp_unit, SPHelper.UNITS_TEMPERATURE,
                        new int[]{R.id.tv_celsius, R.id.tv_fahrenheit},
                        new String[]{SPHelper.VAULE_CELSIUS_C, SPHelper.VAULE_FAHRENHEIT_F});
                break;
            case R.id.layout_weight_unit:
                selectUnit(R.layout.dilaog_bottom_select_weight_unit, SPHelper.UNITS_WEIGHING,
                        new int[]{R.id.tv_gram, R.id.tv_oz},
                        new String[]{SPHelper.VAULE_GRAM, SPHelper.VAULE_OUNCE});
                break;
            case R.id.layout_tutorial:
                startActivity(new Intent(getActivity(), TutorialVideoActivity.class));
                break;
            case R.id.layout_personalization:
                startActivity(new Intent(getActivity(), PersonalizationActivity.class));
                break;
            case R.id.layout_account:
                startActivity(new Intent(getActivity(), EditProfileActivity.class));
                break;
            case R.id.tv_feedback:
                startActivity(new Intent(getActivity(), FeedbackActivity.class));
                break;
            case R.id.tv_sign_out:
                // The steps run in order: account preferences are cleared first, then the local
                // brews are deleted, then the app restarts.
                new AccountPreference(getActivity()).clear();
                // The next account starts from an empty store, so HomeActivity makes its first load.
                Realm realm = RealmUtil.getRealm();
                BrewDao brewDao = new BrewDao(realm);
                // Each brew is removed through BrewDao by its uuid, the Realm primary key.
                for (Brew brew : brewDao.getAllBrews()) {
                    brewDao.deleteBrew(brew.getUuid());
                }
                // Closes the Realm instance opened above for the deletion.
                RealmUtil.closeRealm(realm);
                // The launcher starts a fresh task with the account flow, so Back cannot return
                // to the signed-out home.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                getActivity().finish();
                break;
        }
    }

    /**
     * A bottom sheet with one row per unit (ids[i] stores values[i] under key) and a cancel row.
     * The stored values are SPHelper's VAULE_ constants, which the brew screens compare against.
     */
    private void selectUnit(int layout, final String key, int ids[], String values[]) {
        // Inflated without a parent; setContentView below places the sheet in the dialog.
        View sheet = LayoutInflater.from(getActivity()).inflate(layout, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        dialog.setContentView(sheet);
        // One listener is set per entry in ids, and each reads values[i]. The values array must be
        // at least as long as ids, or the read throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < ids.length; i++) {
            // A final local per pass gives each row's listener its own value; the loop index
            // cannot be captured by the anonymous class.
            final String value = values[i];
            sheet.findViewById(ids[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The value is saved first, then the labels are refreshed from SPHelper, then
                    // the sheet closes. If the refresh ran before the save, the labels would still
                    // show the old unit.
                    SPHelper.saveString(getActivity(), key, value);
                    iniUnits();
                    dialog.dismiss();
                }
            });
        }
        // Cancel closes the sheet without saving, so the stored unit and the labels stay as they
        // were.
        sheet.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
