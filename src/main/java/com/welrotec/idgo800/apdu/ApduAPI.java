package com.welrotec.idgo800.apdu;

import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.LogSettings;
import com.welrotec.idgo800.GMMDiscoveryService;
import com.welrotec.idgo800.IDGoErrors;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.ReaderInfo;
import com.welrotec.idgo800.internal.ConfigManager;
import com.welrotec.idgo800.internal.LicenseStore;
import com.welrotec.idgo800.internal.ReaderAuthenticator;
import com.welrotec.idgo800.internal.ReaderDiscovery;
import com.welrotec.idgo800.internal.DeviceManager;
import com.welrotec.idgo800.internal.SystemUtils;
import com.welrotec.idgo800.internal.util.HexCodec;
import com.welrotec.idgo800.internal.channel.CardChannel;

/**
 * Holds up to maxSessions APDU sessions in parallel arrays indexed by handle - 1, so handle 1 uses
 * index 0 and handle 16 uses index 15. The error codes used here are 1 (not connected or I/O
 * failure), 2 (bad parameter), 200 (lock held by another session), 300 (authentication failed),
 * 301 (invalid session), 302 (no free session) and 400 (access denied).
 */
public class ApduAPI
{
   private final int        maxSessions;

   private boolean          initialized;
   private boolean[]        connected;
   /**
    * A value of -1 marks a slot with no selected reader type, and initSession treats it as free.
    * Until the first initSession call every entry is still 0.
    */
   private int[]            readerTypes;
   private CardChannel[]    readers;
   /**
    * Shared by all sessions. restoreSession repoints it at the caller's slot, so every method must
    * call restoreSession before using it.
    */
   private CardChannel      currentReader   = null;
   /**
    * Holds 0 when no session owns the transaction, otherwise the owning session handle (1-based,
    * not an index).
    */
   private int              lockOwner;
   private String[]         readerNames;
   private boolean[]        secureReader;
   private boolean[]        pinPadSupported;
   private int              lastError;

   /**
    * Static, so one logger is shared by every ApduAPI instance, and setLogger replaces it for all
    * of them.
    */
   protected static ConditionalLog mLog = new LogSettings((byte) 0);

   /**
    * Constructor
    */
   public ApduAPI()
   {
      maxSessions = 16;
      initialized = false;
      connected = new boolean[maxSessions];
      readerTypes = new int[maxSessions];
      readers = new CardChannel[maxSessions];
      lockOwner = 0; // no session in transaction
      readerNames = new String[maxSessions];
      secureReader = new boolean[maxSessions];
      pinPadSupported = new boolean[maxSessions];
      lastError = 0;
   }

   /**
    * Restore internal device information for a session.
    * 
    * @param aSession
    *           is the session number
    * @return true when successful, otherwise false; obtain the error code with
    *         ApduAPI.APDU_GetLastError()
    */
   private boolean restoreSession(int aSession)
   {
      mLog.v("IDGo800_ApduAPI", "APDU Service, restore session: " + aSession);
      // Accepts any handle from 1 to maxSessions without checking that the slot was initialised.
      // currentReader may therefore become null, and callers must check connected[] before using
      // it.
      if (aSession > 0 && aSession <= maxSessions)
      {
         int session = aSession - 1;
         // Read only for the verbose log; the session's mode is not changed here.
         int mode = readerTypes[session];
         mLog.v("IDGo800_ApduAPI", "APDU Service, restore reader type: " + mode);
         currentReader = readers[session];
         return true;
      }
      else
      {
         lastError = IDGoErrors.GE_INVALID_SESSION_ID; // invalid session
         return false;
      }
   }

   /**
    * Initialise a session for use by an APDU application, using the package
    * name and signature of this application.
    * 
    * @return session handle number (from 1 to maxSessions) if succeed,
    *         otherwise -1 ; obtain the error code with ApduAPI.APDU_GetLastError()
    */
   public int APDU_Init()
   {
      return initSession(IDGoMain.getContext().getPackageName(), IDGoMain.getAppSignature());
   }
   
   /**
    * Initialise a session for use by an APDU application. 
    * @deprecated Use APDU_Init().
    *
    * @param aAppID application package name, or null for this application's
    * @param aAppCertificate application signature, or null for this application's
    * @return session handle number (from 1 to maxSessions) if succeed,
    *         otherwise -1 ; obtain the error code with ApduAPI.APDU_GetLastError()
    */
   @Deprecated
   public int APDU_Init(String aAppID, byte[] aAppCertificate)
   {
      // A null argument falls back to this application's own package name or signature before
      // validation.
      return initSession(aAppID==null? IDGoMain.getContext().getPackageName(): aAppID, 
            aAppCertificate==null? IDGoMain.getAppSignature():aAppCertificate);
   }
   
   /**
    * Initialise a session for use by an APDU application. 
    *
    * @param aAppID application package name
    * @param aAppCertificate application signature
    * @return session handle number (from 1 to maxSessions) if succeed,
    *         otherwise -1 ; obtain the error code with ApduAPI.APDU_GetLastError()
    */
   private int initSession(String aAppID, byte[] aAppCertificate)
   {
      int session = 0;
      lastError = 0;
      ApduAPI.mLog.d("IDGo800_ApduAPI", "APDU_Init(" + aAppID + ", " + HexCodec.toHex(aAppCertificate) + ")");
      // Checks run in this order: null arguments, caller package, free slot, signature, then
      // license. A failure at any step returns -1 without touching the slot it found.
      if (aAppID == null || aAppCertificate == null)
      {
         lastError = 2; // bad parameter
         ApduAPI.mLog.d("IDGo800_ApduAPI", "-> -1");
         return -1;
      }

      // Only the package name of the running application is accepted, so another app's ID yields
      // 400 even with a valid signature.
      if(!aAppID.equals(IDGoMain.getContext().getPackageName()))
      {
         lastError = 400; // access denied
         ApduAPI.mLog.d("IDGo800_ApduAPI", "-> -1");
         return -1;
      }

      // The slot table is marked free lazily on the first init. Until then readerTypes holds 0,
      // which the free-slot search would not match.
      if (!initialized)
      {
         // Reuses the session variable as the loop index; it is reset by the search loop below.
         for (session = 0; session < maxSessions; session++)
         {
            readerTypes[session] = -1;
         }
         initialized = true;
         lockOwner = 0; // no session in transaction
      }

      // Find a session not currently used.
      for (session=0; session<maxSessions; session++)
      {
         if (readerTypes[session]==-1)
         {
            // Verify the application signature.
            try
            {
               new ReaderAuthenticator();

               if (!ReaderAuthenticator.verify(aAppID.getBytes(), aAppCertificate))
               {
                  lastError = 300; // authentication failed
                  ApduAPI.mLog.d("IDGo800_ApduAPI", "-> -1");
                  return -1;
               }
            }
            catch (Exception e)
            {
               lastError = 300; // authentication failed
               ApduAPI.mLog.d("IDGo800_ApduAPI", "-> -1");
               return -1;
            }

            // Check the license for this app.
            if (!LicenseStore.isFeatureEnabled(aAppID, 3))
            {
               lastError = 400; // access denied
               ApduAPI.mLog.d("IDGo800_ApduAPI", "-> -1");
               return -1;
            }

            ApduAPI.mLog.d("IDGo800_ApduAPI", "-> " + (session + 1));

            readerTypes[session] = 0; // last selected reader type
            connected[session] = false;
            currentReader = null;
            readers[session] = null;
            // readerNames holds the application ID for the session, not a reader name.
            readerNames[session] = aAppID;
            secureReader[session] = false;
            pinPadSupported[session] = false;
            // Returns a 1-based handle so that 0 and -1 are never valid handles.
            return (session + 1);
         }
      }

      lastError = IDGoErrors.GE_NO_SESSION_AVAILABLE; // No sessions available
      ApduAPI.mLog.d("IDGo800_ApduAPI", "-> -1");

      return -1;
   }

   /**
    * Release a session. Disconnects and releases its reader and resets the
    * session data.
    * 
    * @param aSessionID
    *           is session handle number, from 1 to maxSessions
    */
   public void APDU_Finalize(int aSessionID)
   {
      lastError = 0;

      mLog.d("IDGo800_ApduAPI", "APDU_Finalize(" + aSessionID + ")");

      if (aSessionID <= 0 || aSessionID > maxSessions)
      {
         lastError = IDGoErrors.GE_INVALID_SESSION_ID; // invalid session
         return;
      }

      // Exceptions are only logged, so the session reset below always runs. This includes the case
      // where the slot has no reader and the call throws.
      try {
         if(secureReader[aSessionID - 1])
         {
            // A session with a type 8 reader also clears the discovery's shared bleReader.
            ReaderDiscovery.bleReader = null;
         }

         readers[aSessionID - 1].disconnect();
         
         // The reader that matches the discovery's default reader id is disconnected but not
         // released, so it stays usable for later default connects.
         if(!ReaderDiscovery.isSameReader(readers[aSessionID - 1]))
         {
            readers[aSessionID - 1].release();
         }
      } catch (Exception e) {
         mLog.e("IDGo800_ApduAPI", e.toString());
      }

      // reset session parameters
      readerTypes[aSessionID - 1] = -1;
      connected[aSessionID - 1] = false;
      currentReader = null;
      readers[aSessionID - 1] = null;
      readerNames[aSessionID - 1] = null;
      secureReader[aSessionID - 1] = false;
      pinPadSupported[aSessionID - 1] = false;

      // Releases the transaction lock only if this session owned it.
      if (lockOwner == aSessionID)
         lockOwner = 0; // no session in transaction
   }

   /**
    * Return last used error code
    * 
    * @return specific error code
    */
   public int APDU_GetLastError()
   {
      // Reading the error does not clear it; the next API call resets it.
      mLog.d("IDGo800_ApduAPI", "APDU_GetLastError()");
      mLog.d("IDGo800_ApduAPI", "-> " + lastError);

      return lastError;
   }

   /**
    * List the supported types of smart card reader for this session.
    * 
    * @param aSessionID
    *           is session handle number, from 1 to maxSessions
    * @return an array of the supported smart card reader types,
    *         <br>
    *         null in case of error or if none is supported; obtain the error
    *         code with ApduAPI.APDU_GetLastError()
    */
   public int[] APDU_ListReaders(int aSessionID)
   {
      int length = 0;
      // Ten slots cover the at most six types tested below.
      int[] mode = new int[10];

      mLog.d("IDGo800_ApduAPI", "APDU_ListReaders(" + aSessionID + ")");
      lastError = 0;

      if (!restoreSession(aSessionID))
          return null;

      // Types are listed in the fixed order 0, 1, 2, 4, 5, 8. For example, supported values {8, 2}
      // give [2, 8].
      if (GMMDiscoveryService.m_supportedReaderTypes.containsValue(0))
      {
         mode[length] = 0;
         length++;
      }

      if (GMMDiscoveryService.m_supportedReaderTypes.containsValue(1))
      {
         mode[length] = 1;
         length++;
      }

      if (GMMDiscoveryService.m_supportedReaderTypes.containsValue(2))
      {
         mode[length] = 2;
         length++;
      }

      if (GMMDiscoveryService.m_supportedReaderTypes.containsValue(4))
      {
         mode[length] = 4;
         length++;
      }

      if (GMMDiscoveryService.m_supportedReaderTypes.containsValue(5))
      {
         mode[length] = 5;
         length++;
      }

      if (GMMDiscoveryService.m_supportedReaderTypes.containsValue(8))
      {
         mode[length] = 8;
         length++;
      }

      int[] result = null;
      // When no type is supported the result is null rather than an empty array, and lastError
      // stays 0.
      if (length > 0)
      {
         result = new int[length];
         for (int i = 0; i < length; i++)
         {
            result[i] = mode[i];
         }
      }

      mLog.d("IDGo800_ApduAPI", "-> " + SystemUtils.intArrayToString(result));

      return result;
   }

   /**
    * List the known smart card readers.
    * 
    * @param aSessionID
    *           is session handle number, from 1 to maxSessions
    * @return an array of ReaderInfo Objects, null in case of error; obtain the
    *         error code with ApduAPI.APDU_GetLastError()
    */
   public ReaderInfo[] APDU_ListReadersExt(int aSessionID)
   {
      ReaderInfo[] result = null;

      mLog.d("IDGo800_ApduAPI", "APDU_ListReadersExt(" + aSessionID + ")");
      lastError = 0;

      if (!restoreSession(aSessionID))
          return null;

      // Returns every reader known to the DeviceManager; the session only has to be in range.
      result = DeviceManager.getInstance().getReaders();

      return result;
   }
   
   /**
    * Check if a card is present.
    * 
    * @param aSessionID
    *           is session handle number, from 1 to maxSessions
    * @param aMode
    *           is smart card reader type
    * @return true if a card is present, otherwise false; obtain the error code
    *         with ApduAPI.APDU_GetLastError()
    */
   public boolean APDU_IsCardPresent(int aSessionID, int aMode)
   {
      boolean connected = false;

      mLog.d("IDGo800_ApduAPI", "APDU_IsCardPresent(" + aSessionID + ", " + aMode + ")");
      lastError = 0;

      // No reader is queried. The result is true for any valid handle paired with mode 0 to 6 or
      // 8; mode 7 and other values give 2.
      if (aSessionID <= 0 || aSessionID > maxSessions)
      {
         lastError = IDGoErrors.GE_INVALID_SESSION_ID; // invalid session
      }
      else if (aMode == 0 || aMode == 1 || aMode == 2 ||
               (aMode >= 3 && aMode <= 6) |
               aMode == 8)
      {
         connected = true;
      }
      else
      {
         lastError = IDGoErrors.GE_BAD_ARGUMENT; // bad parameter
      }

      mLog.d("IDGo800_ApduAPI", "-> " + connected);
      return connected;
   }

   /**
    * Connect to a smart card reader without a timeout.
    * 
    * @param aSessionID
    *           is session handle number, from 1 to maxSessions
    * @param aMode
    *           is smart card reader type, -1 for the default reader
    * @return true if the card is inserted in the reader and connected,
    *         otherwise false; obtain the error code with
    *         ApduAPI.APDU_GetLastError()
    */
   public boolean APDU_Connect(int aSessionID, int aMode)
   {
      mLog.d("IDGo800_ApduAPI", "APDU_Connect(" + aSessionID + ", " + aMode + ")");
      
      // A timeout of 0 is passed to the timed overload.
      return APDU_Connect(aSessionID, aMode, 0L);
   }


   /**
    * Connect to a smart card reader with a timeout.
    * 
    * @param aSessionID
    *           is session handle number, from 1 to maxSessions
    * @param aMode
    *           is smart card reader type, -1 for the default reader
    * @param aTimeOut
    *           is the connection timeout
    * @return true if the card is inserted in the reader and connected,
    *         otherwise false; obtain the error code with
    *         ApduAPI.APDU_GetLastError()
    */
   public boolean APDU_Connect(int aSessionID, int aMode, long aTimeOut)
   {
      mLog.d("IDGo800_ApduAPI", "APDU_Connect(" + aSessionID + ", " + aMode + ", " + aTimeOut + "ms)");
      
      lastError = 0;

      if (aSessionID <= 0 || aSessionID > maxSessions)
      {
         lastError = IDGoErrors.GE_INVALID_SESSION_ID; // invalid session
         ApduAPI.mLog.d("IDGo800_ApduAPI", "Error on invalid sessionId=" + aSessionID + " Last error=" + lastError);

         return false;
      }

      // Mode -1 needs a default reader id from discovery, and the actual type is taken from that
      // reader's info.
      if (aMode == -1 && ReaderDiscovery.getReaderId() == null)
      {
         lastError = IDGoErrors.GE_BAD_ARGUMENT; // bad parameter
         ApduAPI.mLog.d("IDGo800_ApduAPI", "Error on auto selection without default device id. Last error=" + lastError);
         return false;
      }

      try
      {
         int type = 0;
         if (aMode == -1)
         {
            DeviceManager manager = DeviceManager.getInstance();
            ReaderInfo theReader = manager.getReaderInfo(ReaderDiscovery.getReaderId());
            type = theReader.getType();
         }
         // The type is stored before the session is restored. If resolving the default reader
         // throws, the outer catch resets the slot to -1 and sets error 1.
         readerTypes[aSessionID - 1] = aMode == -1 ? type : aMode;

         restoreSession(aSessionID);

         connected[aSessionID - 1] = false;

         // Types above 8 are rejected before any reader lookup, and the slot goes back to -1.
         if(readerTypes[aSessionID - 1] > 8)
         {
            connected[aSessionID - 1] = false;
            readerTypes[aSessionID - 1] = -1;

            lastError = IDGoErrors.GE_BAD_ARGUMENT; // bad parameter
            ApduAPI.mLog.d("IDGo800_ApduAPI", "-> false");

            return false;
         }

         if (aMode == -1)
         {
            readers[aSessionID - 1] = ReaderDiscovery.getReader();
         }
         else
         {
            readers[aSessionID - 1] = ReaderDiscovery.findReader(readerTypes[aSessionID - 1], aTimeOut);
         }

         currentReader = readers[aSessionID - 1];

         // secureReader is only ever set here, never cleared on a later connect. APDU_Finalize
         // relies on it to clear the discovery's bleReader.
         if(readerTypes[aSessionID - 1] == 8)
         {
            secureReader[aSessionID - 1] = true;
         }

         // A missing feature, an empty array or any exception leaves pin pad support false rather
         // than failing the connect.
         try
         {
            int[] feature = currentReader.getFeature("READER_PIN_PAD_SUPPORTED");
            if(feature[0] == 1)
            {
               pinPadSupported[aSessionID - 1] = true;
            }
         }
         catch (Exception e)
         {
            pinPadSupported[aSessionID - 1] = false;
         }

         // connected is set only after connect() returns. A throw leaves the slot reset with error
         // 1.
         currentReader.connect();
         connected[aSessionID - 1] = true;
      }
      catch (Exception e)
      {
         connected[aSessionID - 1] = false;
         readerTypes[aSessionID - 1] = -1;

         ApduAPI.mLog.d("IDGo800_ApduAPI", "-> false");
         ApduAPI.mLog.e("IDGo800_ApduAPI", e.toString());

         lastError = 1;
      }
      mLog.d("IDGo800_ApduAPI", "-> " + connected[aSessionID - 1]);

      return connected[aSessionID - 1];
   }

   /**
    * Connect to the smart card reader of the specified device (by id).
    * 
    * @param aSessionID
    *           is session handle number, from 1 to maxSessions
    * @param aReaderID
    *           is the reader ID, null for the default reader
    * @return true if the card is inserted in the reader and connected,
    *         otherwise false; obtain the error code with
    *         ApduAPI.APDU_GetLastError()
    */
   public boolean APDU_Connect(int aSessionID, byte[] aReaderID)
   {
      mLog.d("IDGo800_ApduAPI", "APDU_Connect(" + aSessionID + ", " + HexCodec.toAsciiString(aReaderID) + ")");

      return APDU_Connect(aSessionID, aReaderID, 0L);
   }

   /**
    * Connect to the smart card reader of the specified device (by id).
    * 
    * @param aSessionID
    *           is session handle number, from 1 to maxSessions
    * @param aReaderID
    *           is the reader ID, null for the default reader
    * @param aTimeOut
    *           is the connection timeout
    * @return true if the card is inserted in the reader and connected,
    *         otherwise false; obtain the error code with
    *         ApduAPI.APDU_GetLastError()
    */
   public boolean APDU_Connect(int aSessionID, byte[] aReaderID, long aTimeOut)
   {
      mLog.d("IDGo800_ApduAPI", "APDU_Connect(" + aSessionID + ", " + HexCodec.toAsciiString(aReaderID) + ", " + aTimeOut + ")");

      lastError = 0;

      if (aSessionID <= 0 || aSessionID > maxSessions)
      {
         lastError = IDGoErrors.GE_INVALID_SESSION_ID; // invalid session
         ApduAPI.mLog.d("IDGo800_ApduAPI", "Error on invalid sessionId=" + aSessionID + " Last error=" + lastError);

         return false;
      }

      // A null reader id means the default reader, which must then be known to discovery.
      if (aReaderID == null  && ReaderDiscovery.getReaderId() == null)
      {
         lastError = IDGoErrors.GE_BAD_ARGUMENT; // bad parameter
         ApduAPI.mLog.d("IDGo800_ApduAPI", "Error on no reader id is set. Last error=" + lastError);
         return false;
      }

      try
      {
         int type = 0;
         if(aReaderID == null)
         {
            DeviceManager manager = DeviceManager.getInstance();
            ReaderInfo theReader = manager.getReaderInfo(ReaderDiscovery.getReaderId());
            type = theReader.getType();
         }
         else
         {
            DeviceManager manager = DeviceManager.getInstance();
            ReaderInfo theReader = manager.getReaderInfo(aReaderID);
            type = theReader.getType();
         }
         readerTypes[aSessionID - 1] = type;

         restoreSession(aSessionID);

         connected[aSessionID - 1] = false;

         if(readerTypes[aSessionID - 1] > 8)
         {
            connected[aSessionID - 1] = false;
            readerTypes[aSessionID - 1] = -1;

            lastError = IDGoErrors.GE_BAD_ARGUMENT; // bad parameter
            ApduAPI.mLog.d("IDGo800_ApduAPI", "-> false");

            return false;
         }

         if(aReaderID == null)
         {
            readers[aSessionID - 1] = ReaderDiscovery.getReader();
         }
         else
         {
            // A reader id that is not null selects the reader through findReader; the type
            // check above already used that id's ReaderInfo.
            readers[aSessionID - 1] = ReaderDiscovery.findReader(aReaderID);
         }

         currentReader = readers[aSessionID - 1];

         if(readerTypes[aSessionID - 1] == 8)
         {
            secureReader[aSessionID - 1] = true;
         }

         try
         {
            int[] feature = currentReader.getFeature("READER_PIN_PAD_SUPPORTED");
            if(feature[0] == 1)
            {
               pinPadSupported[aSessionID - 1] = true;
            }
         }
         catch (Exception e)
         {
            pinPadSupported[aSessionID - 1] = false;
         }

         currentReader.connect();
         connected[aSessionID - 1] = true;
      }
      catch (Exception e)
      {
         connected[aSessionID - 1] = false;
         readerTypes[aSessionID - 1] = -1;

         ApduAPI.mLog.d("IDGo800_ApduAPI", "-> false");
         ApduAPI.mLog.e("IDGo800_ApduAPI", e.toString());

         lastError = 1;
      }
      mLog.d("IDGo800_ApduAPI", "-> " + connected[aSessionID - 1]);

      return connected[aSessionID - 1];
   }
   
   /**
    * Disconnect from a smart card reader and release it.
    * 
    * @param aSessionID
    *           is session handle number, from 1 to maxSessions.
    * @return true if success, otherwise false
    */
   public boolean APDU_Disconnect(int aSessionID)
   {
      mLog.d("IDGo800_ApduAPI", "APDU_Disconnect(" + aSessionID + ")");

      lastError = 0;
      if (!restoreSession(aSessionID))
      {
         mLog.d("IDGo800_ApduAPI", "-> false");
         return false;
      }
      try
      {
         // Checks the stored type, not secureReader. A type 8 session clears the shared bleReader
         // before disconnecting.
         if(readerTypes[aSessionID - 1] == 8)
         {
            ReaderDiscovery.bleReader = null;
         }
         
         currentReader.disconnect();
         // As in APDU_Finalize, the default reader is kept and not released.
         if(!ReaderDiscovery.isSameReader(currentReader))
         {
            currentReader.release();
         }
      }
      catch (Exception e)
      {
         mLog.e("IDGo800_ApduAPI", "APDU disconnect: " + e.toString());
      }
      // The slot is reset and true is returned even when disconnect or release threw. readerNames
      // and pinPadSupported are kept for the session.
      currentReader = null;
      readers[aSessionID - 1] = null;
      readerTypes[aSessionID - 1] = -1;
      connected[aSessionID - 1] = false;
      secureReader[aSessionID - 1] = false;
      if(lockOwner == aSessionID)
         lockOwner = 0;
      mLog.d("IDGo800_ApduAPI", "-> true");

      return true;
   }

   /**
    * Retrieve the card connection state. 
    *  
    * @param aSessionID
    *           is session handle number, from 1 to maxSessions
    * @return true if connected, otherwise false; obtain the error code with
    *         ApduAPI.APDU_GetLastError()
    */
   public boolean APDU_IsConnected(int aSessionID)
   {
      // Reports the state recorded by the last connect or disconnect; the card is not queried.
      ApduAPI.mLog.d("IDGo800_ApduAPI", "APDU_IsConnected(" + aSessionID + ")");
      lastError = 0;
      if (!restoreSession(aSessionID))
      {
         ApduAPI.mLog.d("IDGo800_ApduAPI", "-> false");
         return false;
      }
      mLog.d("IDGo800_ApduAPI", "-> " + connected[aSessionID - 1]);

      return connected[aSessionID - 1];
   }

   /**
    * Begin a transaction. No lock is taken.
    *  
    * @param aSessionID
    *           is session handle number, from 1 to maxSessions
    * @return always true
    */
   public boolean APDU_BeginTransaction(int aSessionID)
   {
      // Neither transaction method changes lockOwner.
      mLog.d("IDGo800_ApduAPI", "APDU_BeginTransaction(" + aSessionID + ")");

      lastError = 0;
      
      mLog.d("IDGo800_ApduAPI", "-> true");

      return true;
   }

   /**
    * End a transaction. No lock is released.
    * 
    * @param aSessionID
    *           is session handle number, from 1 to maxSessions
    * @return always true
    */
   public boolean APDU_EndTransaction(int aSessionID)
   {
      mLog.d("IDGo800_ApduAPI", "APDU_EndTransaction(" + aSessionID + ")");

      lastError = 0;
      
      mLog.d("IDGo800_ApduAPI", "-> true");

      return true;
   }

   /**
    * Query for Answer To Reset on the smart card plugged in the smart card
    * reader. 
    * 
    * @param aSessionID
    *           is session handle number, from 1 to maxSessions
    * @return the receive buffer containing the Answer To Reset,
    *         obtain the error code with ApduAPI.APDU_GetLastError(); return
    *         value: null in case of error
    */
   public byte[] APDU_GetATR(int aSessionID)
   {
      byte[] buffer = null;

      mLog.d("IDGo800_ApduAPI", "APDU_GetATR(" + aSessionID + ")");
      lastError = 0;

      if (!restoreSession(aSessionID))
      {
         mLog.d("IDGo800_ApduAPI", "-> null");
         return null;
      }

      if(!connected[aSessionID - 1])
      {
         lastError = 1; // not connected
         mLog.d("IDGo800_ApduAPI", "-> null");
         return null;
      }

      // Another session's lock gives 200 only after the connection check, so an unconnected
      // session always sees 1 first.
      if(lockOwner != 0 && lockOwner != aSessionID)
      {
         lastError = IDGoErrors.GE_TRANSACTION_LOCKED; // another session holds the lock
         mLog.d("IDGo800_ApduAPI", "-> null");
         return null;
      }

      try
      {
         buffer = currentReader.getAtr();
      }
      catch (Exception e)
      {
         mLog.e("IDGo800_ApduAPI", "ATR: " + e.toString());
         // A failed ATR read clears the lock, whichever session held it.
         lockOwner = 0;
         lastError = 1;
      }
      mLog.d("IDGo800_ApduAPI", "-> " + HexCodec.toHex(buffer));

      return buffer;
   }

   /**
    * Transmit a buffer to the smart card plugged in the smart card reader
    * 
    * @param aSessionID
    *           is session handle number, from 1 to maxSessions
    * @param aTxBuffer
    *           is the buffer array to transmit
    * @param aTimeOut
    *           is the timeout in milliseconds
    * @return the receive buffer or null
    */
   public byte[] APDU_Transmit(int aSessionID, byte[] aTxBuffer, int aTimeOut)
   {
      return transmit(aSessionID, aTxBuffer, aTimeOut, true);
   }

   /**
    * Transmit a buffer to the smart card plugged in the smart card reader
    * 
    * @param aSessionID
    *           is session handle number, from 1 to maxSessions
    * @param aTxBuffer
    *           is the buffer array to transmit
    * @param aTimeOut
    *           is the timeout in milliseconds
    * @return the receive buffer or null
    */
   public byte[] APDU_TransmitRaw(int aSessionID, byte[] aTxBuffer, int aTimeOut)
   {
      return transmit(aSessionID, aTxBuffer, aTimeOut, false);
   }
   
   private byte[] transmit(int aSessionID, byte[] aTxBuffer, int aTimeOut, boolean aChecked)
   {
      byte[] buffer = null;

      // Recognized buffers are logged only up to their first 4 bytes at debug level, with the full
      // buffer logged only through mLog.s.
      if(SystemUtils.isRecognizedResponse(aTxBuffer))
      {
         mLog.d("IDGo800_ApduAPI", "APDU_Transmit(" + aSessionID + ", " + HexCodec.toHex(aTxBuffer, 4) + "..., "
                                 + aTimeOut + ")");
         mLog.s("IDGo800_ApduAPI", "APDU = " + HexCodec.toHex(aTxBuffer));
      }
      else
      {
         mLog.d("IDGo800_ApduAPI", "APDU_Transmit(" + aSessionID + ", " + HexCodec.toHex(aTxBuffer) + ", " + aTimeOut
                                 + ")");
      }
      lastError = 0;

      if (!restoreSession(aSessionID))
      {
         mLog.d("IDGo800_ApduAPI", "-> null");
         return null;
      }

      mLog.v("IDGo800_ApduAPI", "Mode: " + readerTypes[aSessionID - 1]);
      mLog.v("IDGo800_ApduAPI", "Connected: " + connected[aSessionID - 1]);

      if(!connected[aSessionID - 1])
      {
         lastError = 1; // not connected
         mLog.d("IDGo800_ApduAPI", "-> null");
         return null;
      }

      if(lockOwner != 0 && lockOwner != aSessionID)
      {
         lastError = IDGoErrors.GE_TRANSACTION_LOCKED; // another session holds the lock
         mLog.d("IDGo800_ApduAPI", "-> null");
         return null;
      }

      try
      {
         IDGoMain.getContext();
         ConfigManager.isLegacyMode();

         // aChecked selects transmit for APDU_Transmit and transmitRaw for APDU_TransmitRaw; the
         // checks before this point are the same.
         if(aChecked)
         {
            // The timeout is converted from milliseconds to whole seconds by integer division:
            // 2500 gives 2, and anything under 1000 gives 0.
            buffer = currentReader.transmit(aTxBuffer, aTimeOut / 1000);
         }
         else
         {
            buffer = currentReader.transmitRaw(aTxBuffer, aTimeOut / 1000);
         }
         // A null reply becomes an empty array, so null from this method always means an error.
         if (buffer == null) buffer = new byte[0];
      }
      catch (Exception e)
      {
         mLog.e("IDGo800_ApduAPI", "Transmit: " + e.toString());
         // As in APDU_GetATR, a transmit failure clears the lock whichever session held it, and
         // sets error 1.
         lockOwner = 0;
         lastError = 1;
      }

      mLog.d("IDGo800_ApduAPI", "-> " + HexCodec.toHex(buffer));

      return buffer;
   }

   /**
    * Send a generic command to the smart card reader attached to the smart
    * device.
    * 
    * @param aSessionID
    *           is session handle number, from 1 to maxSessions
    * @param aCmdCode
    *           is the generic command code
    * @param aCmdParm
    *           is the command parameter
    * @return always null; obtain the error code with
    *         ApduAPI.APDU_GetLastError()
    */
   public byte[] APDU_GenericCommand(int aSessionID, int aCmdCode, byte[] aCmdParm)
   {
      byte[] buffer = null;

      mLog.d("IDGo800_ApduAPI", "APDU_GenericCommand(" + aSessionID + ", " + aCmdCode + ", "
            + HexCodec.toHex(aCmdParm) + ")");
      lastError = 0;

      if (!restoreSession(aSessionID))
      {
         mLog.d("IDGo800_ApduAPI", "-> null");
         return null;
      }

      if(!connected[aSessionID - 1])
      {
         lastError = 1; // not connected
         mLog.d("IDGo800_ApduAPI", "-> null");
         return null;
      }

      if(lockOwner != 0 && lockOwner != aSessionID)
      {
         lastError = IDGoErrors.GE_TRANSACTION_LOCKED; // another session holds the lock
         mLog.d("IDGo800_ApduAPI", "-> null");
         return null;
      }

      // Generic commands are not supported.
      lastError = 2;
      mLog.d("IDGo800_ApduAPI", "-> " + HexCodec.toHex(buffer));

      return buffer;
   }

   public static void setLogger(ConditionalLog aLogger)
   {
      // A null logger is ignored. Otherwise a clone is stored, not the caller's instance.
      if (aLogger != null) {
         ApduAPI.mLog = (ConditionalLog)aLogger.clone();
      }
   }
}
