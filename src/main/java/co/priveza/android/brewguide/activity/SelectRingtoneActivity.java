/*
 * Shows ringtones built from two parallel resource arrays in a single-choice list. Tapping a row
 * selects it and posts an EventBus event that plays that sound. The back button posts a stop event
 * for the chosen ringtone and returns it as a Serializable extra under KEY_SELECTED_RINGTONE. If
 * nothing is selected it only shows a toast and the screen stays open. Selection state lives on
 * the Ringtone objects, which the adapter owns.
 */
package co.priveza.android.brewguide.activity;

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
import co.priveza.android.brewguide.model.Ringtone;
import co.priveza.android.brewguide.object.RecyclerViewColorDivider;
import co.priveza.brewguide.events.PearlSPlayMusicEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SelectRingtoneActivity extends BasicActivity implements View.OnClickListener {
    /**
     * Key under which callers read the chosen Ringtone from the result intent.
     */
    public static String KEY_SELECTED_RINGTONE = "KEY_SELECTED_RINGTONE";

    private RecyclerView recyclerView;

    private RingtoneAdapter ringtoneAdapter;

    /**
     * Passed as the first argument of PearlSPlayMusicEvent: 0 on the stop path and 1 on the play
     * path.
     */
    private static short STOP_MUSIC = 0;
    private static short PLAY_MUSIC = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_sound);

        // Created before iniView because iniView attaches it to the RecyclerView.
        ringtoneAdapter = new RingtoneAdapter();

        iniView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                selectAndBack();
                break;
        }
    }

    private void setTitle() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        // The toolbar shows only the back button. The side texts and the title are hidden.
        findViewById(R.id.tv_left).setVisibility(View.GONE);
        findViewById(R.id.tv_right).setVisibility(View.GONE);

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setVisibility(View.GONE);

        ImageView btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(this);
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

        recyclerView.setAdapter(ringtoneAdapter);
    }

    private void selectAndBack() {
        Ringtone ringtoneSelected = ringtoneAdapter.getSelectedSound();

        // Null means no row has been tapped yet. The activity stays open and no result is set.
        if (ringtoneSelected == null) {
            Toast.makeText(this, "Please select an alert sound first.", Toast.LENGTH_SHORT).show();
            return;
        }

        // 停止播放音效
        PlayMusic(ringtoneSelected, STOP_MUSIC);

        // The Ringtone goes into the bundle as Serializable, so callers read it with
        // getSerializable and a cast.
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_SELECTED_RINGTONE, ringtoneSelected);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The group id is fixed at 3 and the ringtone id is narrowed to short. Ids above 32767 wrap,
     * so 40000 becomes -25536. The event is posted to the default EventBus and nothing waits for a
     * reply.
     */
    private void PlayMusic(Ringtone ringtone, short playOrStop) {
        short groupId = 3;
        short soundId = (short) ringtone.getId();

        EventBus.getDefault().post(new PearlSPlayMusicEvent(playOrStop, groupId, soundId));
    }

    private class RingtoneAdapter extends RecyclerView.Adapter<RingtoneAdapter.ViewHolder> {

        private List<Ringtone> ringtoneList;

        RingtoneAdapter() {
            ringtoneList = iniList();
        }

        /**
         * Pairs names with ids by index. The id array must be at least as long as the name array
         * or ids[i] throws, and extra ids are ignored. For example, names [A, B] with ids [5, 9]
         * give Ringtone(A, 5) and Ringtone(B, 9).
         */
        private List<Ringtone> iniList() {
            List<String> ringones = Arrays.asList(getResources().getStringArray(R.array.ringtone_name_list));
            int[] ids = getResources().getIntArray(R.array.ringtone_id_list);

            List<Ringtone> list = new ArrayList<>();
            for (int i = 0; i < ringones.size(); i++) {
                Ringtone ringtone = new Ringtone(ringones.get(i), ids[i]);
                list.add(ringtone);
            }
            return list;
        }

        /**
         * Returns the first selected ringtone, or null if none is selected. The click handler
         * keeps at most one selected.
         */
        Ringtone getSelectedSound() {
            Ringtone targetSound = null;

            for (Ringtone sound : ringtoneList) {
                if (sound.isSelected()) {
                    targetSound = sound;
                    break;
                }
            }
            return targetSound;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_alert_sound, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return ringtoneList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            private ImageView iv_check;
            private TextView tv_sound_name;

            public ViewHolder(View itemView) {
                super(itemView);

                iv_check = (ImageView) itemView.findViewById(R.id.iv_check);
                tv_sound_name = (TextView) itemView.findViewById(R.id.tv_sound_name);
            }

            void bind(int position) {
                final Ringtone ringtone = ringtoneList.get(position);

                if (ringtone == null) return;

                if (ringtone.isSelected()) {
                    iv_check.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the icon's space, so the row layout does
                    // not shift when the selection changes.
                    iv_check.setVisibility(View.INVISIBLE);
                }

                tv_sound_name.setText(ringtone.getName());

                // The listener captures the Ringtone object itself, not the position, so a tap
                // acts on the item bound here.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears every flag, then marks this ringtone and plays it. No stop event
                        // is posted for the sound chosen before. notifyDataSetChanged rebinds all
                        // rows so the old check mark is hidden.
                        reset();
                        ringtone.setSelected(true);
                        PlayMusic(ringtone, PLAY_MUSIC);
                        notifyDataSetChanged();
                    }
                });

            }

            private void reset() {
                for (Ringtone ringtone : ringtoneList) {
                    ringtone.setSelected(false);
                }
            }
        }

    }
}
