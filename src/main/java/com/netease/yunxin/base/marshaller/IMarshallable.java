/*
 * Contract for types that write their state into a byte array and read it back.
 */
package com.netease.yunxin.base.marshaller;

public interface IMarshallable {

  int marshall(byte[] in_buffer);

  void unmarshall(byte[] out_buffer);
}
