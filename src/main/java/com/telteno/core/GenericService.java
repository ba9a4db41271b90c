package com.telteno.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Service that runs background actions, such as fetching the NTP time.
 */
public class GenericService extends Service {

	/**
	 * Guards the check-then-set of the syncing flag, so at most one NTP thread runs at a time.
	 */
	private final Object lock    = new Object();
	private boolean      syncing = false;
	private int          lastStartId;

	/**
	 * Trigger this service with entry actions as below: 
	 * 1. "get_ntp_time" 
	 * 
	 * @param context
	 *            context
	 * @param action
	 *            entry action
	 */
	public static void startAction(Context context, String action) {
		Intent intent = new Intent(context, GenericService.class);
		intent.setAction(action);
		context.startService(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent.getAction().equals("get_ntp_time")) {
			synchronized (lock) {
				lastStartId = startId;
				// 1 = connected and not roaming
				if (!isSyncing() && NetworkStatus.getNetworkType(getApplicationContext()) == 1) {
					// Set before the thread starts so that a start command arriving meanwhile sees
					// the sync in progress and starts no second one.
					setSyncing(true);
					new GetNtpTimeThread(startId).start();
				} else if (!isSyncing()) {
					stopSelf(startId);
				}
			}
		}

		// If the process is killed before stopSelf, the intent is delivered again and the sync is
		// retried.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Not used at the moment
		return null;
	}

	private synchronized void setSyncing(boolean val) {
		this.syncing = val;
	}

	private synchronized boolean isSyncing() {
		return this.syncing;
	}

	class GetNtpTimeThread extends Thread {
		private GenericService service   = GenericService.this;
		private int            startId   = 0;
		private final int      timeoutMs = 10 * 1000;
		private final Ntp      ntp;
		private SntpClient     client;

		public GetNtpTimeThread(int startId) {
			super();

			ntp = Ntp.getInstance(service.getApplicationContext());
			client = new SntpClient(ntp);
			this.startId = startId;
		}

		@Override
		public void run() {
			DatagramSocket socket = null;
			try {
				socket = new DatagramSocket();
				// Without the timeout a lost reply would block receive forever and the syncing
				// flag would never be cleared.
				socket.setSoTimeout(timeoutMs);
				InetAddress address = InetAddress.getByName("ntp.example");
				// An NTP packet is 48 bytes; the same buffer takes the reply, overwriting the
				// request.
				byte[] buffer = new byte[48];
				DatagramPacket request = new DatagramPacket(buffer, 48, address, 123);
				// LI = 0, version = 3, mode = 3 (client)
				buffer[0] = 27;
				// The elapsed-realtime clock is monotonic, so wall-clock changes during the
				// exchange do not distort the round trip.
				long requestTime = SystemClock.elapsedRealtime();
				socket.send(request);
				socket.receive(new DatagramPacket(buffer, 48));
				long responseTime = SystemClock.elapsedRealtime();
				// Server receive and transmit time stamps
				long receiveTime = SntpClient.readTimestampMillis(buffer, 32);
				long transmitTime = SntpClient.readTimestampMillis(buffer, 40);
				// Half the network round trip is added to the server transmit time. Example: 300
				// ms round trip with the server holding the packet 100 ms gives transmit + 100 ms.
				long ntpTime = transmitTime + (responseTime - requestTime - (transmitTime - receiveTime)) / 2L;
				client.ntp.setSyncTime(requestTime, ntpTime);
			} catch (Exception e) {
				// The time stays unsynced; a later request retries
			} finally {
				if (socket != null) {
					socket.close();
				}
			}

			// Clear the syncing flag so that another request can start
			synchronized (lock) {
				service.setSyncing(false);
				// stopSelf with the latest start id stops the service only if no later start
				// command has arrived since then.
				service.stopSelf(lastStartId);
			}
		}
	}
}
