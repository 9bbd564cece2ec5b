/*
 * A channel's talk mode, as reported through notifyChannelTalkMode.
 */
package com.taldelor.api.voichannel;

public enum TalkMode {
   FREE,
   HOST_ONLY
}
