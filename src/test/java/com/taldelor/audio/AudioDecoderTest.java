package com.taldelor.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taldelor.service.AiLiaoService;
import com.taldelor.service.PacketBuffer;
import com.taldelor.stub.VoiceServer;
import com.taldelor.user.RateController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioDecoderTest {

   private int decoded;

   @Test
   public void decodesTheRelayedToneAndEndsAfterTheLastPacket() throws Exception {
      VoiceServer server = new VoiceServer();
      ToneSource.install();
      AudioEngine.getInstance().startRecording(new AiLiaoService("127.0.0.1", server.getPort(), 4), 4);
      AudioDecoder decoder = new AudioDecoder(new RateController(), 4, true, 0);
      int packets = 0;
      byte[] packet;
      do {
         if (++packets == 10) {
            AudioEngine.getInstance().stopRecording();
         }
         packet = server.receive();
         assertTrue(receive(decoder, packet));
         // Bit 0x2000 of the length long, which fills bytes 17 to 24, marks the end.
      } while ((packet[23] & 0x20) == 0);
      assertEquals(packets, decoded);

      boolean toneHeard = false;
      int blocks = 0;
      while (decoder.fillSamples(320)) {
         assertTrue(++blocks < 100);
         float[] out = decoder.getOutput();
         double energy = 0;
         int crossings = 0;
         for (int i = 0; i < 320; i++) {
            energy += out[i] * out[i];
            if (i > 0 && (out[i - 1] < 0) != (out[i] < 0)) {
               crossings++;
            }
         }
         // 320 samples at 8000 Hz last 1/25 s: a 440 Hz tone crosses zero about 35 times.
         toneHeard |= Math.sqrt(energy / 320) > 0.05 && Math.abs(crossings * 25 / 2.0 - 440) < 44;
      }
      assertTrue(toneHeard);
   }

   @Test
   public void rejectsOtherTypesAndSampleCountsNotAMultipleOf320() {
      AudioDecoder decoder = new AudioDecoder(new RateController(), 4, true, 0);
      // TOC 0x10 is one 40 ms SILK frame (320 samples at 8000 Hz), 0x08 one of 20 ms (160).
      assertFalse(receive(decoder, packet(1, 0x10)));
      assertFalse(receive(decoder, packet(4, 0x08)));
      assertEquals(0, decoded);
   }

   @Test
   public void queuesWithTheJitterBufferOff() {
      AudioDecoder decoder = new AudioDecoder(new RateController(), 4, false, 0);
      assertTrue(receive(decoder, packet(0, 0x10)));
      assertEquals(1, decoded);
   }

   /**
    * Hands the packet to the decoder as the SDK does, counting the listener's calls in decoded.
    */
   private boolean receive(AudioDecoder decoder, byte[] packet) {
      return decoder.receivePacket(new PacketBuffer(packet), packet, source -> decoded++);
   }

   /**
    * A relayed packet of the given type from session 1, with a 3-byte Opus payload.
    */
   private static byte[] packet(int type, int toc) {
      byte[] packet = new byte[28];
      packet[0] = (byte) (type << 5);
      PacketBuffer writer = new PacketBuffer(packet);
      writer.readByte();
      writer.writeLong(1);
      writer.writeLong(0);
      writer.writeLong(3);
      writer.writeBytes(new byte[] {(byte) toc, 0, 0});
      return packet;
   }
}
