/*
 * Lets the user pick one grinder from a string-array resource: its first entry appears on a
 * separate checkbox and the rest appear in a RecyclerView list that can be filtered. iniData
 * builds datas, marks the entry that matches the incoming "grinder" extra and fills showingDatas,
 * which the adapter renders. The search view rebuilds showingDatas from datas on each text change.
 * The checkbox listener and onContentClicked each clear the other's selection, so only one choice
 * is active. The back button, the left toolbar text and the back key all return selectedGrinder
 * under "grinder" with RESULT_OK.
 */
package co.priveza.android.brewguide.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.adapter.GrinderAdapter;
import co.priveza.android.brewguide.base.BasicActivity;
import co.priveza.android.brewguide.base.OnContentClickedListener;
import co.priveza.android.brewguide.util.StringUtil;
import co.priveza.android.brewguide.widget.EmptySubmitSearchView;

import java.util.ArrayList;
import java.util.List;

public class SelectGrinderActivity extends BasicActivity implements View.OnClickListener, OnContentClickedListener {

    private CheckBox checkBox_default;

    private EmptySubmitSearchView searchView;

    private GrinderAdapter grinderAdapter;

    /**
     * datas holds every grinder except the default. showingDatas is the filtered subset, and the
     * adapter is given this same list instance, so it is changed in place and never reassigned.
     */
    private List<Grinder> datas = new ArrayList<>();
    private List<Grinder> showingDatas = new ArrayList<>();

    /**
     * Name handed back to the caller. It stays null if the incoming extra matched nothing.
     */
    private String selectedGrinder;
    /**
     * Set by a list click just before it unchecks the checkbox, so the listener can tell that
     * uncheck apart from the user tapping the checked box.
     */
    private boolean isListItemChcked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_grinder);
        setTitle();
        iniView();
    }

    private void setTitle() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getResources().getText(R.string.grinder));

        TextView tv_left = findViewById(R.id.tv_left);
        tv_left.setText(getResources().getText(R.string.grinder_setting));
        tv_left.setVisibility(View.VISIBLE);
        tv_left.setOnClickListener(this);

        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_back).setOnClickListener(this);
    }

    private void iniView() {
        searchView = findViewById(R.id.searchView_grinder);
        checkBox_default = findViewById(R.id.checkBox_default);

        // checkBox_default must already be found because iniData sets its text. iniData must run
        // before iniRecyclerView so the adapter gets an already filled showingDatas.
        iniData();
        iniRecyclerView();

        // The listener is attached after iniData, so the setChecked(true) call made there does not
        // run this code.
        checkBox_default.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    isListItemChcked = false;
                    selectedGrinder = buttonView.getText().toString();

                    // 把所有的 List 的選擇都去除
                    for (Grinder data : datas) {
                        // This loops over datas, not showingDatas, so entries hidden by the
                        // current filter also lose their selection.
                        data.setSelected(false);
                    }

                    // 更新 adapter
                    grinderAdapter.notifyDataSetChanged();

                } else {
                    // A direct tap that unchecks the box is reverted, so one option always stays
                    // chosen. Only onContentClicked, which sets the flag first, can leave it
                    // unchecked.
                    if (!isListItemChcked) {
                        buttonView.setChecked(true);
                    }
                }
            }
        });

        // The field is always expanded, and focus is cleared so it does not start focused.
        searchView.setIconifiedByDefault(false);
        searchView.clearFocus();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra because filtering already happens on every text
                // change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchAndShow(newText);
                return false;
            }
        });
    }

    /**
     * Case-insensitive substring filter. For example, "Co" becomes "co" and keeps every name that
     * contains "co" in any case. A null or empty keyword restores all of datas.
     */
    private void searchAndShow(String keyword) {
        int start = 0;
        int count = showingDatas.size();
        grinderAdapter.notifyItemRangeRemoved(start, count);
        showingDatas.clear();

        if (!StringUtil.isNullOrEmpty(keyword)) {
            keyword = keyword.toLowerCase();
            for (Grinder grinder : datas) {
                if (grinder.getName().toLowerCase().contains(keyword)) {
                    showingDatas.add(grinder);
                }
            }
        } else {
            showingDatas.addAll(datas);
        }

        grinderAdapter.notifyDataSetChanged();
    }

    private void iniData() {
        // The guard stops the array from being loaded again, and the default from being removed
        // again, when datas is already filled. The array needs at least one entry because get(0)
        // is read. For example, [A, B, C] puts A on the checkbox and leaves datas as [B, C].
        if (datas.size() <= 0) {
            String[] grinders = getResources().getStringArray(R.array.grinders);
            for (String str : grinders) {
                datas.add(new Grinder(str));
            }
            // 顯示上頭默認磨豆機
            checkBox_default.setText(datas.get(0).getName());
            // 把顯示出來的默認刪除
            datas.remove(0);
        }

        // 跟上個頁面設定一模一樣的選項
        if (getIntent().getStringExtra("grinder").equals(checkBox_default.getText().toString())) {
            // The "grinder" extra must be present because equals is called on it. If it equals the
            // checkbox text, the box is checked. Otherwise the first list entry with that exact
            // name is marked.
            checkBox_default.setChecked(true);
            selectedGrinder = checkBox_default.getText().toString();
        } else {
            for (int i = 0; i < datas.size(); i++) {
                Grinder grinder = datas.get(i);
                if (getIntent().getStringExtra("grinder").equals(grinder.getName())) {
                    grinder.setSelected(true);
                    selectedGrinder = grinder.getName();
                    break;
                }
            }
        }

        // The list starts with the same Grinder objects as datas, so flags set on datas show up in
        // the list.
        showingDatas.addAll(datas);
    }

    private void iniRecyclerView() {
        grinderAdapter = new GrinderAdapter(showingDatas);
        grinderAdapter.setOnContentClickedListener(this);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(grinderAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                goBack();
                break;
            case R.id.tv_left:
                goBack();
                break;
        }
    }

    /**
     * The result is always RESULT_OK, even when selectedGrinder is null.
     */
    private void goBack() {
        Intent intent = new Intent();
        intent.putExtra("grinder", selectedGrinder);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        }
        // Returns false for every key, the back key included, after goBack has already called
        // finish.
        return false;
    }

    /**
     * item is cast to String, so the adapter must pass the grinder name. position indexes
     * showingDatas, the filtered list, not datas.
     */
    @Override
    public void onContentClicked(int type, Object item, int position) {
        // The flag is set before setChecked(false) so the checkbox listener accepts this uncheck
        // instead of reverting it.
        isListItemChcked = true;
        checkBox_default.setChecked(false);

        selectedGrinder = (String) item;

        // 把所有的 List 的選擇都去除
        for (Grinder data : datas) {
            data.setSelected(false);
        }
        // 顯示被點擊到的
        showingDatas.get(position).setSelected(true);

        // 更新 adapter
        grinderAdapter.notifyDataSetChanged();
    }


    /**
     * Inner, non-static class, so each instance keeps a reference to the activity. Its selected
     * flag is what the list reads to mark a row.
     */
    public class Grinder {

        public static final String SEPERATE_GRINDER = " ";

        private String name;
        private boolean isSelected = false;

        public Grinder(String name) {
            this.name = name;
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
}
