package com.netease.nim.chatroom.demo.education.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.netease.nim.chatroom.demo.DemoApplication;
import com.netease.nim.chatroom.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoomEntryTest {

    /** Clicks, then runs the main looper so the debounced listener takes the next click. */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EnterRoomActivity chooseRole(int buttonId) {
        IdentifyActivity identify = Robolectric.buildActivity(IdentifyActivity.class).setup().get();
        click(identify.findViewById(buttonId));
        Intent next = shadowOf(identify).getNextStartedActivity();
        assertEquals(EnterRoomActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(EnterRoomActivity.class, next).setup().get();
    }

    @Test
    public void startShowsBothRoleButtons() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof DemoApplication);
        IdentifyActivity identify = Robolectric.buildActivity(IdentifyActivity.class).setup().get();
        assertNotNull(identify.studentBtn);
        assertEquals(app.getString(R.string.teacher), identify.teacherBtn.getText().toString());
    }

    @Test
    public void eachRoleGetsItsTip() {
        EnterRoomActivity teacher = chooseRole(R.id.create_room_btn);
        assertEquals(teacher.getString(R.string.tip_create_room), teacher.roomTip.getText().toString());
        EnterRoomActivity student = chooseRole(R.id.search_room_btn);
        assertEquals(student.getString(R.string.tip_enter_room), student.roomTip.getText().toString());
    }

    @Test
    public void emptyRoomIdKeepsTheScreen() {
        EnterRoomActivity activity = chooseRole(R.id.search_room_btn);
        click(activity.done);
        assertEquals(activity.getString(R.string.room_id_needed), activity.roomTip.getText().toString());
        assertFalse(activity.isFinishing());
    }
}
