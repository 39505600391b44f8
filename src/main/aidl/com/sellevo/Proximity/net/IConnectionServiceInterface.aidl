package com.sellevo.Proximity.net;

import com.sellevo.Proximity.net.IConnectionCBInterface;

/** The XMPP connection service as the activities bind it. */
interface IConnectionServiceInterface {
    void registerCallback(IConnectionCBInterface cb);
    void unregisterCallback(IConnectionCBInterface cb);
    int connect(String login, String password);
    void disconnect();
    int register(String login, String password);
    void setAutoConnect(boolean autoconnect);
    boolean connected();
    int connectionId();
    boolean lastLoginOK();
    int status();
    int xmppCode();
    void sendRegisterGame(int cx, int cy, int landmass, int victorycondition,
            int neighboringterritory, int enemyterritory, boolean autostart);
    void sendUnregisterGame();
    boolean isAvailable(String jid);
    void sendInviteTo(String jidTo, String code, String additional);
    void sendMessage(String ticket, String message);
    void sendPresence(String presence);
    void sendRequestStat(String jidList);
}
