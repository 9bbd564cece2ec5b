/*
 * Callbacks the SDK makes to report a voice channel's events: join and exit outcomes come as
 * success flags, per-user events carry a user id, and channel-wide state arrives as maps or enums.
 */
package com.taldelor.api.voichannel;

import java.util.Map;

/**
 * The voice channel's events, as the SDK reports them to its caller.
 */
public interface VoiChannelAPIListener {

   void onExit(boolean success);

   void onJoinChannel(boolean success);

   void onGetChannelMember(String userId);

   void onExitChannel(boolean success);

   void onRemoveChannelMember(String userId);

   void onSilencedStateChanged(boolean silenced, String userId);

   void onMuteStateChanged(boolean muted);

   void onStartTalking(String userId);

   void onStopTalking(String userId);

   void notifyChannelMemberTypes(Map<String, MemberType> typeMap);

   void notifyChannelTalkMode(TalkMode talkMode);

   /**
    * Receives an ErrorType category, not an exception object.
    */
   void onError(ErrorType exception);

   void onGetUserNickname(Map<String, String> nickNames);

   void onChannelRemoved();

   void onGetChannelDetail(ChannelInfo channelInfo);
}
