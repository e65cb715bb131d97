/*
 * Started through goSelectSound with a SoundType, shows the sound options listed by Step in a
 * single-choice list. Save returns the chosen Sound under KEY_SELECTED_SOUND, and Cancel finishes
 * without setting a result. The type only picks the title and decides whether the list is filled
 * at all: a null type gives an empty list. Selection lives on the Sound objects held by the
 * adapter, and a row tap clears all of them before marking one.
 */
package co.priveza.android.brewguide.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.base.BasicActivity;
import co.priveza.android.brewguide.base.StepActivity;
import co.priveza.android.brewguide.model.Sound;
import co.priveza.android.brewguide.model.Step;
import co.priveza.android.brewguide.object.RecyclerViewColorDivider;

import java.util.ArrayList;
import java.util.List;

public class SelectSoundActivity extends BasicActivity implements View.OnClickListener {

    /**
     * Private, so callers pass the type through goSelectSound rather than building the intent
     * themselves.
     */
    private static String KEY_SOUND_TYPE = "KEY_SOUND_TYPE";
    public static String KEY_SELECTED_SOUND = "KEY_SELECTED_SOUND";

    private RecyclerView recyclerView;

    private SoundAdapter soundAdapter;

    /**
     * The result arrives in the calling activity's onActivityResult with request code
     * StepActivity.REQ_SELECT_SOUND.
     */
    public static void goSelectSound(Activity activity, SoundType soundType) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_SOUND_TYPE, soundType);

        Intent intent = new Intent(activity, SelectSoundActivity.class);
        intent.putExtras(bundle);

        activity.startActivityForResult(intent, StepActivity.REQ_SELECT_SOUND);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_sound);

        // The intent must carry extras, or b.get throws. A missing type key only gives null.
        Bundle b = getIntent().getExtras();
        SoundType type = (SoundType) b.get(KEY_SOUND_TYPE);
        soundAdapter = new SoundAdapter(type);

        iniView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left:
                // Cancel finishes without calling setResult, so the caller receives
                // RESULT_CANCELED.
                finish();
                break;
            case R.id.tv_right:
                selectAndBack();
                break;
        }
    }

    private void setTitle() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        // 抓取 bundle 決定要 AlertSound 還是 LongTone
        String title = "Select Sound";
        // Reads the extra again. A null type keeps the default "Select Sound" title.
        SoundType type = (SoundType) getIntent().getExtras().get(KEY_SOUND_TYPE);
        if (type != null && type == SoundType.AlertSound)
            title = getString(R.string.alert_sound);
        else if (type != null && type == SoundType.LongTone)
            title = getString(R.string.long_tone);

        // 設定 title
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(title);

        TextView tv_left = (TextView) findViewById(R.id.tv_left);
        TextView tv_right = (TextView) findViewById(R.id.tv_right);

        tv_left.setText(getResources().getText(R.string.cancel));
        tv_right.setText(getResources().getText(R.string.save));

        tv_left.setVisibility(View.VISIBLE);
        tv_right.setVisibility(View.VISIBLE);

        tv_left.setOnClickListener(this);
        tv_right.setOnClickListener(this);
    }

    private void iniView() {
        setTitle();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(
                new RecyclerViewColorDivider(
                        this,
                        getResources(),
                        R.color.bg_lighter_gray, 1,
                        0, 0, 0, 0, 1
                )
        );

        recyclerView.setAdapter(soundAdapter);
    }

    private void selectAndBack() {
        Sound sound = soundAdapter.getSelectedSound();

        // Save with nothing chosen only shows a toast and keeps the screen open.
        if (sound == null) {
            Toast.makeText(this, "Please select an alert sound first.", Toast.LENGTH_SHORT).show();
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_SELECTED_SOUND, sound);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Both values give the same option list. They differ only in the title shown.
     */
    public enum SoundType {
        AlertSound,
        LongTone;
    }

    private class SoundAdapter extends RecyclerView.Adapter<SoundAdapter.SoundHolder> {

        private List<Sound> soundList;

        SoundAdapter(SoundType type) {
            soundList = iniSoundData(type);
        }

        /**
         * For a non-null type, each string resource id from Step becomes one Sound. Its name is
         * the resolved string and its id comes from Step.stringId2SoundId.
         */
        private List<Sound> iniSoundData(SoundType soundType) {
            List<Sound> list = new ArrayList<>();

            // 把所有的聲音建立列表
            if (soundType != null) {
                final int[] optionsResources = Step.getOptionsResourceIdArr();
                for (int i = 0; i < optionsResources.length; i++) {
                    String name = getResources().getString(optionsResources[i]);

                    list.add(new Sound(name, Step.stringId2SoundId(optionsResources[i])));
                }
            }

            return list;
        }

        /**
         * Returns the first selected sound, or null. The click handler keeps at most one selected.
         */
        Sound getSelectedSound() {
            Sound targetSound = null;

            for (Sound sound : soundList) {
                if (sound.isSelected()) {
                    targetSound = sound;
                    break;
                }
            }
            return targetSound;
        }

        @NonNull
        @Override
        public SoundHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_alert_sound, parent, false);
            return new SoundHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SoundHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return soundList.size();
        }

        class SoundHolder extends RecyclerView.ViewHolder {

            private ImageView iv_check;
            private TextView tv_sound_name;

            public SoundHolder(View itemView) {
                super(itemView);

                iv_check = (ImageView) itemView.findViewById(R.id.iv_check);
                tv_sound_name = (TextView) itemView.findViewById(R.id.tv_sound_name);
            }

            void bind(int position) {

                final Sound sound = soundList.get(position);

                if (sound == null) return;

                if (sound.isSelected()) {
                    iv_check.setVisibility(View.VISIBLE);
                } else {
                    iv_check.setVisibility(View.INVISIBLE);
                }

                tv_sound_name.setText(sound.getName());

                // The listener captures the Sound object itself, so a tap acts on the item bound
                // to this row.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears every flag before marking this sound. notifyDataSetChanged then
                        // rebinds all rows so only one check mark shows.
                        resetSounds();
                        sound.setSelected(true);
                        notifyDataSetChanged();
                    }
                });

            }

            private void resetSounds() {
                for (Sound sound : soundList) {
                    sound.setSelected(false);
                }
            }
        }

    }

}
