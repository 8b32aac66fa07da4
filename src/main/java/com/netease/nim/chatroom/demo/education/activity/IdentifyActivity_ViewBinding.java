/*
 * Wires IdentifyActivity's two buttons. create_room_btn goes into teacherBtn and search_room_btn
 * into studentBtn. Debounced clicks on either are sent to one shared onClick(View), which receives
 * the clicked view so it can tell them apart. Each button is also kept in a private field, letting
 * unbind detach both listeners after nulling the activity's fields. unbind works once; later calls
 * throw IllegalStateException.
 */
package com.netease.nim.chatroom.demo.education.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.netease.nim.chatroom.demo.R;

public class IdentifyActivity_ViewBinding implements Unbinder {
  private IdentifyActivity target;

  /**
   * Kept apart from target.teacherBtn because unbind nulls that field before removing listeners.
   */
  private View view7f080063;

  private View view7f080133;

  @UiThread
  public IdentifyActivity_ViewBinding(IdentifyActivity target) {
    // The decor view is the lookup root, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public IdentifyActivity_ViewBinding(final IdentifyActivity target, View source) {
    this.target = target;

    View view;
    // If the id is missing from the layout, the lookup throws, and this description names the
    // field and method in the message.
    view = Utils.findRequiredView(source, R.id.create_room_btn, "field 'teacherBtn' and method 'onClick'");
    target.teacherBtn = Utils.castView(view, R.id.create_room_btn, "field 'teacherBtn'", Button.class);
    view7f080063 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // p0 is the create_room_btn view here, the search_room_btn view in the second listener.
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.search_room_btn, "field 'studentBtn' and method 'onClick'");
    target.studentBtn = Utils.castView(view, R.id.search_room_btn, "field 'studentBtn'", Button.class);
    view7f080133 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    IdentifyActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.teacherBtn = null;
    target.studentBtn = null;

    // Clearing both listeners releases the references to the activity that the anonymous listeners
    // captured.
    view7f080063.setOnClickListener(null);
    view7f080063 = null;
    view7f080133.setOnClickListener(null);
    view7f080133 = null;
  }
}
