/*
 * Runs the hello-message step. The field starts from the message stored under SPHelper.HELLO_MSG.
 * Next writes the field's text back under that key and posts OnCustomizeCompleteEvent. Back posts
 * the event for the step before, picked by ConnectFragment.isPearlSGen2022. The fragment only
 * posts on the default EventBus, so the subscribers decide which screen appears next.
 */
package co.priveza.android.brewguide.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.flow.events.OnCustomizeCompleteEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizationVolumeEvent;
import co.priveza.android.brewguide.flow.events.OnPersonalizeBeepEvent;
import co.priveza.android.brewguide.util.SPHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * Last step of the manual path: the hello message. The scale reports no message back, so the
 * field starts from the one kept under SPHelper.HELLO_MSG.
 */
public class PersonalizationSettingMessageFragment extends Fragment {
    private EditText field_hello_message;
    private Button btn_next_hello;
    private ImageButton btn_back_hello;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personalization_setting_message, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        field_hello_message = view.findViewById(R.id.field_hello_message);
        // The preference is read each time the view is built, and nothing is written back until
        // Next. Leaving by Back therefore keeps the stored message unchanged, even after the clear
        // link was used.
        field_hello_message.setText(SPHelper.getString(getActivity(), SPHelper.HELLO_MSG));

        view.findViewById(R.id.remove_message_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties only the field. The stored message becomes empty only if Next is then
                // pressed, which saves the empty text.
                field_hello_message.setText("");
            }
        });

        btn_next_hello = view.findViewById(R.id.btn_next_hello);
        btn_next_hello.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save comes before the post, so a subscriber that reacts to completion
                // already finds the new text under HELLO_MSG. An empty field is saved as an empty
                // string.
                SPHelper.saveString(getActivity(), SPHelper.HELLO_MSG, field_hello_message.getText().toString());
                EventBus.getDefault().post(new OnCustomizeCompleteEvent());
            }
        });

        btn_back_hello = view.findViewById(R.id.btn_back_hello);
        btn_back_hello.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back to the step that led here: volume on 2022 scales, the beep step on others.
                if (ConnectFragment.isPearlSGen2022) {
                    EventBus.getDefault().post(new OnPersonalizationVolumeEvent());
                } else {
                    EventBus.getDefault().post(new OnPersonalizeBeepEvent());
                }
            }
        });
    }
}
