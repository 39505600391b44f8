package com.sellevo.Proximity.net;

/** Callbacks from ConnectionService to a bound activity. */
interface IConnectionCBInterface {
    void onPresenceChanged(String jidFrom, String type);
    void onMessage(String jidFrom, String message);
    void onAcknowledge(int code, String cmd, String reason);
    void onStatus(String content);
    void onStatusChange(int id, int code, int xmppcode);
    void onPlay(String content);
}
