// Stand-in for Unity's player, the host program that loads the SDK as a plug-in; Unity itself is
// not rebuilt here. It prints each message as gameObject.method(message) and keeps it in messages.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

    public static final List<String> messages = new CopyOnWriteArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        System.out.println(line);
        messages.add(line);
    }
}
