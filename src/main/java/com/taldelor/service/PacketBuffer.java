package com.taldelor.service;

/**
 * Reads and writes a packet in place over a byte array, through one position. Longs take 8 bytes,
 * big-endian. A read or write that would pass the end moves to the end, leaves the array as it is
 * and makes the buffer invalid.
 */
public class PacketBuffer {

   private final byte[] buffer;
   private int position;
   private boolean valid = true;

   public PacketBuffer(byte[] buffer) {
      this.buffer = buffer;
   }

   public void rewind() {
      position = 0;
   }

   /**
    * Moves past n bytes and returns true, or returns false when fewer than n are left.
    */
   private boolean skip(int n) {
      if (position + n > buffer.length) {
         position = buffer.length;
         valid = false;
         return false;
      }
      position += n;
      return true;
   }

   public int readByte() {
      return skip(1) ? buffer[position - 1] & 0xFF : 0;
   }

   public long readLong() {
      long value = 0;
      if (skip(8)) {
         for (int i = position - 8; i < position; i++) {
            value = value << 8 | (buffer[i] & 0xFF);
         }
      }
      return value;
   }

   public void writeLong(long value) {
      if (skip(8)) {
         for (int i = position - 1; i >= position - 8; i--) {
            buffer[i] = (byte) value;
            value >>= 8;
         }
      }
   }

   public void writeBytes(byte[] data) {
      if (skip(data.length)) {
         System.arraycopy(data, 0, buffer, position - data.length, data.length);
      }
   }

   public void readInto(byte[] dst, int n) {
      if (skip(n)) {
         System.arraycopy(buffer, position - n, dst, 0, n);
      }
   }

   public byte[] readBytes(int n) {
      byte[] data = new byte[n];
      readInto(data, n);
      return data;
   }

   public boolean isValid() {
      return valid;
   }

   /**
    * The bytes read or written so far.
    */
   public int size() {
      return position;
   }
}
