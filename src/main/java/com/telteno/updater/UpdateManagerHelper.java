package com.telteno.updater;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.telteno.common.BooleanRef;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Hashtable;

/**
 * Worker thread for update manager networking
 * tasks.
 */
class UpdateManagerHelper implements Handler.Callback {
    /** Got an interruption, or the task could not be sent. */
    private static final int ABNORMAL_WAIT_RESULT = -1;

    /** {@link Handler} message type handled by the worker thread. */
    private static final int MESSAGE_REMOTE_TASK = 701;

    /**
     * Read up to 1024 bytes from a remote stream and write them
     * to a given file. This may block, and must be run in the worker thread.
     */
    private static final int MESSAGE_DOWNLOAD_TASK = 702;

    /** Quit the worker thread unless a key accept request is running. */
    private final static int MESSAGE_QUIT_WORKER = 703;

    /** Maximum time in milliseconds to wait for the worker thread. */
    private static final long TASK_TIMEOUT = 300000L;

    /** Helper thread for networking. */
    private HandlerThread handlerThread = null;

    /** Msg passer to helper thread. */
    private Handler handler = null;

    /** Protocol wrapper for networking. */
    final MspProtocol protocol;

    /** Stream we download from. */
    private InputStream downloadStream = null;

    /**
     * Set while a key accept request is running, so the
     * worker thread is not shut down meanwhile.
     */
    private final BooleanRef busyFlag = new BooleanRef((byte) 0);

    /**
     * Valid network task types. Task defines what kind of MSP request
     * the helper should make.
     */
    private static final int TASKTYPE_NETWORK = 1;
    private static final int TASKTYPE_KEYACCEPT = 2;
    private static final int TASKTYPE_PROMOMSG = 4;
    static final int TASKTYPE_GETUPDATE = 5;

    /**
     * Start the worker thread, and bind the handler
     * and protocol.
     */
    public UpdateManagerHelper(final MobileSecurityApplication application) {
        // The thread must be started before getLooper() is called. HandlerThread.getLooper()
        // blocks until the looper exists, so the handler below is always bound to a running
        // thread.
        this.handlerThread = new HandlerThread("UpdateManagerHelperThread");
        this.handlerThread.start();

        // Binding to the worker's looper makes handleMessage run on that thread, never on the
        // caller's.
        this.handler = new Handler(this.handlerThread.getLooper(), this);

        this.protocol = new MspProtocol(application);
    }

    /**
     * Inter-thread messages.
     */
    @Override public boolean handleMessage(final Message message) {
        switch (message.what) {
            // generic network request
            case MESSAGE_REMOTE_TASK:
                handleNetworkTask((RemoteTask)message.obj);
            return true;

            // go through a certain file
            case MESSAGE_DOWNLOAD_TASK:
                handleDownloadTask((DownloadTask)message.obj);
            return true;

            // discard all networking caused by us, kill thread
            case MESSAGE_QUIT_WORKER: {
                final boolean idle;
                // Read under the same lock requestKeyAccept writes under, so a quit request that
                // arrives during a key accept is dropped and the looper keeps running.
                synchronized (this.busyFlag) {
                    idle = !this.busyFlag.value;
                }

                // don't shut down thread if really active
                if (idle) {
                    // Wake any caller still blocked in sendRemoteTask or downloadToFile before the
                    // looper stops. A caller whose task was not run goes on waiting until the timeout.
                    synchronized (this.handler) {
                        this.handler.notifyAll();
                    }

                    // flush caches & connections
                    if (this.protocol.request != null) {
                        this.protocol.request.disconnect();
                    }

                    // so this should die
                    if (this.handlerThread != null) {
                        this.handlerThread.getLooper().quit();
                        this.handlerThread = null;
                    }
                }
            }
            return true;
        }

        // Unknown message types are left to the Handler's default handling.
        return false;
    }

    /**
     * Send given request type and payload
     * to updater backend.
     */
    public final InputStream requestKeyAccept(final boolean isActivation, final Hashtable<String, String> keymap) throws IOException {
        // nobody else may wipe this
        synchronized (this.busyFlag) {
            this.busyFlag.value = true;
        }

        try {
            final RemoteTask task  = new RemoteTask(TASKTYPE_KEYACCEPT);
            final MspMessageType m = isActivation ? MspMessageType.mmtActivateKeyAccept : MspMessageType.mmtUpdateKeyAccept;

            task.param     = m;
            task.data = keymap;
            return sendRemoteTask(task);
        } finally {
            // Cleared in finally, so an error thrown from sendRemoteTask cannot leave the worker
            // unable to quit.
            synchronized (this.busyFlag) {
                this.busyFlag.value = false;
            }
        }
    }

    /**
     * Download somehow comes as a stream, this just handles
     * piece-wise copying to the intended local file over a
     * pre-opened filehandle.
     */
    public final int downloadToFile(final InputStream in, final FileOutputStream to)
        throws IOException
    {
        // Stays -1 when the message cannot be queued or the wait is interrupted. A caller cannot
        // tell this from end of stream, which also yields -1.
        int ret = ABNORMAL_WAIT_RESULT;

        // Only the stream most recently returned by sendRemoteTask is accepted.
        if (in != this.downloadStream) {
            throw new IllegalArgumentException("The download stream should not be handled by update manager helper!");
        }

        final DownloadTask downloadTask = new DownloadTask();
        downloadTask.input    = in;
        downloadTask.output   = to;
        downloadTask.error    = null;
        downloadTask.bytesRead       = -1;

        final Message downloadMessage  = this.handler.obtainMessage(MESSAGE_DOWNLOAD_TASK);
        downloadMessage.obj            = downloadTask;

        // The message is sent while this lock is held. The worker cannot notify until wait()
        // releases the lock, so the wake-up is never missed.
        synchronized (this.handler) {
            // Handler.sendMessage returns false once the looper is quitting.
            if (this.handler.sendMessage(downloadMessage)) {
                try {
                    final long startTime = SystemClock.elapsedRealtime();
                    long      waitTime   = 0;

                    do {
                        waitTime = TASK_TIMEOUT - (SystemClock.elapsedRealtime() - startTime);
                        if (waitTime <= 0) {
                            break;
                        }
                        this.handler.wait(waitTime);
                    } while ((downloadTask.input != null) && (downloadTask.error == null) && ((TASK_TIMEOUT + startTime) > SystemClock.elapsedRealtime()));

                    // pass on the worker's error
                    if (downloadTask.error != null) {
                        // An IOException from the worker's read or write is rethrown here on the
                        // caller's thread.
                        throw downloadTask.error;
                    }

                    ret = downloadTask.bytesRead;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        return ret;
    }

    /**
     * Just make sure we don't disappear within the
     * reference queue without shutting down the handler.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (this.handlerThread != null) {
                this.handlerThread.getLooper().quit();
                this.handlerThread = null;
            }
        } finally {
            super.finalize();
        }
    }

    // message handlers
    private final void handleNetworkTask(final RemoteTask task) {
        try {
            switch (task.type) {
                /** Needs message type and optional key. */
                case TASKTYPE_NETWORK: {
                    // Only activation and update types issue a request. Any other type completes
                    // with a null result and no error.
                    final MspMessageType  mt = (MspMessageType)task.param;
                    final String             data   = (String)task.data;
                    final URL                url;
                    InputStream              in     = null;

                    // activate, upgrade?
                    if ((mt == MspMessageType.mmtActivate) || (mt == MspMessageType.mmtLongKeyActivate) || (mt == MspMessageType.mmtUpdate)) {
                        // overriding key?
                        if (data != null) {
                            // The key is written into the shared protocol params and stays there
                            // for later requests.
                            UpdateManagerHelper.this.protocol.paramFactory.activationKey = data;
                        }

                        // build query url, and send off to endpoint
                        url = new URL(MspProtocol.appendParams(UpdateManagerHelper.this.protocol.paramFactory.buildUrl(mt), UpdateManagerHelper.this.protocol.paramFactory.buildParams(mt)));
                        in  = UpdateManagerHelper.this.protocol.getResponseStream(UpdateManagerHelper.this.protocol.request.openPost(url));
                    }

                    task.result = in;
                } break;

                /** Needs message type and key map. */
                case TASKTYPE_KEYACCEPT: {
                    final MspMessageType          id = (MspMessageType)task.param;
                    final Hashtable keymap         = (Hashtable)task.data;
                    final URL                     url;
                    InputStream                   in = null;

                    // the only ones we really handle :)
                    if ((id == MspMessageType.mmtActivateKeyAccept) || (id == MspMessageType.mmtUpdateKeyAccept)) {
                        // overriding param?
                        UpdateManagerHelper.this.protocol.paramFactory.productSettings = keymap;

                        // build query url, and send off to endpoint
                        url = new URL(MspProtocol.appendParams(UpdateManagerHelper.this.protocol.paramFactory.buildUrl(id), UpdateManagerHelper.this.protocol.paramFactory.buildParams(id)));
                        in  = UpdateManagerHelper.this.protocol.getResponseStream(UpdateManagerHelper.this.protocol.request.openPost(url));
                    }

                    task.result = in;
                } break;

                /** Needs lang data, raw stream. */
                case TASKTYPE_PROMOMSG: {
                    final String     langcode = (String)task.param;
                    final URL               url;
                    InputStream             in       = null;

                    // which message we want?
                    UpdateManagerHelper.this.protocol.paramFactory.apiVersion = langcode;

                    // build query url, and send off to endpoint
                    url                     = new URL(MspProtocol.appendParams(UpdateManagerHelper.this.protocol.paramFactory.buildUrl(MspMessageType.mmtPromotionMessage), UpdateManagerHelper.this.protocol.paramFactory.buildParams(MspMessageType.mmtPromotionMessage)));
                    in                      = UpdateManagerHelper.this.protocol.getResponseStream(MspRequest.openAndConnectGet(url));
                    task.result = in;
                } break;

                /** Needs  raw stream, just query uri. */
                case TASKTYPE_GETUPDATE: {
                    // build query url, and send off to endpoint
                    final URL url = new URL(MspProtocol.appendParams(UpdateManagerHelper.this.protocol.paramFactory.buildUrl(MspMessageType.mmtSoftwareDownload), UpdateManagerHelper.this.protocol.paramFactory.buildParams(MspMessageType.mmtSoftwareDownload)));
                    // Promotion and software download requests open a fresh MspRequest. Only the
                    // POST requests go through protocol.request, which the quit message
                    // disconnects.
                    task.result = UpdateManagerHelper.this.protocol.getResponseStream(MspRequest.openAndConnectGet(url));
                } break;

                default:
                // This is not an IOException, so task.error stays null. The finally block still
                // wakes the waiting caller.
                throw new RuntimeException("unhandled remote task type: " + task.type);
            }
        } catch (IOException ioe) {
            task.error = ioe;
        } finally {
            // This always runs, so the caller is woken on success, on error and on an unknown
            // type.
            synchronized (UpdateManagerHelper.this.handler) {
                task.done = true;
                UpdateManagerHelper.this.handler.notifyAll();
            }
        }
    }

    private final void handleDownloadTask(final DownloadTask task) {
        try {
            // At most 1024 bytes are copied per message. The caller has to repeat downloadToFile
            // until it returns -1.
            final byte[] buf = new byte[1024];
            int n      = -1;

            // see how much we got
            if ((n = task.input.read(buf)) != -1) {
                task.output.write(buf, 0, n);
            }

            // any bytes read?
            task.bytesRead = n;
        } catch (IOException e) {
            task.error = e;
        } finally {
            synchronized (UpdateManagerHelper.this.handler) {
                // Cleared to tell the waiting caller this chunk is done.
                task.input = null;
                UpdateManagerHelper.this.handler.notifyAll();
            }
        }
    }

    /**
     * Send the task off for worker thread, and wait
     * for completion.
     */
    final InputStream sendRemoteTask(final RemoteTask task) throws IOException {
        InputStream         ret = null;
        final Message  msg     = this.handler.obtainMessage(MESSAGE_REMOTE_TASK);
        msg.obj                = task;

        // Same send-then-wait ordering as downloadToFile, so the worker's notifyAll cannot fire
        // before the wait starts.
        synchronized (this.handler) {
            if (this.handler.sendMessage(msg)) {
                try {
                    final long startTime = SystemClock.elapsedRealtime();
                    long      waitTime = 0;

                    do {
                        waitTime = TASK_TIMEOUT - (SystemClock.elapsedRealtime() - startTime);
                        if (waitTime <= 0) {
                            break;
                        }
                        this.handler.wait(waitTime);
                    } while ((!task.done) && (task.error == null) && ((TASK_TIMEOUT + startTime) > SystemClock.elapsedRealtime()));

                    // pass on the worker's error
                    if (task.error != null) {
                        throw task.error;
                    }

                    // Remembered so downloadToFile can check it is given this same stream.
                    this.downloadStream = task.result;
                    ret               = this.downloadStream;
                } catch (InterruptedException e) {}
            }
        }

        return ret;
    }

    // helpers
    /**
     * Figure out supported message type.
     */
    static MspMessageType selectMessageType(final String prevVersion, final boolean supportsLongKeys) {
        // With no previous version this is a plain update. Otherwise it is an activation, using
        // the long-key form when supported.
        if (prevVersion == null) {
            return MspMessageType.mmtUpdate;
        } else {
            return supportsLongKeys ? MspMessageType.mmtLongKeyActivate : MspMessageType.mmtActivate;
        }
    }


    // classes
    /**
     * Data struct for generic network task.
     */
    static class RemoteTask {
        /**
         * Set by the caller before sending. Their expected types depend on the task type.
         */
        public Serializable param = null, data = null;
        public String       label       = null;
        /**
         * Written by the worker and read by the caller only after the wait on the handler lock.
         */
        public IOException  error     = null;
        public InputStream  result   = null;
        public boolean      done     = false;

        public final int type;

        RemoteTask(final int type) {
            this.type = type;
        }
    }

    /**
     * Piecewise download task helper.
     */
    static class DownloadTask {
        public InputStream input       = null;
        public FileOutputStream output      = null;
        public IOException      error    = null;
        public int     bytesRead = -1;
    }
}
