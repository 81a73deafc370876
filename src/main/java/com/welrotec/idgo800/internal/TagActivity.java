package com.welrotec.idgo800.internal;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.NullConditionalLog;
import com.welrotec.gmm.core.ReaderService;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.ui.UiActivityListener;

import java.util.List;

/**
 * This activity is used for handling NFC tags. When it received an NFC tag, it backs to the activity at top of the stack, if any, 
 * or it runs the application otherwise.
 */
public class TagActivity extends Activity {

	// attributes
	private ReaderService service;
	private Context context;
	private boolean bound;

	/**
	 * Static, so setLogger changes logging for every instance.
	 */
	private static ConditionalLog logger = new NullConditionalLog();

	// methods
	/**
	 * This method is called on activity creation. It binds the discovery service.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 

		// The listener is optional and notified only when one is registered.
		UiActivityListener activityListener = UIActivity.uiListener;
		if (activityListener != null) {
			activityListener.onUiActivityStarted(this);
		}

		// Kept so the anonymous ServiceConnection can reach this activity and its intent.
		context = this;
		String serviceName = TagActivity.getDiscoveryServiceName(this);
		// Without the meta-data there is no service to hand the tag to.
		if (serviceName == null) {
			logger.e("IDGo800_TagActivity", "DISCOVERY_SERVICE meta-data not declared");
			finish();
			return;
		}
		try {
			// bind to the reader service that manages the discovery service
			Intent intentService = new Intent(this, Class.forName(serviceName));
			bound = bindService(intentService, serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (ClassNotFoundException e) {
			logger.e("IDGo800_TagActivity", e.toString()); 
		}
	}

	/**
	 * This method is called on activity destruction. It unbinds the discovery service.
	 */
	@Override
	protected void onDestroy() {
		if (service != null) {
			service = null;
		}
		if (bound) {
			unbindService(serviceConnection);
		}
		super.onDestroy();
	}

	/**
	 * Returns null when the application has no meta-data or lacks the DISCOVERY_SERVICE key.
	 */
	private static String getDiscoveryServiceName(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai;
			ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			// Read the name of the card service to be used
			Bundle aBundle;
			if (((aBundle = ai.metaData) == null)
					|| (!aBundle.containsKey("com.welrotec.gmm.core.actions.DISCOVERY_SERVICE")))
				return(null);
			else
				return(aBundle.getString("com.welrotec.gmm.core.actions.DISCOVERY_SERVICE"));

		} catch (NameNotFoundException e) {
			throw new IllegalArgumentException("com.welrotec.gmm.android.actions.DISCOVERY_SERVICE meta-data not declared in AndroidManifest.xml application tag"); 
		}
	}


	// connection to the reader service (and underlying discovery service)
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		/**
		 * This method is called when the activity is binded to a service. It passes the received tag intent to IDGoMain,
		 * shows the NFC activity or the application if needed, and then finishes.
		 */
		public final void onServiceConnected(ComponentName className, IBinder boundService) {
			try {
				// get the reader service
				ReaderService.LocalBinder binder = (ReaderService.LocalBinder) boundService;
				service = binder.getService();
				Intent intent = ((Activity)context).getIntent();	

				// show the NFC card info to the IDGo800 application
				if (service != null) {
					// The tag intent reaches IDGoMain only once the bound service returned a
					// non-null instance.
					IDGoMain.setNfcCard(intent);
				}
			} catch (Exception e) {
				logger.e("IDGo800_TagActivity", e.toString());  
			}

			// show the NFC activity or the application
			try {
				// by default assume that we show another application
				boolean originatesSameApplication = false;

				ActivityManager aManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				// At most ten tasks are requested; only the first two are ever read.
				List<ActivityManager.RunningTaskInfo> taskList = aManager.getRunningTasks(10);

				// if this activity is directly on top of the stack
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (taskList.size() > 0) {
						if (taskList.get(0).topActivity.getPackageName().equals(getPackageName())) {
							originatesSameApplication = true;
						}
					}
				} else {
					// Before Lollipop, compare the packages of the two topmost tasks; with fewer
					// than two tasks it is treated as another application.
					if(taskList.size() >= 2) 
						if(taskList.get(0).topActivity.getPackageName().equals(taskList.get(1).topActivity.getPackageName())) {
							originatesSameApplication = true;
						}
				}

				// and if this activity is not directly on top of the stack
				if (!originatesSameApplication) {
					logger.d("IDGo800_TagActivity", "Launch NFC activity...");  

					// then show the NFC activity defined in the AndroidManifest.xml, or 
					// by default the launching application
			      	try {
			      		PackageManager pm = context.getPackageManager();
			      		ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			
			      		// Read the name of the NFC activity to be shown
			      		Bundle aBundle = ai.metaData;
			      		String nfcActivityClass = null;
			      		// Without NFC_ACTIVITY meta-data, the package's launch intent is started;
			      		// a null or empty value starts nothing.
			      		if ((aBundle == null) || (!aBundle.containsKey("com.welrotec.idgo800.actions.NFC_ACTIVITY"))) {
			      			Intent activityIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			      			startActivity(activityIntent);
			      		} else {
			      			nfcActivityClass = aBundle.getString("com.welrotec.idgo800.actions.NFC_ACTIVITY");
				      		if ((nfcActivityClass != null) && (!nfcActivityClass.equals(""))) {
				      			Intent activityIntent = new Intent(context, Class.forName(nfcActivityClass));
				        		activityIntent.setAction(Intent.ACTION_MAIN);
				        		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        		startActivity(activityIntent);
				      		}
			      		}
			      	} catch (Exception e) {
			      		logger.e("IDGo800_TagActivity", e.toString()); 
			      	}
				}
			} catch (Exception e) {
				logger.e("IDGo800_TagActivity", e.toString());
			}
			// Always reached, even after any exception above, so this activity only routes the tag
			// and never stays on screen.
			finish();
		}

		/**
		 * This method is called when the activity unbinds the discovery service. 
		 */
		public final void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public static void setLogger(ConditionalLog log)
	{
		// A null argument keeps the current logger; otherwise the result of clone() is stored, not
		// the passed instance.
		if (log != null)
			logger = (ConditionalLog)log.clone();
	}
}
