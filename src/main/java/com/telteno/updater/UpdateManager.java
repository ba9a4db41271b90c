package com.telteno.updater;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.telteno.billing.v3.IabNoUIHelper;
import com.telteno.common.FileUtility;
import com.telteno.common.NotificationHandler;
import com.telteno.common.PackageUtility;
import com.telteno.common.SubscriptionNumber;
import com.telteno.common.Version;
import com.telteno.common.XmlPullFeedParser;
import com.telteno.core.FClock;
import com.telteno.core.Ntp;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.SubscriptionManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.InfoXmlData;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.UiHelper;
import com.telteno.promotionmessage.PromotionMessageHandler;
import com.telteno.promotionmessage.PromotionService;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Hashtable;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.xmlpull.v1.XmlPullParserException;

public final class UpdateManager implements Handler.Callback, IabNoUIHelper.IabReceiptDeliveryObserver {
	private static UpdateManager instance = new UpdateManager();
	
	public static final UpdateManager getInstance() {
		synchronized (instance) {
			if (instance.state == 0) {
				// idle: clean up leftovers of a previous update
				instance.cancelNotifications();
				instance.application.getFileStreamPath("download.tmp").delete();
				instance.pendingVersion = null;
				instance.pendingSize = 0;
				instance.pendingMandatory = false;
				instance.state = 61;
			}
			if (instance.helper == null) {
				instance.helper = new UpdateManagerHelper(instance.application);
			}
		}
		return instance;
	}
	
	private UpdateManagerHelper helper = null;
	private final MobileSecurityApplication application;
	private final IabNoUIHelper billingHelper;
	private Handler clientHandler;
	private HandlerThread workerThread;
	public Handler workerHandler;
	public volatile int state = 0;
	
	private String pendingVersion = null;
	private int pendingSize = 0;
	private boolean pendingMandatory = false;
	
	private UpdateManager() {
		application = MobileSecurityApplication.getInstance();
		
		if (UiHelper.hasInAppPurchaseOption(application.getResources())) {
			String base64 = application.getString(2131231827);
			int appId = application.getResources().getInteger(2131623956);
			String publicKey = application.getString(2131231828);
			String viewId = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SAFE_USER_UUID);
			billingHelper = new IabNoUIHelper(application, base64, appId, publicKey, this, viewId);
		} else {
			billingHelper = null;
		}
	}
	
	public final synchronized void attachHandler(Handler handler) {
        if (workerHandler == null) {
            workerThread = new HandlerThread("UpdateManagerThread");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper(), this);
        }
        clientHandler = handler;
    }
	
	public final synchronized void detachHandler(Handler handler) {
        if (handler == clientHandler) {
            clientHandler = null;
        }
    }
	
	@Override
	public final boolean handleMessage(Message msg) {
		Message send;
		switch (msg.what) {
		
		case 502:
			state = 62;
			String licenseKey = FsmsUpdateInformation.getInstance(application).getLicenseKey();
			if (billingHelper != null && licenseKey.length() != 0) {
				IabNoUIHelper iabHelper = billingHelper;
				String payload = FsmsUpdateInformation.getInstance(application).getLicenseKey();
				if (iabHelper.state != IabNoUIHelper.State.IDLE) {
					iabHelper.updateManager.onReceiptDelivered();
				} else {
					iabHelper.state = IabNoUIHelper.State.QUERY_PRODUCT_IDS;
					iabHelper.payload = payload;
					iabHelper.helper.queryInventory();
				}
			} else {
				requestUpdateCheck();
			}
			
			break;
		
		case 503:
			String mNewSubscriptionKey = (String) msg.obj;
			boolean mValidateKeyStatus = (msg.arg1 == 1) ? true : false;
			state = 64;
			
			cancelNotifications();
			pendingVersion = null;
			pendingSize = 0;
			pendingMandatory = false;
			int status = fetchUpdateInfo(mNewSubscriptionKey, mValidateKeyStatus);
			
			// handle service state changes after the update check, if needed
			if (status == 1) {
				SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
				ServiceState ss = subscriptionManager.getServiceState();
				
				ApplicationSettings settings = ApplicationSettings.getInstance();
				FClock clock = FClock.getInstance();
				// fall back to NTP time when the clock holds no time
				settings.setLastCheckTime(clock.fixedTime != -1000L ? new Date(clock.fixedTime) : Ntp.getInstance(application).getCurrentDate());
				FsmsUpdateInformation mInstance = FsmsUpdateInformation.getInstance(application);
				int failureCount = settings.getFailureCount();
				int retryInterval;
				if (failureCount >= 5) {
					retryInterval = 0;
				} else {
					retryInterval = Integer.parseInt(mInstance.getInfoXmlValue(11));
				}
				settings.setRetryInterval(retryInterval);
				int mUpdateState = settings.getUpdateState();
				if (mUpdateState == 2 ||
						(mUpdateState != 0 &&
						ss == ServiceState.Subscribed)) {
        			settings.setUpdateState(0);
				}
				send = subscriptionManager.handler.obtainMessage(101);
				subscriptionManager.handler.sendMessage(send);
				
				// reset pending update data
				pendingVersion = null;
				pendingSize = 0;
				pendingMandatory = false;
				// handle and store new update information
				mInstance = FsmsUpdateInformation.getInstance(application);
				String newVersion = mInstance.getInfoXmlValue(InfoXmlData.InfoXmlKey.AVU_SOFTWARE_VERSION);
				Version currentVer = Version.parse(PackageUtility.getVersionName(application));
				if (currentVer == null) {
					currentVer = Version.parse("0.0.0");
				}
				Version newVer = Version.parse(newVersion);
				if ((newVer != null) && newVer.compareTo(currentVer) > 0) {
					pendingVersion = newVersion;
					pendingMandatory = mInstance.isSoftwareUpdateForced();
				}
				if (pendingVersion != null) {
					pendingSize = Integer.parseInt(mInstance.getInfoXmlValue(InfoXmlData.InfoXmlKey.AVU_SOFTWARE_SIZE));
				}
			}
			
			state = 65;
			
			synchronized (this) {
				if (clientHandler != null) {
					UpdateInfoParameters mInfoParameters = new UpdateInfoParameters(pendingVersion, pendingSize, pendingMandatory);
					send = clientHandler.obtainMessage(503, status, 0, mInfoParameters);
					clientHandler.sendMessage(send);
				} else {
					stopWorker();
				}
			}
			
			break;
		
		case 505:
			state = 68;
			// the promotion update is always reported as succeeded
			int pStatus = updatePromotionMessage();
			if (pStatus != 1) {
				pStatus = 1;
			}
			
			state = 69;
			
			synchronized (this) {
				if (clientHandler != null) {
					send = clientHandler.obtainMessage(505, pStatus, 0);
					clientHandler.sendMessage(send);
				} else {
					stopWorker();
				}
			}
			
			break;
			
		case 506:
			state = 70;
			int dStatus;
			
			if (pendingVersion != null && pendingVersion.length() > 0 && pendingSize > 0) {
				StringBuilder filePathBuilder = new StringBuilder();
				dStatus = downloadUpdate("update.apk", filePathBuilder);
				if (dStatus == 1) {
					String filePath = filePathBuilder.toString();
					ApplicationSettings settings = ApplicationSettings.getInstance();
        			settings.setUpdateFilePath(filePath);
				}
			} else {
				dStatus = 1;
			}
			
			state = 71;
			
			synchronized (this) {
				if (clientHandler != null) {
					send = clientHandler.obtainMessage(506, dStatus, 0);
					clientHandler.sendMessage(send);
				} else {
					stopWorker();
				}
			}
			
			break;

		default:
			return false;
		}
		
		return true;
	}
	
	private synchronized void stopWorker() {
		if (workerThread != null) {
			workerHandler.removeMessages(0, null);
            workerHandler = null;
            workerThread.getLooper().quit();
            workerThread = null;
        }
	}
	
	@Override
    protected final void finalize() throws Throwable {
		try {
			if (workerThread != null) {
				workerHandler.removeMessages(0, null);
	            workerThread.getLooper().quit();
	            workerThread = null;
	        }
		} finally {
			super.finalize();
		}
    }
	
	@Override
	public final void onReceiptDelivered() {
		requestUpdateCheck();
	}

	/** The billing helper ends every flow here; the check then goes on as after a delivered receipt. */
	public final void onBillingDone() {
		requestUpdateCheck();
	}
	
	private void requestUpdateCheck() {
		state = 63;
		synchronized (this) {
			if (clientHandler != null) {
				Message send = clientHandler.obtainMessage(502, 1, 0);
				clientHandler.sendMessage(send);
			} else {
				stopWorker();
			}
		}
	}
	
	private int fetchUpdateInfo(String key, boolean confirm) {
		if (key != null && !key.equals("") && !confirm && !SubscriptionNumber.isValid(key)) {
			return -19;
		}
		
		InputStream istream = null;
		int status = 1;
		try {
			UpdateManagerHelper.RemoteTask task = new UpdateManagerHelper.RemoteTask(1);
			task.param = UpdateManagerHelper.selectMessageType(key, confirm);
			task.data = key;
			task.label = null;
			istream = helper.sendRemoteTask(task);
			if (istream == null) {
				status = mapHelperStatus();
			}
		} catch (IOException e) {
			status = -5;
			Throwable mThrowError = e;
			while (mThrowError.getCause() != null) {
				mThrowError = mThrowError.getCause();
			}
			if (mThrowError instanceof CertificateNotYetValidException
					|| mThrowError instanceof CertificateExpiredException
					|| mThrowError instanceof SSLPeerUnverifiedException) {
				status = -27;
			}
		}
		if (status == 1) {
			status = parseUpdateInfo(key != null, istream);
		}
		FileUtility.closeQuietly((Closeable) istream);
		return status;
	}
	
	private int parseUpdateInfo(boolean confirmKey, InputStream istream) {
        int status;
        Hashtable<String, String> mHash;
        XmlPullFeedParser mXmlFeedParser;
        
        try {
        	mXmlFeedParser = new XmlPullFeedParser(istream);
        	mHash = mXmlFeedParser.elements;
        	if (mHash.isEmpty()) return -6;
        } catch (IOException e) {
       		return -6;
        } catch (XmlPullParserException e) {
        	return -6;
		}

        try {
			helper.requestKeyAccept(confirmKey, mHash);
			status = mapHelperStatus();

			if (status == 1) {
				FsmsUpdateInformation mInstance = FsmsUpdateInformation.getInstance(application);
				String oldKey = mInstance.getLicenseKey();
				if (!mInstance.saveInfoXml(mHash)) {
					status = -8;
				} else {
					String newKey = mInstance.getLicenseKey();
					boolean mChanged = !newKey.equals(oldKey);

					RuntimeEngine.getInstance();
					RuntimeEngine.updateGcmRegistration(mChanged || !mInstance.isGcmKeyRegistered());
				}
			}
		} catch (IOException e) {
            status = -7;
		}
        
        
        return status;
	}
	
	private int updatePromotionMessage() {
		int status = 1;
        PromotionMessageHandler mPromo = new PromotionMessageHandler(application);
		FsmsUpdateInformation mInstance= FsmsUpdateInformation.getInstance(mPromo.context);
		
		final String data = mInstance.getInfoXmlValue(InfoXmlData.InfoXmlKey.SERVICE_PROMO_VERSION);
		final String next = mInstance.getPromotionValue(7);
		
		StringBuilder mPromoText = new StringBuilder();
        mPromoText.setLength(0);
        if (data != null && data.length() > 0) {
            mPromoText.append(data);
        }

        // if the next message differs from cached message
        if (!(data == null ? next == null : data.equals(next))) {
            if (mPromoText.toString().length() > 0) {
            	InputStream promoStream = null;
            	try {
            		UpdateManagerHelper.RemoteTask task = new UpdateManagerHelper.RemoteTask(4);
            		task.param = "1";
					promoStream = helper.sendRemoteTask(task);
				} catch (IOException e) {
                    FileUtility.closeQuietly((Closeable) promoStream);
                    return -10;
				}
            	
            	if (promoStream == null) {
    				return -10;
    			}
                
            	mInstance = FsmsUpdateInformation.getInstance(application);
            	if(!mInstance.savePromotionMessages(promoStream)) {
            		status = -11;
            	}

                // close
                FileUtility.closeQuietly((Closeable) promoStream);
            } else {
                FsmsUpdateInformation.getInstance(mPromo.context).clearPromotionMessages();
            }

          ApplicationSettings settings = ApplicationSettings.getInstance();
          settings.setLastAttemptTime(new Date(0));
            
          settings.setPromotionPending(false);
          PromotionService.startScheduling(application);
        }
			
		return status;
	}
	
	private int downloadUpdate(String tempFileName, StringBuilder filePathBuilder) {
		StringBuilder mFilePath = new StringBuilder();
		FileOutputStream ostream = openDownloadStream("download.tmp", mFilePath);
		if (ostream == null) {
			return -15;
		}
		
		InputStream istream = null;
		int status = 1;
		try {
			istream = helper.sendRemoteTask(new UpdateManagerHelper.RemoteTask(5));
			if (istream == null) {
				status = mapHelperStatus();
			}
			if (status == 1) {
				status = copyStream(istream, ostream, pendingSize);
			}
		} catch (IOException e) {
			status = -12;
		} finally {
			FileUtility.closeQuietly((Closeable) istream);
		}
		
		try {
			ostream.close();
		} catch (IOException e) {
			e.printStackTrace();
			if (status == 1) {
				status = -16;
			}
		}
		
		if (status == 1) {
			String mPathTemp = mFilePath.toString();
			int mFileSizeTemp = pendingSize;
			File file = new File(mPathTemp);
			if (file.exists() && file.isFile() && file.length() == mFileSizeTemp) {
				status = 1;
			} else {
				status = -17;
			}
		}
		
		if (status == 1) {
			File file = new File(mFilePath.toString());
			File newFile;
			if (file.exists() && file.isFile()) {
				newFile = new File(file.getParent(), tempFileName);
				if ((newFile.exists() && newFile.isFile() && !newFile.delete()) ||
						(!file.renameTo(newFile))) {
					// change failed
		        	newFile = null;
		        }
			} else {
				// nothing to rename
				newFile = null;
	        }
			
			if (newFile != null) {
				// success
	            filePathBuilder.setLength(0);
	            filePathBuilder.append(newFile.getPath());
	        } else {
	            status = -16;
	        }
		}
		if (status == -17) {
			status = -14;
		}
		return status;
	}
	
	private FileOutputStream openDownloadStream(String filePath2, StringBuilder mFilePath) {
        FileOutputStream ostream = null;
        
        mFilePath.setLength(0);
        try {
        	ostream = application.openFileOutput(filePath2, Context.MODE_PRIVATE);
        } catch (IOException e) {
        	 return null;
        }
        if (ostream != null) {
            mFilePath.append(application.getFileStreamPath(filePath2).getPath());
        }
        
		return ostream;
	}

	private int copyStream(InputStream mInputStream, FileOutputStream ostream, int expected) {
        int total = 0;
        int count;
        
        do {
        	try {
				count = helper.downloadToFile(mInputStream, ostream);
			} catch (IOException e) {
				e.printStackTrace();
				return -18;
			}
        	if (count != -1) {
        		total += count;
                // check that download is not already too big (check read and expected version size)
                if (expected > 0 && total > expected) {
                    return -17; // no reason to carry on
                }
                int mState = state;
                
                synchronized (this) {
        			if (clientHandler != null) {
        				Message send = clientHandler.obtainMessage(507, new UpdateProgressInfo(mState, total, expected));
        				clientHandler.sendMessage(send);
        			}
        		}
            }
        } while (count != -1);

        // check for exact file size (if known)
        if (expected > 0 && total != expected) {
            return -17;
        }

        return 1;
	}

	private int mapHelperStatus() {
		switch (helper.protocol.responseCode) {
		case 200:
			return 1;
		case 401:
			return -20;
		case 402:
			return -21;
		case 403:
			return -22;
		case 404:
			return -25;
		case 406:
			return -23;
		case 503:
			return -24;
		default:
			return -25;
		}
	}
	
	private void cancelNotifications() {
        NotificationHandler notification = new NotificationHandler(application);
        notification.notificationManager.cancel(-20);
        notification.notificationManager.cancel(-2);
        notification.notificationManager.cancel(-3);
        notification.notificationManager.cancel(-4);
        notification.notificationManager.cancel(-19);
        notification.notificationManager.cancel(-16);
    }
}
