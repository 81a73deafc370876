package com.welrotec.idgo800.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.NullConditionalLog;
import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.card.core.cardmodule.CardModuleException;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.gmm.core.utils.DeviceUtils;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.R;
import com.welrotec.idgo800.ble.BlePairingAPI;
import com.welrotec.idgo800.ble.BleScanManager;
import com.welrotec.idgo800.internal.common.Messages;
import com.welrotec.idgo800.internal.model.Settings2;
import com.welrotec.idgo800.internal.reader.BleReader;
import com.welrotec.idgo800.internal.util.ByteUtils;
import com.welrotec.idgo800.internal.util.CardCrypto;
import com.welrotec.idgo800.internal.util.HexCodec;
import com.welrotec.idgo800.ui.UiActivityListener;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Nearly all state is static, so it outlives this instance and is seen by the next launch.
 * onCreate resets only finished, status, resultCode, transparentMode, awaitingResult and
 * actionState; the PIN buffers, cardProperties, roles and pairing fields keep their last values
 * until a command writes them again.
 */
@SuppressLint("DefaultLocale")
public class UIActivity extends Activity {
	
	/** Conditional logger */
	static ConditionalLog log =  new NullConditionalLog((byte) 0);


    //-------------------------------------------------------------------------
    // Inner Tasks
    //-------------------------------------------------------------------------
	
	/**
	 * Defines a Background Task to enable the pairing between the BLE Reader and the device it is connected
	 */
	final class BlePairingTask extends AsyncTask<Void, String, Integer> {
		
		// BLE Scan Manager
		private BleScanManager scanManager;

		// Flags to manage dialogs/activities
		boolean btEnableRequested = false;
		
		// Initialize the scan manager
        {
        	// Each task instance fetches the manager through getsInstance. Because scanListener is
        	// static, the listener that step 1 registers is the same object onPostExecute later
        	// passes to stopScan, even though a different task instance runs each step.
        	scanManager = BleScanManager.getsInstance();
        }
        
        /** Handles the cancel event. */
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        	// Cancelling the current step's dialog stores status 2 and releases the wait loop in
        	// doInBackground, which returns 2 straight away; onPostExecute treats any non-zero
        	// result as the end of pairing.
        	public void onCancel(DialogInterface dialog) {
        		dialog.dismiss();
        		status = 2;
        		finished = true;
        		resultCode = status;
        	}
        };
        
        /** Handles the click event. */
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        	// status is written before finished on every path, so the background loop polling
        	// finished always sees the final status once it wakes. At step 2 the dialog is built
        	// with the cancel label, and both buttons lead to status 2 there.
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();    
        		try {
        			if(which == DialogInterface.BUTTON_POSITIVE) {
        				// OK
        				status = 0;
        				if(pairingStep == 2) {
        					// Cancel scan
        					status = 2;
        				}
        				finished = true;
        				resultCode = status;
        			} else {
        				// Cancel
        				status = 2;
        				finished = true;
        				resultCode = status;
        			}
        		} catch (Exception e) {
        			// An exception while handling the press still ends the wait, with status 4, so
        			// the background thread is never left polling forever after a button was
        			// pressed.
        			status = 4;
        			finished = true;
        			resultCode = status;
        		}
        	}
        };

	    /**
	     * Shows the dialog of the current pairing step.
	     */
		@Override
		protected void onPreExecute() {			
			// Call super
			super.onPreExecute();
			// finished and status are static and still hold the previous step's outcome, so they
			// are cleared before the step blocks below either mark the step finished at once (no
			// input needed) or leave finished false until one of this task's listeners sets it.
			finished = false;
			status = 0;
			pairingInProgress = true;
			btEnableRequested = false;
			// The user is asked only when the adapter is off; btEnableRequested tells
			// doInBackground to switch it on after the wait. When the adapter is already on, the
			// step completes here with status 0 and pairing moves directly to step 1.
			if(pairingStep == 0) {
				// Show dialog for enabling the Bluetooth interface
				log.d(UIActivity.LOG_TAG, "Show dialog Step #0");
				if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {			
					// Enable BT adapter
					try {
						btEnableRequested = true;
						UI.showChoice(
								activity, 
								dialogTitle!=null?dialogTitle:appContext.getString(R.string.idgo800_ble_enable_bt_title), 
								appContext.getString(R.string.idgo800_ble_enable_bt), 
								getString(R.string.idgo800_dialog_cancel), 
								getString(R.string.idgo800_dialog_ok), 
								null,
								clickListener,
								cancelListener);
					} catch (Exception e) {
						// If raising the dialog throws, finished stays false and doInBackground
						// keeps polling until finished is set from somewhere else.
						log.e(UIActivity.LOG_TAG,"Show dialog Step #0: " + e.toString());
					}            		
				} else {
					// BT already enabled
					status = 0;
					finished = true;
					resultCode = status;
				}
			}
			// Step 1 needs no input: finished is set here so the wait in doInBackground passes at
			// once and the scan starts.
			if(pairingStep == 1) {
				finished = true;
				resultCode = status;
				log.d(LOG_TAG, "Show dialog Step #1");
			}
			// finished is set only so the initial wait passes; doInBackground clears it again and
			// searches until a reader turns up or this step's dialog listeners set finished with
			// status 2.
			if(pairingStep == 2) {
				finished = true;
				resultCode = status;
				// Ask for the pairing mode of the Reader
				UI.showInfo(
						activity,
						dialogTitle!=null?dialogTitle:getString(R.string.idgo800_ble_config_pairing),
						getString(R.string.idgo800_ble_pairing_mode),
						getString(R.string.idgo800_dialog_cancel),
						Color.BLACK,
						true,
						false,
						false,
						true,
						clickListener,
						cancelListener);
				log.i(UIActivity.LOG_TAG, "Show dialog Step #2");

			}
			// A pairing code is asked for only when isEzioReader is true for the reader found at
			// step 2, and finished stays false until that dialog's listener sets it. For any other
			// reader the step completes at once and doInBackground uses its fixed default code.
			if(pairingStep == 3) {
				// Show EditText for Reader pairing code (if Reader needs it)
				UI.killDialog(false);
				finished = false;
				status = 0;
				log.d(LOG_TAG, "Show dialog Step #3");
				try {					
					if(isEzioReader(bleReader)) {					
						UI.showEditTextDialog(
								activity, 
								dialogTitle!=null?dialogTitle:appContext.getString(R.string.idgo800_ble_config_pairing),
								appContext.getString(R.string.idgo800_ble_pairing_code),
								null,
								2,
								clickListener,
								cancelListener);
					} else {
						finished = true;
						resultCode = status;
					}
				} catch (Exception e) {					
					// Only the dialog call can throw here, since isEzioReader catches its own
					// exceptions; in that case finished stays false and the wait loop keeps
					// polling.
					log.e(LOG_TAG, "Show dialog Step #3: " + e.toString());
				}
			}	
		}

		/*
		 * Proceeds step by step: enable BT interface, scan, wait for a Reader in pairing mode, finalize pairing
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			// Waits on the UI thread's decision by polling the shared finished flag once a second.
			// An InterruptedException is ignored and the loop simply polls again, so only a change
			// of finished ends it.
			while(!finished) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			// A cancel (2) or a listener failure (4) is returned here, skipping the step's work;
			// onPostExecute then ends pairing with that code.
			if(status != 0) {
				return status;
			}
			// Step #0. Enable Bluetooth device
			if(pairingStep == 0 && btEnableRequested) {
				try {
					long l = SystemUtils.uptimeMillis();
					log.d(LOG_TAG, "Enable BT Adapter...");
					BluetoothAdapter.getDefaultAdapter().enable(); 
					do {
						Thread.sleep(200);								
					} while(!BluetoothAdapter.getDefaultAdapter().isEnabled() && (SystemUtils.uptimeMillis() < (l + 3000)));
					log.d(LOG_TAG, "BT Adapter enabled!");
					status = 0;
				} catch (Exception e) {
					log.e(LOG_TAG, "Enable BT Adapter: " + e.toString());
					status = 4;
				}
			}
			// Step #1. Scan devices
			if(pairingStep == 1) {
				status = 0;
				log.d(LOG_TAG, "Step  #1");
				publishProgress(appContext.getString(R.string.idgo800_ble_connecting));
				readerId = "00:00:00:00:00:00";
				try {
					log.d(LOG_TAG, "BLE start scan...");
					scanManager.startReaderScan(scanListener, 120000L);
				} catch (GMMException e) {
					log.e(LOG_TAG, "BLE start scan: "+e.toString());
					status = 4;
				} catch (Exception e) {
					log.e(LOG_TAG, "BLE start scan: "+e.toString());
					status = 4;
				}
			}
			// Step #2. Wait for a Reader and initialize the pairing
			else if(pairingStep == 2) {
				// status starts at 1, the value returned when the loop ends because finished was
				// set elsewhere before any reader was found and before any listener chose another
				// status.
				status = 1;
				log.d(LOG_TAG, "Step  #2");
				finished = false;
				boolean btPairingFound = false;
				do {
					try {
						log.d(LOG_TAG, "BLE start pairing...");
						// Wait few ms to avoid multiple scan
						Thread.sleep(500);
						// Each pass first waits 500 ms, then asks BleDeviceUtils for the preferred
						// device of the scan provider. A null result keeps status 1, or 2 if the
						// dialog was cancelled, and continue jumps to the while test, so the
						// search loops until a reader appears or finished becomes true.
						bleReader = BleDeviceUtils.getPreferredDevice(scanManager.getProvider(), null, true);
						if(bleReader == null) {
							log.w(LOG_TAG,"No reader found.");
							// A cancel from the step 2 dialog keeps its status 2.
							if(status != 2) {
								status = 1;
							}
							continue;
						}
						// The flag is set before the identifier is read and startPairing is
						// called; if those throw, the catches below store status 4 and the while
						// test ends the loop because a reader was found. Exceptions thrown earlier
						// in the pass leave the flag false and the loop retries after another 500
						// ms.
						btPairingFound = true;
						try {
							// This identifier is what onPostExecute stores in the paired list when
							// no last connected address has been recorded.
							readerId = HexCodec.toAsciiString(bleReader.getProperty("READER_IDENTIFIER"));
							// The RSSI is the first byte of BLE_RSSI_IDENTIFIER cast to int, so it
							// keeps its sign: a byte of 0xC4 logs as -60 db.
							log.d(LOG_TAG, "One reader found: "+readerId+" (RSSI: "+(int) bleReader.getProperty("BLE_RSSI_IDENTIFIER")[0]+"db)" );
							log.d(LOG_TAG, "Min accepted level is: "+ConfigManager.getBleRssiPairing(appContext)+"db");
							log.d(UIActivity.LOG_TAG, "Pairing init...");
							log.d(UIActivity.LOG_TAG, "Reader Id = "+readerId);
							// startPairing has to succeed here for step 3's finishPairing to
							// follow; if step 3 fails, it closes the reader before reporting the
							// error.
							bleReader.startPairing();
							log.d(LOG_TAG, "BLE pairing initialized");
						} catch (GMMException e) {
							log.e(LOG_TAG, "BLE start pairing: "+e.toString());
							// Rethrown so that the outer catch records status 4; since
							// btPairingFound is already true, the loop ends and 4 is returned.
							throw e;
						}
						status = 0;
						break;
					} catch (GMMException e) {
						log.e(LOG_TAG, "BLE start pairing: "+e.toString());
						status = 4;
					} catch (Exception e) {
						log.e(LOG_TAG, "BLE start pairing: "+e.toString());
						status = 4;
					}
				} while(!btPairingFound && !finished);
				// Any status other than 0 (1, 2 or 4) is returned here so onPostExecute ends
				// pairing instead of running step 3.
				if(status != 0) {
					return status;
				}
			}
			// Step #3. Finalize pairing
			else if(pairingStep == 3) {
				// Completes pairing with a code: the text entered in step 3's dialog for readers
				// isEzioReader accepts, otherwise a fixed default. getBytes uses the platform
				// default charset, which is UTF-8 on Android, so each digit becomes its single
				// ASCII byte.
				log.d(LOG_TAG, "Step  #3");
				status = 0;
				publishProgress(appContext.getString(R.string.idgo800_ble_pairing));
				try {
					log.d(LOG_TAG, "BLE finalize pairing...");
					String s = "123456";
					if(isEzioReader(bleReader)) {
						// get the pairing code
						s = UI.getEditText();
					}
					try {
						bleReader.finishPairing(s.getBytes());
					} catch (Exception e) {
						// The connection opened by startPairing is released before the step fails.
						try {
							// A close failure is only logged, so the finishPairing exception is
							// the one rethrown and reported as status 4.
							bleReader.close();
						} catch (Exception ex) {
							log.e(LOG_TAG, "BLE teardown: "+ex.getMessage());
						}
						throw e;
					}
					log.d(LOG_TAG, "BLE pairing finalized");
					// The identifier and device name are saved as the last connected device before
					// the reader is closed; onPostExecute reads them back to build the paired-list
					// entry.
					BleDeviceUtils.setLastConnectedDevice(HexCodec.toAsciiString(bleReader.getProperty("READER_IDENTIFIER")), 
														  HexCodec.toAsciiString(bleReader.getProperty("READER_DEVICE_NAME")));
					bleReader.close();
					status = 0;
				} catch (GMMException e) {
					log.e(LOG_TAG, "BLE setup: "+e.toString());
					status = 4;
				} catch (Exception e) {
					log.e(LOG_TAG, "BLE setup: "+e.toString());
					status = 4;
				}
			}
			return status;
		}
		
		/**
		 * Runs on the UI thread for each publishProgress call; updateProgress creates the progress
		 * dialog on first use and afterwards only replaces its message.
		 */
		@Override
		protected void onProgressUpdate(String... message) {
			// Call super            
			super.onProgressUpdate(message);
			// Show update message to user: i.e. Connecting..., etc.
			UIActivity.updateProgress(message[0]);
		}

		/*
		 * Show dialog, update and close it at the end of the Task
		 */
		@Override
		protected void onPostExecute(Integer resultCode) {
			// Runs on the UI thread. hideProgress leaves progressDialog null, so the next step's
			// publishProgress builds a fresh dialog instead of updating a dismissed one.
			super.onPostExecute(resultCode);

			// Hide progress
			hideProgress();
			
			// Continue or not to the next step
			if(resultCode != 0 || pairingStep >= 3) {					
				String[] msgs = getResources().getStringArray(R.array.idgo800_ble_pairing_error);
				log.v(LOG_TAG,"Step #"+pairingStep+": "+resultCode);            				
				// The message array is indexed by the result code, so it must have an entry for
				// every code that can arrive here; this task returns 0, 1, 2 and 4, and a cancel,
				// for example, shows msgs[2].
				Toast.makeText(appContext, msgs[resultCode], Toast.LENGTH_LONG).show();
				try {
					scanManager.stopScan(scanListener);
				} catch (Exception e) {
					log.e(LOG_TAG, "BLE stop scan: "+e.toString());                		
				}
				// For 0 or 3 the reader is stored as '1_' + address + '_' + name, using readerId
				// and the name 'Unknown' unless a last connected address is known, in which case
				// that address and its stored name are used. isExistBlePairedDevice keeps a second
				// entry for the same address out of the list.
				if(resultCode == 0 || resultCode == 3) {
					// add reader to known paired devices
					String id = readerId;
					String lastId = "1_"+id+"_"+"Unknown";
					if(BleDeviceUtils.getLastConnectedDeviceAddress()!=null) {
						// paired devices is available!
						id = BleDeviceUtils.getLastConnectedDeviceAddress();
						lastId = "1_"+id+"_"+BleDeviceUtils.getLastConnectedDeviceName();
					}
					if(!BleDeviceUtils.isExistBlePairedDevice(id)) {
						BleDeviceUtils.addBlePairedDevicesList(lastId);
					}
				} else if(resultCode == 5) {						
					// add reader to known paired devices
					String id = BleDeviceUtils.getLastConnectedDeviceAddress();
					// Result 5 is stored with the 2_ prefix and always takes the last connected
					// address and name.
					String lastId = "2_"+id+"_"+BleDeviceUtils.getLastConnectedDeviceName();
					if(!BleDeviceUtils.isExistBlePairedDevice(id)) {
						BleDeviceUtils.addBlePairedDevicesList(lastId);
					}
				}
				// pairingInProgress is cleared before finish so it reflects that no pairing task
				// is running any more.
				pairingInProgress = false;
				finish();
			} else {
				log.d(LOG_TAG, "Step #"+pairingStep+": OK");
				// The step number is static, so the new task instance reads the advanced value in
				// its onPreExecute.
				pairingStep++;
				// Next step
				new BlePairingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

	}

	/**
	 * Defines a Background Task to enable the pairing between the specified BLE Reader and the device it is connected to.
	 * The Reader is picked by the user from the list of scanned Readers.
	 */	
	final class BlePairingExTask extends AsyncTask<Void, String, Integer> {
		
		// BLE Scan Manager
		private BleScanManager scanManager;

		// Flags to manage dialogs/activities
		boolean btEnableRequested = false;

		// Initialize the scan manager
        {
        	// Same shared scan manager as BlePairingTask; both tasks pass the static scanListener
        	// to it.
        	scanManager = BleScanManager.getsInstance();
        }
        
        /** Handles the cancel event. */
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        	// Cancelling any dialog of this task ends the current wait with status 2, which ends
        	// pairing in onPostExecute.
        	public void onCancel(DialogInterface dialog) {
        		dialog.dismiss();
        		status = 2;
        		finished = true;
        		resultCode = status;
        	}
        };
        
        /** Handles the click event. */
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        	// Unlike BlePairingTask, a positive press gives status 0 at every step, including step
        	// 2.
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();    
        		try {
        			if(which == DialogInterface.BUTTON_POSITIVE) {
        				// OK
        				status = 0;
        				finished = true;
        				resultCode = status;

        			} else {
        				// Cancel
        				status = 2;
        				finished = true;
        				resultCode = status;
        			}
        		} catch (Exception e) {
        			status = 4;
        			finished = true;
        			resultCode = status;
        		}
        	}
        };

        /**
         * Handles the click event from the list of scanned Readers.
         * Allows to perform directly a BLE setup with the specified Reader
         */
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() { 			
        	// The row id is used as the key into readerIds. Keys run 0..readerCount-1 in the order
        	// readers were added, the same order in which onPreExecute built the rows. The chosen
        	// reader is looked up by its identifier bytes and startPairing runs on the UI thread;
        	// status 0 with finished true lets the running step 2 loop stop and onPostExecute move
        	// on to step 3.
        	public void onItemClick(AdapterView<?> parent, View v, int position, long id) { 
        		UI.killDialog(false);
        		try {
        			// perform BLE pairing setup with the selected Reader
        			log.d(LOG_TAG, "Start Pairing init... "+position+" "+id);
        			readerId = readerIds.get((int) id);
        			bleReader = scanManager.getReaderWithID(readerId.getBytes());
        			log.d(LOG_TAG, "Pairing init...");
        			log.d(LOG_TAG, "Reader Id = "+readerId);
        			bleReader.startPairing();
        			log.d(LOG_TAG, "BLE pairing initialized");
        			status = 0;
					finished = true;
					resultCode = status;
        		} catch (Exception e) {
        			// A failed lookup or startPairing gives status 4 with finished true, so the
        			// step 2 task returns 4 and pairing ends.
        			log.e(LOG_TAG, "BLE pairing init: "+e.toString());
        			status = 4;
        			finished = true;
					resultCode = status;
        		}
        	}
		};
		
	    /**
	     * Shows the dialog of the current pairing step.
	     */
		@Override
		protected void onPreExecute() {			
			// Call super
			super.onPreExecute();
			finished = false;
			status = 0;
			pairingInProgress = true;
			btEnableRequested = false;
			// The reader maps, readerCount and firstScan are static and still hold entries from an
			// earlier run, so step 0 empties them before step 2 starts collecting again.
			if(pairingStep == 0) {
				// Show dialog for enabling the Bluetooth interface
				log.d(LOG_TAG, "Show dialog Step #0");
				// Init scanned readers
				readerIds.clear();
				readerNames.clear();
				readerCount = 0;
				firstScan = true;
				if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {			
					// Enable BT adapter
					try {
						btEnableRequested = true;
						UI.showChoice(
								activity, 
								dialogTitle!=null?dialogTitle:appContext.getString(R.string.idgo800_ble_enable_bt_title), 
								appContext.getString(R.string.idgo800_ble_enable_bt), 
								getString(R.string.idgo800_dialog_cancel), 
								getString(R.string.idgo800_dialog_ok), 
								null,
								clickListener,
								cancelListener);
					} catch (Exception e) {
						log.e(LOG_TAG,"Show dialog Step #0: " + e.toString());
					}            		
				} else {
					// BT already enabled
					status = 0;
					finished = true;
					resultCode = status;
				}
			}
			if(pairingStep == 1) {
				finished = true;
				resultCode = status;
				log.d(LOG_TAG, "Show dialog Step #1");
			}
			// Every step 2 task lists all readers gathered so far as 'name\n(id)', reading both
			// maps by key 0..size-1. With none yet, a dialog with the pairing-mode text is shown
			// instead. finished is set only to pass the initial wait; runPairingStep clears it
			// again.
			if(pairingStep == 2) {
				finished = true;
				resultCode = status;
				// Show List of Readers found
				int size = readerIds.size();
				CharSequence[] items = new CharSequence[size];
				for(int i=0; i < size;i++) {
					items[i] = readerNames.get(i)+"\n("+readerIds.get(i)+")";
				}
				UI.killDialog(false);
				if(size > 0) {
					UI.showList(
							activity,
							dialogTitle!=null?dialogTitle:getString(R.string.idgo800_ble_config_pairing),
							getString(R.string.idgo800_ble_pairing_list),
							items,
							itemClickListener,
							cancelListener);
				} else {
					UI.showInfo(
							activity,
							dialogTitle!=null?dialogTitle:getString(R.string.idgo800_ble_config_pairing),
							getString(R.string.idgo800_ble_pairing_mode),
							getString(R.string.idgo800_dialog_cancel),
							Color.BLACK,
							true,
							false,
							false,
							true,
							clickListener,
							cancelListener);
				}
				log.d(LOG_TAG, "Show dialog Step #2");

			}	
			// As in BlePairingTask, a code is asked for only when isEzioReader is true for the
			// reader picked from the list; otherwise the step completes at once and the fixed
			// default code is used.
			if(pairingStep == 3) {
				// Show EditText for Reader pairing code (if Reader needs it)
				UI.killDialog(false);
				finished = false;
				status = 0;
				log.d(LOG_TAG, "Show dialog Step #3");
				try {					
					if(isEzioReader(bleReader)) {					
						UI.showEditTextDialog(
								activity, 
								dialogTitle!=null?dialogTitle:appContext.getString(R.string.idgo800_ble_config_pairing),
										appContext.getString(R.string.idgo800_ble_pairing_code),
										null,
										2,
										clickListener,
										cancelListener);
					} else {
						finished = true;
						resultCode = status;
					}
				} catch (Exception e) {					
					log.e(LOG_TAG, "Show dialog Step #3: " + e.toString());
				}
			}	
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// All step logic lives in runPairingStep, which runs on the background thread.
			return runPairingStep();
		}
		
		/**
		 * Called on the UI thread for each publishProgress made by runPairingStep.
		 */
		@Override
		protected void onProgressUpdate(String... message) {
			// Call super            
			super.onProgressUpdate(message);
			// Show update message to user: i.e. Connecting..., etc.
			UIActivity.updateProgress(message[0]);
		}

		/*
		 * Show dialog, update and close it at the end of the Task
		 */
		@Override
		protected void onPostExecute(Integer resultCode) {
			// Runs on the UI thread when a step ends; hideProgress first, so the next step can
			// build its own progress dialog.
			super.onPostExecute(resultCode);

			// Hide progress
			hideProgress();
			
			// Continue or not to the next step
			if(resultCode != 0 || pairingStep >= 3) {					
				String[] msgs = getResources().getStringArray(R.array.idgo800_ble_pairing_error);
				log.v(LOG_TAG,"Step #"+pairingStep+": "+resultCode);            				
				Toast.makeText(appContext, msgs[resultCode], Toast.LENGTH_LONG).show();
				try {
					scanManager.stopScan(scanListener);
				} catch (Exception e) {
					log.e(LOG_TAG, "BLE stop scan: "+e.toString());                		
				}
				// bleReader is closed whatever the result; an exception from close, including one
				// from a null bleReader, is only logged.
				try {
					// release the reader if still used
					bleReader.close();
				} catch (Exception e) {
					log.e(LOG_TAG, "BLE teardown: "+e.getMessage());
				}
				if(resultCode == 0 || resultCode == 3) {
					// add reader to known paired devices
					String id = readerId;
					String lastId = "1_"+id+"_"+"Unknown";
					if(BleDeviceUtils.getLastConnectedDeviceAddress()!=null) {
						// paired devices is available!
						id = BleDeviceUtils.getLastConnectedDeviceAddress();
						lastId = "1_"+id+"_"+BleDeviceUtils.getLastConnectedDeviceName();
					}
					if(!BleDeviceUtils.isExistBlePairedDevice(id)) {
						BleDeviceUtils.addBlePairedDevicesList(lastId);
					}
				} else if(resultCode == 5) {						
					// add reader to known paired devices
					String id = BleDeviceUtils.getLastConnectedDeviceAddress();
					String lastId = "2_"+id+"_"+BleDeviceUtils.getLastConnectedDeviceName();
					if(!BleDeviceUtils.isExistBlePairedDevice(id)) {
						BleDeviceUtils.addBlePairedDevicesList(lastId);
					}
				}
				pairingInProgress = false;
				finish();
			} else {
				// At step 2 finished is true only if a listener set it, because runPairingStep
				// clears it before searching. After a row was picked the flow moves to step 3;
				// when a reader was merely found, step 2 runs again so onPreExecute rebuilds the
				// list with it. Example: the first reader found ends the search with status 0 and
				// finished false, so a new step 2 task shows a one-row list.
				log.d(LOG_TAG, "Step #"+pairingStep+": OK");
				// Step #2 only ends once the user has selected a Reader
				if(pairingStep != 2 || (pairingStep == 2 && finished)) {
					pairingStep++;
				}
				// Next step
				new BlePairingExTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		
	    /*
	     * Proceeds step by step: enable BT interface, scan, collect the scanned Readers, finalize pairing
	     */
	    private Integer runPairingStep() {		
			// Same one-second polling of the shared finished flag as BlePairingTask; an interrupt
			// does not end the wait.
			while(!finished) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			if(status != 0) {
				return status;
			}
			// Step #0. Enable Bluetooth device
			if(pairingStep == 0 && btEnableRequested) {
				try {
					long l = SystemUtils.uptimeMillis();
					log.d(LOG_TAG, "Enable BT Adapter...");
					BluetoothAdapter.getDefaultAdapter().enable(); 
					do {
						Thread.sleep(200);								
					} while(!BluetoothAdapter.getDefaultAdapter().isEnabled() && (SystemUtils.uptimeMillis() < (l + 3000)));
					log.d(LOG_TAG, "BT Adapter enabled!");
					status = 0;
				} catch (Exception e) {
					log.e(LOG_TAG, "Enable BT Adapter: " + e.toString());
					status = 4;
				}
			}
			// Step #1. Scan devices
			if(pairingStep == 1) {
				status = 0;
				log.d(LOG_TAG, "Step  #1");
				publishProgress(appContext.getString(R.string.idgo800_ble_connecting));
				readerId = "00:00:00:00:00:00";
				try {
					log.d(LOG_TAG, "BLE start scan...");
					scanManager.startReaderScan(scanListener, 120000L);
				} catch (GMMException e) {
					log.e(LOG_TAG, "BLE start scan: "+e.toString());
					status = 4;
				} catch (Exception e) {
					log.e(LOG_TAG, "BLE start scan: "+e.toString());
					status = 4;
				}
			}
			// Step #2. Scan devices (bis) until selected by user (pairing mode)
			else if(pairingStep == 2) {
				// status starts at 0 here, unlike BlePairingTask: the loop ends normally on the
				// first reader seen or when a listener sets finished, and only an exception leaves
				// 4.
				status = 0;
				log.d(LOG_TAG, "Step  #2");
				finished = false;
				boolean btPairingFound = false;
				do {
					try {
						log.d(LOG_TAG, "BLE start pairing...");
						// Wait few ms to avoid multiple scan
						Thread.sleep(500);
						// firstScan is true only for the first call after step 0 of this run; it
						// is cleared right away, so every later pass, in this task or a later step
						// 2 task, passes false.
						BleReader nextReader = BleDeviceUtils.getPreferredNextDevice(scanManager.getProvider(), true, firstScan);
						firstScan = false;
						if(nextReader == null) {
							// continue jumps to the while test, so a null result loops until a
							// reader appears or finished is set by a row pick, a button or a
							// cancel.
							continue;
						}
						// Set before the properties are read; if reading throws, the catches below
						// store 4 and the loop stops instead of retrying.
						btPairingFound = true;
						try {
							String rId = HexCodec.toAsciiString(nextReader.getProperty("READER_IDENTIFIER"));
							// A reader whose identifier is already stored is not added again; a
							// new one gets key readerCount, so keys stay consecutive from 0. With
							// two readers stored, a third distinct one goes under key 2 and
							// readerCount becomes 3, while a repeat of the first only logs and
							// still ends this pass with status 0.
							if(!readerIds.containsValue(rId)) {
								readerIds.put(readerCount,rId);
								readerNames.put(readerCount,HexCodec.toAsciiString(nextReader.getProperty("READER_DEVICE_NAME")));
								readerCount++;
							}
							log.d(LOG_TAG, "One reader found: "+rId+" (RSSI: "+(int) nextReader.getProperty("BLE_RSSI_IDENTIFIER")[0]+"db)" );
							log.d(LOG_TAG, "Min accepted level is: "+ConfigManager.getBleRssiPairing(appContext)+"db");
						} catch (GMMException e) {
							log.e(LOG_TAG, "BLE scan readers: "+e.toString());
							throw e;
						}
						status = 0;
						break;
					} catch (GMMException e) {
						log.e(LOG_TAG, "BLE scan readers: "+e.toString());
						status = 4;
					} catch (Exception e) {
						log.e(LOG_TAG, "BLE scan readers: "+e.toString());
						status = 4;
					}
				} while(!btPairingFound && !finished);
				if(status != 0) {
					return status;
				}
			}
			// Step #3. Finalize pairing
			else if(pairingStep == 3) {
				// Unlike BlePairingTask, the reader is opened after finishPairing and before its
				// identifier and name are read, then closed; any failure gives status 4, and
				// onPostExecute closes the reader again regardless.
				log.d(LOG_TAG, "Step  #3");
				status = 0;
				publishProgress(appContext.getString(R.string.idgo800_ble_pairing));
				try {
					log.d(LOG_TAG, "BLE finalize pairing...");
					String s = "123456";
					if(isEzioReader(bleReader)) {
						// get the pairing code
						s = UI.getEditText();
					}
					bleReader.finishPairing(s.getBytes());
					log.d(LOG_TAG, "BLE pairing finalized");
					bleReader.open();
					BleDeviceUtils.setLastConnectedDevice(HexCodec.toAsciiString(bleReader.getProperty("READER_IDENTIFIER")), 
														  HexCodec.toAsciiString(bleReader.getProperty("READER_DEVICE_NAME")));
					bleReader.close();
					status = 0;
				} catch (GMMException e) {
					log.e(LOG_TAG, "BLE setup: "+e.toString());
					status = 4;
				} catch (Exception e) {
					log.e(LOG_TAG, "BLE setup: "+e.toString());
					status = 4;
				}
			}
			return status;
		}
	}

    // Constants
    
    /** App LOG Tag */
    private static final String LOG_TAG = "IDGo800_UIActivity";
    
    // Private members
    
	/** The UI Card */
	public static CardModule cardSession = null;
	
    /** UI Status: if true then the command is terminated (so the activity must be closed) */
    public static boolean finished = false;
    
    /** UI Result code */
    public static int resultCode = 0;
    
	/** Application Context */
	private static Context appContext = null;
	
	/** Current BLE pairing step */
	private static int pairingStep = 0;	
	/**
	 * Title passed to BLE_PAIRING_UI or BLE_PAIRING_EX_UI; when null, each pairing dialog falls
	 * back to its own string resource.
	 */
	private static String dialogTitle = null;
	/**
	 * Set in onCreate; handleDialogResult picks its branch from it long after onCreate has
	 * returned, so it must still hold the command that opened the keypad.
	 */
	private static String commandName = null;
	/** Flag indicating the transparent mode  */
	private static boolean transparentMode = false;
	/**
	 * Saved by CHANGE_AUTHENTICATOR_UI for the keypad path: currentRole is passed as the role
	 * whose value is presented (old PIN, PUK or admin response), newRole as the role being
	 * changed.
	 */
	private static byte currentRole = 0, newRole = 0;
	/**
	 * The mode extra of CHANGE_AUTHENTICATOR_UI: 2 selects the change branch of
	 * handleDialogResult, and every value is passed unchanged as the mode argument of
	 * changeAuthenticatorEx in performUnblockChange.
	 */
	private static byte changeMode = 0;
	/**
	 * max_tries extra, -1 when absent, forwarded unchanged to changeAuthenticatorEx.
	 */
	private static int maxTries = 0; 
	/**
	 * Keypad stage of CHANGE_AUTHENTICATOR_UI: onCreate sets 1 for the first value,
	 * handleDialogResult raises it before showing the new-PIN keypad, and any value other than 1
	 * makes the next result the new PIN and its confirmation.
	 */
	private static int stage = 0;
	/**
	 * Value kept between the two keypad screens: the old PIN, the PUK, or the hex-decoded admin
	 * response.
	 */
	private static byte[] firstPin = null;
	/**
	 * Identifier of the reader being paired: step 1 resets it, step 2 or a row pick sets it, and
	 * onPostExecute falls back to it for the paired-list entry.
	 */
	private static String readerId =  null;
	
	// Custom Info Dialog strings
	private static String infoText = "";

	// BLE members
	static boolean readerConnected = false;
	/**
	 * One reader reference shared by the pairing tasks (set at step 2, used at step 3) and by
	 * showBlePairedReaderDialog, so whichever runs later replaces it.
	 */
	static BleReader bleReader = null;	
	/**
	 * Used by showBlePairedReaderDialog: true when that method opened its own connection instead
	 * of reusing ReaderDiscovery.bleReader, which decides whether the connection is closed
	 * afterwards and whether the shared reference is cleared on failure.
	 */
	static boolean aborted = false;
	
	/** Handles the BLE scan events. */
	private static BleScanManager.OnScanEventListener scanListener = new BleScanManager.OnScanEventListener() {
		// One static listener, so startReaderScan and stopScan receive the same object across task
		// instances; its timeout callback does nothing.
		@Override
		public void onListenerRemovedOnTimeout(boolean isBTOnState) {}
	};
	/**
	 * Readers gathered by BlePairingExTask, keyed 0..readerCount-1. Concurrent maps because the
	 * background step adds entries while the UI thread reads them for the list and the row pick.
	 */
	private static Map<Integer,String> readerIds = new ConcurrentHashMap<>();
	/**
	 * Device names stored under the same keys as readerIds, so key i gives the name and identifier
	 * of list row i.
	 */
	private static Map<Integer,String> readerNames = new ConcurrentHashMap<>();
	/**
	 * Next free key in the reader maps; reset to 0 at step 0.
	 */
	private static int readerCount = 0;
	/**
	 * Set at step 0 and cleared after the first getPreferredNextDevice call of a run.
	 */
	private static boolean firstScan = false;
	private static byte[] pendingData = null;
    
    // UI data shared between the UIActivity and the ProviderService 
    protected static UiActivityListener uiListener = null;
    /**
     * The current instance, assigned in onCreate; the static helpers pass it to UI calls and call
     * finish on it.
     */
    protected static Activity activity = null;
    /**
     * True from a pairing task's onPreExecute until pairing ends or the activity's cancelListener
     * runs.
     */
    protected static boolean pairingInProgress = false;
    
    // UI input/output
    protected static int themeRes = 0;
	/**
	 * Working result of the current command; listeners copy it into resultCode when they set
	 * finished. Values used in this class: 0 success, 100 cancel, 101 PIN confirmation mismatch,
	 * 11 with a remaining-tries message, 1 for an IOException, and 1, 2 and 4 in the pairing
	 * tasks.
	 */
	public static int status = 0;
	/**
	 * PIN returned by PIN_VERIFY_UI, from either the dialog or the keypad.
	 */
	public static byte[] pinValue = null;
	/**
	 * Set by PIN_UNBLOCK_UI from the single entry field and by PIN_RESET_UI from its first field.
	 */
	public static byte[] pukValue = null;
	/**
	 * Set by PIN_CHANGE_UI only when the new PIN matches its confirmation.
	 */
	public static byte[] oldPinValue = null;
	/**
	 * Set by PIN_CHANGE_UI and PIN_RESET_UI, only after the new PIN matched its confirmation.
	 */
	public static byte[] newPinValue = null;

	/**
	 * Role of the current AUTHENTICATE_UI, AUTHENTICATE_PP_UI or CHANGE_AUTHENTICATOR_PP_UI
	 * command; handleDialogResult reads it to decode admin input (role 2) from hex.
	 */
	public static byte role = 0;
	/**
	 * Result of getCardProperty with property 7 for the current role: getRoleLabel and
	 * getRolePrompt read index 1 and CHANGE_AUTHENTICATOR_UI reads index 2. When the read fails a
	 * 12-byte zero array is stored, so index 1 then reads as 0.
	 */
	public static byte[] cardProperties = null;
	public static String pendingText = null;

	// Logger
	
	/**
	 * Register a conditional logger for trace purposes.
	 * <p>
	 * NullConditionalLog is default.
	 */
	public static void setLogger(ConditionalLog _log) {
		// A null argument is ignored and the current logger kept; otherwise the clone is stored
		// rather than the caller's object.
		if (_log != null) {
			log = (ConditionalLog) _log.clone();
		}
	}
	
	// UI callback
	
	/**
	 * Allows to set a custom UiActivityListener 
	 */
	public static void setUiActivityListener(UiActivityListener uiActivityListener) {
    	// The listener is told when onCreate starts and, unless awaitingResult is set, when
    	// onDestroy runs; null turns both notifications off.
    	uiListener = uiActivityListener;
    }
	
    //-------------------------------------------------------------------------
    // Private methods
    //-------------------------------------------------------------------------
	
	/**
	 * Checks whether the reader is an Ezio one or not.
	 * @return true if the reader is an Ezio, otherwise false
	 */
    private static boolean isEzioReader(BleReader reader) {
    	// The name is decoded from READER_DEVICE_NAME, lower-cased and searched for the substring.
    	// Any exception, such as from a null reader or a null decoded name, is logged and yields
    	// false, so step 3 then uses the fixed default code.
    	try {
			String devName = HexCodec.toAsciiString(reader.getProperty("READER_DEVICE_NAME"));
			if (devName.toLowerCase().contains("ezio")) {
  				return true;
			}
		} catch (Exception e) {
			log.e(LOG_TAG,"Is Ezio: " + e.toString());
		}
    	return false;
    }
	
    /**
     * Displays a generic progress dialog.
     * 
     * @param msg A message (may be null to ignore)
     */
	public static void showProgress(String msg) {
		// Builds a new non-cancelable ProgressDialog on appContext and keeps it in progressDialog;
		// the tasks go through updateProgress so an open dialog is reused rather than stacked.
		progressDialog = new ProgressDialog(appContext);
		progressDialog.setCancelable(false);
		if (msg!=null) progressDialog.setMessage(msg);
		progressDialog.show();
	}

	/**
	 * Updates the progress dialog.
	 * 
	 * @param msg A message (may be null to ignore)
	 */
	public static void updateProgress(String msg) {
		// With no dialog open, one is created, without text if msg is null; with one open, a null
		// msg leaves its current text unchanged.
		if (progressDialog==null) {
			showProgress(msg);
		} else if (msg!=null){
			// Update message
    		progressDialog.setMessage(msg);
		}
	}
	
	/**
	 * Hides the progress dialog.
	 */
	public static void hideProgress() {
		// Does nothing when no dialog exists; clearing the field makes the next updateProgress
		// create a new dialog.
		if (progressDialog!=null) {
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
	}


	/**
	 * At most one progress dialog is tracked at a time, shared by the pairing tasks, the
	 * reader-info task and AUTHENTICATE_PP_UI.
	 */
	private static ProgressDialog progressDialog;

	/** Random source for the keypad layout seed */
	private static final SecureRandom keypadRandom = new SecureRandom();

	/** Returns a non-negative seed for the keypad layout. */
	private static long nextKeypadSeed() {
		// Clears the sign bit, giving a seed in 0..Long.MAX_VALUE: a drawn -1 becomes
		// Long.MAX_VALUE, and Long.MIN_VALUE becomes 0.
		return keypadRandom.nextLong() & Long.MAX_VALUE;
	}

	/**
	 * Returns the role name from the card properties.
	 */
	private static String getRoleLabel(byte role) {
		// Only cardProperties[1] picks the label; the role argument matters only for value 5,
		// where role 1 gives the user-PIN label and any other role the generic one. Values outside
		// 0..6, and a null or too short array (which throws inside the try), give the generic PIN
		// label; the zero fallback array gives the authentication-PIN label.
		try {			
			if (cardProperties[1] == 0) return appContext.getString(R.string.idgo800_authentication_pin);
			if (cardProperties[1] == 1) return appContext.getString(R.string.idgo800_digital_signature_pin);
			if (cardProperties[1] == 2) return appContext.getString(R.string.idgo800_encryption_pin);
			if (cardProperties[1] == 3) return appContext.getString(R.string.idgo800_non_repudiation_pin);
			if (cardProperties[1] == 4) return appContext.getString(R.string.idgo800_admin);
			if (cardProperties[1] == 5) return (role==1?appContext.getString(R.string.idgo800_user_pin):appContext.getString(R.string.idgo800_pin));
			if (cardProperties[1] == 6) return appContext.getString(R.string.idgo800_unblock_pin);
			return appContext.getString(R.string.idgo800_pin);
		} catch (Exception ex) {
			return appContext.getString(R.string.idgo800_pin);
		}
	}

	/**
	 * Returns the role prompt from the card properties.
	 */
	private static String getRolePrompt(byte role) {
		// Same lookup as getRoleLabel, returning prompt text; value 4 has no prompt of its own
		// and, like any unknown value or a failed read, gets the generic enter-PIN prompt.
		try {			
			if (cardProperties[1] == 0) return appContext.getString(R.string.idgo800_ui_enter_authentication_pin);
			if (cardProperties[1] == 1) return appContext.getString(R.string.idgo800_ui_enter_digital_signature_pin);
			if (cardProperties[1] == 2) return appContext.getString(R.string.idgo800_ui_enter_encryption_pin);
			if (cardProperties[1] == 3) return appContext.getString(R.string.idgo800_ui_enter_non_repudiation_pin);
			if (cardProperties[1] == 5) return (role==1?appContext.getString(R.string.idgo800_ui_enter_user_pin):appContext.getString(R.string.idgo800_ui_enter_pin));
			if (cardProperties[1] == 6) return appContext.getString(R.string.idgo800_ui_enter_unblock_pin);
			return appContext.getString(R.string.idgo800_ui_enter_pin);
		} catch (Exception ex) {
			return appContext.getString(R.string.idgo800_ui_enter_pin);
		}
	}

	/** Returns a Proximity Pairing error description. */
	private static String getPpErrorText(String errorCode) {			
		// The ten message texts map to pp_error_1 through pp_error_10 by exact, case-sensitive
		// comparison; any other text gives the unknown string. A null message throws
		// NullPointerException at errorCode.equals.
		if (errorCode.equals("0xFFFF0001")) return appContext.getString(R.string.idgo800_pp_error_1);
		else if (errorCode.equals("0xFFFF0002")) return appContext.getString(R.string.idgo800_pp_error_2);
		else if (errorCode.equals("0xFFFF0003")) return appContext.getString(R.string.idgo800_pp_error_3);
		else if (errorCode.equals("0xFFFF0004")) return appContext.getString(R.string.idgo800_pp_error_4);
		else if (errorCode.equals("0xFFFF0005")) return appContext.getString(R.string.idgo800_pp_error_5);
		else if (errorCode.equals("0xFFFF0006")) return appContext.getString(R.string.idgo800_pp_error_6);
		else if (errorCode.equals("0xFFFF0007")) return appContext.getString(R.string.idgo800_pp_error_7);
		else if (errorCode.equals("0xFFFF0008")) return appContext.getString(R.string.idgo800_pp_error_8);
		else if (errorCode.equals("0xFFFF0009")) return appContext.getString(R.string.idgo800_pp_error_9);
		else if (errorCode.equals("0xFFFF000A")) return appContext.getString(R.string.idgo800_pp_error_10);
		return appContext.getString(R.string.idgo800_unknown);
	}

	/** Returns a Proximity Pairing error description from an error code (20 to 29). */
	private static String getPpErrorTextForCode(int errorCode) {
		// Code n in 20..29 maps to pp_error_(n - 19), so 24 gives pp_error_5 and 29 gives
		// pp_error_10; any other code gives the unknown string.
		if (errorCode == 20) return appContext.getString(R.string.idgo800_pp_error_1);
		if (errorCode == 21) return appContext.getString(R.string.idgo800_pp_error_2);
		if (errorCode == 22) return appContext.getString(R.string.idgo800_pp_error_3);
		if (errorCode == 23) return appContext.getString(R.string.idgo800_pp_error_4);
		if (errorCode == 24) return appContext.getString(R.string.idgo800_pp_error_5);
		if (errorCode == 25) return appContext.getString(R.string.idgo800_pp_error_6);
		if (errorCode == 26) return appContext.getString(R.string.idgo800_pp_error_7);
		if (errorCode == 27) return appContext.getString(R.string.idgo800_pp_error_8);
		if (errorCode == 28) return appContext.getString(R.string.idgo800_pp_error_9);
		if (errorCode == 29) return appContext.getString(R.string.idgo800_pp_error_10);
		return appContext.getString(R.string.idgo800_unknown);
	}

	/**
	 * Asks for confirmation before forgetting a paired BLE Reader.
	 */
	private void showForgetReaderDialog(final String readerAddress) {
		// Common end of this dialog: both buttons finish the command with the current status,
		// which is 0 after a confirmed forget and otherwise whatever it was before.
		final DialogInterface.OnClickListener doneListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finished = true;
				resultCode = status;
				finish();
			}
		};
		DialogInterface.OnClickListener dialogOnClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();  
				if(which == DialogInterface.BUTTON_POSITIVE) {
					// The reader also drops this phone from its own white list.
					new BlePairingAPI().BLE_ForgetPairedDevice(readerAddress);
					status = 0;
				}
				doneListener.onClick(dialog, which);
			}
		};
		// Uses the activity-level cancelListener, so dismissing without a button ends the command
		// with 100.
		UI.showChoice(activity, BleDeviceUtils.getBlePairedDeviceName(readerAddress), getString(R.string.idgo800_ble_reader_forget_conf), null, null, null, dialogOnClick, cancelListener);
	}

	/**
	 * Lets the user edit the name of a paired BLE Reader.
	 */
	private void showEditReaderNameDialog(final String readerAddress) {
		DialogInterface.OnCancelListener editCancelListener = new DialogInterface.OnCancelListener() {
			// Cancelling the name editor finishes the command without touching status, unlike the
			// activity-level cancelListener, which would store 100.
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finished = true;
				resultCode = status;
				finish();
			}
		};
		DialogInterface.OnClickListener dialogOnClick = new DialogInterface.OnClickListener() {
			// Confirm stores the edited text as the reader's new name; both buttons finish the
			// activity with the current status.
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss(); 
				if(which == DialogInterface.BUTTON_POSITIVE) {
					BleDeviceUtils.changeBlePairedDevicesList(readerAddress, UI.getEditText());
				}
				finished = true;
				resultCode = status;
				finish();
			}
		};
		UI.showEditTextDialog(activity, BleDeviceUtils.getBlePairedDeviceName(readerAddress), getString(R.string.idgo800_ble_reader_edit_summary), BleDeviceUtils.getBlePairedDeviceName(readerAddress), 1, dialogOnClick, editCancelListener);
	}

	/**
	 * Asks for confirmation before clearing the license of an application.
	 */
	private void showClearLicenseDialog(final String appName) {
        DialogInterface.OnClickListener dialogOnClick = new DialogInterface.OnClickListener() {
            // Only the positive button removes the license; either button then finishes the
            // command with the current status.
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();  
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    // Remove License
                    LicenseStore.removeLicense(appName);	
                }
                finished = true;
                resultCode = status;
                finish();
            }
        };
        // The activity-level cancelListener ends the command with 100 if the dialog is dismissed
        // without a button.
        UI.showChoice(activity, appName, getString(R.string.idgo800_license_clear_conf), null, null, null, dialogOnClick, cancelListener);
	}
	
	/**
	 * Shows the information of a paired BLE Reader (read in background).
	 */
	// Closes bleReader and disconnects the provider's readers; an error is only logged.
	private static void closeBleConnection(ReaderProvider rp) {
		// bleReader.close runs first; if it throws, including for a null bleReader, the exception
		// is logged and rp.disconnect2 is skipped.
		try {
			bleReader.close();
			if(rp != null) {
				rp.disconnect2();
			}
		} catch (Exception e) {
			log.e(LOG_TAG, "BLE teardown: "+e.getMessage());
		}
	}

	/**
	 * The name line is built at once, the live details are read by a background task, and its
	 * onPostExecute shows the result with forget, OK and edit labels. aborted is reset here
	 * because the task sets it and tests it to decide whether to close the connection.
	 */
	private void showBlePairedReaderDialog(final String title, final String readerAddress) {
		aborted = false;
		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			// Negative opens the forget confirmation and neutral the name editor; those dialogs
			// finish the activity themselves, so finish is called here only for the positive
			// button.
			public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();    
				try {
					if(which == DialogInterface.BUTTON_NEGATIVE) {
						// Forget BLE Reader
						showForgetReaderDialog(readerAddress);
					} else if(which == DialogInterface.BUTTON_NEUTRAL) {
						// Edit BLE Reader
						showEditReaderNameDialog(readerAddress);
					} else {
						// OK
						status = 0;
						finished = true;
						resultCode = status;
					}
				} catch (Exception e) {
					finished = true;
					resultCode = status;
				}            			            
            	if(which == DialogInterface.BUTTON_POSITIVE) {
    				finish();
    			}            
        	}
		};
		
		try {
			// Only entries of type 1 are connected to; for any other type the dialog shows just
			// the name.
			final int devType = BleDeviceUtils.getBlePairedDeviceType(readerAddress);
			// infoText is static and rebuilt here; the background task appends to it and its
			// onPostExecute reads it after doInBackground has returned.
			infoText = "";
			
			// Display Reader name
			infoText += getString(R.string.idgo800_ble_reader_name);
			infoText += BleDeviceUtils.getBlePairedDeviceName(readerAddress);
			infoText += "\n";
			
			// Display Reader infos	
			infoText += "\n";					
			new AsyncTask<Void, String, Void>() {
	
			    @Override
			    protected Void doInBackground(Void... params) {
			    	ReaderProvider rp = null;
			        try {
			        	if(devType != 1) {
			        		return null;
			        	}
						readerConnected = false;
		    			try {
		    				rp = ReaderDiscovery.getReaderProvider(ReaderType.BLE);
							bleReader = null;
							// A reader already held by ReaderDiscovery whose identifier equals the
							// requested address is reused and aborted stays false; otherwise
							// smartScanBle searches for the address with the configured scan
							// timeout and aborted becomes true, marking a connection opened here.
							BleReader connectedReader = ReaderDiscovery.bleReader;
							if(connectedReader != null && HexCodec.toAsciiString(connectedReader.getProperty("READER_IDENTIFIER")).equals(readerAddress)) {
								// Use already connected Reader
								log.d(LOG_TAG, "Reuse already connected reader");
								bleReader = ReaderDiscovery.bleReader;
							} else {
								// Connect to Reader
								bleReader = BleDeviceUtils.smartScanBle(rp, readerAddress, false, ConfigManager.getBleScanTimeout(IDGoMain.getContext()));	
								// aborted turns true only after smartScanBle returns, so when the
								// scan itself throws it is still false and the catch below also
								// clears ReaderDiscovery.bleReader.
								aborted = true;
							}
							if (bleReader != null) {
								// Open the reader
								bleReader.open();
								// The reader counts as connected only if open succeeds and the
								// battery level comes back non-empty; its first byte is shown
								// below as the percentage.
								if(bleReader.getProperty("READER_BATTERY_LEVEL").length > 0) {
									readerConnected = true;
								}
							} else {
                                log.w(LOG_TAG, "Connect BLE reader to get info: Reader '" + readerAddress + "' not found by provider");
							}							
		    			} catch (Exception e) {
							// On any connect or open failure the reader is closed and dropped and
							// the provider disconnected; the shared ReaderDiscovery.bleReader is
							// cleared only when aborted is false, that is when it was the reused
							// reader or the scan itself failed.
							try {
	    	            		if(bleReader != null) {
	    		    				bleReader.close();
	    	            			bleReader = null;						
	    	            		}
	    	            		if(rp!= null) {
	    	            			rp.disconnect2();
	    	            		}
    	            		} catch (Exception ex) {
    	            			log.e(LOG_TAG, "BLE teardown: "+ex.getMessage());
    	            		}
	            			// Release Reader provider reference
	            			if(!aborted) {
	            				ReaderDiscovery.bleReader  = null;
	            			}
	                        log.e(LOG_TAG, "Connect BLE reader to get info: " + e.toString());
		    			}
						// Without a connection the dialog shows the name and the not-connected
						// line only; a connection opened here is released before returning.
						if(!readerConnected) {
		        			infoText += getString(R.string.idgo800_ble_reader_not_connected);
		        			infoText += "\n";
		        			// A connection opened by this method is released here as well.
		        			if(aborted && bleReader != null) {
		        				closeBleConnection(rp);
		        			}
		        			return null;
						}
			    		try {
							// Battery Level of the device 
							infoText += getString(R.string.idgo800_ble_bat_level);
							// The battery byte is cast to int, so a stored 85 shows as 85%.
							infoText += (int) bleReader.getProperty("READER_BATTERY_LEVEL")[0];
							infoText += "%\n";
			            	
			            	// Model No
			            	infoText += "\n";
			            	// Each text property is added only when HexCodec returns a non-null
			            	// string, so a null decode simply leaves that line out.
			            	String s = HexCodec.toAsciiString(bleReader.getProperty("BLE_INFORMATION_MODEL"));
			            	if(s != null) {
				            	infoText += getString(R.string.idgo800_ble_model_no);
				            	infoText += s;
				            	infoText += "\n";
			            	}

			            	// Serial No
			            	s = HexCodec.toAsciiString(bleReader.getProperty("BLE_SERIAL_NUMBER"));
			            	if(s != null) {
				            	infoText += getString(R.string.idgo800_ble_serial_no);
				            	infoText += s;
				            	infoText += "\n";
			            	}

			            	// Software Revision
			            	s = HexCodec.toAsciiString(bleReader.getProperty("READER_SOFTWARE_REVISION"));
			            	if(s != null) {
				            	infoText += getString(R.string.idgo800_ble_software_rev);
				            	infoText += s;
				            	infoText += "\n";
			            	}

			            	// Firmware Revision
			            	s = HexCodec.toAsciiString(bleReader.getProperty("READER_FIRMWARE_REVISION"));
			            	if(s != null) {
				            	infoText += getString(R.string.idgo800_ble_firmware_rev);
				            	infoText += s;
				            	infoText += "\n";
			            	}   
			            	
			            	// Hardware Revision
			            	s = HexCodec.toAsciiString(bleReader.getProperty("READER_HARDWARE_REVISION"));
			            	if(s != null) {
				            	infoText += getString(R.string.idgo800_ble_hardware_rev);
				            	infoText += s;
				            	infoText += "\n";
			            	}
			            	// Keep a reused connection open
			            	if(!aborted) {
			            		// Returning here skips the closeBleConnection call at the end,
			            		// leaving a reused connection open.
			            		return null;
			            	}
			    		} catch (GMMException e) {
			    			// After a GMMException the reader is closed and the provider
			    			// disconnected whether or not it was reused; the shared reference is
			    			// dropped only for the reused one. The lines gathered so far stay in
			    			// infoText and are still shown.
			    			try {
			    				if(bleReader != null) {
			    					bleReader.close();
			    				}
			    				if(rp!= null) {
			    					rp.disconnect2();
			    				}
			    			} catch (Exception ex) {
			    				log.e(LOG_TAG, "BLE teardown: "+ex.getMessage());
			    			}
			    			if(!aborted) {
			    				ReaderDiscovery.bleReader = null;
			    			}
							log.e(LOG_TAG, e.toString());
							return null;
			    		}
		    		}
		    		catch (Exception e) {
		    			// Exceptions other than GMMException while reading details end the task
		    			// here, without the close that follows; infoText keeps what was gathered.
		    			log.e(LOG_TAG, "Device Info: " + e.toString());
		    			return null;
	    			}
			        // Release the connection opened for this request. Reached only for a connection
			        // opened by this method, and only after all of its information was read.
			        closeBleConnection(rp);
			        return null;
			    }

			    @Override
			    protected void onPreExecute() {
			    	// Runs on the UI thread before the background read starts, so the waiting
			    	// message is up while the reader is contacted.
			    	showProgress(getString(R.string.idgo800_ble_waiting));
			    }			    

			    @Override
			    protected void onPostExecute(Void param) {
			    	// The progress dialog is removed before the details are shown; the labels are
			    	// passed in the order forget, OK, edit, and clickListener handles negative,
			    	// positive and neutral.
			    	hideProgress();
			    	
					UI.showChoice(
							activity, 
							title, 
							infoText, 
							getString(R.string.idgo800_ble_reader_forget),
							getString(R.string.idgo800_dialog_ok),
							getString(R.string.idgo800_ble_reader_edit), 
							clickListener,
							cancelListener);	
			    }
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
		} catch (Exception e) {
			
		}
	}
	
	/** Handles the cancel event. */
	final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		// Shared by most commands' dialogs: any cancel ends the command with status and resultCode
		// 100, clears pairingInProgress and finishes the activity.
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			pairingInProgress = false;
			status = 100;
			finished = true;
			resultCode = status;
			finish();
		}
	};
	
    //-------------------------------------------------------------------------
    // Methods
    //-------------------------------------------------------------------------

	@Override
	public void onNewIntent(Intent intent) {
		// A new intent for a running instance is not acted on; commands are read only from
		// getIntent in onCreate.
		super.onNewIntent(intent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The whole setup is inside one try, so an exception in any command's preparation is only
		// logged and finished keeps its current value.
		try {
			super.onCreate(savedInstanceState);
			
			// notify listener: "activity started" (if any)
			if(uiListener != null) {
				// The listener hears of the start before any command state is reset.
				uiListener.onUiActivityStarted(this);
			}
			
			// Use the current card module (if any)
			if (ReaderDiscovery.getCardModule() != null) {
				// cardSession is replaced only when a module exists; otherwise the static keeps
				// its earlier value, which may be null.
				cardSession = ReaderDiscovery.getCardModule();					
			}
			
			// Default theme
    		themeRes = R.style.idgo800_DefaultTheme;

    		if (ConfigManager.isSecureUi(this)) {
				// FLAG_SECURE keeps this window's content out of screenshots and non-secure
				// displays; it is applied before any dialog is raised and only here, so a later
				// setting change affects the next launch.
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
			}

			// Init default behavior
			ConfigManager.applyLanguage(this);

			// Initialize UI & SDK data
	        appContext = this;
	        // Both statics point at this instance and are replaced on each launch; static helpers
	        // and keypad code rely on them.
	        activity = this;
			finished = false;
			transparentMode = false;
			status = 0;
			resultCode = 0;			

	        // Get the input parameters for the UI Intent (if any)
	        final Intent intent = this.getIntent();
	        commandName = intent.getStringExtra("command_name");
	        log.d(LOG_TAG,"Command: "+commandName);
	        // Without a command onCreate returns before any dialog is raised.
	        if (commandName==null) return;

	        // Clear active dialog (if any)
			awaitingResult = false;
			actionState = 0;
	        Bundle extras = intent.getExtras();
	        if(extras == null) {
	        	return;
	        }
	        // Every extra is logged except the command name string; the type branches all produce
	        // the same text, because string concatenation already calls toString.
	        String[] extArray = new String[extras.size()];					
			extras.keySet().toArray(extArray);
			for(int i=0;i<extras.size();i++) {
				String key = extArray[i];
				Object object = extras.get(key);
				if(object instanceof String) {
					if(!key.equals("command_name")) {
		  			  	log.d(LOG_TAG,"  - "+key+" = "+(String)object);
					}
				} else if(object instanceof CharSequence) {
					if(!key.equals("command_name")) {
		  			  	log.d(LOG_TAG,"  - "+key+" = "+object);
					}
				} else if(object instanceof Integer) {
					log.d(LOG_TAG,"  - "+key+" = "+(Integer)object);
				} else if(object instanceof Byte) {
					log.d(LOG_TAG,"  - "+key+" = "+(Byte)object);
				} else if(object instanceof Boolean) {
					log.d(LOG_TAG,"  - "+key+" = "+(Boolean)object);
				} else {
					log.d(LOG_TAG,"  - "+key+" = "+object);
				}
			}
			String clientAppName = intent.getStringExtra("client_app_name");
			UI.setAppPackageName(clientAppName);
	        
			commandName = intent.getStringExtra("command_name");
			
			if(commandName == null) {
				// Unknown command
			} else if(commandName.equals("TOAST_UI")) {
				try {
					Toast.makeText(appContext,intent.getStringExtra("text"),Toast.LENGTH_SHORT).show();
				} catch (Exception e) {}
				finish();
			} else if(commandName.equals("SIMPLE_MESSAGE_UI")) {
	            // Both buttons give status 0 and end the command; only a cancel gives 100, through
	            // cancelListener.
	            status = 0;
	            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialResult, int which) {
                        dialResult.dismiss();                       
                        try {
                            status = 0;
                            finished = true;
                            resultCode = status;
                        } catch (Exception e) {
                            finished = true;
                            resultCode = status;
                        }
                        UIActivity.this.finish();
                    }
                };
                try {
                    String title = intent.getStringExtra("title");
                    String summary = intent.getStringExtra("summary");
                    UI.showInfo(activity, title, summary,
                            listener, cancelListener);
                } catch (Exception e) {
                }
			} 
			else if(commandName.equals("AUTHENTICATE_UI")) {
				// role defaults to 1 when the extra is absent and is kept in the static role for
				// handleDialogResult.
				final byte authRole = intent.getByteExtra("role", (byte) 1);
				role = authRole;
				themeRes = R.style.idgo800_TransparentTheme;

				try {
		            // On failure the 12-byte zero array is used, so getRoleLabel and getRolePrompt
		            // return the authentication-PIN texts.
		            cardProperties = cardSession.getCardProperty((byte)7, authRole); //UI Card
				} catch (Exception e) {
					cardProperties = new byte[12];
				}			

				// A positive press hands off to performAuthenticate, which sets finished and
				// resultCode and decides whether to finish, so the listener returns at once. If
				// reading the input or the call throws, resultCode 11 is stored and the activity
				// finishes; a negative press stores 100.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialResult, int which) {
						dialResult.dismiss();
						// Once the PIN is entered, finish this UI Activity
						int code = 100;
						if(which == DialogInterface.BUTTON_POSITIVE) {
							// OK
							code = 11;
							try {
								if(authRole == 2) {
									// admin
									performAuthenticate(authRole, SystemUtils.hexToBytes(UI.getResponseValue()));
									return;
								}
								performAuthenticate(authRole, UI.getPinValue());
								return;
							} catch (Exception e) {
							}
						} else {
							// Cancel
							try {
								finished = true;
								resultCode = 100;
					            UIActivity.this.finish();
					            return;
							} catch (Exception e) {
							}
						}
						finished = true;
						resultCode = code;
						UIActivity.this.finish();
					}
				};
				try {
					if (authRole == 2) {
						// AdminAuthenticate
						byte[] chlng = cardSession.getChallenge(); //UI Card
						byte[] response = null;
						byte[] cmk = SystemUtils.hexToBytes(SystemUtils.readConfigValue("admin_key", ""));
						if (cmk != null && cmk.length == 24) {
							response = CardCrypto.encryptWithTransform("DESede/CBC/NoPadding", cmk, chlng);
						}
	
						if (!ConfigManager.isSecureKeypad(this)) {
							// Show a Info/PIN dialog
							UI.showAdminDialog(activity, getString(R.string.idgo800_ui_login) + " " + getRoleLabel(authRole), HexCodec.toHexString(chlng), getString(R.string.idgo800_ui_response), HexCodec.toHexString(response), listener, cancelListener);
	
						} else {
							// TRANSPARENT modes: overlay keypad
							transparentMode = true;
							String title = getString(R.string.idgo800_ui_login) + " " + getRoleLabel(authRole);
							String content = getString(R.string.idgo800_ui_challenge) + "\n" + HexCodec.toHexString(chlng) + "\n" + getString(R.string.idgo800_ui_response);
							HexCodec.toHexString(response);
							showSecureKeypadHex(title, content);
						}
					} else {
						// User Authenticate
						if (!ConfigManager.isSecureKeypad(this)) {
							// Show a Info/PIN dialog
							UI.showPinDialog(activity, getString(R.string.idgo800_ui_login), getRolePrompt(authRole), "", listener, cancelListener);
						} else {
							// TRANSPARENT modes: overlay keypad
							transparentMode = true;
							showSecureKeypadNumeric(getString(R.string.idgo800_ui_login), getRolePrompt(authRole));
						}
					}
				} catch (Exception e) {
					finished = true;
					// The IOException test compares the exception's toString text, which begins
					// with the class name, so it matches java.io.IOException itself but not
					// subclasses with other names; everything else gets
					// CardModuleException.getErrorCode.
					resultCode = e.toString().startsWith("java.io.IOException") ? 1 : CardModuleException.getErrorCode(e);
					finish();
				}
			} 
			else if(commandName.equals("AUTHENTICATE_PP_UI")) {
				// Authenticates with a null PIN under a progress dialog; role and cardProperties
				// are read first so any dialog shown afterwards has its labels.
				role = intent.getByteExtra("role", (byte) 1);

				try {
		            cardProperties = cardSession.getCardProperty((byte)7, role); //UI Card
				} catch (Exception e) {
					cardProperties = new byte[12];
				}	
				new AsyncTask<Void, Void, Void>() {

					// This field shadows the static resultCode inside the task; the static one is
					// written explicitly as UIActivity.resultCode, and stays 0 on success.
					int resultCode = 0;
				    @Override
				    protected Void doInBackground(Void... params) {
				    	int tl = 0;
				    	try {
				            // Short delay before authenticating
				    		Thread.sleep(100);
							cardSession.authenticateEx((byte) 0, role, null);
							finished = true;
							UIActivity.resultCode = this.resultCode;
							finish();
						} catch (Exception e) {
							log.e(LOG_TAG,"Auth exception: "+e.toString());
		                    if (e.toString().startsWith("java.io.IOException")) {
		                    	resultCode = 1;
		                    } else {
		                    	resultCode = CardModuleException.getErrorCode(e);
		                    }
		                    UIActivity.resultCode = resultCode;
		                    // Code 11 shows the remaining tries and leaves the activity open; tl
		                    // starts at 0, so a failed getTriesRemaining shows 0, while a returned
		                    // -1 shows the unknown text. Any other failure code finishes the
		                    // activity.
		                    if (resultCode == 11) {
		                        try { tl = cardSession.getTriesRemaining(role); } catch (Exception eex) { }
		                        String msg = (appContext.getString(R.string.idgo800_ui_remaining_tries)+": "+(tl!=-1?tl:appContext.getString(R.string.idgo800_unknown)));
		                        UI.showInfo(activity, 
		                        		appContext.getString(R.string.idgo800_ui_login_ko), 
		                        		msg, 
		                        		Color.BLACK, 
		                        		true, 
		                        		true,
		                        		(DialogInterface.OnClickListener) null);
	    	            	} else {
								finished = true;
								UIActivity.this.finish();
	    	            	}
		                }
				    	return null;
				    }

				    @Override
				    protected void onPostExecute(Void param) {
				    	// Runs on the UI thread once authenticateEx has returned or failed.
				    	hideProgress();
				    }

				    @Override
				    protected void onPreExecute() {
				    	showProgress(getString(R.string.idgo800_ui_enter_pin_pp));
				    }			    

				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} 
			else if(commandName.equals("CHANGE_AUTHENTICATOR_UI")) {
				// old_role and new_role default to 1, mode to 0 and max_tries to -1 when the
				// extras are absent.
				byte oldRole = intent.getByteExtra("old_role", (byte) 1);
                final byte mode = intent.getByteExtra("mode", (byte) 0);
                final byte newRole = intent.getByteExtra("new_role", (byte) 1);
	            final int maxtries = intent.getIntExtra("max_tries", -1);
				themeRes = R.style.idgo800_TransparentTheme;
				try {				
		            cardProperties = cardSession.getCardProperty((byte)7, newRole); //UI Card
		            // In mode 2 the role changes its own value, so oldRole equals newRole. In
		            // other modes an old_role of 0 is derived as cardProperties[2] - newRole: 3 -
		            // 1 gives 2, the admin unblock path below, while 1 - 1 gives 0 and ends the
		            // command with resultCode 10.
		            if (mode == 2) {
		            	oldRole = newRole;   
		            } else {
		            	if (oldRole == 0) oldRole = (byte) (cardProperties[2] - newRole);
		            	if (oldRole == 0) {
		    				finished = true;
		                    resultCode = 10;
		            		UIActivity.this.finish();
		            		return;
		            	}
		            }
				} catch (Exception e) {
					// When the property read fails, the oldRole derivation is skipped and the zero
					// array is used only for labels.
					cardProperties = new byte[12];
				}
				
				// Save old role for pin change/unblock
				changeMode = mode;
				currentRole = oldRole;
				UIActivity.newRole = newRole;
				maxTries = maxtries;

				final byte fromRole = oldRole;
				// Mode 2 changes the PIN from the old, new and confirm fields; otherwise it is an
				// unblock, whose first field is the admin response in hex for role 2 or the PUK
				// otherwise. Each perform method sets the result and decides whether to finish; an
				// exception stores 11 and finishes.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialResult, int which) {
						dialResult.dismiss();
						int code = 100;
						if(which == DialogInterface.BUTTON_POSITIVE) {
							// OK
							code = 11;
							try {
								if(mode == 2) {
									// Change User/Admin
									performChangeAuthenticator(newRole, UI.getOldPinValue(), UI.getNewPinValue(), UI.getConfPinValue(), maxtries);
									return;
								}
								// Unblock
								if(fromRole == 2) {
									performUnblockChange(newRole, fromRole, SystemUtils.hexToBytes(UI.getResponseValue()), UI.getNewPinValue(), UI.getConfPinValue(), maxtries);
									return;
								}
								performUnblockChange(newRole, fromRole, UI.getOldPinValue(), UI.getNewPinValue(), UI.getConfPinValue(), maxtries);
								return;
							} catch (Exception e) {
							}
						} else {
							// Cancel
							try {
								finished = true;
								resultCode = 100;
	    	            		UIActivity.this.finish();
	    	            		return;
							} catch (Exception e) {
							}
						}
						finished = true;
						resultCode = code;
						UIActivity.this.finish();
					}
				};
				
				try {					
					// Mode 2 asks for old, new and confirm values in one dialog, or in secure
					// keypad mode first for the old PIN alone, with stage 1 telling
					// handleDialogResult that the new PIN comes next.
					if(mode == 2) {
						// Change User/Admin PIN
						if (!ConfigManager.isSecureKeypad(this)) {
							// Show the app popup
							UI.showPinChangeDialog(activity, 
									getString(R.string.idgo800_ui_change_pin) + " " + getRoleLabel(newRole), 
									getString(R.string.idgo800_ui_enter_old_pin),
									getString(R.string.idgo800_ui_enter_new_pin),
									getString(R.string.idgo800_ui_enter_conf_pin), "", "", "", 
									listener,
									cancelListener);
							
						} else {
							// TRANSPARENT modes: overlay keypad
							transparentMode = true;
							stage = 1;
							showSecureKeypadNumeric(getString(R.string.idgo800_ui_change_pin) + " " + getRoleLabel(newRole), 
										getString(R.string.idgo800_ui_enter_old_pin));							
						}					
					} else {
						// Admin unblock: the challenge comes from getChallengeEx for the old role,
						// and the response is computed under the same 24-byte admin_key rule as in
						// AUTHENTICATE_UI.
						if(oldRole == 2) {
							// Unblock Admin PIN
							byte[] chlng = cardSession.getChallengeEx(oldRole);
							byte[] response = null;
							byte[] cmk = SystemUtils.hexToBytes(SystemUtils.readConfigValue("admin_key", ""));
							if (cmk != null && cmk.length == 24) {
								response = CardCrypto.encryptWithTransform("DESede/CBC/NoPadding", cmk, chlng);
							}
							if (!ConfigManager.isSecureKeypad(this)) {
								// Show the app popup
								UI.showPinUnblockDialog(activity, 
										getString(R.string.idgo800_ui_unblock_pin) + " " + getRoleLabel(newRole),
										getString(R.string.idgo800_ui_challenge), getString(R.string.idgo800_ui_response),
										getString(R.string.idgo800_ui_enter_new_pin), getString(R.string.idgo800_ui_enter_conf_pin),
										HexCodec.toHexString(chlng), HexCodec.toHexString(response), "", "",
										listener,
										cancelListener);
							} else {
								// TRANSPARENT mode: overlay keypad
								transparentMode = true;
					        	stage = 1;
								String title = getString(R.string.idgo800_ui_unblock_pin) + " " + getRoleLabel(newRole);
								String content = getString(R.string.idgo800_ui_challenge) + "\n" + HexCodec.toHexString(chlng) + "\n" + getString(R.string.idgo800_ui_response);
								HexCodec.toHexString(response);
								showSecureKeypadHex(title, content);
							}							
						} else {
							// Unblock User PIN
							if (!ConfigManager.isSecureKeypad(this)) {
								// Show the app popup
								UI.showPinChangeDialog(activity, 
										getString(R.string.idgo800_ui_unblock_pin) + " " + getRoleLabel(newRole), 
										getString(R.string.idgo800_ui_enter_puk),
										getString(R.string.idgo800_ui_enter_new_pin),
										getString(R.string.idgo800_ui_enter_conf_pin), "", "", "", 
										listener,
										cancelListener);
								
							} else {
								// TRANSPARENT modes: overlay keypad
								transparentMode = true;
					        	stage = 1;								
								showSecureKeypadNumeric(getString(R.string.idgo800_ui_unblock_pin) + " " + getRoleLabel(newRole), 
										getString(R.string.idgo800_ui_enter_puk));								
							} 
						}
					}
				} catch (Exception e) {
				}
			} 
			else if(commandName.equals("CHANGE_AUTHENTICATOR_PP_UI")) {
				// The PIN change is made by changeReferenceData with null old and new values and
				// -1 tries; a positive press gives 0 and any other button 100.
				byte ppRole = intent.getByteExtra("role", (byte) 1);
				role = ppRole;
				DialogInterface.OnClickListener listenerPP = new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialResult, int which) {
		            	int tl = 0;
            			try {
			                if (which == DialogInterface.BUTTON_POSITIVE) {    									
								cardSession.changeReferenceData((byte) 0, role, null, null, -1);
								finished = true;
								resultCode = 0;
								UIActivity.this.finish();
			                } else {
								finished = true;
								resultCode = 100;
								UIActivity.this.finish();
			                }
                        } catch (Exception e) {
							log.e(LOG_TAG,"Auth exception: "+e.toString());
		                    // Same IOException text test as AUTHENTICATE_UI: 1 for an IOException,
		                    // otherwise the card module code. Code 11 shows the remaining tries
		                    // and codes 20 to 29 a proximity-pairing message, both keeping the
		                    // activity open; any other code finishes it.
		                    int resCode = 0;
		                    if (e.toString().startsWith("java.io.IOException")) {
		                    	resCode = 1;
		                    } else {
		                    	resCode = CardModuleException.getErrorCode(e);
		                    }
		                    resultCode = resCode;
		                    
							if (resCode == 11) {
			                    // Display remaining tries
			                    try { tl = cardSession.getTriesRemaining(role); } catch (Exception eex) { }
			                    String msg = (appContext.getString(R.string.idgo800_ui_remaining_tries) + ": " + (tl != -1 ? tl : appContext.getString(R.string.idgo800_unknown)));
			                    UI.showInfo(activity, 
			                    		appContext.getString(R.string.idgo800_ui_login_ko), 
			                    		msg, 
			                    		Color.BLACK, 
			                    		true, 
			                    		true,
			                    		(DialogInterface.OnClickListener) null);
							} else if (resCode >= 20 && resCode <= 29) {
								String errorText = getString(R.string.idgo800_unknown);										
								// The unknown default is replaced at once, so codes 20 to 29 each
								// get their own text; 23, for example, gives pp_error_4.
								errorText = getPpErrorTextForCode(resCode);
								UI.showInfo(activity, 
										getString(R.string.idgo800_ui_change_ko), 
										errorText, 
										Color.BLACK, 
				                        true, 
				                        true,
				                        (DialogInterface.OnClickListener) null);
							} else {
								finished = true;
			            		UIActivity.this.finish();
							}
	    	            } 
                    }
                };
				try {				
		            cardProperties = cardSession.getCardProperty((byte)7, ppRole); //UI Card
				} catch (Exception e) {
					cardProperties = new byte[12];
				}
				try {
					role = ppRole;
					// role is assigned again right before the dialog so listenerPP reads the role
					// of this command.
					UI.showInfo(activity,
							getString(R.string.idgo800_ui_change_pin) + " " + getRoleLabel(ppRole),
							getString(R.string.idgo800_ui_enter_pin_pp),
							getString(R.string.idgo800_dialog_ok),
							Color.BLACK,
							true,
							false,
							true,
							true,
							listenerPP,
							cancelListener);
				} catch (Exception e) {
				}
			} 
			else if(commandName.equals("PIN_VERIFY_UI")) {	
				status = 0;
				// OK stores the entered PIN with status 0; any other button gives 100. Either way
				// finished is set and the activity closes.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialResult, int which) {
						dialResult.dismiss();
						// Once the PIN is entered, finish this UI Activity
						try {
							if(which == DialogInterface.BUTTON_POSITIVE) {
								// OK
								status = 0;
								pinValue = UI.getPinValue();
							} else {
								// Cancel
								status = 100;
							}
							finished = true;
							resultCode = status;
						} catch (Exception e) {
							finished = true;
							resultCode = status;
						}
			            UIActivity.this.finish();
					}
				};
				try {
					// inputType defaults to -1 when the extra is absent and is passed straight to
					// the PIN dialog.
					int inputType = intent.getIntExtra("inputType", -1);
					if (!ConfigManager.isSecureKeypad(this)) {						
						UI.showPinDialog(activity, 
								intent.getStringExtra("title")!=null?intent.getStringExtra("title"):getString(R.string.idgo800_ui_login), 
								intent.getStringExtra("summary")!=null?intent.getStringExtra("summary"):getString(R.string.idgo800_ui_enter_pin), 
								"",
								inputType,
								listener,
								cancelListener);
					} else {
						// TRANSPARENT modes: overlay keypad								
						transparentMode = true;
						// The keypad needs the transparent theme (as on the card prompts): the
						// floating default theme leaves it without keys.
						themeRes = R.style.idgo800_TransparentTheme;
						showSecureKeypadNumeric(
								intent.getStringExtra("title")!=null?intent.getStringExtra("title"):getString(R.string.idgo800_ui_login),
								intent.getStringExtra("summary")!=null?intent.getStringExtra("summary"):getString(R.string.idgo800_ui_enter_pin));						
					}
				} catch (Exception e) {
				}
			} 
			else if(commandName.equals("PIN_CHANGE_UI")) {	
				status = 0;
				// The new PIN and confirmation must have equal lengths and equal bytes over that
				// length; checking lengths first keeps equalRange within the confirmation array.
				// New 1234 and confirmation 1243 have equal lengths but differ, giving 101.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialResult, int which) {
						dialResult.dismiss();
						// Once the PIN is entered, finish this UI Activity
						try {
							if(which == DialogInterface.BUTTON_POSITIVE) {
								if(UI.getNewPinValue().length == UI.getConfPinValue().length && ByteUtils.equalRange(UI.getNewPinValue(), 0, UI.getConfPinValue(), 0, UI.getNewPinValue().length)) {
									status = 0;
									oldPinValue = UI.getOldPinValue();
									newPinValue = UI.getNewPinValue();
								} else {
									status = 101;
									UI.showInfo(activity, 
											getString(R.string.idgo800_ui_change_ko), 
											getString(R.string.idgo800_ui_wrong_conf), 
											Color.BLACK, 
											true, 
											true,
											(DialogInterface.OnClickListener) null);  
								}
							} else {
								// Cancel
								status = 100;
							}
							finished = true;
							resultCode = status;
						} catch (Exception e) {}
						// 101 keeps the activity open so the mismatch message stays visible.
						if(status != 101) {
				            UIActivity.this.finish();
						}
					}
				};
				try {
					UI.showPinChangeDialog(activity, 
							getString(R.string.idgo800_ui_change_pin), 
							getString(R.string.idgo800_ui_enter_old_pin),
							getString(R.string.idgo800_ui_enter_new_pin),
							getString(R.string.idgo800_ui_enter_conf_pin), "", "", "", 
							listener,
							cancelListener);
				} catch (Exception e) {
				}
			}	
			else if(commandName.equals("PIN_UNBLOCK_UI")) {
				status = 0;
				// The PUK is taken from the single entry field and stored in pukValue; cancel
				// gives 100.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialResult, int which) {
						dialResult.dismiss();
						// Once the PIN is entered, finish this UI Activity
						try {
							if(which == DialogInterface.BUTTON_POSITIVE) {
								// OK
								status = 0;
								pukValue = UI.getPinValue();
							} else {
								// Cancel
								status = 100;
							}
							finished = true;
							resultCode = status;
						} catch (Exception e) {
							finished = true;
							resultCode = status;
						}
			            UIActivity.this.finish();
					}
				};
				try {
					UI.showPinDialog(activity, 
							getString(R.string.idgo800_ui_unblock_pin),
							getString(R.string.idgo800_ui_enter_puk), 
							"",
							listener,
							cancelListener);
				} catch (Exception e) {
				}
			} 
			else if(commandName.equals("PIN_RESET_UI")) {
				status = 0;
				// The PUK comes from the first field, and the new PIN must match its confirmation
				// under the same length-then-bytes test as PIN_CHANGE_UI.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialResult, int which) {
						dialResult.dismiss();
						// Once the PIN is entered, finish this UI Activity
						try {
							if(which == DialogInterface.BUTTON_POSITIVE) {
								if(UI.getNewPinValue().length == UI.getConfPinValue().length && ByteUtils.equalRange(UI.getNewPinValue(), 0, UI.getConfPinValue(), 0, UI.getNewPinValue().length)) {
									status = 0;
									pukValue = UI.getOldPinValue();
									newPinValue = UI.getNewPinValue();
								} else {
									status = 101;
									UI.showInfo(activity, 
											getString(R.string.idgo800_ui_unblock_ko), 
											getString(R.string.idgo800_ui_wrong_conf), 
											Color.BLACK, 
											true, 
											true,
											(DialogInterface.OnClickListener) null);   
								}
							} else {
								// Cancel
								status = 100;
							}
							finished = true;
							resultCode = status;
						} catch (Exception e) {
						}
						// As in PIN_CHANGE_UI, a mismatch (101) keeps the activity open.
						if(status != 101) {
				            UIActivity.this.finish();
						}						
					}
				};
				try {
					UI.showPinChangeDialog(activity, 
							getString(R.string.idgo800_ui_unblock_pin), 
							getString(R.string.idgo800_ui_enter_puk),
							getString(R.string.idgo800_ui_enter_new_pin),
							getString(R.string.idgo800_ui_enter_conf_pin), "", "", "", 
							listener,
							cancelListener);
				} catch (Exception e) {
					
				}
			}	
			else if(commandName.equals("DIAG_INFO_UI")) {	
				// Each feature line is the supported or not-supported word followed by the feature
				// label, one line each for NFC, USB host, BLE, OMAPI and microSD; version
				// sub-lines follow OMAPI and microSD when available.
				status = 0;
			    String title = intent.getStringExtra("title");
			    String summary = intent.getStringExtra("summary");
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialResult, int which) {
						dialResult.dismiss();
						try {
							// Just exit
							status = 0;
							finished = true;
							resultCode = status;
						} catch (Exception e) {
							finished = true;
							resultCode = status;
						}
			            UIActivity.this.finish();
					}
				};
				try {
					String info = "";
					if(summary != null) {
						info = summary + "\n";
					}
					if(SystemUtils.hasNfcFeature(this)) {
						info += getString(R.string.idgo800_diag_supported);
					} else {
						info += getString(R.string.idgo800_diag_not_supported);
					}
					info += getString(R.string.idgo800_diag_nfc);
					info += "\n";
					if(SystemUtils.hasUsbHostFeature(this)) {
						info += getString(R.string.idgo800_diag_supported);
					} else {
						info += getString(R.string.idgo800_diag_not_supported);
					}
					info += getString(R.string.idgo800_diag_usb);
					info += "\n";
					if(SystemUtils.hasBluetoothLeFeature(this)) {
						info += getString(R.string.idgo800_diag_supported);
					} else {
						info += getString(R.string.idgo800_diag_not_supported);
					}
					info += getString(R.string.idgo800_diag_bt_le);
					info += "\n";
					if(SystemUtils.isOpenMobileApiInstalled(this) || DeviceUtils.isAndroidIccApiAvailable(this)) {
						info += getString(R.string.idgo800_diag_supported);
					} else {
						info += getString(R.string.idgo800_diag_not_supported);
					}
					info += getString(R.string.idgo800_diag_omapi);
					info += "\n";
					// The OMAPI version comes from the installed Open Mobile API when present;
					// otherwise from the ICC provider's info, or the unknown text when that
					// provider is not registered.
					if(SystemUtils.isOpenMobileApiInstalled(this)) {
						info += "\t\t\t-"+getString(R.string.idgo800_diag_omapi_version)+" "+SystemUtils.getOpenMobileApiVersion(this);
						info += "\n";
					} else if(DeviceUtils.isAndroidIccApiAvailable(this)) {
						// The ICC provider is only registered while the OMAPI reader setting is on.
						ReaderProvider icc = ReaderDiscovery.getReaderProvider(ReaderType.ANDROID_ICC);
						info += "\t\t\t-"+getString(R.string.idgo800_diag_omapi_version)+" "+(icc != null ? icc.getInfo().version : getString(R.string.idgo800_unknown));
						info += "\n";
					}

					if(SystemUtils.isSfcTerminalReady(this)) {
						info += getString(R.string.idgo800_diag_supported);
					} else {
						info += getString(R.string.idgo800_diag_not_supported);
					}
					info += getString(R.string.idgo800_diag_microsd);
					info += "\n";
					if(SystemUtils.isSfcTerminalReady(this)) {
						info += "\t\t\t-"+getString(R.string.idgo800_diag_microsd_version)+" "+SystemUtils.getSfcLibraryVersion();
						info += "\n";
					}
					
					// The root warning goes last, after a blank line.
					if(RootDetector.isRooted()) {
						// add root warning
						info += "\n"; 
						info += getString(R.string.idgo800_diag_root_warning);
					}

			        UI.showInfo(activity, title, info,
			                listener, cancelListener);
				} catch (Exception e) {
				}
			}
			else if(commandName.equals("BLE_READERS_INFO_UI")) {	
				status = 0;
				intent.getStringExtra("title");
				
				// Get the known Readers
				final String[] rNames = BleDeviceUtils.getBlePairedDevicesList();
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The address is read from characters 2 to 18 and the name from index 20,
						// which fits a one-character prefix and a 17-character colon-separated
						// address.
						String readerAddress = rNames[which].substring(2, 19);
						dialog.dismiss();
						try {
							showBlePairedReaderDialog(getString(R.string.idgo800_ble_reader_info),readerAddress);
						} catch (Exception e) {}
					}
				};

				try {	
					// A null or empty list shows the no-reader message instead of a list.
					if(rNames == null || rNames.length <= 0) {
						UI.showInfo(
								activity, 
								getString(R.string.idgo800_ble_config_list), 
								getString(R.string.idgo800_ble_config_no_reader), 
								Color.BLACK, 
								true, 
								true,
								true,
								(DialogInterface.OnClickListener) null);
					} else {
						// Known reader available
						CharSequence[] readerNames = new CharSequence[rNames.length];
						for(byte i = 0;i<rNames.length;i++) {
							readerNames[i] = rNames[i].substring(20);
						}			
						UI.showList(
								activity, 
								getString(R.string.idgo800_ble_config_list), 
								readerNames,
								listener, cancelListener);	
					}
				} catch (Exception e) {
				}
			}
			else if(commandName.equals("BLE_READER_INFO_UI")) {	
				status = 0;
				String s = intent.getStringExtra("title");
				String mac = intent.getStringExtra("reader_mac");

				try {	
					// The title defaults to the reader-info string; reader_mac is passed on as
					// given.
					showBlePairedReaderDialog((s==null?getString(R.string.idgo800_ble_reader_info):s), mac);
				} catch (Exception e) {
				}
			}
			else if(commandName.equals("BLE_PAIRING_UI")) {	
				// pairingStep is static and keeps the last step of an earlier run, so it is reset
				// to 0; THREAD_POOL_EXECUTOR lets this task's one-second polling run alongside
				// other AsyncTasks instead of queueing behind them.
				status = 0;
				dialogTitle = intent.getStringExtra("title");
				pairingStep = 0;
		        new BlePairingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);				
			}
			else if(commandName.equals("BLE_PAIRING_EX_UI")) {	
				// Same start as BLE_PAIRING_UI; step 0 of BlePairingExTask additionally clears the
				// collected reader list.
				status = 0;
				dialogTitle = intent.getStringExtra("title");
				pairingStep = 0;
		        new BlePairingExTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);				
			}
	        else if(commandName.equals("LICENSE_INFO_UI")) {	
	            status = 0;
	            String title = intent.getStringExtra("title");
                String summary = intent.getStringExtra("summary");
                final String appName = intent.getStringExtra("app_name");
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();    
                        try {
                            if(which == DialogInterface.BUTTON_NEGATIVE) {
                                // Clear License
                                showClearLicenseDialog(appName);
                            } else {
                                // OK
                                status = 0;
                                finished = true;
                                resultCode = status;
                            }
                        } catch (Exception e) {
                            finished = true;
                            resultCode = status;
                        }            			            
                        // Keep the activity while the confirmation dialog is displayed
                        if(which != DialogInterface.BUTTON_NEGATIVE) {
                            finish();
                        }            
                    }
                }; 
		        try {
		            String info = "";
		            if(summary != null){
		                info = summary + "\n";
		            }
		            // A negative count shows the always-valid text, 0 the expired text, and
		            // otherwise the number with the singular unit for 1 and the plural above; 30
		            // gives '30 ' plus the plural unit.
		            int days = LicenseStore.getRemainingDays(appName);
                    info += getString(R.string.idgo800_license_validity);
                    if(days < 0){
                        info += getString(R.string.idgo800_license_validity_always);
                    }else if(days == 0){
                        info += getString(R.string.idgo800_license_validity_expired);
                    }else{
                        info += days+" ";
    		            if(days > 1) {
    		                info +=getString(R.string.idgo800_license_validity_units);
    		            } else {
    		                info += getString(R.string.idgo800_license_validity_unit);
    		            }
                    }
                    info += "\n\n";
                    // Features 0 to 3 are each reported as enabled or disabled, followed by the
                    // feature label.
                    if(LicenseStore.isFeatureEnabled(appName,0)){
                        info += getString(R.string.idgo800_license_enabled); 
                    }else{
                        info += getString(R.string.idgo800_license_disabled);
                    }
                    info += getString(R.string.idgo800_license_core);
                    info += "\n";
                    if(LicenseStore.isFeatureEnabled(appName,1)){
                        info += getString(R.string.idgo800_license_enabled); 
                    }else{
                        info += getString(R.string.idgo800_license_disabled);
                    }
                    info += getString(R.string.idgo800_license_idprime);
                    info += "\n";
                    if(LicenseStore.isFeatureEnabled(appName,2)){
                        info += getString(R.string.idgo800_license_enabled); 
                    }else{
                        info += getString(R.string.idgo800_license_disabled);
                    }
                    info += getString(R.string.idgo800_license_piv);
                    info += "\n";
                    if(LicenseStore.isFeatureEnabled(appName,3)){
                        info += getString(R.string.idgo800_license_enabled); 
                    }else{
                        info += getString(R.string.idgo800_license_disabled);
                    }
                    info += getString(R.string.idgo800_license_apdu);
                    info += "\n";
                    // With clear_mode on, the dialog also carries a clear label whose negative
                    // press opens the license-clear confirmation.
                    boolean clearMode = intent.getBooleanExtra("clear_mode", false);
                    if(clearMode){
                        UI.showChoice(activity, title, info, getString(R.string.idgo800_dialog_clear), getString(R.string.idgo800_dialog_ok), null, listener, cancelListener);
                    }else{
                        UI.showInfo(activity, title, info, listener, cancelListener);
                    }
                } catch (Exception e) {
		        }
			}
			else if(commandName.equals("CONFIG_SECURED_UI_UI")) {	
	            // Item 0 means enabled and 1 disabled, preselected from the current setting; OK
	            // saves item 0 as enabled. This window keeps the FLAG_SECURE state it got in
	            // onCreate.
	            status = 0;
	            String title = intent.getStringExtra("title");                
		        CharSequence[] items = new CharSequence[2];
		        int selectedItem = ConfigManager.isSecureUi(this)?0:1;
			    try {
			        // SECURED-UI config
			        items[0] = getString(R.string.idgo800_config_secure_ui_enabled);
			        items[1] = getString(R.string.idgo800_config_secure_ui_disabled);

			        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();    
			                try {
			                    if(which == DialogInterface.BUTTON_POSITIVE) {
                                    ConfigManager.setSecureUi(appContext, UI.getListSelectedItemId() == 0);
			                        // OK
			                        status = 0;
			                    } else {
			                        // Cancel
			                        status = 100;
			                    }
			                    finished = true;
			                    resultCode = status;
			                } catch (Exception e) {
			                    finished = true;
			                    resultCode = status;
			                }            			            
			                finish();
			            }
			        };
		            UI.showSingleChoiceList(activity, title!=null?title:getString(R.string.idgo800_config_secure_ui), items, selectedItem, listener, cancelListener);
		        } catch (Exception e) { }

			}
			else if(commandName.equals("CONFIG_SOFT_PKI_UI")) {	
	            status = 0;
	            String title = intent.getStringExtra("title");                
		        CharSequence[] items = new CharSequence[2];
		        // The stored mode number is used directly as the preselected row, 0 disabled and 1
		        // enabled.
		        int selectedItem = ConfigManager.getSoftPkiMode(appContext);

			    try {
			        // SOFT-PKI config
		            items[0] = getString(R.string.idgo800_config_soft_pki_disabled);
		            items[1] = getString(R.string.idgo800_config_soft_pki_enabled_soft);
			        
			        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();    
			                try {
			                    if(which == DialogInterface.BUTTON_POSITIVE) {
			                    	if(UI.getListSelectedItemId()!=1) {
			                    		ConfigManager.setSoftPkiMode(appContext, ConfigManager.SoftPkiMode.DISABLED);
			                       	} else {
			                       		// Enabling sets awaitingResult, so onDestroy then skips
			                       		// onUiActivityStopped.
			                       		awaitingResult = true;
			                    		ConfigManager.setSoftPkiMode(appContext, ConfigManager.SoftPkiMode.ENABLED_SOFT_PKI);			                    
			                       	}
			                        // OK
			                        status = 0;
			                    } else {
			                        // Cancel
			                        status = 100;
			                    }
			                    finished = true;
			                    resultCode = status;
			                } catch (Exception e) {
			                    finished = true;
			                    resultCode = status;
			                }            			            
			                finish();
			            }
			        };
		            UI.showSingleChoiceList(activity, title!=null?title:getString(R.string.idgo800_config_soft_pki), items, selectedItem, listener, cancelListener);
		        } catch (Exception e) { }
			}
			else if(commandName.equals("CONFIG_PIN_KEYBOARD_UI")) {	
	            status = 0;
	            String title = intent.getStringExtra("title");                
		        CharSequence[] items = new CharSequence[3];
		        int selectedItem = 1;
	            // The secure keypad preselects row 2; otherwise bit value 2 of the keyboard type
	            // selects the numeric row 0, so a stored type of 3 gives 3 & 2 = 2 and row 0,
	            // while 1 gives row 1.
	            if(ConfigManager.isSecureKeypad(this)) {
	            	// Secure Pin Pad
	            	selectedItem = 2;
	            } else if((ConfigManager.getPinKeyboardType(this)&2) == 2) {
	            	selectedItem = 0;
	            } else {
	            	selectedItem = 1;
	            }
			    try {
			        // Keyboard info
		            items[0] = getString(R.string.idgo800_config_keyboard_numeric);
		            items[1] = getString(R.string.idgo800_config_keyboard_text);
		            items[2] = getString(R.string.idgo800_config_keyboard_secure);
			        
			        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();    
		                    try {
		                        if(which == DialogInterface.BUTTON_POSITIVE) {
		                        	// Row 2 turns the secure keypad on and leaves the keyboard
		                        	// type unchanged; rows 0 and 1 turn it off and store type 2 or
		                        	// 1.
		                        	if(UI.getListSelectedItemId()==2) {
			                    		ConfigManager.setSecureKeypad(appContext, true);
		                        	} else {
			                    		ConfigManager.setSecureKeypad(appContext, false);
			                    		ConfigManager.setPinKeyboardType(appContext, UI.getListSelectedItemId()==0?2:1);
		                        	}
			                        status = 0;
			                    } else {
			                        // Cancel
			                        status = 100;
			                    }
			                    finished = true;
			                    resultCode = status;
			                } catch (Exception e) {
			                    finished = true;
			                    resultCode = status;
			                }            			            
			                finish();
			            }
			        };
		            UI.showSingleChoiceList(activity, title!=null?title:getString(R.string.idgo800_config_keyboard), items, selectedItem, listener, cancelListener);
		        } catch (Exception e) { }

			}
			else if(commandName.equals("CONFIG_LANGUAGE_UI")) {	
	            status = 0;
	            String title = intent.getStringExtra("title");                
	            intent.getBooleanExtra("apply_language", false);                
		        CharSequence[] items = new CharSequence[4];
		        // The stored language number is the preselected row, and the chosen row number is
		        // stored back as the language: 0 default, then English, French and Spanish.
		        int selectedItem = ConfigManager.getUiLanguage(appContext);
			    try {
			        // Language info
		            items[0] = getString(R.string.idgo800_config_language_default);
		            items[1] = getString(R.string.idgo800_config_language_english);
		            items[2] = getString(R.string.idgo800_config_language_french);
		            items[3] = getString(R.string.idgo800_config_language_spanish);
			        
			        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();    
			                try {
			                    if(which == DialogInterface.BUTTON_POSITIVE) {
			                        ConfigManager.setUiLanguage(appContext, UI.getListSelectedItemId());
			                        // OK
			                        status = 0;
			                    } else {
			                        // Cancel
			                        status = 100;
			                    }
			                    finished = true;
			                    resultCode = status;
			                } catch (Exception e) {
			                    finished = true;
			                    resultCode = status;
			                }            			            
			                finish();
			            }
			        };
		            
                    UI.showSingleChoiceList(activity,
                            title != null ? title : getString(R.string.idgo800_config_language), items,
                            selectedItem, listener, cancelListener);
		        } catch (Exception e) { }
		    }
			else if(commandName.equals("CONFIG_OMAPI_READER_UI")) {	
	            status = 0;
	            String title = intent.getStringExtra("title");                
		        CharSequence[] items = new CharSequence[2];
		        // Row 0 (enabled) is preselected when either the OMAPI or the microSD reader is
		        // on.
		        int selectedItem = (ConfigManager.isOmapiReader(this) == false && ConfigManager.isMicroSdReader(this) == false)?1:0;
		        // OMAPI options
	            if(SystemUtils.isOpenMobileApiInstalled(this) || DeviceUtils.isAndroidIccApiAvailable(this)) {
			        items[0] = getString(R.string.idgo800_config_omapi_reader_enabled);
			        items[1] = getString(R.string.idgo800_config_omapi_reader_disabled);
	            } else {
	            	// OMAPI not available: disable the reader option
	            	ConfigManager.setOmapiReader(appContext, false); 
	            	UI.showInfo(activity, getString(R.string.idgo800_config_omapi_reader), getString(R.string.idgo800_msg_no_omapi), Color.BLACK, true, true,(DialogInterface.OnClickListener) null);
	            	return;
	            }
			    try {
			        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();    
			                try {
			                    if(which == DialogInterface.BUTTON_POSITIVE) {
		                            if(SystemUtils.isOpenMobileApiInstalled(appContext) || DeviceUtils.isAndroidIccApiAvailable(appContext)) {
			                            // OK sets the OMAPI and microSD readers to the same
			                            // choice, and only if one of the APIs is still present at
			                            // the time of the press.
			                            ConfigManager.setOmapiReader(appContext, UI.getListSelectedItemId() == 0);				            	
				                        ConfigManager.setMicroSdReader(appContext, UI.getListSelectedItemId() == 0);
				            		}
		            				else {
		            					UI.showInfo(activity, getString(R.string.idgo800_config_omapi_reader), getString(R.string.idgo800_msg_no_omapi), Color.BLACK, true, true,(DialogInterface.OnClickListener) null);
		            				}
			                        // OK
			                        status = 0;
			                    } else {
			                        // Cancel
			                        status = 100;
			                    }
			                    finished = true;
			                    resultCode = status;
			                } catch (Exception e) {
			                    finished = true;
			                    resultCode = status;
			                }            			            
			                finish();
			            }
			        };
		            UI.showSingleChoiceList(activity, title!=null?title:getString(R.string.idgo800_config_omapi_reader), items, selectedItem, listener, cancelListener);
		        } catch (Exception e) { }

			}
			else if(commandName.equals("CONFIG_MICROSD_READER_UI")) {	
	            status = 0;
	            String title = intent.getStringExtra("title");                
		        CharSequence[] items = new CharSequence[2];
		        // Row 0 is preselected when the microSD reader is on; without a ready terminal the
		        // setting is forced off and the command returns after an information dialog.
		        int selectedItem = ConfigManager.isMicroSdReader(this)?0:1;
		        // MicroSD options
	            if(SystemUtils.isSfcTerminalReady(this)) {
			        items[0] = getString(R.string.idgo800_config_microsd_reader_enabled);
			        items[1] = getString(R.string.idgo800_config_microsd_reader_disabled);
	            } else {
	            	// MicroSD not available: disable the reader option
	            	ConfigManager.setMicroSdReader(appContext, false); 
	            	UI.showInfo(activity, getString(R.string.idgo800_config_microsd_reader), getString(R.string.idgo800_msg_no_microsd), Color.BLACK, true, true,(DialogInterface.OnClickListener) null);
	            	return;
	            }
			    try {
			        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();    
			                try {
			                    if(which == DialogInterface.BUTTON_POSITIVE) {
		                            if(SystemUtils.isSfcTerminalReady(appContext)) {
			                    		ConfigManager.setMicroSdReader(appContext, UI.getListSelectedItemId()==0);
			            			} else {
			            				UI.showInfo(activity, getString(R.string.idgo800_config_microsd_reader), getString(R.string.idgo800_msg_no_microsd), Color.BLACK, true, true,(DialogInterface.OnClickListener) null);
			            			}
			                        // OK
			                        status = 0;
			                    } else {
			                        // Cancel
			                        status = 100;
			                    }
			                    finished = true;
			                    resultCode = status;
			                } catch (Exception e) {
			                    finished = true;
			                    resultCode = status;
			                }            			            
			                finish();
			            }
			        };
		            UI.showSingleChoiceList(activity, title!=null?title:getString(R.string.idgo800_config_microsd_reader), items, selectedItem, listener, cancelListener);
		        } catch (Exception e) { }
			}
			else if(commandName.equals("CONFIG_BLE_READER_UI")) {	
	            status = 0;
	            String title = intent.getStringExtra("title");                
		        CharSequence[] items = new CharSequence[2];
		        // Same pattern for BLE: the setting is forced off when the device has no BLE
		        // feature, and OK checks the feature again before saving.
		        int selectedItem = ConfigManager.isBleReaderEnabled(this)?0:1;
		        // BLE options
	            if(SystemUtils.hasBluetoothLeFeature(this)) {
			        items[0] = getString(R.string.idgo800_config_ble_reader_enabled);
			        items[1] = getString(R.string.idgo800_config_ble_reader_disabled);
	            } else {
	            	// BLE not available: disable the reader option
	            	ConfigManager.setBleReaderEnabled(appContext, false); 
	            	UI.showInfo(activity, getString(R.string.idgo800_config_ble_reader), getString(R.string.idgo800_msg_no_ble), Color.BLACK, true, true,(DialogInterface.OnClickListener) null);                        
            		return;
	            }
			    try {
			        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();    
			                try {
			                    if(which == DialogInterface.BUTTON_POSITIVE) {
				                    if(SystemUtils.hasBluetoothLeFeature(appContext)) {	
			                        	ConfigManager.setBleReaderEnabled(appContext, UI.getListSelectedItemId() == 0);                        	
			                    	} else {						
							    		UI.showInfo(activity, getString(R.string.idgo800_config_ble_reader), getString(R.string.idgo800_msg_no_ble), Color.BLACK, true, true,(DialogInterface.OnClickListener) null);
			                    	} 
			                        // OK
			                        status = 0;
			                    } else {
			                        // Cancel
			                        status = 100;
			                    }
			                    finished = true;
			                    resultCode = status;
			                } catch (Exception e) {
			                    finished = true;
			                    resultCode = status;
			                }            			            
			                finish();
			            }
			        };
		            UI.showSingleChoiceList(activity, title!=null?title:getString(R.string.idgo800_config_ble_reader), items, selectedItem, listener, cancelListener);
		        } catch (Exception e) { }
			}
			else if(commandName.equals("CONFIG_USB_READER_UI")) {	
	            status = 0;
	            String title = intent.getStringExtra("title");                
		        CharSequence[] items = new CharSequence[2];
		        // Same pattern for USB host: forced off without the feature, and rechecked before
		        // saving.
		        int selectedItem = ConfigManager.isUsbReader(this)?0:1;
		        // USB options
	            if(SystemUtils.hasUsbHostFeature(this)) {
			        items[0] = getString(R.string.idgo800_config_usb_reader_enabled);
			        items[1] = getString(R.string.idgo800_config_usb_reader_disabled);
	            } else {
	            	// USB not available: disable the reader option
	            	ConfigManager.setUsbReader(appContext, false); 
	            	UI.showInfo(activity, getString(R.string.idgo800_config_usb_reader), getString(R.string.idgo800_msg_no_usb), Color.BLACK, true, true,(DialogInterface.OnClickListener) null);
	            	return;
	            }
			    try {
			        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();    
			                try {
			                    if(which == DialogInterface.BUTTON_POSITIVE) {
				                    if(SystemUtils.hasUsbHostFeature(appContext)) {						
				                    	ConfigManager.setUsbReader(appContext, UI.getListSelectedItemId() == 0);
				                    } else {						
				                    	UI.showInfo(activity, getString(R.string.idgo800_config_usb_reader), getString(R.string.idgo800_msg_no_usb), Color.BLACK, true, true,(DialogInterface.OnClickListener) null);
				                    }
			                        // OK
			                        status = 0;
			                    } else {
			                        // Cancel
			                        status = 100;
			                    }
			                    finished = true;
			                    resultCode = status;
			                } catch (Exception e) {
			                    finished = true;
			                    resultCode = status;
			                }            			            
			                finish();
			            }
			        };
		            UI.showSingleChoiceList(activity, title!=null?title:getString(R.string.idgo800_config_usb_reader), items, selectedItem, listener, cancelListener);
		        } catch (Exception e) { }
			}
			else if(commandName.equals("CONFIG_NFC_READER_UI")) {	
	            status = 0;
	            String title = intent.getStringExtra("title");                
		        CharSequence[] items = new CharSequence[2];
		        // Same pattern for NFC: forced off without the feature, and rechecked before
		        // saving.
		        int selectedItem = ConfigManager.isNfcReader(this)?0:1;
		        // NFC options
	            if(SystemUtils.hasNfcFeature(this)) {
			        items[0] = getString(R.string.idgo800_config_nfc_reader_enabled);
			        items[1] = getString(R.string.idgo800_config_nfc_reader_disabled);
	            } else {
	            	// NFC not available: disable the reader option
	            	ConfigManager.setNfcReader(appContext, false); 
	            	UI.showInfo(activity, getString(R.string.idgo800_config_nfc_reader), getString(R.string.idgo800_msg_no_nfc), Color.BLACK, true, true,(DialogInterface.OnClickListener) null);
	            	return;
	            }
			    try {
			        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();    
			                try {
			                    if(which == DialogInterface.BUTTON_POSITIVE) {
				                    if(SystemUtils.hasNfcFeature(appContext)) {						
				                    	ConfigManager.setNfcReader(appContext, UI.getListSelectedItemId() == 0);
				                    } else {						
				                    	UI.showInfo(activity, getString(R.string.idgo800_config_nfc_reader), getString(R.string.idgo800_msg_no_nfc), Color.BLACK, true, true,(DialogInterface.OnClickListener) null);
				                    }
			                        // OK
			                        status = 0;
			                    } else {
			                        // Cancel
			                        status = 100;
			                    }
			                    finished = true;
			                    resultCode = status;
			                } catch (Exception e) {
			                    finished = true;
			                    resultCode = status;
			                }            			            
			                finish();
			            }
			        };
		            UI.showSingleChoiceList(activity, title!=null?title:getString(R.string.idgo800_config_nfc_reader), items, selectedItem, listener, cancelListener);
		        } catch (Exception e) { }
			}
			else if(commandName.equals("CONFIG_PPDU_EMULATION_UI")) {	
	            status = 0;
	            String title = intent.getStringExtra("title");                
		        CharSequence[] items = new CharSequence[2];
		        // PPDU emulation has no availability check; OK saves row 0 as enabled.
		        int selectedItem = ConfigManager.isPpduEmulationEnabled()?0:1;
		        // PPDU options
		        items[0] = getString(R.string.idgo800_config_ppdu_emulation_enabled);
		        items[1] = getString(R.string.idgo800_config_ppdu_emulation_disabled);
			    try {
			        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();    
			                try {
			                    if(which == DialogInterface.BUTTON_POSITIVE) {
			                    	ConfigManager.setPpduEmulation(appContext, UI.getListSelectedItemId() == 0);
			                        // OK
			                        status = 0;
			                    } else {
			                        // Cancel
			                        status = 100;
			                    }
			                    finished = true;
			                    resultCode = status;
			                } catch (Exception e) {
			                    finished = true;
			                    resultCode = status;
			                }            			            
			                finish();
			            }
			        };
		            UI.showSingleChoiceList(activity, title!=null?title:getString(R.string.idgo800_config_ppdu_emulation), items, selectedItem, listener, cancelListener);
		        } catch (Exception e) { 
		        }
			}
			else if(commandName.equals("CMD_LOCK_SCREEN_UI")) {	
		        // awaitingResult is set before the credential screen starts, so onPause does not
		        // close the command and onDestroy does not report a stop; request code 1 is
		        // matched in onActivityResult, and a failure ends the command with 100.
		        status = 0;
		        String title = intent.getStringExtra("title");
		        String summary = intent.getStringExtra("summary");
		    	try {
		    		// Get the KeyguardManager
		    		KeyguardManager km = 
		    				(KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);			    

		    		// Start the lock screen activity
		    		awaitingResult = true;			    	
		    		startActivityForResult(km.createConfirmDeviceCredentialIntent(title, summary), 1);
		    	} catch (Exception e) {
		    		log.e(LOG_TAG,"Lock Screen: "+e.toString());
		    		awaitingResult = false;
		    		finished = true;
		    		resultCode = 100;
		    		finish();
		    	}			    
		    }
			else if(commandName.equals("CMD_SECURE_LOCK_SCREEN_UI")) {
		        // Opens the system screen for setting a new password in a new task, with
		        // awaitingResult set and actionState 2; onResume moves actionState to 3 on return.
		        // No result code is set and the activity is not finished here.
		        status = 0;
		    	try {
		    		// Get the Secured (PIN protected) lock screen.
		    		awaitingResult = true;			    	
		    		actionState = 2; // Request activation
			        Intent i = new Intent("android.app.action.SET_NEW_PASSWORD");
			        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        startActivity(i);
		    	} catch (Exception e) {
		    		log.e(LOG_TAG,"Secure Lock Screen: "+e.toString());
		    	}			    
		    }
	        else {
	            // Unknown command
	        }
		} catch (Exception e) {
			log.e(LOG_TAG,"Exception: "+e.toString());
		}
	}	
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			log.i(LOG_TAG, "UIActivity.onPause()");			
			// The command is closed with 100 only if it is still open, no keypad covers this
			// activity (transparentMode) and no result from another activity is awaited; each of
			// those pauses this activity without ending the command.
			if(!finished && !transparentMode) {
				if(!awaitingResult) {
					// Interrupt the UI action
					log.i(LOG_TAG, "Finish UI.");
					UI.killDialog(true);
					finished = true;
					resultCode = 100;
				}	
			}
		} catch (Exception e) {
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		try {
			log.i(LOG_TAG, "UIActivity.onResume()");
			log.i(LOG_TAG, "Active: " + awaitingResult);
			log.i(LOG_TAG, "Action: " + actionState);
			
			// Moves the secure lock-screen request from 2 to 3 once this activity is back in
			// front.
			if(awaitingResult && actionState == 2 ) {
				// Activated
				actionState = 3;
            }
		} catch(Exception e) {
			log.e(LOG_TAG, e.toString());
		}		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			log.i(LOG_TAG, "UIActivity.onDestroy()");
			// The stop is not reported while a result from another activity is awaited.
			if(uiListener != null && !awaitingResult) {
				uiListener.onUiActivityStopped(this);
			}
		} catch (Exception e) {			
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		log.i(LOG_TAG, "UIActivity.onStop()");
	}

	/** Active UIActivity */
	private static boolean awaitingResult = false;
	/**
	 * 0 idle, 2 after the secure lock-screen request, 3 once onResume runs after it;
	 * onActivityResult writes the request code and then resets it to 0 for request 1.
	 */
	private static int actionState = 0;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is stored first, so any result records which request it answered even
		// when no branch below matches.
		actionState = requestCode;
		log.i(LOG_TAG,"onActivityResult: "+requestCode);
		if(requestCode == 1) {
			// Lock Screen result
			UIActivity.resultCode = 100;
			// RESULT_OK from the credential screen gives 0; any other result, such as a back
			// press, keeps 100.
			if(resultCode == RESULT_OK) {
				UIActivity.resultCode = 0;
			}
			awaitingResult = false;	
			actionState = 0;
			finished = true;
			finish();
		}
	}
	
    /**
     * Performs an authentication.
     * <ul>
     * <li>Admin: pin is the 3DES key-encrypted challenge</li>
     * <li>PIN: pin is the PIN</li>
     * </ul>
     */
	private static void performAuthenticate(byte user, byte[] pin) {
		// Both branches make the same authenticateEx call; the admin value is the decoded hex
		// response and the others the PIN bytes. status becomes 1 for an IOException or the card
		// module code otherwise, and 11 shows the remaining tries.
		int tl = 0;
		status = 0;
		try {
			if(user == 2) {
		    	// Admin
		    	cardSession.authenticateEx((byte) 0, user, pin); //UI Card
			} else {
            	// user PIN
				cardSession.authenticateEx((byte) 0, user, pin); //UI Card
			}
		} catch (Exception e) {
			try {
	            if (e.toString().startsWith("java.io.IOException")) {
	            	status = 1;
	            } else {
	                status = CardModuleException.getErrorCode(e);
	            }

		        if (status == 11) {
		    	    // Display remaining tries
	                try { tl = cardSession.getTriesRemaining(user); } catch (Exception eex) { }
		            String msg = (appContext.getString(R.string.idgo800_ui_remaining_tries)+": "+(tl!=-1?tl:appContext.getString(R.string.idgo800_unknown)));

		    	    UI.showInfo(activity, 
		    			    	appContext.getString(R.string.idgo800_ui_login_ko), 
		    			    	msg, 
		    			    	Color.BLACK, 
		    			    	true, 
		    			    	true,
		    			        (DialogInterface.OnClickListener) null);
		    	}
			} catch (Exception ex) {
			}
        }
		// finished and resultCode are set on every path, and the activity is finished unless
		// status is 11, so the remaining-tries message stays visible.
		finished = true;
		resultCode = status;

        if (status != 11) {
        	try {
        		activity.finish();
        	} catch (Exception e) {
        	}
        }
	}
		
    /**
     * Changes an authenticator (User/Admin PIN change).
     */
	private static void performChangeAuthenticator(byte user, byte[] oldValue, byte[] newValue, byte[] confValue, int maxTries) {
		// Mode 2 changes the role's own value: new and confirm must match by length and bytes,
		// otherwise 101 and a mismatch message. A failed call gives 1 or the card module code; 11
		// shows the remaining tries and 2 the proximity-pairing message.
		int tl = 0;
        status = 0;
		try {
			if(newValue.length == confValue.length && ByteUtils.equalRange(newValue, 0, confValue, 0, newValue.length)) {
				try {
					cardSession.changeAuthenticatorEx((byte) 2, user, oldValue, user, newValue, maxTries);
		        } catch (Exception e) {
	            	if (e.toString().startsWith("java.io.IOException")) {
	                	status = 1;
	                } else {
	                	status = CardModuleException.getErrorCode(e);
	                }
					if(status == 11) {
						// PIN exception
                        try { tl = cardSession.getTriesRemaining(user); } catch (Exception eex) { }
                        String msg = (appContext.getString(R.string.idgo800_ui_remaining_tries)+": "+(tl!=-1?tl:appContext.getString(R.string.idgo800_unknown)));
                        UI.showInfo(activity, 
                        		appContext.getString(R.string.idgo800_ui_change_ko), 
                        		msg, 
                        		Color.BLACK, 
                        		true, 
                        		true,
                        		(DialogInterface.OnClickListener) null);
		            } else if (status == 2) {
						// Proximity Pairing exception
			            String errorText = appContext.getString(R.string.idgo800_unknown);
			            // Try after resynchronization
			        	try {
							// For status 2, newValue is passed to setCardProperty with property
							// byte -127 for the same role; if that throws a CardModuleException,
							// its message selects the text through getPpErrorText, and the result
							// stays 2 either way.
							cardSession.setCardProperty((byte) -127, newValue, user);
				    	} catch (CardModuleException ee) {
				    		errorText = getPpErrorText(ee.getMessage());
			            } catch (Exception ee) {
			            }
	        			UI.showInfo(activity, 
	        					appContext.getString(R.string.idgo800_ui_change_ko), 
	        					errorText, 
	        					Color.BLACK, 
	                            true, 
	                            true,
	                            (DialogInterface.OnClickListener) null);
					}
				}
			} else {
				status = 101;
		        UI.showInfo(activity, 
		        		appContext.getString(R.string.idgo800_ui_change_ko), 
		        		appContext.getString(R.string.idgo800_ui_wrong_conf), 
		        		Color.BLACK, 
		        		true, 
		        		true,
		        		(DialogInterface.OnClickListener) null);                    
			}
			finished = true;
			resultCode = status;
		} catch (Exception e) {}
        finally {
        	// Keep the activity when an error message is displayed
        	if(status != 11 && status != 101 && status != 2) {
        		// finally runs even after an exception, so every status other than 11, 101 and 2
        		// finishes the activity, while those three keep it open for their message.
        		activity.finish();
        	}
		}
	}

    /**
     * Change User/Admin/PUK Authenticator
     * <ul>
     * <li>Admin: old value is the 3DES key-encrypted challenge</li>
     * <li>PIN: old value is the PIN</li>
     * </ul>
     */
	private static void performUnblockChange(byte user, byte oldUser, byte[] oldValue, byte[] newValue, byte[] confValue, int maxTries) {		
		// Same flow as performChangeAuthenticator, but the card call uses the saved changeMode and
		// the separate oldUser, and remaining tries are read for oldUser, the role whose value
		// failed.
		int tl = 0;
		status = 0;
		try {
			if(newValue.length == confValue.length && ByteUtils.equalRange(newValue, 0, confValue, 0, newValue.length)) {
				try {							
					cardSession.changeAuthenticatorEx(changeMode, oldUser, oldValue, user, newValue, maxTries);
		        } catch (Exception e) {
	            	if (e.toString().startsWith("java.io.IOException")) {
	                	status = 1;
	                } else {
	                	status = CardModuleException.getErrorCode(e);
	                }
					if(status == 11) {
                        try { tl = cardSession.getTriesRemaining(oldUser); } catch (Exception eex) { }
                        String msg = (appContext.getString(R.string.idgo800_ui_remaining_tries)+": "+(tl!=-1?tl:appContext.getString(R.string.idgo800_unknown)));
                        UI.showInfo(activity, 
                        		appContext.getString(R.string.idgo800_ui_unblock_ko), 
                        		msg, 
                        		Color.BLACK, 
                        		true, 
                        		true,
                        		(DialogInterface.OnClickListener) null);
		            } else if (status == 2) {
		            	// Proximity pairing
			            String errorText = appContext.getString(R.string.idgo800_unknown);
			            // Try after resynchronization
			        	try {								
			        		// Same proximity-pairing retry as in performChangeAuthenticator, for
			        		// the role being unblocked.
			        		cardSession.setCardProperty((byte) -127, newValue, user);
		    	    	} catch (CardModuleException ee) {
		    	    		errorText = getPpErrorText(ee.getMessage());
			            } catch (Exception ee) {
			            }
	        			UI.showInfo(activity, 
	        					appContext.getString(R.string.idgo800_ui_unblock_ko), 
	        					errorText, 
	        					Color.BLACK, 
	                            true, 
	                            true,
	                            (DialogInterface.OnClickListener) null);
					}
				}									
			} else {
				status = 101;
		        UI.showInfo(activity, 
		        		appContext.getString(R.string.idgo800_ui_unblock_ko), 
		        		appContext.getString(R.string.idgo800_ui_wrong_conf), 
		        		Color.BLACK, 
		        		true, 
		        		true,
		        		(DialogInterface.OnClickListener) null);                    
			}
			finished = true;
			resultCode = status;
		} catch (Exception e) {
		} finally {
        	// Keep the activity when an error message is displayed
        	if(status != 11 && status != 101 && status != 2) {
        		// Same rule: statuses 11, 101 and 2 keep the activity open for the message shown.
        		activity.finish();
        	}
		}	
	}
	
	/**
	 * Handles the values entered on the secure keypad (null when cancelled).
	 */
	protected static void handleDialogResult(byte[][] result) {
		// A null result is a cancel and ends the command with 100. A null commandName throws
		// inside the try, is logged, and returns without finishing the activity.
		boolean okFinish = false;
		try {
            if (result != null) {
				if(commandName.equals("AUTHENTICATE_UI")) {
					// result[0] holds the typed hex characters as bytes; they are read as ASCII
					// text and converted, so typing 0A1B gives bytes 0x0A, 0x1B.
					if(role == 2) {
						// admin: the response is entered as hex text
						performAuthenticate(role, SystemUtils.hexToBytes(HexCodec.toAsciiString(result[0])));
					} else {
						performAuthenticate(role, result[0]);
					}                        
				} 
				else if(commandName.equals("CHANGE_AUTHENTICATOR_UI") && changeMode == 2) {
					// TRANSPARENT mode pin change command
					if(stage == 1) {
						// Asks for second PIN (new)
						firstPin = result[0];
						stage++;
						showSecureKeypadNumericConfirm(
								appContext.getString(R.string.idgo800_ui_change_pin)+" "+getRoleLabel(newRole), 
								appContext.getString(R.string.idgo800_ui_enter_new_pin),
					        	appContext.getString(R.string.idgo800_ui_enter_conf_pin));							

					} else {
						// New PIN and confirmation entered
						performChangeAuthenticator(
								newRole,
								firstPin,
								result[0],
								result[1],
								maxTries);                            	
					}
				} else if(commandName.equals("CHANGE_AUTHENTICATOR_UI")) {
					// TRANSPARENT mode unblock command (every mode other than 2, as in onCreate)
			        if(stage == 1) {	
						// Asks for second PIN (new)
						if(currentRole == 2) {
							firstPin = SystemUtils.hexToBytes(HexCodec.toAsciiString(result[0]));
						} else {
							firstPin = result[0];
						}
						stage++;
						showSecureKeypadNumericConfirm(
								appContext.getString(R.string.idgo800_ui_unblock_pin)+" "+getRoleLabel(newRole), 
								appContext.getString(R.string.idgo800_ui_enter_new_pin),
			        			appContext.getString(R.string.idgo800_ui_enter_conf_pin));	                        		                        	
					} else {
						performUnblockChange(
								newRole,
								currentRole,
								firstPin, 
								result[0], 
								result[1],
								maxTries);
					}
				}  
				else {
					// Commands that do not continue in a perform method are completed here and
					// flagged for finish; PIN_VERIFY_UI also returns the entered PIN.
					if(commandName.equals("PIN_VERIFY_UI")) {
						pinValue = result[0];
						status = 0;
						finished = true;
						resultCode = status;
					} else {
						status = 0;
						finished = true;
						resultCode = status;
					}
					okFinish = true;
				}
			} else {
				status = 100;
				finished = true;
				resultCode = status;
				okFinish = true;
			}
        } catch (Exception e) {
        	log.e(LOG_TAG, e.toString());
        	return;
		}
		// The perform methods finish the activity themselves, so finish here only runs for the
		// simple commands and for a cancel.
		if(okFinish) {
			try {
				activity.finish();
			} catch (Exception e) {
			}
		}
	}
	
	/** Shows the secure keypad for a numeric PIN. */
	private static void showSecureKeypadNumeric(String title, String prompt) {
		// Configures the keypad settings object for a 4 to 16 digit PIN, then starts
		// SecureKeypadFragment; every option that differs between the three keypad methods
		// (confirmation, keyboard type, seed use, index length, key set) is set explicitly on each
		// call.
		Settings2 keypadSettings = Settings2.getInstance();

		try {
			// The title is set on the static field before the keypad starts.
			SecureKeypadFragment.title = title;

			keypadSettings.setPrompt(prompt);
			keypadSettings.confirmationEnabled = false;
			keypadSettings.useDefaultLayout();
			keypadSettings.useDefaultKeySize();
			keypadSettings.useDefaultKeyBackground();
			keypadSettings.useDefaultKeyPressedBackground();
			keypadSettings.useDefaultKeyTextColor();
			keypadSettings.useDefaultKeyTextSize();
			keypadSettings.columns = 3;

			keypadSettings.useDefaultBackground();
			keypadSettings.promptTextSize = 40;
			keypadSettings.useDefaultTitleColor();
			keypadSettings.useDefaultPromptColor();
			keypadSettings.useDefaultInputColor();
			keypadSettings.useDefaultButtonColor();
			keypadSettings.useDefaultButtonTextColor();
			keypadSettings.useDefaultBorder();
			keypadSettings.useDefaultFont();
			keypadSettings.useDefaultPadding();
			keypadSettings.useDefaultMargin();

			// Keyboard type 4 with a length of 4 to 16 digits.
			keypadSettings.setKeyboardType(4);
			keypadSettings.minLength = 4;

			keypadSettings.vibrate = false;

			// Keys are shuffled with a fresh seed from nextKeypadSeed on each call, so the digit
			// layout differs from one keypad to the next.
			keypadSettings.randomizeKeys = true;
			keypadSettings.setRandomSeed(nextKeypadSeed());
			keypadSettings.useRandomSeed = true;
			keypadSettings.setIndexLength(1);
			keypadSettings.maxLength = 16;
			keypadSettings.fullScreen = false;

			// The ten digits in order are the key values to be shuffled.
			ArrayList<Character> valuesAsChars = new ArrayList<Character>();
			final char[] VALID_CHAR_VALUES = "0123456789".toCharArray();
			for (int i = 0; i < VALID_CHAR_VALUES.length; ++i) {
				valuesAsChars.add(i, Character.valueOf(VALID_CHAR_VALUES[i]));
			}

			try {
				keypadSettings.setKeyValues(valuesAsChars);
				// appContext is this activity, so the keypad can be started without
				// FLAG_ACTIVITY_NEW_TASK.
				Intent intent = new Intent(appContext, SecureKeypadFragment.class);
				appContext.startActivity(intent);
			} catch (Exception ex) {
				log.e(LOG_TAG,"SP: "+ex.toString());
			}

		} catch (Exception e) {
			log.e(LOG_TAG,"SP: "+e.toString());
		}
	}	
	   
	/** Shows the secure keypad for a numeric PIN with its confirmation. */
	private static void showSecureKeypadNumericConfirm(String title, String prompt, String confirm) {
		// Same settings as showSecureKeypadNumeric, plus a confirmation entry, so the keypad
		// returns the new PIN and its confirmation as two values.
		Settings2 keypadSettings = Settings2.getInstance();

		try {
			SecureKeypadFragment.title = title;

			keypadSettings.setPrompt(prompt);
			// A null confirmation text throws, which the outer catch logs, so no keypad is
			// started.
			if (confirm == null) {
				throw new IllegalArgumentException(Messages.labelNullError);
			}
			keypadSettings.confirmationPrompt = confirm.trim();
			keypadSettings.confirmationEnabled = true;
			keypadSettings.useDefaultLayout();
			keypadSettings.useDefaultKeySize();
			keypadSettings.useDefaultKeyBackground();
			keypadSettings.useDefaultKeyPressedBackground();
			keypadSettings.useDefaultKeyTextColor();
			keypadSettings.useDefaultKeyTextSize();
			keypadSettings.columns = 3;

			keypadSettings.useDefaultBackground();
			keypadSettings.promptTextSize = 40;
			keypadSettings.useDefaultTitleColor();
			keypadSettings.useDefaultPromptColor();
			keypadSettings.useDefaultInputColor();
			keypadSettings.useDefaultButtonColor();
			keypadSettings.useDefaultButtonTextColor();
			keypadSettings.useDefaultBorder();
			keypadSettings.useDefaultFont();
			keypadSettings.useDefaultPadding();
			keypadSettings.useDefaultMargin();

			keypadSettings.setKeyboardType(4);
			keypadSettings.minLength = 4;

			keypadSettings.vibrate = false;

			keypadSettings.randomizeKeys = true;
			keypadSettings.setRandomSeed(nextKeypadSeed());
			keypadSettings.useRandomSeed = true;
			keypadSettings.setIndexLength(1);
			keypadSettings.maxLength = 16;
			keypadSettings.fullScreen = false;

			ArrayList<Character> valuesAsChars = new ArrayList<Character>();
			final char[] VALID_CHAR_VALUES = "0123456789".toCharArray();
			for (int i = 0; i < VALID_CHAR_VALUES.length; ++i) {
				valuesAsChars.add(i, Character.valueOf(VALID_CHAR_VALUES[i]));
			}

			try {
				keypadSettings.setKeyValues(valuesAsChars);
				Intent intent = new Intent(appContext, SecureKeypadFragment.class);
				appContext.startActivity(intent);
			} catch (Exception ex) {
				log.e(LOG_TAG,"SP: "+ex.toString());
			}

		} catch (Exception e) {
			log.e(LOG_TAG,"SP: "+e.toString());
		}
	}	
	   
	/** Shows the secure keypad for an hexadecimal value (admin response). */
	private static void showSecureKeypadHex(String title, String prompt) {
		// Hex input for the admin response: keyboard type 5, sixteen keys 0-9 and A-F, an index
		// length of 16, and shuffling without a seed from nextKeypadSeed.
		Settings2 keypadSettings = Settings2.getInstance();

		try {
			SecureKeypadFragment.title = title;

			keypadSettings.setPrompt(prompt);
			keypadSettings.confirmationEnabled = false;
			keypadSettings.useDefaultLayout();
			keypadSettings.useDefaultKeySize();
			keypadSettings.useDefaultKeyBackground();
			keypadSettings.useDefaultKeyPressedBackground();
			keypadSettings.useDefaultKeyTextColor();
			keypadSettings.useDefaultKeyTextSize();
			keypadSettings.columns = 3;

			keypadSettings.useDefaultBackground();
			keypadSettings.promptTextSize = 40;
			keypadSettings.useDefaultTitleColor();
			keypadSettings.useDefaultPromptColor();
			keypadSettings.useDefaultInputColor();
			keypadSettings.useDefaultButtonColor();
			keypadSettings.useDefaultButtonTextColor();
			keypadSettings.useDefaultBorder();
			keypadSettings.useDefaultFont();
			keypadSettings.useDefaultPadding();
			keypadSettings.useDefaultMargin();

			keypadSettings.setKeyboardType(5);
			keypadSettings.minLength = 4;

			keypadSettings.vibrate = false;

			keypadSettings.randomizeKeys = true;
			keypadSettings.useRandomSeed = false;
			keypadSettings.setIndexLength(16);
			keypadSettings.maxLength = 16;
			keypadSettings.fullScreen = false;

			ArrayList<Character> valuesAsChars = new ArrayList<Character>();
			final char[] VALID_CHAR_VALUES = "0123456789ABCDEF".toCharArray();
			for (int i = 0; i < VALID_CHAR_VALUES.length; ++i) {
				valuesAsChars.add(i, Character.valueOf(VALID_CHAR_VALUES[i]));
			}

			try {
				keypadSettings.setKeyValues(valuesAsChars);
				Intent intent = new Intent(appContext, SecureKeypadFragment.class);
				appContext.startActivity(intent);
			} catch (Exception ex) {
				log.e(LOG_TAG,"SP: "+ex.toString());
			}

		} catch (Exception e) {
			log.e(LOG_TAG,"SP: "+e.toString());
		}
	}
}
