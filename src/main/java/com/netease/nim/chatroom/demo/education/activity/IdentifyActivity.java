/*
 * Launcher screen whose two buttons both open EnterRoomActivity; the clicked view's id decides the
 * mode.
 */
package com.netease.nim.chatroom.demo.education.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.netease.nim.chatroom.demo.R;

/**
 * The launcher: the user says whether they teach (create a room) or learn (enter a room).
 */
public class IdentifyActivity extends Activity {

    @BindView(R.id.create_room_btn)
    Button teacherBtn;

    @BindView(R.id.search_room_btn)
    Button studentBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identify);
        ButterKnife.bind(this);
    }

    @OnClick({R.id.create_room_btn, R.id.search_room_btn})
    void onClick(View view) {
        // Only the create-room button passes true (create, then join); the search button, or any
        // other id, passes false (join only).
        EnterRoomActivity.start(this, view.getId() == R.id.create_room_btn);
    }
}
