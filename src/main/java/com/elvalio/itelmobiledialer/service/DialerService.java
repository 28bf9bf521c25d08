/*
 * The service builds its SIPProvider from the default shared preferences when it is created. Every
 * start command carrying both extras queues that file on the provider's fileSender.
 * refreshFileState and resetFileState send the same FILE_STATE_ACTION broadcast. Failure toasts
 * are posted through a main-thread handler. onDestroy closes the SIP socket and stops the sender
 * thread.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.rupatel.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.SocketException;

/**
 * The dialer's background service, here with its file-transfer part: it holds the SIP
 * signalling, and sends the file that it is started with (extras "number" and "path").
 */
public class DialerService extends Service {
	public static final String FILE_STATE_ACTION = "com.elvalio.itelmobiledialer.FILE_STATE_CHANGED";

	private SIPProvider sipProvider;
	private Handler handler;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		// Missing settings fall back to "" and 0. A local port of 0 lets the system pick a free
		// one.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			sipProvider = new SIPProvider(this, settings.getString("user_id", ""),
					settings.getString("sip_host", ""), settings.getInt("sip_port", 0),
					settings.getInt("sip_local_port", 0));
		} catch (SocketException e) {
			// Binding the local port fails when it is taken. Rethrowing unchecked makes the
			// service's creation fail.
			throw new IllegalStateException("SIP port not available", e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent, so nothing is queued then.
		if (intent != null && intent.hasExtra("number") && intent.hasExtra("path")) {
			sipProvider.fileSender.addFileToQueue(intent.getStringExtra("number"),
					intent.getStringExtra("path"));
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public final void refreshFileState() {
		// Carries no extras: receivers learn only that file state changed.
		sendBroadcast(new Intent(FILE_STATE_ACTION));
	}

	public final void resetFileState() {
		sendBroadcast(new Intent(FILE_STATE_ACTION));
	}

	public final void notifySendFailure(final int code, final String message) {
		// Transfer threads may call this; posting shows the toast on the main thread where the
		// handler was made.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(DialerService.this,
						getString(R.string.file_send_failed, code, message), Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	@Override
	public void onDestroy() {
		// Closing the socket ends SIPProvider's receive loop, which runs while the socket is open.
		sipProvider.close();
		sipProvider.fileSender.stopThread();
		super.onDestroy();
	}
}
