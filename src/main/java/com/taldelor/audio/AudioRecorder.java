/*
 * Captures microphone audio on its own thread, encodes it and sends each encoded frame as a UDP
 * packet through the service. The constructor picks the first recording rate with a positive
 * minimum buffer size and sizes reads to rate/50 samples. It also sets up a resampler to 8000 Hz
 * when the rate differs. Each loop pass reads, resamples if needed, runs the samples through the
 * shared echo canceller (under a lock on AiLiaoService.m_ec), encodes 320 samples and calls
 * sendFrame. However the loop ends, a final packet carrying the end flag is sent.
 */
package com.taldelor.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Process;

import com.taldelor.jni.Native;
import com.taldelor.service.AiLiaoService;
import com.taldelor.service.PacketBuffer;
import com.taldelor.set.Globals;
import com.taldelor.set.StatsRegistry;

import java.util.LinkedList;

public class AudioRecorder implements Runnable {

   private EchoCanceller echoCanceller;
   private int sampleRate;
   /**
    * Static, so it holds the rate chosen by the most recent constructor.
    */
   static int recordRate;
   private int minBufSize;
   private final long resamplerHandle;

   private final AiLiaoService service;

   private boolean echoEnabled = AudioEngine.getInstance().noiseCancellation;

   private int channelConfig;

   private final short[] readBuffer;
   /**
    * rate/50, so 320 at 16000 Hz.
    */
   private static int frameSamples;

   private long encoderHandle;
   private int codec;
   private byte[] encodedBuffer;
   private int encodedLength;

   /**
    * Set by the echo canceller each frame; frames it rejects are neither encoded nor sent.
    */
   private Boolean accepted;

   private int sequence;

   /**
    * Advances by 2 per read and by 4 before the final packet; sendFrame writes elapsed − 4.
    */
   private int elapsed;

   private int pendingFrames;

   private final int historyLimit = 4;

   private final LinkedList<byte[]> encodedQueue = new LinkedList<byte[]>();

   private final LinkedList<short[]> pcmQueue = new LinkedList<short[]>();
   private final short[] resampleBuffer = new short[160];

   private short[] encodeBuffer = new short[320];

   public AudioRecorder(AiLiaoService service, int codec) {

      this.service = service;
      this.codec = codec;
      this.sequence = 0;

      channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
      sampleRate = 16000;
      accepted = false;
      echoCanceller = AiLiaoService.m_ec;
      // 2 × 16000 / 400 = 80 bytes, and the whole array is sent as the payload.
      encodedBuffer = new byte[2 * sampleRate / 400];

      // The first rate with a positive minimum buffer size wins; a negative result is an error
      // code.
      for (int rate : new int[] {8000, 16000, 44100, 48000}) {
         minBufSize = AudioRecord.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
         if (minBufSize > 0) {
            recordRate = rate;
            break;
         }
      }
      if (minBufSize < 0) {
         throw new RuntimeException("No recording sample rate found");
      }

      // Example: 8000 Hz gives 160 samples per read, 48000 Hz gives 960.
      frameSamples = recordRate / 50;
      readBuffer = new short[frameSamples];

      encoderHandle = Native.ailiaoEncoderCreate(8000, 1, 2048);
      Native.ailiaoEncoderCtl(encoderHandle, 4006, 0);
      Native.ailiaoEncoderCtl(encoderHandle, 4002, sampleRate);


      // A 0 handle marks that capture is already at 8000 Hz and needs no resampling.
      if (recordRate != 8000) {
         resamplerHandle = Native.ailiao_resampler_init(1, recordRate, 8000, 3);
      } else {
         resamplerHandle = 0;
      }



      synchronized (AiLiaoService.m_ec) {
         if (echoCanceller != null) {
            echoCanceller.reset();
         }
      }
   }

   @Override public final void run() {

      Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

      pendingFrames = 0;
      elapsed = 0;

      try {

         // Returning here still runs finally, so an end packet is sent even though recording never
         // started.
         if (AudioEngine.getInstance().getInternalRecorder().getState() != AudioRecord.STATE_INITIALIZED) {
            return;
         }

         Globals.logInfo(this, "start recording:");
         AudioEngine.getInstance().getInternalRecorder().startRecording();

         while (!Thread.interrupted()) {

            int read = AudioEngine.getInstance().getInternalRecorder().read(readBuffer, 0, frameSamples);
            if (read == AudioRecord.ERROR_INVALID_OPERATION || read == AudioRecord.ERROR_BAD_VALUE) {
               throw new RuntimeException("" + read);
            }

            elapsed += 2;

            short[] readyToEncodePCM;
            if (resamplerHandle != 0L) {
               readyToEncodePCM = resampleBuffer;
               int[] in_len = new int[] {readBuffer.length};
               int[] out_len = new int[] {readyToEncodePCM.length};
               // At 16000 Hz, 320 input samples become 160 in resampleBuffer.
               Native.ailiao_resampler_process_int(resamplerHandle, 0, readBuffer, in_len, readyToEncodePCM, out_len);
            }
            else {
               readyToEncodePCM = readBuffer;
            }

            // NS & AEC & AGC
            synchronized (AiLiaoService.m_ec) {
               if (echoCanceller != null) {
                  accepted = echoCanceller.process(readyToEncodePCM, encodeBuffer, echoEnabled);
               }
            }

            // Dropped frames are not sent, but elapsed has already advanced for them.
            if (!accepted) {
               continue;
            }

            // Only a positive encoded length leads to a send.
            encodedLength = Native.ailiaoEncode(encoderHandle, encodeBuffer, 320, encodedBuffer, 1500);

            if (encodedLength > 0) {
               sendFrame(false);
            }
         }
      } catch (Throwable t) {
         Globals.logError(this, "Recording error: " + t.toString());
      } finally {
         // However the loop ends, including by interrupt, an initialized recorder is stopped and a
         // final packet is sent.
         if (AudioEngine.getInstance().getInternalRecorder() != null
               && AudioEngine.getInstance().getInternalRecorder().getState() == AudioRecord.STATE_INITIALIZED) {
            AudioEngine.getInstance().getInternalRecorder().stop();
         }
         // With the + 4 here, the final packet's written value equals elapsed as it stood before
         // this step.
         elapsed += 4;
         sendFrame(true);
      }
   }

   /**
    * Layout: codec in the top three bits of byte 0, then elapsed − 4, a descriptor and the
    * payload; the decoder reads the type with (b >> 5) & 7.
    */
   private void sendFrame(boolean end) {
      pendingFrames = 0;
      byte[] buf = new byte[1024];
      PacketBuffer pds = new PacketBuffer(buf);
      int b = 0;
      b |= service.getCodec() << 5;

      buf[0] = (byte) (b & 0xFF);
      // trans id
      pds.rewind();
      // Skips byte 0, already set directly in buf, so the writes follow it.
      pds.readByte();
      sequence++;

      pds.writeLong(elapsed - 4);

      long descr = encodedBuffer.length;
      if (end) {
         // End flag above the 13-bit length field.
         descr |= 0x2000;
      }
      pds.writeLong(descr);

      pds.writeBytes(encodedBuffer);

      service.sendUdpMessage(buf, pds.size());

      // Running byte total, with a missing value counted as 0.
      Object currentVoiceDataSend = StatsRegistry.get("monitor.single_voice_data_send").getValue();
      long currentSize = currentVoiceDataSend == null ? 0 : (long) currentVoiceDataSend;
      StatsRegistry.get("monitor.single_voice_data_send").setValue(currentSize + pds.size());
   }

   @Override
   protected final void finalize() {
      // The resampler exists only when capture was not at 8000 Hz.
      if (resamplerHandle != 0L) {
         Native.ailiao_resampler_destroy(resamplerHandle);
      }
      Native.ailiaoEncoderDestroy(encoderHandle);
   }
}
