package com.sellevo.Proximity;

import java.util.TimerTask;

/**
 * Timer task that forwards a message code to a ProximityView when it fires: the ticker code asks
 * the view to repaint, the network code asks it to check the network.
 */
final class TimerMessageUpdater extends TimerTask {
	protected int msg;

	protected ProximityView parent;

	private final Object data;

	/**
	 * Leaves data null.
	 */
	public TimerMessageUpdater(ProximityView aParent, int aMsg) {
		msg = aMsg;
		parent = aParent;
		data = null;
	}

	public TimerMessageUpdater(ProximityView aParent, int aMsg, Object aData) {
		msg = aMsg;
		parent = aParent;
		data = aData;
	}

	/**
	 * Codes other than the ticker update and the network check do nothing.
	 */
	@Override
	public void run() {
		if (msg == ProximityView.MSG_TICKER_UPDATE) {
			parent.notifyRepaint();
		}else if(msg == ProximityView.MSG_CHECK_NETWORK){
			parent.checkNotifyNetwork();
		}
	}
}
