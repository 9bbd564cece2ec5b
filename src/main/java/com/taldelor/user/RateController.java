package com.taldelor.user;

/**
 * A remote user's playback state: the jitter buffer target, in packets, that AudioDecoder adapts.
 */
public class RateController {

   private float bufferTarget;

   public float getBufferTarget() {
      return bufferTarget;
   }

   public void setBufferTarget(float bufferTarget) {
      this.bufferTarget = bufferTarget;
   }
}
