package com.taldelor.jni;

/**
 * JNI over libopus and libspeexdsp, in src/main/jni/ailiao.c. A handle is the native object's
 * address; 0 means none, and destroying 0 does nothing.
 */
public class Native {

   static {
      System.loadLibrary("ailiao");
   }

   // Opus. The encode and decode calls return the byte or sample count; decoding throws on error.
   public static native long ailiaoEncoderCreate(int sampleRate, int channels, int application);

   public static native int ailiaoEncoderCtl(long encoder, int request, int value);

   public static native int ailiaoEncode(long encoder, short[] pcm, int frameSize, byte[] out, int maxBytes);

   public static native void ailiaoEncoderDestroy(long encoder);

   public static native long ailiaoDecoderCreate(int sampleRate, int channels);

   public static native int ailiaoDecodeFloat(long decoder, byte[] data, int length, float[] pcm, int frameSize, int decodeFec);

   public static native void ailiaoDecoderDestroy(long decoder);

   public static native int ailiaoPacketGetFrames(byte[] data, int length);

   public static native int ailiaoPacketGetSamplesPerFrame(byte[] data, int sampleRate);

   // Speex jitter buffer. Arrays and packets are copied both ways; null is passed on as NULL.
   public static native long ailiao_buffer_init(int stepSize);

   public static native int ailiao_buffer_ctl(long buffer, int request, int[] arg);

   public static native void ailiao_buffer_put(long buffer, JitterBufferPacket packet);

   public static native int ailiao_buffer_get(long buffer, JitterBufferPacket packet, int desiredSpan, int[] startOffset);

   public static native int ailiao_buffer_get_pointer_timestamp(long buffer);

   public static native int ailiao_buffer_update_delay(long buffer, JitterBufferPacket packet, int[] startOffset);

   public static native void ailiao_buffer_tick(long buffer);

   public static native void ailiao_buffer_destroy(long buffer);

   // Speex resampler
   public static native long ailiao_resampler_init(int channels, int inRate, int outRate, int quality);

   public static native int ailiao_resampler_process_int(long resampler, int channel, short[] in, int[] inLength, short[] out, int[] outLength);

   public static native void ailiao_resampler_destroy(long resampler);

   // Speex preprocessor, run in place
   public static native long ailiao_preprocess_init(int frameSize, int sampleRate);

   public static native int ailiao_preprocess_ctl(long state, int request, int[] arg);

   public static native int ailiao_preprocess_run(long state, short[] frame);
}
