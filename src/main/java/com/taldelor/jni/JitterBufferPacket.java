package com.taldelor.jni;

/**
 * One packet of speexdsp's jitter buffer, copied field by field to and from the native side.
 */
public class JitterBufferPacket {

   public byte[] data;
   public int len;
   public int timestamp;
   public int span;
   public int sequence;
}
