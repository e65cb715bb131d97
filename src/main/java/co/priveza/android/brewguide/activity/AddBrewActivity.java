/*
 * Runs the screen for creating a new brew recipe or editing a stored one. The mode comes from the
 * "mode" extra: EDIT reads the Brew from Realm by its "uuid" extra, and ADD starts from an empty
 * Brew. The user fills the form, picks up to three photos from the camera or album, and builds an
 * ordered step list they can reorder by dragging. Every pick-and-return screen is started with
 * startActivityForResult, and onActivityResult routes each reply by request code. Saving runs
 * checkDatas, setStepsIndex and setBrew, then updateBrew or uploadBrew, which write to Parse and
 * Realm, post a sticky EventBus event and finish.
 */
package co.priveza.android.brewguide.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.adapter.StepAdapter;
import co.priveza.android.brewguide.base.BasicActivity;
import co.priveza.android.brewguide.base.OnContentClickedListener;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.dialog.LoadingDialog;
import co.priveza.android.brewguide.event.AddBrewEvent;
import co.priveza.android.brewguide.event.SyncBrewsEvent;
import co.priveza.android.brewguide.event.UpdateBrewEvent;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.model.Step;
import co.priveza.android.brewguide.object.RecyclerViewColorDivider;
import co.priveza.android.brewguide.util.AnimationUtil;
import co.priveza.android.brewguide.util.BitmapUtil;
import co.priveza.android.brewguide.util.DialogHelper;
import co.priveza.android.brewguide.util.DisplayUtil;
import co.priveza.android.brewguide.util.GrinderHelper;
import co.priveza.android.brewguide.util.NetWorkUtil;
import co.priveza.android.brewguide.util.PermissionUtil;
import co.priveza.android.brewguide.util.RealmUtil;
import co.priveza.android.brewguide.util.RoastLevelHelper;
import co.priveza.android.brewguide.util.SPHelper;
import co.priveza.android.brewguide.util.StringUtil;
import co.priveza.android.brewguide.util.UnitTranslateUtil;
import co.priveza.android.brewguide.util.Util;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * As View.OnClickListener it serves the toolbar buttons, the expand arrow and the form rows that
 * open pickers. As OnContentClickedListener it receives the taps that StepAdapter reports on step
 * rows.
 */
public class AddBrewActivity extends BasicActivity implements View.OnClickListener, OnContentClickedListener {

    private Context context;
    /**
     * Obtained in onCreate and closed in onDestroy. Every BrewDao built in this class, including
     * those inside the Parse callbacks, is created on this instance.
     */
    private Realm realm;
    /**
     * In EDIT mode this is the record read by uuid. In ADD mode it is a fresh Brew. setBrew
     * overwrites its fields from the form just before it is sent to Parse.
     */
    private Brew brew;
    private Mode currentMode;

    /**
     * Holds the image source the user picked. It is kept in c_todo so that
     * onRequestPermissionsResult can resume the same action once the permission prompt closes.
     */
    private enum TODO {CAMERA, ALBUM;}

    private TODO c_todo;
    /**
     * The photo slot that the next camera or album result is drawn into. choosePicListener sets it
     * before any picker opens, and onRestoreInstanceState restores it if the activity was
     * recreated.
     */
    private ImageView current_imageView;
    /**
     * onActivityResult tells replies apart only by these codes, so every code passed to
     * startActivityForResult must be distinct. The album uses the literal 105, which also has to
     * stay clear of these values.
     */
    private final int REQ_PERMISSION = 11;
    private final int REQ_CAMERA = 12;
    private final int REQ_ROAST_LEVEL = 1;
    private final int REQ_SERVING = 2;
    private final int REQ_GRIND_SETTING = 3;
    private final int REQ_STEP_AMOUNT = 4;
    private final int REQ_STEP_DURATION = 5;
    private final int REQ_STEP_TEXT = 6;
    private final int REQ_STEP_AMOUNT_DURATION = 7;
    private final int REQ_STEP_FLOWRATE = 8;
    private final int REQ_EDIT_STEP = 9;
    /**
     * A slot's container alpha doubles as its state: ALPHA100 means it can be tapped, ALPHA30
     * means it is dimmed. choosePicListener compares alpha with ==, so these exact float values
     * must be the ones passed to setAlpha.
     */
    private final float ALPHA100 = 1.0f;
    private final float ALPHA30 = 0.3f;

    private LinearLayout layout_set_public, layout_roast_lvl, layout_serving, layout_grind_setting, layout_about;
    private RelativeLayout layout_pic1, layout_pic2, layout_pic3;
    private ImageView imageView_pic1, imageView_pic2, imageView_pic3;
    private SwitchCompat switch_public;
    private EditText editText_coffee, editText_roastery, editText_origin, editText_website, editText_words_from_roastery;
    private TextView tv_roast_level, tv_brewer, tv_serving, tv_grind_setting;
    private EditText editText_coffee_amount, editText_water_amount, editText_temperature;
    /**
     * Chosen in onCreate from the Celsius or Fahrenheit resources, so they are in the unit the
     * user sees. checkInput caps input at temp_max, and checkDatas rejects values below temp_min.
     */
    protected int temp_min, temp_max;
    /**
     * Weight limits in the displayed unit. checkInput applies weight_min to both amount fields,
     * but uses coffee_weight_max for the coffee field and weight_max for the water field.
     */
    protected int weight_min, weight_max;
    protected int coffee_weight_max;
    private String unit_temp, unit_weight, hint_serving;

    /**
     * Has exactly three entries, one per photo slot, and onCreate seeds them with nulls so
     * set(0..2) never goes out of range. After addSelectedImages the pictures are packed toward
     * the front, in the same order as the slots.
     */
    private List<Bitmap> imgs = new ArrayList<>();
    /**
     * Handles taps on the three photo slots. It first records which ImageView the tap belongs to,
     * then either clears a filled slot or opens the source picker for an empty one.
     */
    private View.OnClickListener choosePicListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.layout_pic1:
                    current_imageView = imageView_pic1;
                    break;
                case R.id.layout_pic2:
                    current_imageView = imageView_pic2;
                    break;
                case R.id.layout_pic3:
                    current_imageView = imageView_pic3;
                    break;
            }

            // An enabled slot that already shows a picture is cleared, and the remaining pictures
            // are packed left. Example: pictures A and B in slots 1 and 2, tap slot 1. imgs
            // becomes [null,B,null], then sortImgs makes it [B,null,null]. The slot alphas become
            // 1.0, 1.0 and 0.3.
            if (view.getAlpha() == ALPHA100 && getBitmap(current_imageView) != null) {//編輯圖片
                if (current_imageView.getDrawable() != null) {//清空後重選
                    current_imageView.setImageDrawable(null);
                }
                addSelectedImages();
                return;
            }

            // Only an enabled empty slot opens the camera/album dialog. A tap on a dimmed slot
            // falls through both checks and does nothing.
            if (view.getAlpha() == ALPHA100 && getBitmap(current_imageView) == null) {//新增圖片
                showDialog();
            }
        }
    };

    /**
     * Each row of the add-step sheet starts its own step editor with a matching request code, and
     * the reply is handled in onActivityResult. The cancel row matches no case, so it only reaches
     * the dismiss call.
     */
    private View.OnClickListener onBottomDialogClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_amount:
                    startActivityForResult(new Intent(context, StepAmountActivity.class), REQ_STEP_AMOUNT);
                    break;
                case R.id.tv_duration:
                    startActivityForResult(new Intent(context, StepDurationActivity.class), REQ_STEP_DURATION);
                    break;
                case R.id.tv_text:
                    startActivityForResult(new Intent(context, StepTextActivity.class), REQ_STEP_TEXT);
                    break;
                case R.id.tv_amount_duration:
                    startActivityForResult(new Intent(context, StepAmountDurationActivity.class), REQ_STEP_AMOUNT_DURATION);
                    break;
                case R.id.tv_flowrate_indicator:
                    startActivityForResult(new Intent(context, StepFlowrateActivity.class), REQ_STEP_FLOWRATE);
                    break;
            }
            add_step_dialog.dismiss();
        }
    };
    /**
     * Both sheets are built on first use in onClick and kept for reuse, so their views and
     * listeners are set up only once.
     */
    private BottomSheetDialog add_step_dialog, brewer_dialog;

    /**
     * This is the same list instance that StepAdapter displays, so changes here need a notify call
     * on stepAdapter. After each change setStepsIndex makes every Step's index equal to its
     * position, which showStep relies on when it replaces an edited step.
     */
    private List<Step> steps = new ArrayList<>();
    private StepAdapter stepAdapter;
    /**
     * Allows reordering by long-press drag, up and down only. The swipe flags are 0 and onSwiped
     * is empty, so swiping never removes a row.
     */
    private ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

            // Swaps the two entries in steps, tells the adapter about the move and redraws both
            // rows. It then renumbers so that each Step's stored index follows the new order.
            Collections.swap(steps, viewHolder.getAdapterPosition(), target.getAdapterPosition());
            stepAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            stepAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
            stepAdapter.notifyItemChanged(target.getAdapterPosition());
            setStepsIndex();
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }


        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }
    });
    private RecyclerView recyclerView;

    /**
     * These hold the codes returned by GrinderSettingActivity, not display text. They start empty
     * rather than null because their contains() and isNullOrEmpty checks run before any value may
     * have been chosen.
     */
    private String grinder1 = "", grinder2 = "";
    /**
     * The raw roast value as stored on the brew. When it contains a dot, only the part after the
     * first dot is looked up for display. For example, "a.b" is looked up as "b".
     */
    private String roast_level = "";
    private NumberPicker bottomPicker;

    /**
     * Shown while a save runs. Every success or failure branch of the Parse callbacks dismisses
     * it.
     */
    private LoadingDialog loadingDialog;

    /**
     * Bundle keys that let onSaveInstanceState and onRestoreInstanceState carry the pending camera
     * file path and its target slot across recreation.
     */
    private final String CAMERA_PHOTO_PATH = "CAMERA_PHOTO_PATH";
    private final String CAMERA_PHOTO_SLOT = "CAMERA_PHOTO_SLOT";
    private String current_path;

    /**
     * Passed between screens as the string form of the enum, and read back with Mode.valueOf. Step
     * editors receive "EDIT" when an existing step is opened.
     */
    public enum Mode {ADD, EDIT}

    /**
     * Hides the keyboard first. Any result other than RESULT_OK, including a cancel, leaves every
     * field unchanged. For OK results the cases below read extras from data without a null check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        hideKeyboard();
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {

            case REQ_ROAST_LEVEL:
                // Only a non-empty "lvl" replaces the stored roast value. The label is then looked
                // up the same way setView does it, using the text after the first dot when one is
                // present.
                if (!StringUtil.isNullOrEmpty(data.getStringExtra("lvl"))) {
                    roast_level = data.getStringExtra("lvl");
                    String s = roast_level;
                    if (roast_level.contains(".")){
                        s = roast_level.split("\\.")[1];
                    }
                    String lvl = RoastLevelHelper.findRoastLevel(context, s);
                    tv_roast_level.setText(lvl);
                }
                break;
            case REQ_SERVING:
                if (!TextUtils.isEmpty(data.getStringExtra("serving"))) {
                    tv_serving.setText(data.getStringExtra("serving"));
                }
                break;
            case REQ_GRIND_SETTING:
                // Each grinder code is overwritten only when the reply carries a non-empty value,
                // so a partial reply keeps the earlier value. A grinder2 containing commas is
                // shown directly with slashes, for example "12,3" as "12/3". Otherwise it is
                // looked up as a named setting. The return leaves onActivityResult, which has
                // nothing after the switch.
                if (!StringUtil.isNullOrEmpty(data.getStringExtra("grinder1"))) {
                    grinder1 = data.getStringExtra("grinder1");
                }
                if (!StringUtil.isNullOrEmpty(data.getStringExtra("grinder2"))) {
                    grinder2 = data.getStringExtra("grinder2");
                }
                String grinderName = GrinderHelper.findGrinder(this, grinder1);

                if (grinder2.contains(",")) {
                    String grindSetting = grinder2.replace(",", "/");
                    tv_grind_setting.setText(grinderName + " " + grindSetting);
                    return;
                }
                String grindSetting = GrinderHelper.findGrinderSetting(this, grinder2);
                tv_grind_setting.setText(grinderName + " " + grindSetting);
                break;
            // current_path and current_imageView were set before the camera started. They are
            // restored from saved state if the activity was recreated meanwhile.
            case REQ_CAMERA:

                // Reads the full-size photo that the camera wrote to current_path. It rotates the
                // image by the degree BitmapUtil reports for the file and rounds its corners by
                // 10dp before drawing it into current_imageView. addSelectedImages then repacks
                // the slots. If reading fails, the slot is left as it was and a toast is shown.
                File file = new File(current_path);
                Uri uri = Uri.fromFile(file);
                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                    if (bitmap != null) {
                        int degree = BitmapUtil.getBitmapDegree(current_path);
                        bitmap = BitmapUtil.rotateBitmapByDegree(bitmap, degree);
                        current_imageView.setImageBitmap(BitmapUtil.getRoundedCornerBitmap(bitmap, DisplayUtil.dip2px(this, 10)));
                    }
                    addSelectedImages();

                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "failed to get picture", Toast.LENGTH_SHORT).show();
                }

                break;
            // The album reply from openAlbum. Util.handleImageOnKitKat turns the returned content
            // Uri into a file path, which displayImage decodes.
            case 105:
                displayImage(Util.handleImageOnKitKat(this, data.getData()));
                break;
            // A reply from a newly opened editor appends a step. A reply to REQ_EDIT_STEP replaces
            // the step at its stored index instead.
            case REQ_STEP_AMOUNT:
            case REQ_STEP_AMOUNT_DURATION:
            case REQ_STEP_DURATION:
            case REQ_STEP_TEXT:
            case REQ_STEP_FLOWRATE:
                saveStep(data, false);
                break;
            case REQ_EDIT_STEP:
                saveStep(data, true);
                break;

        }
    }

    /**
     * A reply without a "step" extra is ignored, so the list stays unchanged.
     */
    private void saveStep(Intent data, boolean shouldDeleteOld) {
        if (data.getSerializableExtra("step") != null) {
            Step step = (Step) data.getSerializableExtra("step");
            showStep(step, shouldDeleteOld);
        }
    }

    /**
     * When replacing, the Step's own index picks the position, so the edited step must come back
     * with the index it left with. onContentClicked sends that index out inside the serialized
     * Step. When appending, every row is redrawn so that row numbering refreshes. Either way, the
     * indexes are rewritten afterwards.
     */
    private void showStep(Step step, boolean shouldDeleteOld) {
        if (shouldDeleteOld) {
            steps.remove(step.getIndex());
            steps.add(step.getIndex(), step);
            stepAdapter.notifyDataSetChanged();
        } else {
            steps.add(step);
            stepAdapter.notifyItemInserted(steps.size() - 1);
            stepAdapter.notifyItemRangeChanged(0, steps.size());
        }
        setStepsIndex();
    }

    /**
     * ITEM opens the step's own editor in EDIT mode, and its reply returns through
     * REQ_EDIT_STEP. DELETE deletes the step at position and renumbers the rest.
     */
    @Override
    public void onContentClicked(int type, Object t, int position) {
        hideKeyboard();
        switch (type) {
            case StepAdapter.ITEM:
                // The editor activity is chosen by step type, so each step reopens in the same
                // screen that created it.
                Step step = (Step) t;
                Intent stepIntent = null;
                switch (step.getStepType()) {
                    case DURATION:
                        stepIntent = new Intent(this, StepDurationActivity.class);
                        break;
                    case AMOUNT_DURATION:
                        stepIntent = new Intent(this, StepAmountDurationActivity.class);
                        break;
                    case FLOWRATE_INDICATOR:
                        stepIntent = new Intent(this, StepFlowrateActivity.class);
                        break;
                    case AMOUNT:
                        stepIntent = new Intent(this, StepAmountActivity.class);
                        break;
                    case TEXT:
                        stepIntent = new Intent(this, StepTextActivity.class);
                        break;
                }
                // The whole Step, including its current index, travels in the bundle. The editor's
                // reply comes back through REQ_EDIT_STEP into showStep, which uses that index to
                // replace the entry.
                Bundle bundle = new Bundle();
                bundle.putSerializable("step", step);
                stepIntent.putExtras(bundle);
                stepIntent.putExtra("mode", Mode.EDIT.toString());
                startActivityForResult(stepIntent, REQ_EDIT_STEP);
                break;
            case StepAdapter.DELETE:
                // Removing shifts later entries down by one. Redrawing every row and calling
                // setStepsIndex keeps the displayed numbers and the stored indexes equal to
                // positions.
                steps.remove(position);
                stepAdapter.notifyItemRemoved(position);
                stepAdapter.notifyItemRangeChanged(0, steps.size());
                setStepsIndex();
                break;
        }

    }

    /**
     * The order matters. The layout must be set before any findViewById, and realm must be ready
     * before BrewDao reads the brew. Mode.valueOf throws if the "mode" extra is missing or is not
     * ADD or EDIT. In EDIT mode an unknown uuid shows a toast, posts SyncBrewsEvent and finishes
     * before any view is set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_brew);
        realm = RealmUtil.getRealm();
        context = this;
        iniLodingDialog();
        currentMode = Mode.valueOf(getIntent().getStringExtra("mode"));
        if (currentMode == Mode.EDIT) {
            String uuid = getIntent().getStringExtra("uuid");
            brew = new BrewDao(realm).getBrew(uuid);

            if (brew == null) {
                Toast.makeText(this, getResources().getString(R.string.brewguide_null_err_msg), Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new SyncBrewsEvent());
                finish();
                return;
            }

        } else {
            brew = new Brew();
        }

        // Read here, before iniView and setView, because setView formats roast_level rather than
        // reading the brew again.
        roast_level = brew.getRoastLevel();

        // The preference is matched against the exact Celsius label, and any other value selects
        // Fahrenheit limits and unit text. The weight block below works the same way: any value
        // other than the Gram label selects ounces.
        String tempuint = SPHelper.getUnitsTemperature(this);
        if (tempuint.equals("Celsius (°C)")) {
            unit_temp = getResources().getString(R.string.unit_celsius);
            temp_min = getResources().getInteger(R.integer.temp_min_c);
            temp_max = getResources().getInteger(R.integer.temp_max_c);
        } else {
            unit_temp = getResources().getString(R.string.unit_fahrenheit);
            temp_min = getResources().getInteger(R.integer.temp_min_f);
            temp_max = getResources().getInteger(R.integer.temp_max_f);
        }

        String weightuint = SPHelper.getUnitsWeighing(this);
        if (weightuint.equals("Gram (g)")) {
            unit_weight = getResources().getString(R.string.unit_g);
            weight_min = getResources().getInteger(R.integer.weight_min_g);
            weight_max = getResources().getInteger(R.integer.weight_max_g);
            coffee_weight_max = getResources().getInteger(R.integer.coffee_weight_max_g);
            hint_serving = "1 Person - 170 g";
        } else {
            unit_weight = getResources().getString(R.string.unit_oz);
            weight_min = getResources().getInteger(R.integer.weight_min_oz);
            weight_max = getResources().getInteger(R.integer.weight_max_oz);
            coffee_weight_max = getResources().getInteger(R.integer.coffee_weight_max_oz);
            hint_serving = "1 Person - 6 oz";
        }

        // Gives imgs its three fixed entries, one per photo slot, before any slot can be filled.
        for (int i = 0; i < 3; i++) {
            imgs.add(null);
        }

        // iniView finds and wires every widget, so it must run before setView fills them with the
        // stored brew.
        iniView();
        if (currentMode == Mode.EDIT) {
            setView();
        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The camera app can push this activity into the background long enough for it to be
        // recreated. Without this, current_path and the slot the photo goes to would be null when
        // the photo comes back.
        outState.putString(CAMERA_PHOTO_PATH, current_path);
        // The slot is saved by view id, and only once a slot has been chosen. The restore side
        // falls back to the first slot when no id was saved.
        if (current_imageView != null) {
            outState.putInt(CAMERA_PHOTO_SLOT, current_imageView.getId());
        }

    }

    /**
     * Runs after onCreate has set the content view, so findViewById can resolve the saved slot id
     * to the matching ImageView.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            current_path = savedInstanceState.getString(CAMERA_PHOTO_PATH);
            current_imageView = findViewById(savedInstanceState.getInt(CAMERA_PHOTO_SLOT, R.id.imageView_pic1));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the Realm opened in onCreate, which every BrewDao in this class uses.
        RealmUtil.closeRealm(realm);
    }

    private void iniLodingDialog() {
        loadingDialog = new LoadingDialog(context);
    }

    /**
     * Replaces the action bar title with an empty string and shows the app name in the custom
     * title view. Cancel and save are both routed to this activity's onClick, where tv_left
     * finishes and tv_right saves.
     */
    private void setTitle() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        TextView title = findViewById(R.id.tv_title);
        title.setText(getResources().getText(R.string.app_name));

        TextView tv_left = findViewById(R.id.tv_left);
        TextView tv_right = findViewById(R.id.tv_right);
        tv_left.setText(getResources().getText(R.string.cancel));
        tv_right.setText(getResources().getText(R.string.save));
        tv_left.setVisibility(View.VISIBLE);
        tv_right.setVisibility(View.VISIBLE);
        tv_left.setOnClickListener(this);
        tv_right.setOnClickListener(this);
    }

    /**
     * Every keystroke is re-checked by checkInput. When checkInput corrects the field with
     * setText, the watcher fires again on the corrected text, and afterTextChanged moves the
     * cursor back to the end, since setText resets the cursor.
     */
    private void setTextWatcher(String type, EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkInput(type, editText, s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                editText.setSelection(editText.getText().length());
            }
        });
    }

    /**
     * Cleans the input in stages. A leading "+", "-" or "." is dropped, so "-5" becomes "5". A
     * string starting with "00" loses its last character, so "00" becomes "0". For temperature
     * only, one leading zero is removed, so "09" becomes "9". Then the limits are applied. Each
     * setText re-enters this method through the watcher.
     */
    private void checkInput(String type, EditText editText, String inputstr) {
        if (inputstr.startsWith("+") || inputstr.startsWith("-") || inputstr.startsWith(".")) {
            inputstr = inputstr.substring(1);
            editText.setText(inputstr);
        }
        if (inputstr.length() > 1) {
            if (inputstr.startsWith("00")) {
                inputstr = inputstr.substring(0, inputstr.length() - 1);
                editText.setText(inputstr);
            }
        }
        if (editText.getId() == R.id.editText_temperature) {
            if (inputstr.length() > 0) {
                if (inputstr.startsWith("0")) {
                    inputstr = inputstr.substring(1);
                    editText.setText(inputstr);
                }
            }
        }
        // Temperature is only capped above here. The lower bound waits for checkDatas, so the user
        // can still type a value digit by digit.
        if (inputstr != null && inputstr.length() > 0) {
            switch (type) {
                case "t"://temperature
                    float temperature = StringUtil.getNumberString(inputstr);
                    if (temperature > temp_max) {//cap at the limit
                        editText.setText(temp_max + "");
                    }
                    break;
                // Coffee uses its own maximum, water uses weight_max, and both share weight_min.
                // The minimum is checked last, so a partial entry below weight_min is replaced by
                // weight_min as soon as it is typed.
                case "w"://weight
                    float weight = StringUtil.getNumberString(inputstr);
                    if (editText.getId() == R.id.editText_coffee_amount) {
                        if (weight > coffee_weight_max) {//cap at the limit
                            editText.setText(coffee_weight_max + "");
                        }
                    } else {
                        if (weight > weight_max) {//cap at the limit
                            editText.setText(weight_max + "");
                        }
                    }
                    if (weight < weight_min) {//change the input back if smaller than limit
                        editText.setText(weight_min + "");
                    }
                    break;
            }
        }
    }

    /**
     * Binds every widget and wires the step list. The public switch row is hidden unless the
     * account is a brew guide creator. The brewer label starts at the first entry of
     * R.array.brewers, and setView overwrites it in EDIT mode.
     */
    private void iniView() {

        setTitle();
        ImageView imageView_expand = findViewById(R.id.imageView_expand);
        layout_set_public = findViewById(R.id.layout_set_public);
        layout_about = findViewById(R.id.layout_about);

        layout_pic1 = findViewById(R.id.layout_pic1);
        layout_pic2 = findViewById(R.id.layout_pic2);
        layout_pic3 = findViewById(R.id.layout_pic3);
        imageView_pic1 = findViewById(R.id.imageView_pic1);
        imageView_pic2 = findViewById(R.id.imageView_pic2);
        imageView_pic3 = findViewById(R.id.imageView_pic3);
        switch_public = findViewById(R.id.switch_public);

        editText_coffee = findViewById(R.id.editText_coffee);
        layout_roast_lvl = findViewById(R.id.layout_roast_lvl);
        editText_roastery = findViewById(R.id.editText_roastery);
        editText_origin = findViewById(R.id.editText_origin);
        tv_roast_level = findViewById(R.id.tv_roast_level);

        editText_website = findViewById(R.id.editText_website);
        editText_words_from_roastery = findViewById(R.id.editText_words_from_roastery);
        tv_brewer = findViewById(R.id.tv_brewer);
        editText_coffee_amount = findViewById(R.id.editText_coffee_amount);
        TextView tv_unit_coffee = findViewById(R.id.tv_unit_coffee);
        editText_water_amount = findViewById(R.id.editText_water_amount);
        TextView tv_unit_water = findViewById(R.id.tv_unit_water);
        layout_serving = findViewById(R.id.layout_serving);
        tv_serving = findViewById(R.id.tv_serving);
        layout_grind_setting = findViewById(R.id.layout_grind_setting);
        tv_grind_setting = findViewById(R.id.tv_grind_setting);
        editText_temperature = findViewById(R.id.editText_temperature);
        TextView tv_unit_temp = findViewById(R.id.tv_unit_temp);

        TextView tv_add_step = findViewById(R.id.tv_add_step);
        recyclerView = findViewById(R.id.recyclerView);

        if (!new AccountPreference(this).isBrewGuideCreator()) {
            layout_set_public.setVisibility(View.GONE);
        }
        tv_serving.setHint(hint_serving);

        // The adapter gets the shared steps list, so later edits to steps become visible through
        // the notify calls made elsewhere in this class.
        stepAdapter = new StepAdapter(this, steps, true, true);
        stepAdapter.setOnContentClickedListener(this);
        recyclerView.setAdapter(stepAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(AddBrewActivity.this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        recyclerView.addItemDecoration(new RecyclerViewColorDivider(this,
                getResources(), R.color.colorSeparateLine,
                1, 10, 0, 0, 0, 1));

        setTextWatcher("w", editText_coffee_amount);
        setTextWatcher("w", editText_water_amount);
        setTextWatcher("t", editText_temperature);


        imageView_expand.setOnClickListener(this);
        layout_pic1.setOnClickListener(choosePicListener);
        layout_pic2.setOnClickListener(choosePicListener);
        layout_pic3.setOnClickListener(choosePicListener);
        tv_add_step.setOnClickListener(this);
        layout_roast_lvl.setOnClickListener(this);
        tv_brewer.setOnClickListener(this);
        layout_serving.setOnClickListener(this);
        layout_grind_setting.setOnClickListener(this);

        tv_unit_coffee.setText(unit_weight);// g or ounce
        tv_unit_water.setText(unit_weight);
        tv_unit_temp.setText(unit_temp);
        tv_brewer.setText(getResources().getStringArray(R.array.brewers)[0]);//預設值


    }

    /**
     * The about section's full height, measured on the first expand-arrow tap and reused as the
     * target for later animations. It stays -1 until that first tap.
     */
    private int layout_about_h = -1;

    /**
     * Fills the form from the stored brew in EDIT mode. Each stored picture also enables the next
     * slot, matching the rule in setImageViewsAlpha. Amounts and temperature are stored in grams
     * and Celsius and are converted for display when the user prefers ounces or Fahrenheit.
     */
    private void setView() {
        if (brew.getImgs().size() > 0) {
            if (brew.getImgs().get(0) != null) {
                imageView_pic1.setImageBitmap(brew.getImgs().get(0));
                layout_pic1.setAlpha(ALPHA100);
                layout_pic2.setAlpha(ALPHA100);
            }
            if (brew.getImgs().get(1) != null) {
                imageView_pic2.setImageBitmap(brew.getImgs().get(1));
                layout_pic2.setAlpha(ALPHA100);
                layout_pic3.setAlpha(ALPHA100);
            }
            if (brew.getImgs().get(2) != null) {
                imageView_pic3.setImageBitmap(brew.getImgs().get(2));
                layout_pic3.setAlpha(ALPHA100);
            }
        }
        switch_public.setChecked(brew.isPublic());
        editText_coffee.setText(brew.getCoffeeName());
        editText_roastery.setText(brew.getRoastery());
        editText_origin.setText(brew.getOrigin());
        String s = roast_level;
        if (roast_level.contains(".")){
            s = roast_level.split("\\.")[1];
        }
        String lvl = RoastLevelHelper.findRoastLevel(context, s);
        tv_roast_level.setText(lvl);
        editText_website.setText(brew.getWebsite());
        editText_words_from_roastery.setText(brew.getWordsFromRoastery());
        tv_brewer.setText(brew.getBrewer());

        if (SPHelper.getUnitsWeighing(AddBrewActivity.this).equals("Ounce (oz)")) {
            editText_coffee_amount.setText(String.valueOf(UnitTranslateUtil.gramToOunce(brew.getCoffeeAmount())));
            editText_water_amount.setText(String.valueOf(UnitTranslateUtil.gramToOunce(brew.getWaterAmount())));
        } else {
            editText_coffee_amount.setText(String.valueOf(brew.getCoffeeAmount()));
            editText_water_amount.setText(String.valueOf(brew.getWaterAmount()));
        }
        // The serving text is built only when neither stored value equals -9999. It uses the same
        // "people - weight unit" format that setBrew later splits on " - ". For example, 2 people
        // and 340 grams give "2 " + R.string.people + " - 340.0 g".
        if(brew.getServingPeople()!=-9999 && brew.getServingWeightGram()!=-9999.0f) {
            String people = brew.getServingPeople() <= 1 ? brew.getServingPeople() + " " + getResources().getString(R.string.person) : brew.getServingPeople() + " " + getResources().getString(R.string.people);

            String gramounce = "";
            if (SPHelper.getUnitsWeighing(AddBrewActivity.this).equals("Ounce (oz)")) {
                gramounce = UnitTranslateUtil.gramToOunce(brew.getServingWeightGram()) + " " + unit_weight;
            } else {
                gramounce = brew.getServingWeightGram() + " " + unit_weight;
            }

            tv_serving.setText(people + " - " + gramounce);
        }
        // Null or empty stored codes become "", so the contains() checks here and in
        // onActivityResult never meet null. The label is shown only when both codes are present.
        grinder1 = StringUtil.isNullOrEmpty(brew.getGrinder1())?"":brew.getGrinder1();
        grinder2 = StringUtil.isNullOrEmpty(brew.getGrinder2())?"":brew.getGrinder2();
        if (!StringUtil.isNullOrEmpty(grinder1) && !StringUtil.isNullOrEmpty(grinder2)) {
            String grinderName = GrinderHelper.findGrinder(this, grinder1);
            if (grinder2.contains(",")) {
                String grindSetting = grinder2.replace(",", "/");
                tv_grind_setting.setText(grinderName + " " + grindSetting);
            } else {
                String grindSetting = GrinderHelper.findGrinderSetting(this, grinder2);
                tv_grind_setting.setText(grinderName + " " + grindSetting);
            }
        }


        if (SPHelper.getUnitsTemperature(AddBrewActivity.this).equals("Fahrenheit (°F)")) {
            editText_temperature.setText(String.valueOf(UnitTranslateUtil.celsiusToFahrenheit(brew.getTemperature())));
        } else {
            editText_temperature.setText(String.valueOf(brew.getTemperature()));
        }

        // The stored steps are appended to the list the adapter shows, then renumbered so their
        // indexes match their positions.
        if (brew.getStepItems().size() > 0) {
            steps.addAll(brew.getStepItems());
            stepAdapter.notifyItemRangeChanged(0, steps.size());
            setStepsIndex();
        }
    }

    /**
     * Hides the keyboard first for every click, then dispatches by view id.
     */
    @Override
    public void onClick(View v) {
        hideKeyboard();
        switch (v.getId()) {
            case R.id.imageView_expand:
                // The first tap measures the section while it is fully open. Later taps compare
                // its current height with that value. A collapsed section animates the arrow from
                // -90 to 0 and grows the section from 0 to full height, and an open one does the
                // reverse.
                if (layout_about_h == -1) {
                    layout_about_h = layout_about.getHeight();
                }
                if (layout_about.getHeight() < layout_about_h) {
                    AnimationUtil.doValueRotate(this, v, -90, 0);
                    AnimationUtil.doValueScale(this, layout_about, 0, layout_about_h);
                } else {
                    AnimationUtil.doValueRotate(this, v, 0, -90);
                    AnimationUtil.doValueScale(this, layout_about, layout_about_h, 0);
                }
                break;
            // Saving stops early without network or when a required field is empty. Otherwise it
            // renumbers the steps, copies the form into brew, and then updates or inserts
            // depending on the mode.
            case R.id.tv_right:
                if (!NetWorkUtil.isNetworkAvailable(AddBrewActivity.this)) {
                    Toast.makeText(context, getResources().getString(R.string.network_state_err), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!checkDatas()) return;
                setStepsIndex();
                setBrew();
                if (currentMode == Mode.EDIT) {
                    updateBrew();
                } else {
                    uploadBrew();
                }
                break;
            case R.id.layout_serving:
                // The current serving text is passed along, so ServingActivity can start from the
                // present value.
                Intent serving_intent = new Intent(AddBrewActivity.this, ServingActivity.class);
                serving_intent.putExtra("serving", tv_serving.getText().toString());
                startActivityForResult(serving_intent, REQ_SERVING);
                break;
            case R.id.layout_roast_lvl:
                Intent lvl_intent = new Intent(AddBrewActivity.this, RoastingLevelActivity.class);
                lvl_intent.putExtra("lvl", roast_level);
                startActivityForResult(lvl_intent, REQ_ROAST_LEVEL);
                break;
            case R.id.layout_grind_setting:
                Intent grinder_intent = new Intent(AddBrewActivity.this, GrinderSettingActivity.class);
                grinder_intent.putExtra("grinder1", grinder1);
                grinder_intent.putExtra("grinder2", grinder2);
                startActivityForResult(grinder_intent, REQ_GRIND_SETTING);
                break;
            case R.id.tv_left:
                finish();
                break;
            case R.id.tv_brewer:
                // The picker's range covers every entry of the brewers array. Its starting value
                // is found from the label currently shown. Each scroll writes the chosen entry
                // straight into tv_brewer, so closing the sheet needs no extra step.
                if (brewer_dialog == null) {
                    final String[] brewers = getResources().getStringArray(R.array.brewers);
                    bottomPicker = new NumberPicker(context);
                    bottomPicker.setMinValue(0);
                    bottomPicker.setMaxValue(brewers.length - 1);
                    bottomPicker.setDisplayedValues(brewers);//得放在 setMinValue, setMaxValue 後面
                    bottomPicker.setValue(getCurrentPosition(tv_brewer.getText().toString(), brewers));
                    bottomPicker.setWrapSelectorWheel(false);
                    bottomPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);// disable keyboard input
                    bottomPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                            tv_brewer.setText(brewers[newVal]);
                        }
                    });

                    brewer_dialog = new BottomSheetDialog(context);
                    brewer_dialog.setContentView(bottomPicker);

                }
                brewer_dialog.show();
                break;
            case R.id.tv_add_step:

                // Adding is refused once 30 steps exist. Steps only grow one at a time through
                // this sheet, so the equality check holds the list at 30 at most.
                if (steps.size() == 30) {
                    Toast.makeText(AddBrewActivity.this, "Steps amount should not more than 30",Toast.LENGTH_SHORT).show();
                    return;
                }

                if (add_step_dialog == null) {
                    View bottomSheet = LayoutInflater.from(context).inflate(R.layout.dialog_bottom_add_step, null);
                    bottomSheet.findViewById(R.id.tv_amount).setOnClickListener(onBottomDialogClick);
                    bottomSheet.findViewById(R.id.tv_duration).setOnClickListener(onBottomDialogClick);
                    bottomSheet.findViewById(R.id.tv_text).setOnClickListener(onBottomDialogClick);
                    bottomSheet.findViewById(R.id.tv_amount_duration).setOnClickListener(onBottomDialogClick);
                    bottomSheet.findViewById(R.id.tv_flowrate_indicator).setOnClickListener(onBottomDialogClick);
                    bottomSheet.findViewById(R.id.tv_cancel).setOnClickListener(onBottomDialogClick);
                    add_step_dialog = new BottomSheetDialog(context);
                    add_step_dialog.setContentView(bottomSheet);
                    // The sheet's container is made transparent, so only the inflated layout's own
                    // background is drawn.
                    ViewGroup parent = (ViewGroup) bottomSheet.getParent();
                    parent.setBackgroundResource(android.R.color.transparent);
                }
                add_step_dialog.show();
                break;


        }
    }

    /**
     * Returns the index of the first entry equal to str, or 0 when none matches. For example, a
     * label not found in the array selects the first brewer.
     */
    private int getCurrentPosition(String str, String[] brewers) {
        int position = 0;
        for (int i = 0; i < brewers.length; i++) {
            if (brewers[i].equals(str)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Returns a picture only when the ImageView's own alpha is 1.0 and it holds a drawable. The
     * cast works because every picture in this class is set with setImageBitmap, which installs a
     * BitmapDrawable.
     */
    private Bitmap getBitmap(ImageView imageView) {
        if (imageView.getAlpha() == ALPHA100) {
            if (imageView.getDrawable() != null) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
                return bitmapDrawable.getBitmap();
            }
        }
        return null;
    }

    /**
     * Repacks the slots first, so brew receives the pictures packed to the front. It returns the
     * imgs list itself, not a copy.
     */
    private List<Bitmap> getSelectedImages() {
        addSelectedImages();
        return imgs;
    }

    /**
     * Reads what the three slots show now, packs the pictures to the front, and recomputes which
     * slots are enabled. Every path that changes a slot's picture ends here.
     */
    private void addSelectedImages() {

        imgs.set(0, getBitmap(imageView_pic1));
        imgs.set(1, getBitmap(imageView_pic2));
        imgs.set(2, getBitmap(imageView_pic3));
        sortImgs();
        setImageViewsAlpha();
    }

    /**
     * Shifts pictures left over empty slots and redraws all three views. Example: [null,B,C]
     * becomes [B,C,null] in the first step, and the second step finds slot 2 filled. A list that
     * is all empty or all full is returned untouched, and the views are not redrawn.
     */
    private void sortImgs() {
        if (imgs.get(0) == null && imgs.get(1) == null && imgs.get(2) == null) return;
        if (imgs.get(0) != null && imgs.get(1) != null && imgs.get(2) != null) return;

        if (imgs.get(0) == null) {
            imgs.set(0, imgs.get(1));
            imgs.set(1, imgs.get(2));
            imgs.set(2, null);
        }
        if (imgs.get(1) == null) {
            imgs.set(1, imgs.get(2));
            imgs.set(2, null);
        }
        imageView_pic1.setImageBitmap(imgs.get(0));
        imageView_pic2.setImageBitmap(imgs.get(1));
        imageView_pic3.setImageBitmap(imgs.get(2));
    }

    /**
     * Slot 1 is always enabled, and slot k+1 is enabled only while slot k holds a picture.
     * Example: [A,null,null] enables slots 1 and 2 and dims slot 3, so pictures can only be added
     * next to existing ones.
     */
    private void setImageViewsAlpha() {
        if (imgs.get(0) != null) {
            layout_pic1.setAlpha(ALPHA100);
            layout_pic2.setAlpha(ALPHA100);
        } else {
            layout_pic1.setAlpha(ALPHA100);
            layout_pic2.setAlpha(ALPHA30);
        }
        if (imgs.get(1) != null) {
            layout_pic2.setAlpha(ALPHA100);
            layout_pic3.setAlpha(ALPHA100);
        } else {
            layout_pic3.setAlpha(ALPHA30);
        }
        if (imgs.get(2) != null) {
            layout_pic3.setAlpha(ALPHA100);
        }
    }


    //check required inputs and the minimum temperature
    public boolean checkDatas() {

        // Fields are checked in form order, and the first empty one produces a toast naming it.
        // The temperature is compared with temp_min in the unit the user typed it in, since
        // temp_min was loaded for that same unit in onCreate.
        String input_alert = getResources().getString(R.string.input_alert);

        if (StringUtil.isNullOrEmpty(editText_coffee.getText().toString())) {
            Toast.makeText(context, String.format(input_alert, "Coffee"), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (StringUtil.isNullOrEmpty(editText_roastery.getText().toString())) {
            Toast.makeText(context, String.format(input_alert, "Roastery"), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (StringUtil.isNullOrEmpty(editText_origin.getText().toString())) {
            Toast.makeText(context, String.format(input_alert, "Origin"), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (StringUtil.isNullOrEmpty(tv_roast_level.getText().toString())) {
            Toast.makeText(context, String.format(input_alert, "Roast level"), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (StringUtil.isNullOrEmpty(tv_brewer.getText().toString())) {
            Toast.makeText(context, String.format(input_alert, "Brewer"), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (StringUtil.isNullOrEmpty(editText_coffee_amount.getText().toString())) {
            Toast.makeText(context, String.format(input_alert, "Coffee amount"), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (StringUtil.isNullOrEmpty(editText_water_amount.getText().toString())) {
            Toast.makeText(context, String.format(input_alert, "Water amount"), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (StringUtil.isNullOrEmpty(tv_serving.getText().toString())) {
            Toast.makeText(context, String.format(input_alert, "Serving"), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (StringUtil.isNullOrEmpty(tv_grind_setting.getText().toString())) {
            Toast.makeText(context, String.format(input_alert, "Grid setting"), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (StringUtil.isNullOrEmpty(editText_temperature.getText().toString())) {
            Toast.makeText(context, String.format(input_alert, "Temperature"), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (Double.parseDouble(editText_temperature.getText().toString()) < temp_min) {
            Toast.makeText(context, "Temperature must be higher than 77" + getString(R.string.unit_fahrenheit) + " or 25" + getString(R.string.unit_celsius), Toast.LENGTH_LONG).show();
            editText_temperature.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Writes each step's position into its index. Showing, editing, dragging, deleting and saving
     * all depend on this match.
     */
    private void setStepsIndex() {
        for (int i = 0; i < steps.size(); i++) {
            Step s = steps.get(i);
            s.setIndex(i);
        }
    }

    /**
     * ADD mode gets a fresh random UUID, while EDIT keeps the existing one so the same record is
     * updated. Amounts in ounces are converted to grams, and Fahrenheit is converted to Celsius,
     * so the brew always stores grams and Celsius.
     */
    private void setBrew() {
        AccountPreference accountPreference = new AccountPreference(AddBrewActivity.this);
        brew.setUserID(accountPreference.getUserId());
        if (currentMode != Mode.EDIT) {//edit mode should keep the old uuid, add mode need to be reset a new uuid
            brew.setUuid(UUID.randomUUID().toString());
        }
        brew.setPublic(switch_public.isChecked());
        brew.setImgs(getSelectedImages());
        brew.setCoffeeName(editText_coffee.getText().toString());
        brew.setRoastery(editText_roastery.getText().toString());
        brew.setOrigin(editText_origin.getText().toString());
        brew.setRoastLevel(roast_level);
        brew.setWebsite(editText_website.getText().toString());
        if(editText_words_from_roastery.getText()!=null) {
            brew.setWordsFromRoastery(editText_words_from_roastery.getText().toString());
        }
        brew.setBrewer(tv_brewer.getText().toString());

        if (SPHelper.getUnitsWeighing(AddBrewActivity.this).equals("Ounce (oz)")) {//check to save unit
            brew.setCoffeeAmount((float)UnitTranslateUtil.ounceToGram(Float.parseFloat((editText_coffee_amount.getText().toString()))));
            brew.setWaterAmount((float)UnitTranslateUtil.ounceToGram(Float.parseFloat(editText_water_amount.getText().toString())));
        } else {
            brew.setCoffeeAmount(Float.parseFloat((editText_coffee_amount.getText().toString())));
            brew.setWaterAmount(Float.parseFloat(editText_water_amount.getText().toString()));
        }

        // The serving text is split on " - ". For example, "2 People - 340 g" gives "2 People",
        // from which the digits 2 are extracted, and "340 g", which is parsed by
        // ServingActivity.getServingWeight. Text without the separator leaves both serving values
        // unchanged.
        String[] s = tv_serving.getText().toString().split(" - ");
        if (s != null && s.length > 1) {
            if (SPHelper.getUnitsWeighing(AddBrewActivity.this).equals("Ounce (oz)")) {//check to save unit
                float weight = ServingActivity.getServingWeight(s[1], unit_weight);
                brew.setServingWeightGram((float)UnitTranslateUtil.ounceToGram((weight)));
            } else {
                brew.setServingWeightGram(ServingActivity.getServingWeight(s[1], unit_weight));
            }
            //3 people
            int people = Integer.parseInt(StringUtil.extractNumbersfromString(s[0]));
            brew.setServingPeople(people);
        }
        // The grinder codes are stored in their English forms, both as the combined grind settings
        // string and as the two separate fields.
        String grind_settings = GrinderHelper.findGrinderEn(this, grinder1) + " " + GrinderHelper.findGrinderSettingEn(this, grinder2);
        brew.setGrindSettings(grind_settings);
        brew.setGrinder1(GrinderHelper.findGrinderEn(this, grinder1));
        brew.setGrinder2(GrinderHelper.findGrinderSettingEn(this, grinder2));

        if (SPHelper.getUnitsTemperature(AddBrewActivity.this).equals("Fahrenheit (°F)")) {//check to save unit
            brew.setTemperature(UnitTranslateUtil.fahrenheitToCelsius(Float.parseFloat(editText_temperature.getText().toString())));
        } else {
            brew.setTemperature(Float.parseFloat(editText_temperature.getText().toString()));
        }
        // The brew is marked as history, and the live steps list is handed over as the step items.
        // The indexes were set by onClick just before this call.
        brew.setHistory(true);
        brew.setStepItems(steps);
    }

    /**
     * Saves to Parse in the background. On success it queries "Brewguide" for the same uuid,
     * rebuilds a Brew from the first row, writes it to Realm, posts a sticky UpdateBrewEvent that
     * later subscribers can still receive, and finishes. On any failure it dismisses the dialog
     * and shows a toast, and the form stays open so the save can be repeated.
     */
    private void updateBrew() {
        loadingDialog.show();
        ParseObject parseObject = brew.createParse(this);
        parseObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.i("測試", "insert success");
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Brewguide");
                    query.whereEqualTo("uuid", brew.getUuid());
                    // This callback implements two done methods. All the handling is in
                    // done(Object, Throwable), and done(List, ParseException) has an empty body.
                    query.findInBackground(new FindCallback() {
                        @Override
                        public void done(Object o, Throwable throwable) {
                            if (throwable == null) {
                                List<ParseObject> list = (ArrayList<ParseObject>) o;
                                ParseObject obj = list.get(0);
                                Brew brewDB = new Brew(obj);
                                brewDB.setHistory(true);
                                //update realm
                                BrewDao brewDao = new BrewDao(realm);
                                brewDao.updateBrew(brewDB);
                                EventBus.getDefault().postSticky(new UpdateBrewEvent(brewDB));
                                loadingDialog.dismiss();
                                finish();
                            } else {
                                loadingDialog.dismiss();
                                Toast.makeText(AddBrewActivity.this, "Update failed", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void done(List list, ParseException e) {

                        }
                    });
                } else {
                    loadingDialog.dismiss();
                    Toast.makeText(AddBrewActivity.this, "Update failed", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Inserts into Realm before uploading, using the objectId read from the ParseObject before it
     * is saved. On success the local record is replaced by the server copy and a sticky
     * AddBrewEvent is posted. On failure only the dialog and a toast react, and the local insert
     * stays in Realm.
     */
    private void uploadBrew() {
        loadingDialog.show();

        brew.setHistory(true);
        ParseObject parseObject = brew.createParse(this);
        brew.setObjectId(parseObject.getObjectId());
        //insert first, update if parse insert is success
        BrewDao brewDao = new BrewDao(realm);
        brewDao.insert(brew);
        //再上傳
        parseObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.i("測試", "insert success");
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Brewguide");
                    query.whereEqualTo("uuid", brew.getUuid());
                    query.findInBackground(new FindCallback() {
                        @Override
                        public void done(Object o, Throwable throwable) {
                            if (throwable == null) {
                                List<ParseObject> list = (ArrayList<ParseObject>) o;
                                ParseObject obj = list.get(0);
                                Brew brewDB = new Brew(obj);
                                brewDB.setHistory(true);
                                //update realm
                                BrewDao brewDao = new BrewDao(realm);
                                brewDao.updateBrew(brewDB);
                                EventBus.getDefault().postSticky(new AddBrewEvent(brewDB));
                                loadingDialog.dismiss();
                                finish();
                            } else {
                                Log.i("測試", "failed throwable:" + throwable.toString());
                                loadingDialog.dismiss();
                                Toast.makeText(AddBrewActivity.this, "Upload failed", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void done(List list, ParseException e) {

                        }
                    });

                } else {
                    Log.i("測試", "insert failed:" + e.toString());
                    loadingDialog.dismiss();
                    Toast.makeText(AddBrewActivity.this, "Upload failed", Toast.LENGTH_SHORT).show();
                }
            }

        });


    }

    /**
     * The camera is the negative button and the album the positive one. The choice is stored in
     * c_todo before getImage, so a permission prompt can resume it.
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddBrewActivity.this);
        builder.setTitle("Pick a picture");
        builder.setNegativeButton(getResources().getString(R.string.open_camera), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                c_todo = TODO.CAMERA;
                getImage(c_todo);
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.open_album), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                c_todo = TODO.ALBUM;
                getImage(c_todo);
            }
        });
        builder.show();
    }

    /**
     * Only index 1, the camera permission, is requested directly. The album path goes through
     * isPermissionGrantedAlbum instead.
     */
    private String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};

    /**
     * The camera opens at once when permission is already granted. Otherwise the permission is
     * requested, and the camera is opened from onRequestPermissionsResult.
     */
    private void getImage(TODO todo) {
        switch (todo) {
            case ALBUM:
                if (isPermissionGrantedAlbum()) {
                    openAlbum();
                }
                break;
            case CAMERA:
                int permissionCheck = ContextCompat.checkSelfPermission(this, permissions[1]);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{permissions[1]}, REQ_PERMISSION);//requestCode隨便都行
                } else {
                    openCamera();
                }
                break;
        }
    }

    /**
     * The requestCode is not checked: a full grant always resumes whatever action c_todo holds. An
     * empty result array means the request was interrupted and is treated as a denial. A
     * permission denied with "don't ask again" leads to a dialog that points to the system
     * settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String denied = getResources().getString(R.string.permission_denied_msg);
        if (grantResults.length > 0) {
            if (PermissionUtil.allPermissionsGranted(grantResults)) {
                switch (c_todo) {
                    case ALBUM:
                        openAlbum();
                        break;
                    case CAMERA:
                        openCamera();
                        break;
                }
            } else {
                if (PermissionUtil.somePermissionForeverDenied(this, permissions)) {
                    DialogHelper.showGoSettingDialog(DialogHelper.Action.SETTING, this, getResources().getString(R.string.permission_request_title), getResources().getString(R.string.permission_request_msg));
                } else {
                    Toast.makeText(this, denied, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(this, denied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs only when some app can handle image capture. The target file is created first, which
     * records its path in current_path. It is then shared through this package's ".fileprovider"
     * authority as EXTRA_OUTPUT, so the camera writes the full photo there. If the file cannot be
     * created, nothing is launched.
     */
    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e("", ex.toString());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQ_CAMERA);
            }
        }
    }

    /**
     * Builds a name prefix from the capture time. File.createTempFile adds its own unique part, so
     * two photos taken in the same second still get different files. They go in the app's own
     * external pictures directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Keep the path to read the photo when the camera returns
        current_path = image.getAbsolutePath();
        return image;
    }

    /**
     * Asks any content picker for an image. The reply arrives in onActivityResult under 105.
     */
    private void openAlbum() {
        Intent intent;

        intent = new Intent(Intent.ACTION_GET_CONTENT);
        // if you want to image only, use this line
        intent.setType("image/*");
        // pass the constant to compare it with the returned requestCode
        startActivityForResult(intent, 105);

    }


    /**
     * A null path only shows a toast, and the slot stays unchanged. A file that cannot be decoded
     * clears the slot before repacking, so a failed pick never leaves an old picture in a slot
     * marked as chosen.
     */
    private void displayImage(String imagePath) {
        if (imagePath != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            if (bitmap != null) {
                current_imageView.setImageBitmap(BitmapUtil.getRoundedCornerBitmap(bitmap, DisplayUtil.dip2px(this, 10)));
            } else {
                current_imageView.setImageDrawable(null);
                Toast.makeText(this, "failed to get picture", Toast.LENGTH_SHORT).show();
            }
            addSelectedImages();
        } else {
            Toast.makeText(this, "failed to get image", Toast.LENGTH_SHORT).show();
        }
    }
}
