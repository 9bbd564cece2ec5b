package com.taldelor.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.taldelor.service.AiLiaoService;

/**
 * Owns the microphone and the recording thread: startRecording begins capturing and sending voice,
 * stopRecording ends it with a last packet.
 */
public class AudioEngine {

   private static final AudioEngine instance = new AudioEngine();

   /**
    * Read by each AudioRecorder when it is created.
    */
   public boolean noiseCancellation;

   private AudioRecord internalRecorder;
   private Thread recordThread;

   public static AudioEngine getInstance() {
      return instance;
   }

   public AudioRecord getInternalRecorder() {
      return internalRecorder;
   }

   public void startRecording(AiLiaoService service, int codec) {
      // The recorder picks the capture rate; the microphone is opened at that rate.
      AudioRecorder recorder = new AudioRecorder(service, codec);
      int rate = AudioRecorder.recordRate;
      internalRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate,
            AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
            AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT));
      recordThread = new Thread(recorder);
      recordThread.start();
   }

   public void stopRecording() throws InterruptedException {
      recordThread.interrupt();
      recordThread.join();
      internalRecorder.release();
      internalRecorder = null;
   }
}
