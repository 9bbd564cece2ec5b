/*
 * Immutable pair of a voice channel's token and display name, as passed to
 * VoiChannelAPIListener.onGetChannelDetail.
 */
package com.taldelor.api.voichannel;

/**
 * A voice channel's token and display name.
 */
public class ChannelInfo {

   private final String channel;
   private final String name;

   public ChannelInfo(String channel, String name) {
      this.channel = channel;
      this.name = name;
   }

   public String getChannel() {
      return channel;
   }

   public String getName() {
      return name;
   }
}
