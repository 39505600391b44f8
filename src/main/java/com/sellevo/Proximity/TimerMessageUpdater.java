package com.sellevo.Proximity;

import java.util.TimerTask;

/**
 * Runs on the Timer thread and forwards one message code to the view.
 */
final class TimerMessageUpdater extends TimerTask {
	protected int msg;

	protected ProximityView parent;

	private final Object data;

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
	 * Codes other than 1 and 29 do nothing.
	 */
	@Override
	public void run() {
		// 1: repaint request, 29: network check
		if (msg == 1) {
			parent.notifyRepaint();
		}else if(msg == 29){
			parent.checkNotifyNetwork();
		}
	}
}
