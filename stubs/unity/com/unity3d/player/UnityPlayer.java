// Stand-in for the Unity engine's UnityPlayer (host, not rebuilt).
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Unity engine's UnityPlayer, the host that receives the SDK's messages: it
 * records and prints each message instead of handing it to a game object.
 */
public class UnityPlayer {

    // Every message sent, as {object, method, param}.
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String obj, String method, String param) {
        messages.add(new String[]{obj, method, param});
        System.out.println("[Unity] " + obj + "." + method + ": " + param);
    }
}
