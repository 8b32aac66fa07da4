/*
 * A lazily created singleton whose sendPush forwards content to BaseExecutor.send tagged "push";
 * the holder class delays construction until getInstance first runs.
 */
package com.netease.nimlib.core;

public class PushExecutor extends BaseExecutor
{
  public static PushExecutor getInstance()
  {
    return PushExecutor.InstanceHolder.INSTANCE;
  }

  public void sendPush(String content) {
    super.send(content, "push");
  }

  @Override
  String getType() {
    return "ui";
  }

  static class InstanceHolder
  {
    private static final PushExecutor INSTANCE = new PushExecutor();
  }
}
