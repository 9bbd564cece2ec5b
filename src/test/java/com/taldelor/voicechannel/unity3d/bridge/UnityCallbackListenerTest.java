/*
 * Checks how the Unity bridge turns events into UnityPlayer messages. There is one message per
 * registered game object, in registration order, with duplicates ignored and removed or cleared
 * objects skipped. Arguments are sent as JSON.
 */
package com.taldelor.voicechannel.unity3d.bridge;

import static org.junit.Assert.assertEquals;

import com.taldelor.api.voichannel.ChannelInfo;
import com.taldelor.api.voichannel.MemberType;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityCallbackListenerTest {

    private final UnityCallbackListener listener = new UnityCallbackListener();

    @Before
    public void clearMessages() {
        // UnityPlayer.messages is static, so it is emptied before each test.
        UnityPlayer.messages.clear();
    }

    @Test
    public void forwardsAnEventOnceToEachRegisteredObjectInOrder() {
        listener.addCallback("Lobby");
        listener.addCallback("Hud");
        // Registering Lobby again adds no second delivery and keeps its first place.
        listener.addCallback("Lobby");
        listener.onJoinChannel(true);
        assertEquals(Arrays.asList("Lobby.onJoinChannel({\"success\":true})", "Hud.onJoinChannel({\"success\":true})"),
                UnityPlayer.messages);
    }

    @Test
    public void removedAndClearedObjectsReceiveNothing() {
        listener.addCallback("Lobby");
        listener.addCallback("Hud");
        listener.removeCallback("Lobby");
        listener.onMuteStateChanged(true);
        // After clearCallbacks the following event reaches nobody.
        listener.clearCallbacks();
        listener.onMuteStateChanged(false);
        assertEquals(Arrays.asList("Hud.onMuteStateChanged({\"muted\":true})"), UnityPlayer.messages);
    }

    @Test
    public void sendsOrdinalsChannelDetailAndAnEmptyRemoval() {
        listener.addCallback("Hud");
        // LISTENER is sent as its ordinal, 2.
        listener.notifyChannelMemberTypes(Collections.singletonMap("u1", MemberType.LISTENER));
        // The channel field appears under the key token.
        listener.onGetChannelDetail(new ChannelInfo("t1", "Room"));
        // An event with no data sends an empty message, shown as ().
        listener.onChannelRemoved();
        assertEquals(Arrays.asList("Hud.notifyChannelMemberTypes({\"u1\":2})",
                "Hud.onGetChannelDetail({\"token\":\"t1\",\"name\":\"Room\"})", "Hud.onChannelRemoved()"),
                UnityPlayer.messages);
    }
}
