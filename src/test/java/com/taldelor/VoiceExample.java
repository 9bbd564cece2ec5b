/*
 * Runs the whole voice path once: the tone is recorded and sent to VoiceServer, and each relayed
 * packet is fed to an AudioDecoder until the end marker. The decoded blocks' levels are then
 * printed, and a few channel events are pushed through UnityCallbackListener.
 */
package com.taldelor;

import com.taldelor.api.voichannel.ChannelInfo;
import com.taldelor.audio.AudioDecoder;
import com.taldelor.audio.AudioEngine;
import com.taldelor.audio.ToneSource;
import com.taldelor.service.AiLiaoService;
import com.taldelor.service.PacketBuffer;
import com.taldelor.set.StatsRegistry;
import com.taldelor.stub.VoiceServer;
import com.taldelor.user.RateController;
import com.taldelor.voicechannel.unity3d.bridge.UnityCallbackListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: the SDK run once as its hosts run it, under Robolectric, with a 440 Hz
 * tone for a microphone. Run by mvn -B test -Dtest=VoiceExample; it prints what happens and
 * asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceExample {

   @Test
   public void run() throws Exception {
      ToneSource.install();
      VoiceServer server = new VoiceServer();
      AudioEngine engine = AudioEngine.getInstance();
      engine.noiseCancellation = true;
      engine.startRecording(new AiLiaoService("127.0.0.1", server.getPort(), 4), 4);
      // About one second of tone is recorded before stopRecording sends the last packet.
      Thread.sleep(1000);
      engine.stopRecording();

      AudioDecoder decoder = new AudioDecoder(new RateController(), 4, true, 0);
      int packets = 0;
      byte[] packet;
      // VoiceServer inserts an 8-byte session long after the first byte, so the length long sits
      // at bytes 17 to 24 and byte 23 holds its 0x2000 end bit as 0x20.
      do {
         packet = server.receive();
         decoder.receivePacket(new PacketBuffer(packet), packet, source -> { });
         packets++;
      } while ((packet[23] & 0x20) == 0);
      System.out.println(packets + " packets relayed, the last one ending the stream; bytes sent: "
            + StatsRegistry.get("monitor.single_voice_data_send").getValue());

      // Drains the decoder in 320-sample blocks and prints each block's RMS level.
      for (int block = 0; decoder.fillSamples(320); block++) {
         float[] out = decoder.getOutput();
         double energy = 0;
         for (int i = 0; i < 320; i++) {
            energy += out[i] * out[i];
         }
         System.out.printf("decoded block %d: level %.3f%n", block, Math.sqrt(energy / 320));
      }

      // Both game objects receive each event, which UnityPlayer prints as
      // gameObject.method(message).
      UnityCallbackListener unity = new UnityCallbackListener();
      unity.addCallback("VoiceLobby");
      unity.addCallback("VoiceHud");
      unity.onJoinChannel(true);
      unity.onStartTalking("alice");
      unity.onGetChannelDetail(new ChannelInfo("room-1", "Lobby"));
      unity.onExitChannel(true);
   }
}
