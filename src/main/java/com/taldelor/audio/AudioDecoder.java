/*
 * Buffers incoming voice packets and turns them into a continuous stream of float PCM for
 * playback. receivePacket reads the packet type from the top three bits of the first byte and
 * checks the payload. It then stores the whole raw packet in a native jitter buffer (or a plain
 * queue) and notifies the listener. Decoding happens later, in fillSamples, which re-parses each
 * packet pulled from the jitter buffer, decodes it, fades it in or out at stream start and end,
 * and appends the samples to outBuffer. The count passed to one fillSamples call is treated as
 * consumed by the caller at the start of the next call, and every jitter buffer access from these
 * two paths holds lock.
 */
package com.taldelor.audio;

import com.taldelor.jni.JitterBufferPacket;
import com.taldelor.jni.Native;
import com.taldelor.service.PacketBuffer;
import com.taldelor.set.Globals;
import com.taldelor.user.RateController;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioDecoder {

   /**
    * Native decoder created in the constructor and released only in finalize.
    */
   private long decoderHandle;

   private final RateController user;
   final int codec;
   /**
    * Fixed at construction; when false, packets go to packetQueue, and lock, bufferStatus and
    * jitterBufferHandle stay null or 0.
    */
   private final boolean useJitterBuffer;


   private final long jitterBufferHandle;
   private final Object lock;
   private final int[] bufferStatus;

   private final Queue<JitterBufferPacket> packetQueue;
   /**
    * Pool of byte arrays reused for payload reads when the jitter buffer is on; pollData takes
    * from it and enqueueData returns to it.
    */
   private final Queue<byte[]> pendingData = new ConcurrentLinkedQueue<byte[]>();

   float[] pcmBuffer = new float[320];

   /**
    * Called once a packet has been stored, not decoded; decoding happens in fillSamples.
    */
   public interface DecodeReadyListener {
      public void onDecoded(AudioDecoder decoder);
   }

   /**
    * Becomes 960 after the constructor multiplies it by 6; it caps how many samples one decode may
    * write.
    */
   private int frameSize = 160;
   /**
    * A change found during fillSamples is applied only at the end of that call.
    */
   private boolean alive = true;
   private boolean lastPacket = false;
   /**
    * Count of valid samples at the front of outBuffer.
    */
   private int writePos;
   /**
    * The num of the previous fillSamples call; that many samples are dropped from the front before
    * filling again.
    */
   private int carryOver = 0;
   private float[] outBuffer;
   private float[] frameBuffer;
   private float[] fadeOut;
   private float[] fadeIn;

   private int[] availHolder = new int[1];
   /**
    * Consecutive frames with no usable packet; reset when a jitter buffer get succeeds.
    */
   private int missCount = 0;

   /**
    * Payloads parsed from jitter buffer packets, decoded one per loop pass.
    */
   private Queue<byte[]> payloadQueue = new ConcurrentLinkedQueue<byte[]>();

   public AudioDecoder(RateController user, int codec, boolean jitterBuffer, int fecflag) {

      this.user = user;
      this.codec = codec;

      this.useJitterBuffer = jitterBuffer;
      this.frameSize *= 6;

      decoderHandle = Native.ailiaoDecoderCreate(8000, 1);

      if (jitterBuffer) {
         lock = new Object();
         bufferStatus = new int[1];

         jitterBufferHandle = Native.ailiao_buffer_init(80);
         Native.ailiao_buffer_ctl(jitterBufferHandle, 0, new int[] {800});
         packetQueue = null;
      }
      else {
         packetQueue = new ConcurrentLinkedQueue<JitterBufferPacket>();

         jitterBufferHandle = 0L;
         bufferStatus = null;
         lock = null;
      }

      // Starts at two frames (1920 samples); ensureCapacity grows it when leftovers plus a new
      // frame don't fit.
      outBuffer = new float[frameSize * 2];

      frameBuffer = new float[frameSize];
      fadeIn = new float[160];
      fadeOut = new float[160];
      // Rising quarter-sine for fade in, mirrored for fade out
      float p = 0.009817477F;
      // p × 159 ≈ 1.561, so fadeIn climbs from 0 to just under 1 and fadeOut is the same curve
      // falling to 0.
      for (int i = 0; i < 160; i++) {
         fadeIn[i] = (float) Math.sin(p * i);
         fadeOut[160 - i - 1] = fadeIn[i];
      }

      Globals.logInfo(this, "Created");
   }

   /**
    * Leaves the stream at the timestamp long, after the type byte and first long.
    */
   private void readHeader(PacketBuffer pds) {
      pds.rewind();
      pds.readByte();
      pds.readLong();
   }

   /**
    * Also consumes the timestamp, leaving the stream at the payload descriptor.
    */
   private void skipHeader(PacketBuffer pds) {
      readHeader(pds);

      pds.readLong();
   }

   public boolean receivePacket(PacketBuffer pds, byte[] data, DecodeReadyListener cb) {

      int b = pds.readByte();
      // Example: a first byte of 0x60 gives type 3, which is accepted.
      int type = (b >> 5) & 7;

      if (type == 0 || type == 3 || type == 4) {

         // decode
         readHeader(pds);
         long ms = pds.readLong();

         int frames = 0;
         byte[] pData = null;

         if (useJitterBuffer) {
            pData = pollData();
         }

         long val = pds.readLong();
         // The low 13 bits hold the payload length, at most 8191 bytes; bit 0x2000 is the end flag
         // read in fillSamples.
         int size = (int) (val & 0x1FFF);

         if (size > 0) {

            if (!useJitterBuffer || pData == null || pData.length < size) {
               pData = new byte[size];
            }

            pds.readInto(pData, size);
            frames = Native.ailiaoPacketGetFrames(pData, size);
            int samples = frames * Native.ailiaoPacketGetSamplesPerFrame(pData, 8000);
            // Example: 2 frames of 160 samples give 320 and pass, while 3 frames of 160 give 480
            // and are rejected.
            if (samples % 320 != 0) {
               return false;
            }

            if (pds.isValid()) {

               JitterBufferPacket jbp = new JitterBufferPacket();
               // The whole raw packet is stored, not just the payload, because fillSamples
               // re-parses its header.
               jbp.data = data;
               jbp.len = data.length;

               if (useJitterBuffer) {

                  // The cast applies to ms before the multiply, so ms 5 gives timestamp 400.
                  jbp.timestamp = (int) ms * 80;
                  jbp.span = samples;
                  jbp.sequence = 0;

                  synchronized (lock) {
                     Native.ailiao_buffer_put(jitterBufferHandle, jbp);
                  }
               }
               else {
                  jbp.span = samples;
                  packetQueue.add(jbp);
               }

               cb.onDecoded(this);
            }
         }

         if (useJitterBuffer) {
            enqueueData(pData);
         }
         return true;
      }
      return false;
   }

   public void enqueueData(byte[] pData) {
      pendingData.add(pData);
   }

   public RateController getUser() {
      return user;
   }

   private void ensureCapacity(int capacity) {
      if (capacity > outBuffer.length) {
         outBuffer = Arrays.copyOf(outBuffer, capacity);
      }
   }

   /**
    * Returns the alive state at entry, so the call that detects the end still delivers faded audio
    * and reports true; later calls yield only zeros and return false.
    */
   public boolean fillSamples(int num) {

      // Example: writePos 1120 and carryOver 960 move the last 160 samples to the front and leave
      // writePos at 160.
      for (int i = carryOver; i < writePos; i++) {
         outBuffer[i - carryOver] = outBuffer[i];
      }

      writePos -= carryOver;
      this.carryOver = num;

      if (writePos >= num) {
         return alive;
      }

      boolean origAlive = alive;
      boolean nextAlive = alive;
      int space;

      while (writePos < num) {

         // Make sure there is room in the outBuffer
         space = 160;
         ensureCapacity(writePos + frameSize);

         if (!origAlive) {
            Arrays.fill(frameBuffer, 0.0f);
         }
         else {

            availHolder[0] = 0;
            int ts;
            synchronized (lock) {
               ts = Native.ailiao_buffer_get_pointer_timestamp(jitterBufferHandle);
               Native.ailiao_buffer_ctl(jitterBufferHandle, 3, availHolder);
            }

            float avail = availHolder[0];

            if (ts == 0) {

               // Only consider delaying if no data buffered
               int threshold = (int) Math.ceil(user.getBufferTarget());

               if (avail < threshold) {
                  missCount++;
                  // Up to 19 consecutive short-buffer frames are padded with 160 zeros without
                  // ticking the jitter buffer; from the 20th on, a fetch is tried anyway.
                  if (missCount < 20) {
                     Arrays.fill(frameBuffer, 0.0F);
                     space = 160;
                     System.arraycopy(frameBuffer, 0, outBuffer, writePos, space);
                     writePos += space;
                     continue;
                  }
               }
            }

            if (payloadQueue.isEmpty()) {

               JitterBufferPacket jbp = new JitterBufferPacket();
               jbp.data = new byte[1024];
               jbp.len = 1024;
               jbp.timestamp = 0;
               jbp.span = 0;
               jbp.sequence = 0;

               int r;
               synchronized (lock) {
                  r = Native.ailiao_buffer_get(jitterBufferHandle, jbp, 80, bufferStatus);
               }

               if (r == 0) {
                  //decode
                  byte[] bytes = new byte[jbp.len];
                  // Only jbp.len bytes are copied, so the parser sees just this packet.
                  System.arraycopy(jbp.data, 0, bytes, 0, jbp.len);

                  PacketBuffer ds = new PacketBuffer(bytes);

                  missCount = 0;
                  skipHeader(ds);

                  lastPacket = false;

                  long val = ds.readLong();
                  int size = (int) (val & 0x1FFF);
                  // eos
                  lastPacket = (val & 0x2000) > 0;
                  payloadQueue.add(ds.readBytes(size));
                  // The target rises to any larger buffered amount, otherwise it decays 1% per
                  // fetched packet: 4.0 with 2 buffered becomes 3.96.
                  if (avail >= user.getBufferTarget()) {
                     user.setBufferTarget(avail);
                  }
                  else {
                     // Reduce
                     user.setBufferTarget(user.getBufferTarget() * 0.99F);
                  }
               }
               else {

                  synchronized (lock) {
                     // nudge
                     Native.ailiao_buffer_update_delay(jitterBufferHandle, null, null);
                  }
                  missCount++;
                  // After more than 100 consecutive misses this frame is faded out and playback
                  // stops after this call.
                  if (missCount > 100) {
                     nextAlive = false;
                  }
               }
            }

            try {
               if (!payloadQueue.isEmpty()) {
                  byte[] audio = payloadQueue.poll();
                  space = Native.ailiaoDecodeFloat(decoderHandle, audio, audio.length, frameBuffer, frameSize, 0);
                  if (payloadQueue.isEmpty()) {
                     synchronized (lock) {
                        Native.ailiao_buffer_update_delay(jitterBufferHandle, null, new int[1]);
                     }
                  }
                  // End of stream is declared only once the flagged packet's queued payload has
                  // been decoded.
                  if (payloadQueue.isEmpty() && lastPacket) {
                     nextAlive = false;
                  }
               }
               else {
                  // No packet: let the decoder conceal the gap
                  space = Native.ailiaoDecodeFloat(decoderHandle, null, 0, frameBuffer, 160, 0);
               }
            } catch (Exception e) {
               e.printStackTrace();
               space = 160;
            }
            // Fades touch only the first 160 samples: out when the stream ends with this frame, in
            // when audio resumes after an empty buffer.
            if (!nextAlive) {
               for (int i = 0; i < 160; i++) {
                  frameBuffer[i] *= fadeOut[i];
               }
            }
            else if (ts == 0) {
               for (int i = 0; i < 160; i++) {
                  frameBuffer[i] *= fadeIn[i];
               }
            }

            synchronized (lock) {
               // One tick per 160 samples written: 960 gives 6 ticks, 320 gives 2, and any
               // remainder is dropped.
               for (int i = space / 160; i > 0; i--) {
                  Native.ailiao_buffer_tick(jitterBufferHandle);
               }
            }
         }

         System.arraycopy(frameBuffer, 0, outBuffer, writePos, space);
         writePos += space;
      }

      this.alive = nextAlive;
      return origAlive;
   }

   /**
    * ensureCapacity may replace the array, so fetch it again after each fillSamples; valid samples
    * start at index 0.
    */
   public float[] getOutput() {
      return outBuffer;
   }

   private byte[] pollData() {
      byte[] data = pendingData.poll();
      if (data == null) {
         data = new byte[512];
      }
      return data;
   }

   @Override
   protected final void finalize() {
      Native.ailiaoDecoderDestroy(decoderHandle);

      Native.ailiao_buffer_destroy(jitterBufferHandle);
   }
}
