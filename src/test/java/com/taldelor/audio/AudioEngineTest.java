/*
 * Tests the capture path over loopback UDP. Recording must yield fixed-size Opus packets with a
 * rising counter and a final end-marked packet, and a microphone that fails to open must still
 * produce that end packet. EchoCanceller must pack two 160-sample frames into one block and
 * preprocess only when asked.
 */
package com.taldelor.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.os.Parcel;

import com.taldelor.jni.Native;
import com.taldelor.service.AiLiaoService;
import com.taldelor.service.PacketBuffer;
import com.taldelor.set.StatsRegistry;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {

   @Test
   public void sendsOpusPacketsUntilStoppedThenAnEndPacket() throws Exception {
      ToneSource.install();
      StatsRegistry.Stat stat = StatsRegistry.get("monitor.single_voice_data_send");
      // The send statistic is process-wide and has no value until something is sent, so the test
      // checks only its growth from here.
      long before = stat.getValue() == null ? 0 : (long) stat.getValue();
      List<byte[]> packets = new ArrayList<byte[]>();
      // Port 0 takes any free loopback port; the five-second timeout turns a silent recorder into
      // a failure instead of a hang.
      try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
         server.setSoTimeout(5000);
         AudioEngine.getInstance().startRecording(new AiLiaoService("127.0.0.1", server.getLocalPort(), 4), 4);
         for (int i = 0; i < 3; i++) {
            packets.add(receive(server));
         }
         AudioEngine.getInstance().stopRecording();
         // Bit 0x2000 of the length long, which fills bytes 9 to 16, marks the end.
         do {
            packets.add(receive(server));
         } while ((packets.get(packets.size() - 1)[15] & 0x20) == 0);
      }
      long sent = 0;
      for (int i = 0; i < packets.size(); i++) {
         boolean last = i == packets.size() - 1;
         PacketBuffer packet = new PacketBuffer(packets.get(i));
         // 97 bytes: a type byte, two 8-byte longs and 80 bytes of Opus.
         assertEquals(97, packets.get(i).length);
         // 4 << 5 is 128: the codec sits in the top three bits of the first byte.
         assertEquals(4 << 5, packet.readByte());
         long elapsed = packet.readLong();
         if (!last) {
            // The first long of packet i is 4 × i, for example 8 for the third; the end packet's
            // is not checked.
            assertEquals(4L * i, elapsed);
         }
         // 80 | 0x2000 is 8272: the payload length, with the end flag set only on the last packet.
         assertEquals(last ? 80 | 0x2000 : 80, packet.readLong());
         byte[] opus = packet.readBytes(80);
         // Frames times samples per frame at 8000 Hz must be 320, so every payload holds 40 ms of
         // audio.
         assertEquals(320, Native.ailiaoPacketGetFrames(opus, 80) * Native.ailiaoPacketGetSamplesPerFrame(opus, 8000));
         sent += packets.get(i).length;
      }
      // The statistic must have grown by exactly the bytes of all received datagrams.
      assertEquals(before + sent, (long) stat.getValue());
   }

   /**
    * A microphone the device will not open: the recorder is left uninitialized.
    */
   @Implements(AudioRecord.class)
   public static class RefusedMicrophone {
      @Implementation
      protected static int native_get_min_buff_size(int rate, int channels, int format) {
         return 320;
      }

      @Implementation
      protected int native_setup(Object record, Object attributes, int[] rate, int channelMask, int channelIndexMask, int format, int bufferSize, int[] session, Parcel source, long nativeRecord, int history, int flags) {
         return AudioRecord.ERROR;
      }
   }

   @Test
   @Config(shadows = RefusedMicrophone.class)
   public void sendsTheEndPacketWhenTheMicrophoneCannotBeOpened() throws Exception {
      try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
         server.setSoTimeout(5000);
         AudioEngine.getInstance().startRecording(new AiLiaoService("127.0.0.1", server.getLocalPort(), 4), 4);
         // Even with no microphone, the first packet to arrive already carries the end bit.
         assertEquals(0x20, receive(server)[15] & 0x20);
         AudioEngine.getInstance().stopRecording();
      }
   }

   private static byte[] receive(DatagramSocket server) throws IOException {
      DatagramPacket datagram = new DatagramPacket(new byte[1024], 1024);
      server.receive(datagram);
      return Arrays.copyOf(datagram.getData(), datagram.getLength());
   }

   @Test
   public void echoCancellerPacksTwoFramesAndPreprocessesOnlyWhenEnabled() {
      EchoCanceller canceller = new EchoCanceller();
      short[] out = new short[320];
      short[] first = new short[160];
      short[] second = new short[160];
      Arrays.fill(first, (short) 100);
      Arrays.fill(second, (short) -100);

      // Clones are passed because process may rewrite its input in place.
      assertFalse(canceller.process(first.clone(), out, false));
      // The second 160 samples fill the 320-sample block, so process returns true and the next
      // call starts a new block.
      assertTrue(canceller.process(second.clone(), out, false));
      assertArrayEquals(first, Arrays.copyOfRange(out, 0, 160));
      assertArrayEquals(second, Arrays.copyOfRange(out, 160, 320));

      short[] noisy = new short[160];
      Random random = new Random(1);
      for (int i = 0; i < noisy.length; i++) {
         noisy[i] = (short) random.nextInt(2000);
      }
      // Random(1) makes the noise repeatable; it lands at out[0..160] after the full block, and
      // with preprocessing on it no longer matches the input.
      assertFalse(canceller.process(noisy.clone(), out, true));
      assertFalse(Arrays.equals(noisy, Arrays.copyOfRange(out, 0, 160)));
   }
}
