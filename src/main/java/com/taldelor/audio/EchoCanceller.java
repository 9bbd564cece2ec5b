package com.taldelor.audio;

import com.taldelor.jni.Native;

/**
 * Noise suppression and gain control for 160-sample frames at 8000 Hz, through speexdsp's
 * preprocessor, and the packing of two frames into one 320-sample block for the encoder. No
 * playback signal reaches the SDK, so no echo reference is fed.
 */
public class EchoCanceller {

   private static final int SPEEX_PREPROCESS_SET_DENOISE = 0;
   private static final int SPEEX_PREPROCESS_SET_AGC = 2;

   private final long preprocessHandle;
   private int filled;

   public EchoCanceller() {
      preprocessHandle = Native.ailiao_preprocess_init(160, 8000);
      Native.ailiao_preprocess_ctl(preprocessHandle, SPEEX_PREPROCESS_SET_DENOISE, new int[] {1});
      Native.ailiao_preprocess_ctl(preprocessHandle, SPEEX_PREPROCESS_SET_AGC, new int[] {1});
   }

   /**
    * Starts a new block.
    */
   public void reset() {
      filled = 0;
   }

   /**
    * Appends in (run through the preprocessor first, in place, when enabled) to the block in out.
    * Returns true when out is full; the next call starts a new block.
    */
   public boolean process(short[] in, short[] out, boolean enabled) {
      if (enabled) {
         Native.ailiao_preprocess_run(preprocessHandle, in);
      }
      System.arraycopy(in, 0, out, filled, in.length);
      filled += in.length;
      if (filled < out.length) {
         return false;
      }
      filled = 0;
      return true;
   }
}
