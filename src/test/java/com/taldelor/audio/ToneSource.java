package com.taldelor.audio;

import java.util.concurrent.locks.LockSupport;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Robolectric's microphone: a 440 Hz tone at the rate it is opened with, each read taking as long
 * as its samples last, as a real microphone's does.
 */
public class ToneSource implements ShadowAudioRecord.AudioRecordSource {

   private final int rate;
   private long sample;

   private ToneSource(int rate) {
      this.rate = rate;
   }

   public static void install() {
      ShadowAudioRecord.setSourceProvider(record -> new ToneSource(record.getSampleRate()));
   }

   @Override
   public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
      LockSupport.parkNanos(size * 1000000000L / rate);
      for (int i = 0; i < size; i++, sample++) {
         audioData[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / rate));
      }
      return size;
   }
}
