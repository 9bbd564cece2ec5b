package com.taldelor.service;

import com.taldelor.audio.EchoCanceller;
import com.taldelor.set.Globals;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * The link to the voice server: sends the recorder's UDP packets to the address it was given.
 */
public class AiLiaoService {

   /**
    * Shared by every recorder, which also locks on it.
    */
   public static final EchoCanceller m_ec = new EchoCanceller();

   private final InetSocketAddress server;
   private final int codec;
   private final DatagramSocket socket = new DatagramSocket();

   public AiLiaoService(String host, int port, int codec) throws SocketException {
      this.server = new InetSocketAddress(host, port);
      this.codec = codec;
   }

   public int getCodec() {
      return codec;
   }

   public void sendUdpMessage(byte[] data, int length) {
      try {
         socket.send(new DatagramPacket(data, length, server));
      } catch (IOException e) {
         Globals.logError(this, "UDP send failed: " + e);
      }
   }
}
