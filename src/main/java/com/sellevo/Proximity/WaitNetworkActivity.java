/*
 * Runs the lobby screen for a network game. It registers this device's game settings through a
 * bound connection service, lists the other waiting players, and handles invites in both
 * directions until one is accepted, then returns status, credentials and volume to the caller as
 * result extras. Service callbacks arrive off the main thread and are forwarded as Messages to the
 * handler. The handler refreshes the view, parses status strings (the player list and invite
 * locks) and acknowledgements (the register result and player stats). Registration pairs
 * startRegister with a one-second watchdog timer, and the first successful register
 * acknowledgement starts a ten-second poll that registers again. The volatile flags are shared
 * between the main thread, the timer threads and the binder callbacks.
 */
package com.sellevo.Proximity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sellevo.Proximity.logic.Field;
import com.sellevo.Proximity.net.Base64;
import com.sellevo.Proximity.net.ConnectionService;
import com.sellevo.Proximity.net.IConnectionCBInterface;
import com.sellevo.Proximity.net.IConnectionServiceInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class WaitNetworkActivity extends Activity implements ISoundEngineOwner {
	/**
	 * Carries the three onAcknowledge arguments from the binder thread into the handler as
	 * msg.obj, so processAcknowledge runs on the main thread.
	 */
	class AcknowledgeMessage {
		public final int code;
		public final String cmd;
		public final String reason;

		public AcknowledgeMessage(int code, String cmd, String reason) {
			this.code = code;
			this.cmd = cmd;
			this.reason = reason;
		}
	}

	/**
	 * Handler message codes and dialog ids are separate numbering spaces: CONNECTION_STATUS_CHANGE
	 * and INFO_DIALOG are both 1 without clashing, because one goes to the handler and the other
	 * to showDialog.
	 */
	private static final int CONNECTION_STATUS_CHANGE = 1;
	private static final int REGISTER_TIMEOUT_EXPIRED = 2;
	private static final int ACKNOWLEDGE_MESSAGE = 5;
	private static final int STATUS_MESSAGE = 4;
	private static final int INFO_DIALOG = 1;
	private static final int ERROR_REGISTER_DIALOG = 2;
	private static final int ASK_INVITE_DIALOG = 3;
	private static final int WAIT_ACCEPT_INVITE_DIALOG = 4;
	private static final int INVITE_DIALOG = 5;
	/**
	 * Length of each buzz in the playSound vibration pattern.
	 */
	private static final int HIT_VIBRATE_MILLIS = 300;

	private static final int SOUND_INVITE = 0;
	private static final int SOUND_PLAY = 1;

	/**
	 * When true, onResume holds a full wake lock, and onPause and onDestroy release it.
	 */
	private static boolean useWakeLock = true; 

	/**
	 * Request code matched in onActivityResult to recognise the login screen's reply.
	 */
	private static final int LOGIN_INTENT = 3;

	/**
	 * Null until onServiceConnected runs, and set back to null on disconnect and in onDestroy.
	 */
	private IConnectionServiceInterface mServiceInterface = null;

	private String infoMessage = "";
	private String username = "";
	private String password = "";
	private boolean rememberMe = false;
	/**
	 * Game settings read from the launching intent and sent unchanged with every sendRegisterGame
	 * call.
	 */
	private int cx = 0;
	private int cy = 0;
	private int landmass = Field.LANDMASS_ALL;
	private int victoryCondition = Field.VICTORY_MOST_TERRITORY;
	private int neighboringTerritory = Field.TERRITORY_STRENGTHEN;
	private int enemyTerritory = Field.TERRITORY_STRENGTHEN;

	/**
	 * Only startRegister sets isRegistering, and only the watchdog clears it. isPolling is set by
	 * the first successful register acknowledgement and is never cleared. isRegistered follows the
	 * last register acknowledgement or timeout.
	 */
	private volatile boolean isRegistered = false;
	private volatile boolean isRegistering = false;
	private volatile boolean isPolling = false;
	private volatile long startRegistering = 0;
	/**
	 * Player chosen from the list. The ask-invite and wait-accept dialogs read it to name the
	 * invited player.
	 */
	private PlayerInfoItem selectedPlayer = null;
	/**
	 * Jid this device invited. An empty value means no outgoing invite is outstanding. cleanState
	 * resets it.
	 */
	private String inviteSentTo = "";
	/**
	 * Last values from a status message that carried "locks", handed back to the caller in
	 * doSetResult.
	 */
	private String currentTicket = "";
	private String currentLocks = "";
	private String currentStatus = "";
	private boolean isAutoAccept = false;

	/**
	 * Jid whose incoming invite is being handled. req-received compares against it so that a
	 * repeat of the same invite is ignored.
	 */
	private String inviteFromJid = "";

	/**
	 * Music stream volume saved in onResume and restored in onPause.
	 */
	private int oldVolume = 0;

	private SoundEngine soundEngine;
	/**
	 * Maps SOUND_INVITE and SOUND_PLAY to the ids returned by soundEngine.AddSound.
	 */
	private HashMap<Integer, Integer> soundPoolMap;

	/**
	 * Poll timer, created once on the first successful register acknowledgement and cancelled in
	 * onDestroy.
	 */
	private Timer timerPoll;
	/**
	 * Watchdog for the current registration attempt. startRegister replaces it, so at most one is
	 * scheduled at a time.
	 */
	private Timer timerRegister;
	private Vibrator vibrator;

	/**
	 * The list adapter holds this same list object, so parsePlayersList refills it in place and
	 * then calls notifyDataSetChanged.
	 */
	public ArrayList<PlayerInfoItem> playersList = new ArrayList<PlayerInfoItem>();

	private AudioManager mAudioManager = null;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The callback is registered before status is queried, so status changes after this
			// point reach mCallback. If the service is connected but SFBOT_JID is not yet
			// available, nothing starts here; onPresenceChanged starts registration later.
			mServiceInterface = IConnectionServiceInterface.Stub.asInterface(service);
			try {
				mServiceInterface.registerCallback(mCallback);
				handler.sendEmptyMessage(CONNECTION_STATUS_CHANGE);
				if (mServiceInterface.status() != ConnectionService.STATUS_CONNECTED) {
					startLoginActivity();
				} else
					if (mServiceInterface.isAvailable(ConnectionService.SFBOT_JID)) {
						startRegister();
					} 
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		// Before the interface is dropped, the callback is removed and the service is told to
		// reconnect automatically.
		public void onServiceDisconnected(ComponentName className) {
			try {
				mServiceInterface.unregisterCallback(mCallback);
				mServiceInterface.setAutoConnect(true);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			mServiceInterface = null;
		}

	};

	/**
	 * These methods run on binder threads. All of them except onPresenceChanged reach the UI only
	 * by posting to the handler; onPresenceChanged calls startRegister directly.
	 */
	private IConnectionCBInterface.Stub mCallback = new IConnectionCBInterface.Stub() {
		public void onStatusChange(int id, int code, int xmppCode) throws RemoteException {
			// Only a change to connected triggers a refresh; every other status code is ignored
			// here.
			if (code == ConnectionService.STATUS_CONNECTED) {
				handler.sendEmptyMessage(CONNECTION_STATUS_CHANGE);
			}
		}

		public void onMessage(String jidFrom, String message) throws RemoteException {
		}

		public void onPresenceChanged(String jidFrom, String status) throws RemoteException {
			// The test uses contains rather than equals, so any jidFrom that includes SFBOT_JID as
			// a substring matches.
			if (jidFrom.contains(ConnectionService.SFBOT_JID) && status.equals("available")) {
				// Skips a new attempt while one is pending or after registration has succeeded.
				if (!isRegistering && !isRegistered) {
					startRegister();
				}
			}
		}

		@Override
		public void onAcknowledge(int code, String cmd, String reason)
				throws RemoteException {
			handler.sendMessage(handler.obtainMessage(ACKNOWLEDGE_MESSAGE, new AcknowledgeMessage(code,cmd,reason)));
		}

		@Override
		public void onStatus(String content) throws RemoteException {
			handler.sendMessage(handler.obtainMessage(STATUS_MESSAGE,content));
		}

		@Override
		public void onPlay(String content) throws RemoteException {

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.selectorlist);

		// The adapter is installed right after setContentView, because it needs the ListView from
		// the layout.
		prepareLevelListDialog();

		if (isLDPI()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Bundle.getInt gives 0 for a missing key. When any extras bundle is present, an absent
		// key therefore sets the field to 0 rather than keeping its default.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			username = extras.getString("login");
			password = extras.getString("password");
			rememberMe = extras.getBoolean("remember_me");
			cx = extras.getInt("cx");
			cy = extras.getInt("cy");
			landmass = extras.getInt("landmass");
			victoryCondition = extras.getInt("victory_condition");
			neighboringTerritory = extras.getInt("neightboring_territory");
			enemyTerritory = extras.getInt("enemy_territory");
			soundsVolume = extras.getInt("sounds_waiting_volume");
		}

		((CheckBox) findViewById(R.id.auto_accept)).setChecked(isAutoAccept);

		((CheckBox) findViewById(R.id.auto_accept)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Registers again only when already registered and no attempt is pending.
			// startRegister reads the checkbox, so the server receives the new auto-accept value.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					if (mServiceInterface != null && mServiceInterface.status() == ConnectionService.STATUS_CONNECTED) {
						if (mServiceInterface.isAvailable(ConnectionService.SFBOT_JID)) {
							if (isRegistered && !isRegistering) {
								startRegister();
							}
						} 
					} 
				} catch (RemoteException e) {
					e.printStackTrace();
				}				
			}
		});

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		initSounds();

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// The service is both started and bound with the same intent, so it keeps running after
		// this activity unbinds.
		Intent srvIntent = new Intent(getPackageName()+".net.IConnectionServiceInterface");
		startService(srvIntent);
		this.bindService(srvIntent,mConnection,Context.BIND_AUTO_CREATE);
	}

	/**
	 * Treats the screen as small when either side is small. For example, 240x400 qualifies because
	 * of its width, while 320x480 does not.
	 */
	public boolean isLDPI() {
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		int width = d.getWidth();
		int height = d.getHeight();
		return width <= 240 || height <= 320;
	}

	/**
	 * Sets the result and finishes; the caller receives the opponent's jid as the "opponent"
	 * extra.
	 */
	private void onGameAccepted(String opponent) {	
		// result code 2: game accepted
		doSetResult(2,opponent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(useWakeLock) {
			// Any earlier lock is released first, so that only one lock is held across repeated
			// resumes.
			if(wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
			wakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "Proximity");
			wakeLock.acquire();
		} 

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		oldVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Scales the volume to soundsVolume percent of the stream maximum. For example, with a
		// maximum of 15 and 30 percent, 4.5 is truncated to 4. Flag 0 shows no volume UI.
		mAudioManager.setStreamVolume(
				AudioManager.STREAM_MUSIC, 
				(int) (mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * soundsVolume / 100f),
				0);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if(useWakeLock) {
			if(wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
		} 

		mAudioManager.setStreamVolume(
				AudioManager.STREAM_MUSIC, 
				oldVolume,
				0);
	}
	/**
	 * Converts the current level back to a percentage. For example, 4 of 15 gives 26.67, truncated
	 * to 26, so one round trip from 30 returns 26.
	 */
	public int currentVolume() {
		int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		return (int)(100f * current/max);
	}

	/**
	 * Records the start time and sets isRegistering before sending, because the watchdog measures
	 * from that time. The auto-accept value is read from the checkbox on every attempt.
	 */
	private void startRegister() {
		try {
			startRegistering = System.currentTimeMillis();
			isRegistering = true;
			isAutoAccept = ((CheckBox) findViewById(R.id.auto_accept)).isChecked();
			mServiceInterface.sendRegisterGame(cx,cy,landmass,victoryCondition,
					neighboringTerritory,
					enemyTerritory,
					isAutoAccept);
			handler.sendEmptyMessage(CONNECTION_STATUS_CHANGE);
			
			if(timerRegister != null) {
				timerRegister.cancel();
			}
			timerRegister = new Timer();
			// The first tick comes after 1 s and then every second, and each tick refreshes the
			// view. The first tick past 10,000 ms, around the eleventh, clears isRegistering.
			// Without polling, that tick also marks the device unregistered and posts the timeout.
			// With polling, the next tick sees the flag clear and cancels the timer.
			timerRegister.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					if (isRegistering) {
						if (System.currentTimeMillis() - startRegistering > 10 * 1000) {
							isRegistering = false;
							if (!isPolling) {
								isRegistered = false;
								handler.sendEmptyMessage(REGISTER_TIMEOUT_EXPIRED);
								cancel();
								timerRegister = null;
							}
						}
					} else {
						cancel();
						timerRegister = null;
					}
					handler.sendEmptyMessage(CONNECTION_STATUS_CHANGE);
				}
			}, 1000, 1000);
		} catch (RemoteException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Timers and the wake lock stop first. The game is unregistered and the callback removed while
	 * the interface is still bound, and only then is the service unbound.
	 */
	@Override
	protected void onDestroy() {
		if(timerRepeatAlrm != null) {
			timerRepeatAlrm.cancel();
			timerRepeatAlrm = null;
		}
		soundEngine.onDestroy();
		if(useWakeLock) {
			if(wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
		} 
		if(timerPoll != null) {
			timerPoll.cancel();
		}
		timerPoll = null;
		
		if(timerRegister != null) {
			timerRegister.cancel();			
		}
		timerRegister = null;
		
		if(mServiceInterface != null) {
			try {
				mServiceInterface.sendUnregisterGame();
				mServiceInterface.unregisterCallback(mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} 
		if(mConnection != null) {
			unbindService(mConnection);
		}
		mServiceInterface = null;
		mConnection = null;
		super.onDestroy();
	}

	/**
	 * Passes the current credentials, and close_after_connect asks the login screen to return once
	 * it connects.
	 */
	private void startLoginActivity() {
		Intent myIntent = new Intent();
		myIntent.setClassName(getPackageName(), getPackageName()+".LoginActivity");
		myIntent.putExtra("login", username);
		myIntent.putExtra("password", password);
		myIntent.putExtra("remember_me", rememberMe);
		myIntent.putExtra("close_after_connect",true);
		startActivityForResult(myIntent,LOGIN_INTENT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK login reply is handled. Once connected, registration starts if the bot is
		// available and otherwise waits for a presence change. If still not connected, the screen
		// closes with RESULT_OK.
		if (requestCode == LOGIN_INTENT)  {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				username = extras.getString("login");
				password = extras.getString("password");
				rememberMe = extras.getBoolean("remember_me");
				try {
					if (mServiceInterface.status() == ConnectionService.STATUS_CONNECTED) {
						if (mServiceInterface.isAvailable(ConnectionService.SFBOT_JID)) {
							startRegister();
						}
					} else {
						doSetResult(Activity.RESULT_OK,"");
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Shows one of three states: not connected shows the wait panel with a not-signed-in notice;
	 * connected but unregistered with an empty list shows "registering"; anything else hides the
	 * panel. Exceptions, including a RemoteException from status(), are logged only.
	 */
	private void updateView() {
		try {
			if(mServiceInterface == null || mServiceInterface.status() != ConnectionService.STATUS_CONNECTED) {
				((LinearLayout) findViewById(R.id.wait_layout)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.login_credentials)).setText(R.string.not_signedin);
				((TextView) findViewById(R.id.wait_status)).setText(R.string.status_waiting_login);
			} else {
				if (!isRegistered && (playersList.size() <= 0)) {
					((LinearLayout) findViewById(R.id.wait_layout)).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.wait_status)).setText(R.string.status_registering_game);
				} else {
					((LinearLayout) findViewById(R.id.wait_layout)).setVisibility(View.GONE);
				}
				((TextView) findViewById(R.id.login_credentials)).setText(String.format(Messages.get(R.string.login_credentials_fmt),username));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// Unknown ids yield null.
		return 
		id == INFO_DIALOG ? createInfoDialog() :
		id == ASK_INVITE_DIALOG ? createAskInviteDialog() :
		id == ERROR_REGISTER_DIALOG ? createErrorRegisterDialog() :
		id == WAIT_ACCEPT_INVITE_DIALOG ? createWaitAcceptInviteDialog() :
		id == INVITE_DIALOG ? createInviteDialog() : 
		null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// showDialog reuses created dialogs, so the messages that name a player are filled in
		// again on each show. The register error text stays fixed from creation.
		if (id == INFO_DIALOG) {
			((AlertDialog) dialog).setMessage(infoMessage);		
		} else
		if (id == ASK_INVITE_DIALOG) {
			((AlertDialog) dialog).setMessage(String.format(Messages.get(R.string.ask_invite_player), PlayerInfoItem.jidNoRes(selectedPlayer.jid)));
		} else
		if (id == WAIT_ACCEPT_INVITE_DIALOG) {
			((ProgressDialog) dialog).setMessage(String.format(Messages.get(R.string.wait_accept_invite_fmt),
					PlayerInfoItem.jidNoRes(selectedPlayer.jid)));
		} else
		if (id == INVITE_DIALOG) {
			((AlertDialog) dialog).setMessage(String.format(Messages.get(R.string.invite_from), PlayerInfoItem.jidNoRes(inviteFromJid)));
		}
	}

	/**
	 * Every choice stops the ringing. Yes answers the inviter with "request". No and back send
	 * "reject" and clear the invite state.
	 */
	private Dialog createInviteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setMessage("")
				.setCancelable(true)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(Messages.get(R.string.app_name))
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								stopPlayInvite();
								sendInviteTo(inviteFromJid, "request");
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								stopPlayInvite();
								sendInviteTo(inviteFromJid, "reject");
								cleanState();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						stopPlayInvite();
						sendInviteTo(inviteFromJid, "reject");
						cleanState();
					}
				});					
		return builder.create();
	}
	/**
	 * The Cancel button and the back key both withdraw this device's invite and reset state.
	 */
	private Dialog createWaitAcceptInviteDialog() {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(R.string.app_name);
		dialog.setMessage("");
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setButton(Messages.get(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						discardMyInvite();
						hideDialogs();
						cleanState();
					}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				discardMyInvite();
				hideDialogs();
				cleanState();
			}
		});
		return dialog;
	}

	/**
	 * Rejects the outstanding invite if there is one, then sends "unlock" in every case, releasing
	 * the lock taken when the player was picked.
	 */
	private void discardMyInvite() {
		try {
			if(!inviteSentTo.equals("")) {
				mServiceInterface.sendInviteTo(inviteSentTo,"reject","");
			}
			mServiceInterface.sendInviteTo("","unlock","");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}		

	private Dialog createInfoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setMessage("")
				.setCancelable(true)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(Messages.get(R.string.app_name))
				.setPositiveButton(R.string.close,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		return builder.create();
	}

	/**
	 * Yes records inviteSentTo before sending, so a later req-rejected can name the player. No and
	 * back release the lock taken by the list click.
	 */
	private Dialog createAskInviteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setMessage("")
				.setCancelable(true)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(Messages.get(R.string.app_name))
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									inviteSentTo = selectedPlayer.jid; 
									mServiceInterface.sendInviteTo(selectedPlayer.jid,"request","");
									showDialog(WAIT_ACCEPT_INVITE_DIALOG);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								cleanState();
								sendInviteTo("","unlock");
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
						cleanState();
						sendInviteTo("","unlock");
					}
				});					
		return builder.create();
	}	

	/**
	 * Retry runs a new registration attempt; Close and back end the screen with RESULT_OK.
	 */
	private Dialog createErrorRegisterDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setMessage(R.string.error_registering_game)
				.setCancelable(true)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(Messages.get(R.string.app_name))
				.setPositiveButton(R.string.retry,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								startRegister();
							}
						})
				.setNegativeButton(R.string.close,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								doSetResult(Activity.RESULT_OK,"");
								finish();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								doSetResult(Activity.RESULT_OK,"");
								finish();
							}
						});					
		return builder.create();
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there. That makes it
	 * the single place where callback data touches the UI.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case CONNECTION_STATUS_CHANGE : 
				updateView();
				break;
			case REGISTER_TIMEOUT_EXPIRED : 
				updateView();
				// After polling has begun, a timed-out background registration raises no error
				// dialog.
				if (!isPolling) {
					showDialog(ERROR_REGISTER_DIALOG);
				}
				break;
			case ACKNOWLEDGE_MESSAGE : processAcknowledge((AcknowledgeMessage) msg.obj);break;
			case STATUS_MESSAGE : processStatus((String)msg.obj); break;
			}
		}
	};

	/**
	 * Splits on single spaces into key=value pairs, and a token without '=' maps to "yes". For
	 * example, "list=abc status=req-sent ticket=" gives list→abc, status→req-sent and ticket→"".
	 * An empty token, such as one made by two spaces in a row or a trailing space, ends the scan.
	 */
	private void processStatus(String content) {
		String tmp;
		HashMap<String,String> params = new HashMap<String, String>();
		int index, k, j = 0;

		while(true) {
			index = content.indexOf(' ',j);
			if (index==-1) {
				tmp = content.substring(j);
			} else {
				tmp = content.substring(j, index);
			}

			k = tmp.indexOf('=');
			if (tmp.equals("")) break;
			if (k==-1) {
				params.put(tmp, "yes");
			} else {
				params.put(tmp.substring(0, k).trim(),tmp.substring(k+1).trim());
			}
			if (index == -1) break;
			j = index + 1;
		}

		if(params.containsKey("list")) { 
			parsePlayersList(params.get("list"));
		}
		// A status with "locks" drives the invite exchange. The Base64-decoded locks value is the
		// jid on the other side, and it is stored together with status and ticket before branching
		// on status.
		if(params.containsKey("locks")) {
			try {
				String locks = new String(Base64.decode(params.get("locks")));
				String status = params.get("status");
				String ticket = params.get("ticket");

				currentLocks = locks;
				currentStatus = status;
				currentTicket = ticket;

				Log.d("Proximity","Received status "+status);

				// Approval counts only once a ticket is present; it then closes the screen with
				// that opponent.
				if (status.equals("req-approved")) {
					if(!ticket.equals("")) {
						Log.i("Proximity","Accepted game by "+locks);
						hideDialogs();
						playInviteOne();
						onGameAccepted(locks);
					}
				} else if(status.equals("req-sent")) {					
					if(ticket.equals("") && inviteSentTo.equals("")) {
						inviteSentTo = locks;
						mServiceInterface.sendInviteTo(selectedPlayer.jid,"request","");
						showDialog(WAIT_ACCEPT_INVITE_DIALOG);
					}
				} else if(status.equals("req-received")) {
					// A repeat of the invite being handled is ignored. With auto-accept on, the
					// reply is "request" at once. Otherwise this device takes the lock, rings
					// repeatedly and asks the user. inviteFromJid is set only if the send did not
					// throw.
					if (!inviteFromJid.equals(locks)) {
						isAutoAccept = ((CheckBox) findViewById(R.id.auto_accept)).isChecked();
						if (isAutoAccept) {
							Log.i("Proximity","Received invite from "+locks+", accept automatically");
							if(sendInviteTo(locks,"request")) {
								inviteFromJid = locks;
							}
						} else {
							Log.i("Proximity","Received invite from "+locks);
							if(sendInviteTo("","lock")) {
								inviteFromJid = locks;
								playInviteRepeat();
								showDialog(INVITE_DIALOG);
							}
						}
					}
				} else if(status.equals("req-rejected")) {
					// If this device had sent an invite, the info dialog names the player who
					// rejected it. In both branches the lock is released and the state reset.
					Log.i("Proximity","Received reject from "+inviteSentTo);
					if(!inviteSentTo.equals("")) {
						infoMessage = String.format(Messages.get(R.string.rejected_invite_from),inviteSentTo);
						sendInviteTo("","unlock");
						hideDialogs();
						cleanState();
						playInviteOne();
						showDialog(INFO_DIALOG);
					} else {
						sendInviteTo("","unlock");
						hideDialogs();
						cleanState();
					}
				} else if(status.equals("gone")) {
					Log.i("Proximity","Locked jid is gone");
					sendInviteTo("","unlock");
					hideDialogs();
					cleanState();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clearing both jids lets the next invite in either direction be treated as new.
	 */
	private void cleanState() {
		inviteFromJid = "";
		inviteSentTo = "";
	}

	private Timer timerRepeatAlrm = null; 
	private PowerManager.WakeLock wakeLock;

	/**
	 * Percentage from 0 to 100, 30 when no extras arrive. At 0 playSound skips the sound but still
	 * vibrates.
	 */
	private int soundsVolume = 30;

	/**
	 * Both sounds are added before EndAdding and start, and their ids are kept in soundPoolMap.
	 */
	private void initSounds() {
		soundEngine = new SoundEngine(this, this);

		soundPoolMap = new HashMap<Integer, Integer>();
		soundPoolMap.put(SOUND_INVITE,soundEngine.AddSound(R.raw.ring04));
		soundPoolMap.put(SOUND_PLAY,soundEngine.AddSound(R.raw.ring03));
		soundEngine.EndAdding();
		soundEngine.start();
	}

	private void playInviteRepeat() {
		// A ring still running for an earlier invite stops, so only the latest rings.
		stopPlayInvite();
		timerRepeatAlrm = new Timer();
		// The first ring comes after 1 s, then one every 5 s, until stopPlayInvite cancels the
		// timer.
		timerRepeatAlrm.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				playSound(SOUND_INVITE);
			}
		}, 1000, 5000);
	}

	private void stopPlayInvite() {
		if(timerRepeatAlrm != null) {
			timerRepeatAlrm.cancel();
			timerRepeatAlrm = null;
		}
	}

	private void playSound(int sound) {
		if(soundsVolume > 0) {
			soundEngine.PlaySound(soundPoolMap.get(sound));
		}
		// The pattern starts with no delay and buzzes three times for 300 ms with 50 ms gaps, 1000
		// ms in all; -1 means it does not repeat.
		vibrator.vibrate(new long[]{0,HIT_VIBRATE_MILLIS,50,HIT_VIBRATE_MILLIS,50,HIT_VIBRATE_MILLIS},-1);
	}

	private void playInviteOne() {
		playSound(SOUND_PLAY);
	}

	private void processAcknowledge(AcknowledgeMessage msg) {
		// A code of 0 marks the device registered and starts polling. The null check creates the
		// poll timer only once; it first fires after 10 s and then every 10 s, registering again
		// whenever no attempt is pending. A failure shows the error dialog only before polling has
		// begun.
		if(msg.cmd.equals("register")) {
			updateView();
			if (msg.code == 0) {
				isRegistered = true;
				isPolling = true;
				if(timerPoll == null) {
					timerPoll = new Timer();
					timerPoll.scheduleAtFixedRate(new TimerTask() {
						public void run() {
							if (!isRegistering) {
								startRegister();
							}
						}
					},10000, 10000);
				}
			} else {
				isRegistered = false;
				if(!isPolling) {
					showDialog(ERROR_REGISTER_DIALOG);
				}
			}
		} else if(msg.cmd.equals("unregister")) {						
		} else if(msg.cmd.equals("invite")) {
		} else if(msg.cmd.equals("proxy")) {			
		} else if(msg.cmd.equals("player_stat")) {
			// The reason holds space-separated key=value parts. The decoded stats are
			// space-separated entries such as "player@host:12:7:5", read as jid, games, wins and
			// defeats. Only entries with exactly four fields are used, matched against the list by
			// jid without resource and cached.
			if(msg.code == 0) {
				HashMap<String,String> params = new HashMap<String, String>();
				ArrayList<String> parts = ConnectionService.splitStringByWS(msg.reason,' ');
				for(int i=0;i<parts.size();i++) {
					String part = parts.get(i);
					int j = part.indexOf('=');
					if(j!=-1) {
						params.put(part.substring(0,j), part.substring(j+1));
					} else {
						params.put(part,"");
					}
				}
			
				if(params.containsKey("stats")) {
					try {
						String stats = new String(Base64.decode(params.get("stats")));
						ArrayList<String> lines = ConnectionService.splitStringByWS(stats,' ');
						for(int i=0;i<lines.size();i++) {
							ArrayList<String> fields = ConnectionService.splitStringByWS(lines.get(i),':');
							if(fields.size() == 4) {
								String jid = PlayerInfoItem.jidNoRes(fields.get(0));
								for(int j=0;j<playersList.size();j++) {
									PlayerInfoItem item = playersList.get(j);
									if (PlayerInfoItem.jidNoRes(item.jid).equals(jid)) {
										item.total_games =  Integer.parseInt(fields.get(1));
										item.total_wins =  Integer.parseInt(fields.get(2));
										item.total_defeats =  Integer.parseInt(fields.get(3));
										cache.put(PlayerInfoItem.jidNoRes(item.jid), item);
									}
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// The list is refreshed and querying is cleared whatever the code, so the next
			// queryInfoFor call can send a new request.
			ListView lv = (ListView)findViewById(R.id.ListView01);
			((WaitNetworkListAdapter)lv.getAdapter()).notifyDataSetChanged();
			querying = false;
		} 
	}

	/**
	 * Each dismiss is wrapped because dismissDialog throws for a dialog that was never shown.
	 * removeDialog makes the next showDialog build a fresh one.
	 */
	private void hideDialogs() {
		stopPlayInvite();
		try {
			dismissDialog(WAIT_ACCEPT_INVITE_DIALOG);
			removeDialog(WAIT_ACCEPT_INVITE_DIALOG);
		} catch (Exception e) {
		}
		try {
			dismissDialog(ASK_INVITE_DIALOG);
			removeDialog(ASK_INVITE_DIALOG);
		} catch (Exception e) {
		}
		try {
			dismissDialog(INVITE_DIALOG);
			removeDialog(INVITE_DIALOG);
		} catch (Exception e) {
		}
	}

	/**
	 * Sends with an empty third argument and returns true only if no RemoteException was thrown.
	 */
	private boolean sendInviteTo(String jidTo,String code) {
		boolean res = false;
		try {
			mServiceInterface.sendInviteTo(jidTo, code, "");
			res = true;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * The list is Base64 of comma-separated entries, each with whitespace-separated fields: jid,
	 * registered, auto_accept, an ignored field, cx, cy, victoryCondition, landmass,
	 * neighboringTerritory, enemyTerritory. Missing trailing fields keep the item's defaults. If
	 * decoding throws, the raw string is parsed as it is.
	 */
	private void parsePlayersList(String list) {
		playersList.clear();

		try {
			list = new String(Base64.decode(list.getBytes()));
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		ArrayList<String> jids = ConnectionService.splitStringByWS(list, ',');
		for (int i = 0; i < jids.size(); i++) {
			PlayerInfoItem item = new PlayerInfoItem();
			ArrayList<String> parts = ConnectionService.splitStringByWS(jids.get(i).trim());
			if (parts.size() > 0) {
				item.jid = parts.remove(0).trim();
			}
			if (parts.size() > 0) {
				item.registered = parts.remove(0).trim();
			}
			if (parts.size() > 0) {
				item.auto_accept = Integer.parseInt(parts.remove(0).trim());
			}
			if (parts.size() > 0) {
				// this field is parsed but not used
				Integer.parseInt(parts.remove(0).trim());
			}
			if (parts.size() > 0) {
				item.cx = Integer.parseInt(parts.remove(0).trim());
			}
			if (parts.size() > 0) {
				item.cy = Integer.parseInt(parts.remove(0).trim());
			}
			if (parts.size() > 0) {
				item.victoryCondition = Integer.parseInt(parts.remove(0).trim());
			}
			if (parts.size() > 0) {
				item.landmass = Integer.parseInt(parts.remove(0).trim());
			}
			if (parts.size() > 0) {
				item.neighboringTerritory = Integer.parseInt(parts.remove(0).trim());
			}
			if (parts.size() > 0) {
				item.enemyTerritory = Integer.parseInt(parts.remove(0).trim());
			}
			// Only entries with a non-empty jid are listed.
			if (item.jid.length() > 0) {
				playersList.add(item);
			}
		}
		updateView();
		ListView lv = (ListView) findViewById(R.id.ListView01);
		((WaitNetworkListAdapter)lv.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Back sets the result before finishing, so the caller still gets credentials and volume;
	 * other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doSetResult(Activity.RESULT_OK,"");
			finish();
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * The caller receives the last lock status, the credentials, the opponent and the current
	 * volume percentage, so the next launch can restore them.
	 */
	private void doSetResult(int resultCode, String opponent) {
		final Intent res = new Intent();
		res.putExtra("ticket",currentTicket);
		res.putExtra("locks",currentLocks);
		res.putExtra("status",currentStatus);

		res.putExtra("login",username);
		res.putExtra("password",password);
		res.putExtra("remember_me",rememberMe);
		res.putExtra("opponent",opponent);
		res.putExtra("sounds_waiting_volume",currentVolume());
		setResult(resultCode, res);
	}

	/**
	 * Player stats keyed by jid without resource, filled by player_stat acknowledgements and kept
	 * for the activity's lifetime.
	 */
	private HashMap<String, PlayerInfoItem> cache = new HashMap<String, PlayerInfoItem>();
	/**
	 * Keeps at most one stat request outstanding; the player_stat acknowledgement clears it.
	 */
	private boolean querying = false;

	/**
	 * Returns true after copying cached values into the row's item. Otherwise it returns false and
	 * sends a request only if none is pending. The acknowledgement later fills the cache and
	 * refreshes the list, so a later call for the same row finds the values.
	 */
	public boolean queryInfoFor(int position) {
		boolean result = false;
		PlayerInfoItem item = playersList.get(position);
		String key = PlayerInfoItem.jidNoRes(item.jid);
		if (cache.containsKey(key)) {
			// copy values
			PlayerInfoItem ic = cache.get(key);
			item.total_games = ic.total_games;
			item.total_wins = ic.total_wins;
			item.total_defeats = ic.total_defeats;
			item.victoryCondition = ic.victoryCondition;
			item.landmass = ic.landmass;
			item.neighboringTerritory = ic.neighboringTerritory;
			item.enemyTerritory = ic.enemyTerritory;
			result = true;
		} else
		if(!querying) {
			try {
				mServiceInterface.sendRequestStat(Base64.encodeBytes(item.jid.getBytes()));
				querying = true;
			} catch (RemoteException e) {
				querying = false;
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * A click remembers the player, locks this device and asks for confirmation. If the lock call
	 * throws, an unlock is sent.
	 */
	private void prepareLevelListDialog() {
		ListView lv = (ListView) findViewById(R.id.ListView01);
		lv.setAdapter(new WaitNetworkListAdapter(this,R.layout.levellistrow,playersList));

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id){
				try {
					selectedPlayer = playersList.get(position);
					mServiceInterface.sendInviteTo("","lock","");
					showDialog(ASK_INVITE_DIALOG);
				} catch (Exception e) {
					sendInviteTo("","unlock");
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Reports the sound percentage to the sound engine.
	 */
	@Override
	public int getVolume() {
		return soundsVolume;
	}

}
