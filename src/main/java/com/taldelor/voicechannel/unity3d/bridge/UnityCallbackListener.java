/*
 * Relays voice-channel events to Unity. Most callbacks log their arguments, pack them into a JSON
 * object and call sendMessageToUnity with the callback's own name as the Unity method.
 * sendMessageToUnity delivers the same method and text to every registered Unity object name, in
 * registration order, through UnityPlayer.UnitySendMessage. Enum values go out as ordinal numbers,
 * so reordering MemberType, TalkMode or ErrorType changes what Unity receives. Receivers live in a
 * lazily created list managed by addCallback, removeCallback and clearCallbacks.
 */
package com.taldelor.voicechannel.unity3d.bridge;

import com.taldelor.api.voichannel.ChannelInfo;
import com.taldelor.api.voichannel.ErrorType;
import com.taldelor.api.voichannel.MemberType;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.api.voichannel.VoiChannelAPIListener;
import com.taldelor.voicechannel.unity3d.logging.DebugLog;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将回调转发给 Unity.
 */
public class UnityCallbackListener implements VoiChannelAPIListener {

    /**
     * Null until the first addCallback; null and empty both mean messages are only logged.
     */
    private List<String> callbackObjects;

    /**
     * 向所有回调对象发送 Unity 消息.
     */
    public void sendMessageToUnity(String method, String param) {

        // Logged before the receiver check, so calls show up even with no receivers.
        DebugLog.debug("VoiceChannel-Unity3D", "sendMessageToUnity\n" + "method: " + method + "\n" + "param: " + param);

        if (callbackObjects == null || callbackObjects.size() == 0) {
            DebugLog.debug("VoiceChannel-Unity3D", "empty callback list");
            return;
        }

        // Every object gets the same method name and parameter string.
        for (String callbackObj : callbackObjects) {
            UnityPlayer.UnitySendMessage(callbackObj, method, param);
        }


    }

    /**
     * 添加回调.
     */
    public void addCallback(String callbackObj) {
        if (callbackObjects == null) {
            callbackObjects = new ArrayList<String>();
        }

        // Duplicates are detected with equals and ignored, so each object receives each message
        // once.
        if (callbackObjects.contains(callbackObj)) {
            return;
        }

        callbackObjects.add(callbackObj);
    }

    /**
     * 移除回调.
     */
    public void removeCallback(String callbackObject) {
        if (callbackObjects == null) {
            return;
        }

        // With duplicates never stored, one remove takes the name out entirely; an unknown name
        // changes nothing.
        callbackObjects.remove(callbackObject);
    }

    /**
     * 清空回调列表
     */
    public void clearCallbacks() {
        if (callbackObjects == null) {
            return;
        }

        // Empties the list but keeps it, so later adds reuse the same list.
        callbackObjects.clear();
    }

    @Override
    public void onExit(boolean success) {
        DebugLog.debug("VoiceChannel-Unity3D", "onExit: " + success);
        JSONObject param = new JSONObject();
        try {
            // Example: onExit(true) sends {"success":true}.
            param.put("success", success);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D", "json failed");
        }
        sendMessageToUnity("onExit", param.toString());
    }

    @Override
    public void onJoinChannel(boolean success) {
        DebugLog.debug("VoiceChannel-Unity3D", "onJoinChannel: " + success);

        JSONObject param = new JSONObject();
        try {
            // Same shape as onExit, e.g. {"success":false}.
            param.put("success", success);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D", "json failed");
        }
        sendMessageToUnity("onJoinChannel", param.toString());
    }

    @Override
    public void onGetChannelMember(String userId) {
        DebugLog.debug("VoiceChannel-Unity3D", "onGetChannelMember: " + userId);
        JSONObject param = new JSONObject();
        try {
            // Sends {"userId": id}; the same shape is used by the member and talking callbacks
            // below.
            param.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D", "json failed");
        }
        sendMessageToUnity("onGetChannelMember", param.toString());
    }

    @Override
    public void onExitChannel(boolean success) {
        DebugLog.debug("VoiceChannel-Unity3D", "onExitChannel: " + success);

        JSONObject param = new JSONObject();
        try {
            // Same shape as onExit.
            param.put("success", success);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D", "json failed");
        }
        sendMessageToUnity("onExitChannel", param.toString());
    }

    @Override
    public void onRemoveChannelMember(String userId) {
        DebugLog.debug("VoiceChannel-Unity3D", "onRemoveChannelMember: " + userId);

        JSONObject param = new JSONObject();
        try {
            // Carries the id of the member that left.
            param.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D", "json failed");
        }
        sendMessageToUnity("onRemoveChannelMember", param.toString());
    }

    @Override
    public void onSilencedStateChanged(boolean silenced, String userId) {
        DebugLog.debug("VoiceChannel-Unity3D", "onSilencedStateChanged: " + silenced + " " + userId);
        JSONObject param = new JSONObject();
        try {
            // Both values travel in one object, e.g. {"silenced":true,"userId":id}.
            param.put("silenced", silenced);
            param.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D", "json failed");
        }
        sendMessageToUnity("onSilencedStateChanged", param.toString());
    }

    @Override
    public void onMuteStateChanged(boolean muted) {
        DebugLog.debug("VoiceChannel-Unity3D", "onMuteStateChanged: " + muted);
        JSONObject param = new JSONObject();
        try {
            // Only the local flag is sent; there is no userId here.
            param.put("muted", muted);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D", "json failed");
        }
        sendMessageToUnity("onMuteStateChanged", param.toString());
    }

    @Override
    public void onStartTalking(String userId) {
        DebugLog.debug("VoiceChannel-Unity3D", "onStartTalking: " + userId);
        JSONObject param = new JSONObject();
        try {
            // Unity tells talkers apart only by this userId.
            param.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D", "json failed");
        }
        sendMessageToUnity("onStartTalking", param.toString());
    }

    @Override
    public void onStopTalking(String userId) {
        DebugLog.debug("VoiceChannel-Unity3D", "onStopTalking: " + userId);
        JSONObject param = new JSONObject();
        try {
            // Pairs with onStartTalking by the same userId key.
            param.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D", "json failed");
        }
        sendMessageToUnity("onStopTalking", param.toString());
    }

    @Override
    public void notifyChannelMemberTypes(Map<String, MemberType> typeMap) {
        DebugLog.debug("VoiceChannel-Unity3D", "notifyChannelMemberTypes: " + typeMap);
        JSONObject param = new JSONObject();
        try {
            for (Map.Entry<String, MemberType> entry : typeMap.entrySet()) {
                // One flat object keyed by map key with the enum ordinal, e.g. an entry mapped to
                // the second MemberType constant becomes key: 1.
                param.put(entry.getKey(), entry.getValue().ordinal());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D", "json failed");
        }
        sendMessageToUnity("notifyChannelMemberTypes", param.toString());

    }

    @Override
    public void notifyChannelTalkMode(TalkMode talkMode) {
        DebugLog.debug("VoiceChannel-Unity3D", "notifyChannelTalkMode: " + talkMode);
        JSONObject param = new JSONObject();
        try {
            // Sent as {"talkMode": ordinal}.
            param.put("talkMode", talkMode.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D", "json failed");
        }
        sendMessageToUnity("notifyChannelTalkMode", param.toString());

    }

    @Override
    public void onError(ErrorType exception) {
        DebugLog.debug("VoiceChannel-Unity3D", "onError: " + exception);
        JSONObject param = new JSONObject();
        try {
            // The error kind goes out as its ordinal under "exception".
            param.put("exception", exception.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D", "json failed");
        }
        sendMessageToUnity("onError", param.toString());

    }

    @Override
    public void onGetUserNickname(Map<String, String> nickNames) {
        DebugLog.debug("VoiceChannel-Unity3D", "onGetUserNickname: " + nickNames);

        JSONObject param = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : nickNames.entrySet()) {
                // Nicknames are keyed directly by the map keys; an empty map sends {}.
                param.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.error("VoiceChannel-Unity3D", "json failed");
        }
        sendMessageToUnity("onGetUserNickname", param.toString());

    }

    @Override
    public void onChannelRemoved() {
        // Sends an empty string as the parameter, not "{}", and logs nothing.
        sendMessageToUnity("onChannelRemoved", "");

    }

    @Override
    public void onGetChannelDetail(ChannelInfo channelInfo) {
        JSONObject param = new JSONObject();
        try {
            // The channel value goes out under the key "token".
            param.put("token", channelInfo.getChannel());
            param.put("name", channelInfo.getName());
        } catch (JSONException e) {
            // Unlike the other callbacks, a failure here is not reported through DebugLog.
            e.printStackTrace();
        }
        sendMessageToUnity("onGetChannelDetail", param.toString());

    }

}
