/*
 * Shows roast levels in two sections, Common and Advanced, each built from a string array, and
 * lets the user pick one entry and return it to the caller. iniData builds the rows and calls
 * setDefault, which preselects an entry from the "lvl" Intent extra or the first Common entry.
 * iniView then hands the same list to RoastingLevelAdapter. Clicks from the adapter move the
 * single selected flag and update selectedRoastingLvl, and any back action puts that string into
 * the "lvl" result extra with RESULT_OK.
 */
package co.priveza.android.brewguide.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.adapter.RoastingLevelAdapter;
import co.priveza.android.brewguide.base.BasicActivity;
import co.priveza.android.brewguide.base.OnContentClickedListener;
import co.priveza.android.brewguide.util.RoastLevelHelper;
import co.priveza.android.brewguide.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class RoastingLevelActivity extends BasicActivity implements View.OnClickListener,
    OnContentClickedListener {

    private RoastingLevelAdapter roastingLevelAdapter;
    /**
     * Flat row list in display order: the Common title, its items, the Advanced title, then its
     * items. Positions reported by the adapter index into it directly.
     */
    private List<RoastingLvl> datas;

    /**
     * Result string of the form lvlType.name. It stays null if the "lvl" extra matches no item and
     * nothing is clicked.
     */
    private String selectedRoastingLvl;

    /**
     * One row of the list, either a section title or a selectable level, told apart by item_type;
     * titles carry an empty lvl_type.
     */
    public class RoastingLvl {

        public static final String LVL_TYPE_COMMON = "Common";
        public static final String LVL_TYPE_ADVANCED = "Advanced";
        /**
         * Joins the section type and the level name in the stored form, and is the split point
         * when the "lvl" extra is parsed.
         */
        public static final String SEPERATE_LVL = ".";

        private boolean isSelected = false;
        private int item_type; // [1]item, [0]title
        private String lvl_type;
        private String name;

        public RoastingLvl(int item_type, String lvl_type, String name) {
            this.item_type = item_type;
            this.lvl_type = lvl_type;
            this.name = name;
        }

        public int getItemType() {
            return item_type;
        }

        public void setItemType(int item_type) {
            this.item_type = item_type;
        }

        public String getLvlType() {
            return lvl_type;
        }

        public void setLvlType(String lvl_type) {
            this.lvl_type = lvl_type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roasting_level);
        iniData();
        setTitle();
        iniView();
    }

    private void iniData() {
        if (datas == null) {
            datas = new ArrayList<>();
            datas.add(new RoastingLvl(RoastingLevelAdapter.TYPE_SECTION, "", "Common")); // 標題
            String[] roasting_levels_common = getResources().getStringArray(R.array.roasting_levels_common);
            for (String lvl : roasting_levels_common) {
                datas.add(new RoastingLvl(RoastingLevelAdapter.TYPE_ITEM, RoastingLvl.LVL_TYPE_COMMON, lvl));
            }
            datas.add(new RoastingLvl(RoastingLevelAdapter.TYPE_SECTION, "", "Advanced"));
            String[] roasting_levels_advanced = getResources().getStringArray(R.array.roasting_levels_advanced);
            for (String lvl : roasting_levels_advanced) {
                datas.add(new RoastingLvl(RoastingLevelAdapter.TYPE_ITEM, RoastingLvl.LVL_TYPE_ADVANCED, lvl));
            }
            // Runs only after both sections exist, because both the matching and the default read
            // from the full list.
            setDefault();
        }
    }

    private void setDefault() {
        // Two input forms are accepted. "type.name" must match both section and name, while a bare
        // name takes the first item with that name in list order, so Common wins over Advanced on
        // a duplicate.
        if (!StringUtil.isNullOrEmpty(getIntent().getStringExtra("lvl"))) {
            String rawLvl = getIntent().getStringExtra("lvl");
            if (rawLvl.contains(RoastingLvl.SEPERATE_LVL)) { // rawLvl格式: lvl_type.lvl
                // split takes a regular expression, so the dot is escaped. "Common.X" gives
                // lvlType "Common" and lvlName "X", and any text after a second dot is dropped.
                String lvlType = rawLvl.split("\\" + RoastingLvl.SEPERATE_LVL)[0];
                String lvlName = rawLvl.split("\\" + RoastingLvl.SEPERATE_LVL)[1];
                // The stored name is converted with RoastLevelHelper.findRoastLevel before it is
                // compared with the displayed item names. The saved result uses findRoastLevelEn
                // of the displayed name, not the displayed name itself.
                String localizeLvl = RoastLevelHelper.findRoastLevel(this, lvlName);
                for (int i = 0; i < datas.size(); i++) {
                    if (datas.get(i).getLvlType().equals(lvlType) // 比對自訂烘焙度的類別
                            && datas.get(i).getName().equals(localizeLvl) // 比對自訂烘焙度
                            && datas.get(i).getItemType() == RoastingLevelAdapter.TYPE_ITEM) { // 排除標題
                        datas.get(i).setSelected(true);
                        selectedRoastingLvl = datas.get(i).getLvlType() + RoastingLvl.SEPERATE_LVL + RoastLevelHelper.findRoastLevelEn(this, datas.get(i).getName());
                        break;
                    }
                }
            }
            else { // rawLvl格式: lvl
                for (int i = 0; i < datas.size(); i++) {
                    if (datas.get(i).getName().equals(RoastLevelHelper.findRoastLevel(this, rawLvl))
                            && datas.get(i).getItemType() == RoastingLevelAdapter.TYPE_ITEM) { // 排除標題
                        datas.get(i).setSelected(true);
                        selectedRoastingLvl = datas.get(i).getLvlType() + RoastingLvl.SEPERATE_LVL + RoastLevelHelper.findRoastLevelEn(this, datas.get(i).getName());
                        break;
                    }
                }
            }
        }
        else {
            // Index 1 is the first row after the Common title, so with no extra the first Common
            // level is selected. With an empty roasting_levels_common array, index 1 would be the
            // Advanced title instead.
            datas.get(1).setSelected(true);
            selectedRoastingLvl = datas.get(1).getLvlType() + RoastingLvl.SEPERATE_LVL + RoastLevelHelper.findRoastLevelEn(this, datas.get(1).getName());
        }
    }

    private void setTitle() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar title is blanked because the title text goes into tv_title.
        getSupportActionBar().setTitle("");

        TextView title = findViewById(R.id.tv_title);
        title.setText(getResources().getText(R.string.roast_level));

        TextView tv_left = findViewById(R.id.tv_left);
        tv_left.setText(getResources().getText(R.string.app_name));
        tv_left.setVisibility(View.VISIBLE);
        // tv_left and btn_back both lead to goBack in onClick, so either one returns the current
        // selection.
        tv_left.setOnClickListener(this);

        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    private void iniView() {
        roastingLevelAdapter = new RoastingLevelAdapter(datas);
        roastingLevelAdapter.setOnContentClickedListener(this);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(roastingLevelAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left:
            case R.id.btn_back:
                goBack();
                break;
        }
    }

    private void goBack() {
        Intent it = new Intent();
        it.putExtra("lvl", selectedRoastingLvl);
        // The result is always RESULT_OK, even when selectedRoastingLvl is null.
        setResult(RESULT_OK, it);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key also returns the selection. False is returned for every key, so
        // none is reported as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        }
        return false;
    }

    @Override
    public void onContentClicked(int type, Object item, int position) {
        // item is cast to String and used as the name part, while the section type is read from
        // the row at the same position. This relies on the adapter reporting positions in the
        // shown list.
        selectedRoastingLvl = datas.get(position).getLvlType() + RoastingLvl.SEPERATE_LVL + (String)item;
        // Clearing every row first leaves exactly one selected. notifyDataSetChanged then redraws
        // all rows, since both the old and the new choice changed.
        for (RoastingLvl lvl : datas) {
            lvl.setSelected(false);
        }
        datas.get(position).setSelected(true);
        roastingLevelAdapter.notifyDataSetChanged();
    }
}
