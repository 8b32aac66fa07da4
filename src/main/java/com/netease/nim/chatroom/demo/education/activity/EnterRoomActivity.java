package com.netease.nim.chatroom.demo.education.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.netease.nim.chatroom.demo.R;

/**
 * Takes the room id: a teacher names the room to create, a student the room to enter.
 */
public class EnterRoomActivity extends Activity {

    private static final String EXTRA_CREATE = "create";

    @BindView(R.id.room_tip)
    TextView roomTip;

    @BindView(R.id.room_edit)
    EditText roomEdit;

    @BindView(R.id.done)
    TextView done;

    private boolean create;

    public static void start(Context context, boolean create) {
        Intent intent = new Intent(context, EnterRoomActivity.class);
        intent.putExtra(EXTRA_CREATE, create);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_room);
        ButterKnife.bind(this);
        create = getIntent().getBooleanExtra(EXTRA_CREATE, false);
        roomTip.setText(create ? R.string.tip_create_room : R.string.tip_enter_room);
    }

    @OnClick(R.id.done)
    void onClick() {
        String roomId = roomEdit.getText().toString().trim();
        if (TextUtils.isEmpty(roomId)) {
            roomTip.setText(R.string.room_id_needed);
            return;
        }
        enterRoom(roomId);
    }

    private void enterRoom(String roomId) {
        roomTip.setText(getString(R.string.entering_room, roomId));
    }
}
