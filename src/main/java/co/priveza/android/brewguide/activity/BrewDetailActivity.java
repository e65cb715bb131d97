/*
 * Shows one brew recipe in full and offers the actions a user can take on it. The brew comes
 * either from the local Realm store, looked up by the "uuid" extra, or as a serialized
 * "scaned_brew" extra, and a missing brew ends the screen at once. setView fills the header,
 * amounts, serving, grind, temperature, photo pager and step list from the shared brew field, and
 * runs again with reset set when an UpdateBrewEvent replaces that brew. The toolbar's bookmark
 * toggles a flag in Realm, and its settings sheet copies, shares, shows a QR code for, edits or
 * deletes the brew, with copy and delete saving to Parse in the background and then updating
 * Realm. The realm opened in iniData stays open until onDestroy, so background callbacks check it
 * before they write.
 */
package co.priveza.android.brewguide.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.adapter.ImageAdapter;
import co.priveza.android.brewguide.adapter.StepAdapter;
import co.priveza.android.brewguide.base.BasicActivity;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.dao.BrewguideUserDao;
import co.priveza.android.brewguide.dialog.LoadingDialog;
import co.priveza.android.brewguide.dialog.QrCodeDialog;
import co.priveza.android.brewguide.event.AddBrewEvent;
import co.priveza.android.brewguide.event.MarkBrewEvent;
import co.priveza.android.brewguide.event.SyncBrewsEvent;
import co.priveza.android.brewguide.event.UpdateBrewEvent;
import co.priveza.android.brewguide.model.AccountPreference;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.model.Step;
import co.priveza.android.brewguide.object.RecyclerViewColorDivider;
import co.priveza.android.brewguide.util.AnimationUtil;
import co.priveza.android.brewguide.util.GrinderHelper;
import co.priveza.android.brewguide.util.NetWorkUtil;
import co.priveza.android.brewguide.util.RealmUtil;
import co.priveza.android.brewguide.util.RoastLevelHelper;
import co.priveza.android.brewguide.util.SPHelper;
import co.priveza.android.brewguide.util.StringUtil;
import co.priveza.android.brewguide.util.UnitTranslateUtil;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BrewDetailActivity extends BasicActivity implements View.OnClickListener, Toolbar.OnMenuItemClickListener {

    /**
     * The verified badge and the private badge; showVerifiedIcon and showPrivateIcon decide
     * whether each is visible.
     */
    private ImageView imageView_verified, imageView_private_on;
    private TextView tv_id, tv_coffee_name, tv_roastery, tv_origin, tv_roast_level, tv_website, tv_words_from_roastery, tv_brewer,
            tv_coffee_amount, tv_water_amount, tv_serving, tv_grind_setting,
            tv_temperature;
    private ViewPager viewPager;
    private LinearLayout layout_indicator, layout_about;
    private RecyclerView recyclerView;
    private AccountPreference accountPreference;
    private LoadingDialog loadingDialog;
    private BottomSheetDialog dialog;
    private QrCodeDialog qrCodeDialog;

    /**
     * Unit labels chosen once in iniData from the user's settings; iniView copies them into the
     * unit captions next to the values.
     */
    private String unit_temp, unit_weight;

    private StepAdapter stepAdapter;
    /**
     * The list the StepAdapter draws from. setView fills it from the brew, and clears it first on
     * a reset, so steps are never listed twice.
     */
    private List<Step> steps = new ArrayList<>();

    /**
     * The brew on screen. iniData sets it, an UpdateBrewEvent replaces it, and nearly every method
     * reads it, so it must be non-null once iniView has run.
     */
    private Brew brew;
    /**
     * Opened in iniData and closed in onDestroy. Background Parse callbacks can run after that, so
     * they test isClosed before using it.
     */
    private Realm realm;

    /**
     * Runs on the main thread because it touches views. Passing reset=true tells setView to clear
     * the dots and steps left from the previous brew before drawing the new one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateBrewEvent(UpdateBrewEvent event) {
        brew = event.getBrew();
        setView(true);
    }

    /**
     * Sends the link as plain text through the system chooser, which has an empty title, so the
     * user picks any app that accepts shared text.
     */
    public void shareReview(String link) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, link);
        sendIntent.setType("text/plain");

        startActivity(Intent.createChooser(sendIntent, ""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_brew_detail);
        // Registered before iniData, so an UpdateBrewEvent can reach this screen from the start;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);
        accountPreference = new AccountPreference(this);
        iniData();
    }

    @Override
    protected void onDestroy() {
        // Dismissed rather than dropped: a copy or delete still under way dismisses it again when
        // the server answers.
        loadingDialog.dismiss();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        // Closed last. Any copy or delete callback that arrives later finds the realm closed and
        // skips its local write.
        RealmUtil.closeRealm(realm);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_book_mark_menu, menu);

        // Shows the filled bookmark icon when the brew is already marked. onMenuItemClick flips
        // the icon from then on.
        if (brew.isBookMark())
            menu.findItem(R.id.action_mark_brew).setIcon(R.mipmap.icon_bookmark);

        // Hides the bookmark for a scanned brew, one opened without a uuid, since that brew has no
        // local row whose flag could be toggled.
        if (StringUtil.isNullOrEmpty(getIntent().getStringExtra("uuid")))
            menu.findItem(R.id.action_mark_brew).setVisible(false);

        return true;
    }

    /**
     * Loads the brew and the unit labels, then builds the views. The loading dialog is created
     * before the null check, so onDestroy can dismiss it even when the screen closes at once.
     */
    private void iniData() {

        realm = RealmUtil.getRealm();
        String uuid = getIntent().getStringExtra("uuid");
        // A uuid means the brew is stored locally; without one the brew arrives serialized in the
        // intent, for example after a scan.
        if (!StringUtil.isNullOrEmpty(uuid)) {
            brew = new BrewDao(realm).getBrew(uuid);
        } else {
            brew = (Brew) getIntent().getSerializableExtra("scaned_brew");
        }

        //設定單位
        if (SPHelper.getUnitsTemperature(this).equals("Celsius (\u00b0C)"))
            unit_temp = getResources().getString(R.string.unit_celsius);
        else
            unit_temp = getResources().getString(R.string.unit_fahrenheit);

        // Any weighing setting other than the gram entry counts as ounces, just as any temperature
        // setting other than Celsius counts as Fahrenheit.
        if (SPHelper.getUnitsWeighing(this).equals("Gram (g)"))
            unit_weight = getResources().getString(R.string.unit_g);
        else
            unit_weight = getResources().getString(R.string.unit_oz);

        loadingDialog = new LoadingDialog(this);


        // With no brew there is nothing to show. The user gets a message, a SyncBrewsEvent is
        // posted so listeners can refresh their brew data, and the screen closes before iniView
        // could read the null brew.
        if (brew == null) {
            Toast.makeText(this, getResources().getString(R.string.brewguide_null_err_msg), Toast.LENGTH_SHORT).show();
            EventBus.getDefault().post(new SyncBrewsEvent());
            finish();
        } else {
            iniView();
        }
    }

    /**
     * Sets the toolbar as the action bar with an empty system title, so the custom tv_title shows
     * the app name instead. The back button and the left "search" text both lead to goBack through
     * onClick.
     */
    private void setTitle() {
        //搜尋bar設定
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        toolbar.setOnMenuItemClickListener(this);

        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getResources().getText(R.string.app_name));

        TextView tv_left = findViewById(R.id.tv_left);
        tv_left.setText(getResources().getText(R.string.search));
        tv_left.setVisibility(View.VISIBLE);
        tv_left.setOnClickListener(this);

        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    /**
     * Binds the views and draws the brew once with reset=false. That call also creates the
     * StepAdapter, which a later reset call needs.
     */
    private void iniView() {

        setTitle();

        imageView_verified = findViewById(R.id.imageView_verified);
        imageView_private_on = findViewById(R.id.imageView_private_on);
        tv_coffee_name = findViewById(R.id.tv_coffee_name);
        tv_roastery = findViewById(R.id.tv_roastery);
        viewPager = findViewById(R.id.viewPager);
        layout_indicator = findViewById(R.id.layout_indicator);
        layout_about = findViewById(R.id.layout_about);
        tv_origin = findViewById(R.id.tv_origin);
        tv_roast_level = findViewById(R.id.tv_roast_level);
        tv_website = findViewById(R.id.tv_website);
        tv_words_from_roastery = findViewById(R.id.tv_words_from_roastery);
        tv_brewer = findViewById(R.id.tv_brewer);
        tv_coffee_amount = findViewById(R.id.tv_coffee_amount);
        tv_water_amount = findViewById(R.id.tv_water_amount);
        tv_serving = findViewById(R.id.tv_serving);
        tv_grind_setting = findViewById(R.id.tv_grind_setting);
        tv_temperature = findViewById(R.id.tv_temperature);

        findViewById(R.id.imageView_expand).setOnClickListener(this);
        findViewById(R.id.tv_connect).setOnClickListener(this);

        recyclerView = findViewById(R.id.recyclerView);

        setView(false);

        //weight, temperature unit
        if (SPHelper.getUnitsWeighing(this).equals("Ounce (oz)")) {
            ((TextView) findViewById(R.id.tv_unit_coffee)).setText(unit_weight);
            ((TextView) findViewById(R.id.tv_unit_water)).setText(unit_weight);
        }
        // Only the ounce and Fahrenheit cases replace the captions, so in the other case the
        // layout's own caption text stays.
        if (SPHelper.getUnitsTemperature(this).equals("Fahrenheit (\u00b0F)")) {
            ((TextView) findViewById(R.id.tv_unit_temp)).setText(unit_temp);
        }
    }

    /**
     * Compares the brewer name with each localized brewer string in turn and sets the matching
     * icon. A name that matches none leaves the image as it was.
     */
    private void setBrewerIcon(ImageView imageView) {
        if (brew.getBrewer().equals(getResources().getString(R.string.brewer_aeropress)))
            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_aeropress, null));
        else if (brew.getBrewer().equals(getResources().getString(R.string.brewer_bee_house)))
            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_bee_house, null));
        else if (brew.getBrewer().equals(getResources().getString(R.string.brewer_blue_bottle)))
            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_blue_bottle, null));
        else if (brew.getBrewer().equals(getResources().getString(R.string.brewer_bonmac)))
            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_bonmac, null));
        else if (brew.getBrewer().equals(getResources().getString(R.string.brewer_c70)))
            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_c70, null));
        else if (brew.getBrewer().equals(getResources().getString(R.string.brewer_chemex)))
            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_chemex, null));
        else if (brew.getBrewer().equals(getResources().getString(R.string.brewer_french_press)))
            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_frenchpress, null));
        else if (brew.getBrewer().equals(getResources().getString(R.string.brewer_kalita)))
            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_kalita, null));
        else if (brew.getBrewer().equals(getResources().getString(R.string.brewer_kalita_wave)))
            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_kalitawave, null));
        else if (brew.getBrewer().equals(getResources().getString(R.string.brewer_kono)))
            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_kono, null));
        else if (brew.getBrewer().equals(getResources().getString(R.string.brewer_mellita)))
            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_melita, null));
        else if (brew.getBrewer().equals(getResources().getString(R.string.brewer_v60)))
            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_v60, null));
        else if (brew.getBrewer().equals(getResources().getString(R.string.brewer_gaiwan)))
            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_gaiwan, null));
        else if (brew.getBrewer().equals(getResources().getString(R.string.brewer_kyusu)))
            imageView.setImageDrawable(getResources().getDrawable(R.mipmap.icon_brewingtool_kyusu, null));
    }

    /**
     * Shows the badge only when the brew's author id has a row in the local BrewguideUser table;
     * otherwise the badge is removed from layout.
     */
    private void showVerifiedIcon() {
        if (new BrewguideUserDao(realm).isExsistByUserId(brew.getUserID()))
            imageView_verified.setVisibility(View.VISIBLE);
        else
            imageView_verified.setVisibility(View.GONE);
    }

    /**
     * Acts only for creator accounts and shows the lock badge on non-public brews. For other
     * accounts the badge keeps its layout visibility.
     */
    private void showPrivateIcon() {
        if (accountPreference.isBrewGuideCreator()) {
            if (brew.isPublic())
                imageView_private_on.setVisibility(View.GONE);
            else
                imageView_private_on.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws every part of the brew. reset is false on the first call and true when an event swaps
     * the brew. It must not be true on the first call, because stepAdapter is still null then.
     */
    private void setView(boolean reset) {

        if (reset) {
            layout_indicator.removeAllViews();

            // The removed range is taken from steps.size() before the list is cleared; clearing
            // first would report zero removed items.
            stepAdapter.notifyItemRangeRemoved(0, steps.size());
            steps.clear();
        }

        //verified icon
        showVerifiedIcon();

        //private icon
        showPrivateIcon();

        //Brewer
        setBrewerIcon(findViewById(R.id.imageView_brewer));

        tv_coffee_name.setText(brew.getCoffeeName());
        tv_roastery.setText(brew.getRoastery());
        tv_origin.setText(brew.getOrigin());
        //roast level
        String roastLevel = brew.getRoastLevel();
        // Keeps only the part after the first dot, so a stored value such as "x.Medium" becomes
        // "Medium" before the lookup.
        if (roastLevel.contains("."))
            roastLevel = roastLevel.split("\\.")[1];
        tv_roast_level.setText(RoastLevelHelper.findRoastLevel(this, roastLevel));
        tv_website.setText(brew.getWebsite());
        tv_website.setOnClickListener(this);
        tv_words_from_roastery.setText(brew.getWordsFromRoastery());
        tv_brewer.setText(brew.getBrewer());

        // Amounts are stored in grams and converted only for display, so the stored brew never
        // changes.
        if (SPHelper.getUnitsWeighing(this).equals("Ounce (oz)")) {
            tv_coffee_amount.setText(String.valueOf(UnitTranslateUtil.gramToOunce(brew.getCoffeeAmount())));
            tv_water_amount.setText(String.valueOf(UnitTranslateUtil.gramToOunce(brew.getWaterAmount())));
        } else {
            tv_coffee_amount.setText(String.valueOf(brew.getCoffeeAmount()));
            tv_water_amount.setText(String.valueOf(brew.getWaterAmount()));
        }

        // -9999 marks an unset serving. Both the count and the weight must be set, or the serving
        // text stays as it was.
        if ((brew.getServingPeople() != -9999) && (brew.getServingWeightGram() != -9999)) {
            Float servingWeight = brew.getServingWeightGram();
            String people = "";
            String weight = "";

            // Counts of 1 or less take the singular string, so 1 gives "1 " plus the person string
            // and 3 gives "3 " plus the persons string.
            if (brew.getServingPeople() <= 1)
                people = brew.getServingPeople() + " " + getResources().getString(R.string.person);
            else
                people = brew.getServingPeople() + " " + getResources().getString(R.string.persons);

            if (SPHelper.getUnitsWeighing(this).equals("Ounce (oz)"))
                weight = UnitTranslateUtil.gramToOunce(servingWeight) + " " + getResources().getString(R.string.unit_oz);
            else
                weight = servingWeight + " " + getResources().getString(R.string.unit_g);

            tv_serving.setText(people + " - " + weight);
        }


        String grinder1 = "";
        String grinder2 = "";
        if (!StringUtil.isNullOrEmpty(brew.getGrinder1()))
            grinder1 = brew.getGrinder1();
        if (!StringUtil.isNullOrEmpty(brew.getGrinder2()))
            grinder2 = brew.getGrinder2();
        // The grind text is written only when both parts are present. The grinder name is looked
        // up from grinder1 and the setting from grinder2.
        if (!StringUtil.isNullOrEmpty(grinder1) && !StringUtil.isNullOrEmpty(grinder2)) {
            //Grinder2
            if (grinder2.contains(","))
                grinder2 = grinder2.replace(",", "/");

            String grinder1_name = GrinderHelper.findGrinder(this, grinder1);
            String grinder1_num = GrinderHelper.findGrinderSetting(this, grinder2);

            tv_grind_setting.setText(grinder1_name + " " + grinder1_num);

        }

        // The temperature is stored in Celsius and converted only when the setting asks for
        // Fahrenheit.
        if (SPHelper.getUnitsTemperature(this).equals("Fahrenheit (\u00b0F)"))
            tv_temperature.setText(String.valueOf(UnitTranslateUtil.celsiusToFahrenheit(brew.getTemperature())));
        else
            tv_temperature.setText(String.valueOf(brew.getTemperature()));

        // Runs before the step list is rebuilt; it adds the page dots that the reset branch above
        // cleared.
        setViewPager(reset);

        // A new adapter and layout manager are made on every call. They share the same steps list,
        // which is refilled below.
        stepAdapter = new StepAdapter(this, steps, false, false);
        recyclerView.setAdapter(stepAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Added once; a redraw for an updated brew keeps the divider it has.
        if (recyclerView.getItemDecorationCount() == 0)
            recyclerView.addItemDecoration(new RecyclerViewColorDivider(this, getResources(), R.color.colorSeparateLine,
                    1, 10, 0, 0, 0,
                    1));

        // Copies each step into the shared list, then refreshes the whole adapter once instead of
        // once per step.
        if (brew.getStepItems() != null && brew.getStepItems().size() > 0) {
            for (Step step : brew.getStepItems()) {
                showStep(step);
            }
            stepAdapter.notifyDataSetChanged();
        }

        // Only a brew saved to the server has an objectId. Without one the id view becomes
        // INVISIBLE rather than GONE, so it still takes its space.
        if (!StringUtil.isNullOrEmpty(brew.getObjectId()))
            ((TextView) findViewById(R.id.tv_id)).setText("#" + brew.getObjectId());
        else
            findViewById(R.id.tv_id).setVisibility(View.INVISIBLE);
    }

    /**
     * Only appends to the shared list. setView calls notifyDataSetChanged once after all steps are
     * in.
     */
    private void showStep(Step item) {
        steps.add(item);
    }

    /**
     * Fills the photo pager and its dots. With a network it loads up to three photo URLs with
     * Picasso; offline it uses the images stored with the brew.
     */
    private void setViewPager(boolean reset) {

        if (NetWorkUtil.isNetworkAvailable(this)) {

            List<String> imgs_url = new ArrayList<>();
            imgs_url.add(brew.getPhoto1Url());
            imgs_url.add(brew.getPhoto2Url());
            imgs_url.add(brew.getPhoto3Url());
            List<ImageView> imageViews = new ArrayList<>();

            // Each non-empty URL gets one dot and one page, added in the same order, so the page
            // at position n matches the dot at child index n.
            for (int i = 0; i < imgs_url.size(); i++) {
                if (!StringUtil.isNullOrEmpty(imgs_url.get(i))) {
                    TextView tv = new TextView(this);
                    tv.setTextSize(8);
                    tv.setText(" ● ");
                    // The dot for the first photo slot starts active; each other dot starts in the
                    // default color.
                    if (i == 0)
                        tv.setTextColor(getResources().getColor(R.color.dot_active, null));
                    else
                        tv.setTextColor(getResources().getColor(R.color.dot_default, null));
                    layout_indicator.addView(tv);

                    ImageView imageView = new ImageView(this);
                    // Each photo is cropped to a 1000 by 1000 square, matching the square pager
                    // set below, and the app icon shows while it loads.
                    Picasso.get().load(imgs_url.get(i)).centerCrop().resize(1000, 1000).placeholder(R.mipmap.app_icon).into(imageView);
                    imageViews.add(imageView);
                }
            }
            viewPager.setAdapter(new ImageAdapter(imageViews));


        } else {
            // Offline, each non-null stored image gets a dot, and the full stored list goes to the
            // adapter.
            if (brew.getImgs() != null && brew.getImgs().size() > 0) {

                for (int i = 0; i < brew.getImgs().size(); i++) {
                    if (brew.getImgs().get(i) != null) {
                        TextView tv = new TextView(this);
                        tv.setTextSize(8);
                        tv.setText(" ● ");
                        if (i == 0)
                            tv.setTextColor(getResources().getColor(R.color.dot_active, null));
                        else
                            tv.setTextColor(getResources().getColor(R.color.dot_default, null));
                        layout_indicator.addView(tv);
                    }
                }

                viewPager.setAdapter(new ImageAdapter(this, brew.getImgs()));
            }
        }

        // Zero or one dot gives no paging to show, so the indicator is hidden.
        if (layout_indicator.getChildCount() <= 1)
            layout_indicator.setVisibility(View.GONE);
        else
            layout_indicator.setVisibility(View.VISIBLE);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                for (int i = 0; i < layout_indicator.getChildCount(); i++) {
                    ((TextView) layout_indicator.getChildAt(i)).setTextColor(getResources().getColor(R.color.dot_default, null));
                }


                ((TextView) layout_indicator.getChildAt(position)).setTextColor(getResources().getColor(R.color.dot_active, null));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Sets the height only on the first draw, after layout has run, so the pager becomes as
        // tall as the screen is wide; a reset keeps that height.
        if (!reset) {
            //設定vp高度為螢幕寬度
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
                    lp.height = screen_w;
                    viewPager.setLayoutParams(lp);
                }
            });
        }
    }

    /**
     * Handles the two toolbar actions. The settings sheet is built once and reused; the bookmark
     * toggles the stored flag.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings://更多功能選單

                // The sheet is built on the first tap only, so the edit and delete rules below are
                // applied once, for the brew shown at that time.
                if (dialog == null) {
                    final View view = LayoutInflater.from(this).inflate(R.layout.dialog_bottom_settings, null);
                    view.findViewById(R.id.tv_copy_link).setOnClickListener(onBottomDialogClick);
                    view.findViewById(R.id.tv_copy_brewguide).setOnClickListener(onBottomDialogClick);
                    view.findViewById(R.id.tv_qr_code).setOnClickListener(onBottomDialogClick);
                    view.findViewById(R.id.tv_share).setOnClickListener(onBottomDialogClick);
                    view.findViewById(R.id.tv_edit).setOnClickListener(onBottomDialogClick);
                    view.findViewById(R.id.tv_delete).setOnClickListener(onBottomDialogClick);
                    view.findViewById(R.id.tv_cancel).setOnClickListener(onBottomDialogClick);

                    dialog = new BottomSheetDialog(this);
                    dialog.setContentView(view);

                    ((ViewGroup) view.getParent()).setBackgroundResource(android.R.color.transparent);

                    // Edit and delete are offered only to the brew's author.
                    if (!brew.getUserID().equals(accountPreference.getUserId())) {
                        view.findViewById(R.id.tv_edit).setVisibility(View.GONE);
                        view.findViewById(R.id.tv_delete).setVisibility(View.GONE);
                    }

                    // A scanned brew has no local row, so it cannot be edited or deleted here
                    // either.
                    if (StringUtil.isNullOrEmpty(getIntent().getStringExtra("uuid"))) {
                        view.findViewById(R.id.tv_edit).setVisibility(View.GONE);
                        view.findViewById(R.id.tv_delete).setVisibility(View.GONE);
                    }
                }

                dialog.show();
                break;

            case R.id.action_mark_brew://書籤功能

                // The icon is set from the value before the toggle. A marked brew goes back to the
                // default icon, and an unmarked one gets the filled icon.
                if (brew.isBookMark())
                    item.setIcon(R.mipmap.icon_bookmark_default);
                else
                    item.setIcon(R.mipmap.icon_bookmark);

                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // Flips the flag, writes the brew back to Realm, and posts the new state
                        // inside the same transaction, so listeners get the value just stored.
                        brew.setBookMark(!brew.isBookMark());
                        realm.copyToRealmOrUpdate(brew);

                        EventBus.getDefault().post(new MarkBrewEvent(brew, brew.isBookMark()));
                    }
                });
                break;
        }

        return true;
    }

    /**
     * Handles the rows of the settings sheet. Every case that reaches the end closes the sheet;
     * the early return for a brew without a link leaves the sheet open.
     */
    private View.OnClickListener onBottomDialogClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A brew whose upload failed has no objectId yet, so it has no link to copy, show or share.
            if (StringUtil.isNullOrEmpty(brew.getObjectId())
                    && (v.getId() == R.id.tv_copy_link || v.getId() == R.id.tv_qr_code || v.getId() == R.id.tv_share)) {
                Toast.makeText(BrewDetailActivity.this, "Not uploaded yet, so the brew has no link.", Toast.LENGTH_SHORT).show();
                return;
            }
            switch (v.getId()) {

                case R.id.tv_copy_link:
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // The brew's link is built by putting its objectId into a fixed URL pattern.
                    ClipData clipData = ClipData.newPlainText("qrCode", String.format("https://recipes.example/%s", brew.getObjectId()));
                    clipboardManager.setPrimaryClip(clipData);
                    Toast.makeText(BrewDetailActivity.this, "Copied!", Toast.LENGTH_SHORT).show();
                    break;

                // Asks for a new coffee name, starting with the current one. An empty name only
                // shows a toast, and the alert closes anyway, so the user must open it again.
                case R.id.tv_copy_brewguide:
                    final View view = LayoutInflater.from(BrewDetailActivity.this).inflate(R.layout.dialog_service_mode, null);
                    final EditText etNewCoffeeName = view.findViewById(R.id.editText);
                    etNewCoffeeName.setText(brew.getCoffeeName());

                    AlertDialog.Builder builder = new AlertDialog.Builder(BrewDetailActivity.this);
                    builder.setView(view);
                    builder.setTitle("New Coffee Name:");
                    builder.setNegativeButton(getResources().getString(R.string.cancel), null);
                    builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (StringUtil.isNullOrEmpty(etNewCoffeeName.getText().toString())) {
                                Toast.makeText(BrewDetailActivity.this, "Please input new coffee name first.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            copyBrewguide(etNewCoffeeName.getText().toString());
                        }
                    });
                    builder.show();

                    break;

                case R.id.tv_delete:
                    AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(BrewDetailActivity.this);
                    deleteBuilder.setMessage(getResources().getString(R.string.delete_brew_msg));
                    deleteBuilder.setNegativeButton(getResources().getString(R.string.cancel), null);
                    deleteBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteBrewguide();
                        }
                    });
                    deleteBuilder.show();
                    break;

                case R.id.tv_edit:
                    // Opens the add screen in edit mode for this brew's uuid. Changes made there
                    // are expected to come back through an UpdateBrewEvent.
                    Intent intent = new Intent(BrewDetailActivity.this, AddBrewActivity.class);
                    intent.putExtra("mode", AddBrewActivity.Mode.EDIT.toString());
                    intent.putExtra("uuid", brew.getUuid());
                    startActivity(intent);
                    break;

                case R.id.tv_qr_code:

                    // The QR dialog is built on the first tap and reused, so its link, name and
                    // roastery stay those of the brew shown at that time.
                    if (qrCodeDialog == null) {
                        String link = String.format(getString(R.string.brew_qrcode_url), brew.getObjectId());

                        qrCodeDialog = new QrCodeDialog(BrewDetailActivity.this, link, brew.getCoffeeName(), brew.getRoastery());
                        qrCodeDialog.getWindow().setWindowAnimations(R.style.QrCodeDialog);
                    }

                    qrCodeDialog.show();

                    break;

                case R.id.tv_share:
                    String url = String.format("https://recipes.example/%s", brew.getObjectId());
                    shareReview(url);
                    break;
            }

            dialog.dismiss();
        }
    };

    /**
     * -1 means the full height of the about section is not known yet. The first tap on the expand
     * arrow records it.
     */
    private int layout_about_h = -1;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
            case R.id.tv_left:
                goBack();
                break;

            case R.id.imageView_expand:
                // Taken on the first tap, when the section is still fully open, so it holds the
                // open height that later taps animate to and from.
                if (layout_about_h == -1) {
                    layout_about_h = layout_about.getHeight();
                }

                // Below the full height counts as collapsed. The section then opens to the full
                // height and the arrow turns from -90 to 0 degrees; otherwise it closes to 0 and
                // the arrow turns back.
                if (layout_about.getHeight() < layout_about_h) {
                    AnimationUtil.doValueRotate(this, view, -90.0F, 0.0F);
                    AnimationUtil.doValueScale(this, layout_about, 0, layout_about_h);
                } else {
                    AnimationUtil.doValueRotate(this, view, 0.0F, -90.0F);
                    AnimationUtil.doValueScale(this, layout_about, layout_about_h, 0);
                }
                break;

            case R.id.tv_connect:
                showConnectDialog();
                break;

            case R.id.tv_website:
                if (!TextUtils.isEmpty(tv_website.getText())) {
                    String url = tv_website.getText().toString();
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Starting the browser can fail, for example when no app handles the link. The
                    // error is only printed and the screen stays.
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Asks for confirmation before opening the upload screen. It passes the uuid for a stored
     * brew, or the serialized brew for a scanned one, matching how this screen received it.
     */
    private void showConnectDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(BrewDetailActivity.this);
        builder.setMessage(getResources().getString(R.string.upload_double_check_msg));
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(BrewDetailActivity.this, BrewguideUploadActivity.class);
                String uuid = getIntent().getStringExtra("uuid");

                if (!StringUtil.isNullOrEmpty(uuid)) {
                    intent.putExtra("uuid", brew.getUuid());
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("scaned_brew", brew);
                    intent.putExtras(bundle);
                }
                startActivity(intent);
            }
        });
        builder.show();
    }

    /**
     * Deletes the brew on the server by saving it with its deleted flag set, then removes the
     * local row and closes the screen. Without a network it only shows a message.
     */
    private void deleteBrewguide() {

        if (!NetWorkUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, getResources().getString(R.string.network_state_err), Toast.LENGTH_SHORT).show();
            return;
        }

        loadingDialog.show();

        final ParseQuery query = ParseQuery.getQuery("Brewguide");
        query.whereEqualTo("uuid", brew.getUuid());
        // Looks up the server row by uuid. The result itself is not read; a lookup without error
        // is enough to go on to the save.
        query.findInBackground(new FindCallback() {
            @Override
            public void done(Object result, Throwable throwable) {

                if (throwable == null) {

                    //將brew's isDeleted設為true
                    brew.setDeleted(true);
                    brew.createParse(BrewDetailActivity.this).saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {

                            if (e == null) {

                                // A screen closed meanwhile has closed its realm; the next sync
                                // removes the row, which the server no longer lists.
                                if (!realm.isClosed()) {
                                    new BrewDao(realm).deleteBrew(brew.getUuid());
                                }

                                loadingDialog.dismiss();
                                Toast.makeText(BrewDetailActivity.this, "Delete success", Toast.LENGTH_SHORT).show();

                                finish();
                            } else {

                                // On a failed save the screen stays open and shows the server's
                                // message.
                                loadingDialog.dismiss();
                                Toast.makeText(BrewDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();

                            }
                        }
                    });

                } else {
                    loadingDialog.dismiss();
                    Toast.makeText(BrewDetailActivity.this, "Delete failed", Toast.LENGTH_SHORT).show();
                }
            }

            // This second callback only dismisses the loading dialog.
            @Override
            public void done(List list, ParseException e) {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Makes a renamed copy of the current brew. The copy is written to Realm before the server
     * save starts, and removed again if the save fails. The objectId is read from the new
     * ParseObject before it has been saved.
     */
    private void copyBrewguide(String newCoffeeName) {

        loadingDialog.show();
        // The copy keeps the brew's details and gets the new name; insert stores it under the
        // copy's own uuid, which the queries below use.
        final Brew newBrew = Brew.copyBrew(brew, this);
        newBrew.setCoffeeName(newCoffeeName);

        ParseObject insertobject = newBrew.createParse(BrewDetailActivity.this);
        newBrew.setObjectId(insertobject.getObjectId());

        //本地端新增
        new BrewDao(realm).insert(newBrew);

        //伺服器端新增
        insertobject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.i("測試", "insert success");

                    //處理使用者端回傳資訊
                    final ParseQuery query = ParseQuery.getQuery("Brewguide");
                    query.whereEqualTo("uuid", newBrew.getUuid());
                    query.findInBackground(new FindCallback() {
                        @Override
                        public void done(Object objects, Throwable throwable) {
                            if (throwable == null) {
                                // Reads the first row the query returns and marks it as history
                                // before writing it back to Realm.
                                final Brew savedCopy = new Brew(((ArrayList<ParseObject>) objects).get(0));
                                savedCopy.setHistory(true);

                                if (!realm.isClosed()) {
                                    new BrewDao(realm).updateBrew(savedCopy);
                                }

                                // Posted sticky, so a subscriber that registers later still
                                // receives the new brew.
                                EventBus.getDefault().postSticky(new AddBrewEvent(savedCopy));

                                loadingDialog.dismiss();

                                finish();

                            } else {
                                Log.i("測試", "failed throwable:" + throwable.toString());
                                loadingDialog.dismiss();
                                Toast.makeText(BrewDetailActivity.this, "Copy failed", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void done(List list, ParseException e) {

                        }
                    });
                } else {
                    Log.i("測試", "insert failed:" + e.toString());
                    // The local copy made above goes too, so no copy stays that the server lacks.
                    if (!realm.isClosed()) {
                        new BrewDao(realm).deleteBrew(newBrew.getUuid());
                    }
                    loadingDialog.dismiss();
                    Toast.makeText(BrewDetailActivity.this, "Copy failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * A showing QR dialog is closed first; only when none is showing does back close the screen.
     */
    private void goBack() {
        if (qrCodeDialog != null && qrCodeDialog.isShowing())
            qrCodeDialog.dismiss();
        else
            finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Every key, back included, returns false. The back key is handled by goBack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        }

        return false;
    }
}
