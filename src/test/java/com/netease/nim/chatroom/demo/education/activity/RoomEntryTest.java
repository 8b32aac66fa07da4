/*
 * Drives the room screens under Robolectric against a server started once for the class:
 * IdentifyActivity picks a role, its click starts EnterRoomActivity, and the room id entered there
 * is created or joined. chooseRole and enterRoom chain these steps, and the tests read the tip the
 * screen shows and the members the server records. The join test destroys each screen before its
 * next step.
 */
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
import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.SdkTesting;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import standin.ImServer;

@RunWith(RobolectricTestRunner.class)
public class RoomEntryTest {

    private static ImServer server;

    /** Runs before the app is made, as the start command starts the stand-in first. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = ImServer.fromSettings();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    /** Clicks, then runs the main looper so the debounced listener takes the next click. */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<EnterRoomActivity> chooseRole(int buttonId) {
        IdentifyActivity identify = Robolectric.buildActivity(IdentifyActivity.class).setup().get();
        click(identify.findViewById(buttonId));
        // The click only records the started intent in Robolectric, so the next screen is built
        // from it by hand with that intent.
        Intent next = shadowOf(identify).getNextStartedActivity();
        assertEquals(EnterRoomActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(EnterRoomActivity.class, next).setup();
    }

    /** Opens the role's room screen, gives the room id and waits for the tip that it expects. */
    private ActivityController<EnterRoomActivity> enterRoom(int buttonId, String roomId, int tipId) {
        ActivityController<EnterRoomActivity> screen = chooseRole(buttonId);
        EnterRoomActivity activity = screen.get();
        activity.roomEdit.setText(roomId);
        click(activity.done);
        // The expected tip is formatted with the room id, e.g. the room_joined text for math101.
        String tip = activity.getString(tipId, roomId);
        // Joining is asynchronous, so the tip is polled until it matches; a different tip, such as
        // room_not_found, keeps the wait going.
        SdkTesting.await(tip, () -> tip.equals(activity.roomTip.getText().toString()));
        return screen;
    }

    @Test
    public void startShowsBothRoleButtons() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric made the app's own application class, so its start-up ran before the test.
        assertTrue(app instanceof DemoApplication);
        IdentifyActivity identify = Robolectric.buildActivity(IdentifyActivity.class).setup().get();
        assertNotNull(identify.studentBtn);
        assertEquals(app.getString(R.string.teacher), identify.teacherBtn.getText().toString());
    }

    @Test
    public void eachRoleGetsItsTip() {
        // The create button leads to the teacher's create tip, the search button to the student's
        // enter tip, each before any room id is given.
        EnterRoomActivity teacher = chooseRole(R.id.create_room_btn).get();
        assertEquals(teacher.getString(R.string.tip_create_room), teacher.roomTip.getText().toString());
        EnterRoomActivity student = chooseRole(R.id.search_room_btn).get();
        assertEquals(student.getString(R.string.tip_enter_room), student.roomTip.getText().toString());
    }

    @Test
    public void emptyRoomIdKeepsTheScreen() {
        EnterRoomActivity activity = chooseRole(R.id.search_room_btn).get();
        click(activity.done);
        assertEquals(activity.getString(R.string.room_id_needed), activity.roomTip.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void teacherCreatesAndJoinsStudentJoinsItUnknownRoomShowsTheError() {
        // Creating a room needs the SDK logged in, which the app does on its own at start.
        SdkTesting.await("the app's login", NimClientContext::isLoggedIn);
        String teacher = RuntimeEnvironment.getApplication().getString(R.string.nim_account);
        ActivityController<EnterRoomActivity> created = enterRoom(R.id.create_room_btn, "math101", R.string.room_joined);
        // The server must hold only the teacher as member of math101 after the create.
        assertEquals(Collections.singleton(teacher), server.calls().membersOf("math101"));
        created.pause().stop().destroy();

        // The room is left (a join is not busy, code 9) and the engine disabled (the join lacks it).
        Throwable[] joinError = new Throwable[1];
        // Called straight on the SDK, outside any screen; the callback must have run before
        // joinRoom2 returns, or joinError[0] is still null and the check below fails.
        AVChatManager.getInstance().joinRoom2("math101", AVChatType.AUDIO, new AVChatCallback<Object>() {
            @Override
            public void onSuccess(Object chatData) {
                joinError[0] = new AssertionError("joined");
            }

            @Override
            public void onFailed(int code) {
                joinError[0] = new AssertionError("code " + code);
            }

            @Override
            public void onException(Throwable exception) {
                joinError[0] = exception;
            }
        });
        // The error's text is the assertion message, so a failure shows which callback ran and
        // with what code.
        assertTrue(String.valueOf(joinError[0]), String.valueOf(joinError[0]).contains("please call enableRtc"));

        // A student can then join the teacher's room, while an unknown room id gives the
        // room_not_found tip.
        enterRoom(R.id.search_room_btn, "math101", R.string.room_joined).pause().stop().destroy();
        enterRoom(R.id.search_room_btn, "physics", R.string.room_not_found).pause().stop().destroy();
    }
}
