/*
 * Screen that turns a typed room id into an audio room session. A tap on done checks the id and
 * calls enterRoom, which enables the engine, records the id, then either joins directly or, on the
 * create path, creates the room and joins from its success callback. RoomCallback writes each
 * failure into the tip view, and onDestroy undoes the engine work only when an attempt recorded an
 * id.
 */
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
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;

/**
 * Takes the room id: a teacher names the room to create, a student the room to enter. The room
 * is then created (teacher) and joined on the engine; leaving the screen leaves the room and
 * disables the engine.
 */
public class EnterRoomActivity extends Activity {

    /**
     * onCreate reads this flag with false as the default, so an intent without it opens the
     * enter-only mode.
     */
    private static final String EXTRA_CREATE = "create";

    @BindView(R.id.room_tip)
    TextView roomTip;

    @BindView(R.id.room_edit)
    EditText roomEdit;

    @BindView(R.id.done)
    TextView done;

    private boolean create;

    /** The room asked for, left when the screen goes; null before. */
    private String roomId;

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
        // This local shadows the field, which enterRoom sets later; trimming makes an input of
        // only spaces count as empty.
        String roomId = roomEdit.getText().toString().trim();
        if (TextUtils.isEmpty(roomId)) {
            roomTip.setText(R.string.room_id_needed);
            return;
        }
        enterRoom(roomId);
    }

    private void enterRoom(final String roomId) {
        roomTip.setText(getString(R.string.entering_room, roomId));
        // A non-null field means an earlier tap already enabled the engine, so retries skip
        // enableRtc; if it fails the field stays null, so the next tap tries again and onDestroy
        // does nothing.
        if (this.roomId == null && !AVChatManager.getInstance().enableRtc()) {
            roomTip.setText(R.string.engine_failed);
            return;
        }
        this.roomId = roomId;
        if (!create) {
            joinRoom(roomId);
            return;
        }
        // Joining waits for createRoom's success; on failure RoomCallback shows the error and no
        // join follows.
        AVChatManager.getInstance().createRoom(roomId, null, new RoomCallback<Object>(roomId) {
            @Override
            public void onSuccess(Object channelInfo) {
                joinRoom(roomId);
            }
        });
    }

    private void joinRoom(final String roomId) {
        AVChatManager.getInstance().joinRoom2(roomId, AVChatType.AUDIO, new RoomCallback<Object>(roomId) {
            @Override
            public void onSuccess(Object chatData) {
                roomTip.setText(getString(R.string.room_joined, roomId));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Leaving the room comes before disabling the engine.
        if (roomId != null) {
            AVChatManager.getInstance().leaveRoom2(roomId, null);
            AVChatManager.getInstance().disableRtc();
        }
        super.onDestroy();
    }

    /** Shows the server's error for the room in the tip. */
    private abstract class RoomCallback<T> implements AVChatCallback<T> {

        private final String roomId;

        RoomCallback(String roomId) {
            this.roomId = roomId;
        }

        @Override
        public void onFailed(int code) {
            // Codes 404 and 417 get their own texts naming the room; any other code is shown with
            // the room in the generic failure text.
            if (code == 404) {
                roomTip.setText(getString(R.string.room_not_found, roomId));
            } else if (code == 417) {
                roomTip.setText(getString(R.string.room_exists, roomId));
            } else {
                roomTip.setText(getString(R.string.room_failed, roomId, code));
            }
        }

        @Override
        public void onException(Throwable exception) {
            // With no server code, -1 fills the code slot of the failure text.
            roomTip.setText(getString(R.string.room_failed, roomId, -1));
        }
    }
}
