// Stand-in for the voice server, which can't be had here. It takes the datagrams that clients send
// to it on 127.0.0.1 and hands each on as the server relays voice to a channel's other members: with
// the sender's session number, a long, put after the first byte.
package com.taldelor.stub;

import com.taldelor.service.PacketBuffer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

public class VoiceServer {

   private final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
   private final Map<SocketAddress, Long> sessions = new HashMap<SocketAddress, Long>();

   public VoiceServer() throws IOException {
      socket.setSoTimeout(5000);
   }

   public int getPort() {
      return socket.getLocalPort();
   }

   /**
    * The next datagram a client sent, in the form the server relays it.
    */
   public byte[] receive() throws IOException {
      DatagramPacket in = new DatagramPacket(new byte[2048], 2048);
      socket.receive(in);
      long session = sessions.computeIfAbsent(in.getSocketAddress(), sender -> sessions.size() + 1L);
      byte[] out = new byte[in.getLength() + 8];
      PacketBuffer relayed = new PacketBuffer(out);
      out[0] = in.getData()[0];
      relayed.readByte();
      relayed.writeLong(session);
      System.arraycopy(in.getData(), 1, out, 9, in.getLength() - 1);
      return out;
   }
}
