/*
 * Binds EnterRoomActivity's views from a layout root. It fills the roomTip, roomEdit and done
 * fields and sends debounced clicks on done to the activity's no-argument onClick(). The done view
 * is also kept privately, so unbind can clear the activity's fields and still detach the listener.
 * unbind succeeds once; later calls throw.
 */
package com.netease.nim.chatroom.demo.education.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.netease.nim.chatroom.demo.R;

public class EnterRoomActivity_ViewBinding implements Unbinder {
  private EnterRoomActivity target;

  /**
   * Holds the done view so unbind can remove its listener after target.done has been nulled.
   */
  private View view7f080072;

  @UiThread
  public EnterRoomActivity_ViewBinding(EnterRoomActivity target) {
    // Looks views up under the window's decor view, so the activity's content view must be set
    // before this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EnterRoomActivity_ViewBinding(final EnterRoomActivity target, View source) {
    this.target = target;

    View view;
    target.roomTip = Utils.findRequiredViewAsType(source, R.id.room_tip, "field 'roomTip'", TextView.class);
    target.roomEdit = Utils.findRequiredViewAsType(source, R.id.room_edit, "field 'roomEdit'", EditText.class);
    view = Utils.findRequiredView(source, R.id.done, "field 'done' and method 'onClick'");
    target.done = Utils.castView(view, R.id.done, "field 'done'", TextView.class);
    view7f080072 = view;
    // Rapid repeat clicks are suppressed before onClick is reached.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EnterRoomActivity target = this.target;
    // A null target means unbind already ran, so a repeat call fails loudly.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.roomTip = null;
    target.roomEdit = null;
    target.done = null;

    // Removing the listener drops the anonymous class's captured reference to the activity.
    view7f080072.setOnClickListener(null);
    view7f080072 = null;
  }
}
