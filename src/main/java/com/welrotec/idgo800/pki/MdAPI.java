/*
 * Exposes a handle-based card API over 16 session slots, where each slot holds a card module, the
 * reader channel it came from, the package that opened it and the requested card type. The MD_Init
 * overloads check the caller, then reuse or claim a slot, find a reader and build a card module,
 * falling back to CardModuleSoftPKI, and return slot index plus 1 as the handle. Most other MD_
 * calls first run restoreSession, which makes that slot's module current here and in
 * ReaderDiscovery, derives cardKind and legacyCard, checks license features for the slot's package
 * and checks the reader connection, then forwards to the module. Failures return null, false, -1
 * or 0 and leave a code in lastError for MD_GetLastError; caught exceptions become 1 when their
 * text starts with java.io.IOException and a CardModuleException code otherwise. MD_Init must run
 * before any call that checks file names, because it builds the invalid-character table.
 */
package com.welrotec.idgo800.pki;

import static com.welrotec.idgo800.internal.SystemUtils.intArrayToString;
import static com.welrotec.idgo800.internal.SystemUtils.joinStrings;
import static com.welrotec.idgo800.internal.util.HexCodec.byteToHex;
import static com.welrotec.idgo800.internal.util.HexCodec.toAsciiString;
import static com.welrotec.idgo800.internal.util.HexCodec.toHex;

import android.annotation.SuppressLint;
import android.content.Context;

import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.LogSettings;
import com.welrotec.card.core.cardmodule.CardDataCache;
import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.card.core.cardmodule.CardModuleException;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.IDGoErrors;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.ReaderInfo;
import com.welrotec.idgo800.internal.CardFileWriter;
import com.welrotec.idgo800.internal.ConfigManager;
import com.welrotec.idgo800.internal.DeviceManager;
import com.welrotec.idgo800.internal.IDGoLogger;
import com.welrotec.idgo800.internal.LicenseStore;
import com.welrotec.idgo800.internal.ReaderAuthenticator;
import com.welrotec.idgo800.internal.ReaderDiscovery;
import com.welrotec.idgo800.internal.SystemUtils;
import com.welrotec.idgo800.internal.UIActivity;
import com.welrotec.idgo800.internal.UiLauncher;
import com.welrotec.idgo800.internal.policy.BleCardModule;
import com.welrotec.idgo800.internal.channel.CardChannel;
import com.welrotec.idgo800.internal.net.NfcCardModule;
import com.welrotec.idgo800.internal.softdevice.NetSoftDevice;
import com.welrotec.idgo800.internal.piv.UsbCardModule;
import com.welrotec.idgo800.internal.util.ByteUtils;
import com.welrotec.idgo800.pki.software.CardModuleSoftPKI;

/**
 * Each instance keeps its own slot tables and only mLog is static, so a handle from one MdAPI
 * instance means nothing to another.
 */
public class MdAPI {
    /**
     * Shared by every instance; setLogger replaces it with a clone of the logger it is given.
     */
    protected static ConditionalLog mLog = new LogSettings((byte) 0);
    private static final IDGoLogger.LogType logger = IDGoLogger.createType(0, "MdAPI");
    /**
     * Slot count; the loops and range checks below use the literal 16, so this value and those
     * literals must change together.
     */
    private final int maxSessions = 16;
    /**
     * Module of the session most recently restored; every forwarding method calls through this
     * field, so it is only meaningful right after restoreSession has returned true.
     */
    private CardModule service = null;
    /**
     * Set by the first MD_Init so that the slot table is marked free only once per instance.
     */
    private boolean initialized = false;
    /**
     * Per slot, the requested card type (-1 to 3), or -2 when the slot is free. Java zero-fills
     * the array, so before the first MD_Init every slot reads as card type 0.
     */
    private int[] sessionIds = new int[maxSessions];
    /**
     * Card module created for each slot; the index is the handle minus 1.
     */
    private CardModule[] services = new CardModule[maxSessions];
    /**
     * Reader channel each slot was opened on, or null when the module was made without one;
     * restoreSession reads its reader type and connection state from here.
     */
    private CardChannel[] cardInfos = new CardChannel[maxSessions];
    /**
     * Handle that holds the transaction lock, or 0 for none; calls from another handle are refused
     * with GE_TRANSACTION_LOCKED while it is set, and every caught exception resets it to 0.
     */
    private int transactionOwner = 0;
    /**
     * Characters rejected in file names; filled by MD_Init, so checkFileName needs an earlier
     * MD_Init on this instance.
     */
    private char[] invalidChars;
    /**
     * Package that opened each slot; restoreSession checks license features against this value,
     * not against the current caller.
     */
    private String[] sessionPackages = new String[maxSessions];
    /**
     * True when the slot was opened on a BLE reader; MD_Finalize then clears
     * ReaderDiscovery.bleReader.
     */
    private boolean bleSessions[] = new boolean[maxSessions];
    /**
     * Code from the most recent call, 0 on success; most public methods clear it at entry, so it
     * must be read through MD_GetLastError right after the call of interest.
     */
    private int lastError = 0;
    /**
     * 0, 1 or 2 as derived by restoreSession from the slot's card type; it selects which license
     * feature the session needs.
     */
    private int cardKind = 0;
    /**
     * Set by restoreSession when the slot's channel reports reader type 5 or 8; such sessions are
     * checked against license feature 0 instead of 1 or 2.
     */
    private boolean legacyCard = false;

    /**
     * Stores a clone of the given logger; a null argument leaves the current logger in place. The
     * field is static, so the change reaches every instance.
     */
    public static void setLogger(ConditionalLog externalLog) {
        if (externalLog != null) {
            mLog = (ConditionalLog )externalLog.clone();
        }
    }

    /**
     * Accepts a 3-byte ACL whose bytes, OR-ed together, give a value from 1 to 7, and returns 0
     * then; null gives GE_NULL_ARGUMENT and anything else GE_BAD_ARGUMENT.
     */
    private static int checkHeader(byte acl[]) {
        if(acl == null) {
            return IDGoErrors.GE_NULL_ARGUMENT;
        }

        if(acl.length != 3) {
            return IDGoErrors.GE_BAD_ARGUMENT;
        }
        // Example: {1,2,4} ORs to 7 and passes; {0,0,0} ORs to 0 and fails; {8,0,0} gives 8, and
        // 8>>3 is 1, so it fails. A byte with its top bit set makes flags negative, the shift
        // keeps it nonzero, and it fails too.
        byte flags = (byte)(acl[2] | acl[0] | acl[1]);
        if(flags != 0 && flags >> 3 == 0) {
            return 0;
        }
        return IDGoErrors.GE_BAD_ARGUMENT;
    }

    /**
     * Returns GE_BAD_ARGUMENT when the name holds any character from invalidChars or its last
     * backslash-separated part is longer than 8 characters, else 0. Callers pass the name through
     * normalizePath first; a null name makes indexOf throw, and the callers' catch blocks turn
     * that into an error code.
     */
    private int checkFileName(String fileName) {
        for(int i = 0; i < this.invalidChars.length; i++) {
            if(fileName.indexOf(this.invalidChars[i]) >= 0) {
                return IDGoErrors.GE_BAD_ARGUMENT;
            }
        }

        // Only the part after the last backslash counts toward the limit. Example: "mscp\cmapfile"
        // has its last backslash at index 4, so idx becomes 5 and the part is 13 - 5 = 8
        // characters, which passes; a name with no backslash is measured whole.
        int idx = fileName.lastIndexOf('\\');
        if(idx == -1) {
            idx = 0;
        } else {
            idx++;
        }

        if(fileName.length() - idx > 8) {
            return IDGoErrors.GE_BAD_ARGUMENT;
        }
        return 0;
    }

    /**
     * toLowerCase() below takes no Locale, so it lowercases with the device's default locale.
     */
    @SuppressLint({"DefaultLocale"})
    private static String normalizePath(String path) {
        // Turns forward slashes into backslashes, trims surrounding whitespace and lowercases, so
        // " MSCP/KSC00" becomes "mscp\ksc00"; null passes through as null.
        return path != null?path.replace('/', '\\').trim().toLowerCase():null;
    }

    /**
     * Makes the handle's slot current and checks that it may be used. Returns false with lastError
     * set when the handle is outside 1..16 or there is no context (301), when the license check
     * fails (400) or when the channel is disconnected (1).
     */
    private boolean restoreSession(int sessionHandle) {
        mLog.v("IDGo800_MdAPI", "MD API, trying restore session with id=" + sessionHandle);
        if(sessionHandle > 0 && sessionHandle <= 16) {
            if(IDGoMain.getContext() == null) {
                this.lastError = 301;
                return false;
            }
            // The slot's module becomes current here and in ReaderDiscovery before any check runs,
            // so it stays current even when this method goes on to return false.
            this.service = this.services[sessionHandle - 1];
            ReaderDiscovery.setCardModule(this.service);
            int storedType = this.sessionIds[sessionHandle - 1];
            // A stored -1 is resolved from the module's class: CardModuleSoftPKI gives 0,
            // BleCardModule 1, NfcCardModule 2 and UsbCardModule 3. A module of any other class,
            // or a null one, keeps -1.
            if(storedType == -1) {
                if(this.service instanceof CardModuleSoftPKI) {
                    storedType = 0;
                } else if(this.service instanceof BleCardModule) {
                    storedType = 1;
                } else if(this.service instanceof NfcCardModule) {
                    storedType = 2;
                } else if(this.service instanceof UsbCardModule) {
                    storedType = 3;
                }
            }

            new StringBuilder("Current service=").append(this.service).append(" restore card type=").append(storedType);
            // Types 1 and 2 both map to card kind 1 and type 3 to kind 2; 0, an unresolved -1 and
            // any other value all end at kind 0, whether or not soft PKI is enabled.
            if(storedType == 0 && ConfigManager.isSoftPkiEnabled(IDGoMain.getContext())) {
                this.cardKind = 0;
            } else if(storedType == 1) {
                this.cardKind = 1;
            } else if(storedType == 2) {
                this.cardKind = 1;
            } else if(storedType == 3) {
                this.cardKind = 2;
            } else {
                this.cardKind = 0;
            }

            // Reset before the check so that a flag from a previously restored slot doesn't carry
            // over to this one.
            this.legacyCard = false;
            CardChannel cinfo = this.cardInfos[sessionHandle - 1];
            if(cinfo != null) {
                int type = cinfo.getReaderType();
                // Reader types 8 and 5 mark the session as legacy, which changes the license
                // feature that is checked below.
                if(type == 8 || type == 5) {
                    this.legacyCard = true;
                }
            }

            // License rule, against the slot's package: kind 1 needs feature 1 and kind 2 needs
            // feature 2 unless the session is legacy, and a legacy session needs feature 0. Kind 0
            // without legacy needs none. Example: a USB slot (kind 2) on a non-legacy reader whose
            // package lacks feature 2 fails with 400.
            if(this.cardKind == 1 && !LicenseStore.isFeatureEnabled(this.sessionPackages[sessionHandle - 1], 1) && !this.legacyCard || this.cardKind == 2 && !LicenseStore.isFeatureEnabled(this.sessionPackages[sessionHandle - 1], 2) && !this.legacyCard || this.legacyCard && !LicenseStore.isFeatureEnabled(this.sessionPackages[sessionHandle - 1], 0)) {
                this.lastError = 400;
                return false;
            }

            // Only a slot with a nonzero resolved type and a channel is checked for a live
            // connection; a type-0 slot or one without a channel passes.
            if(storedType != 0 && cinfo != null && !cinfo.isConnected()) {
                this.lastError = 1;
                return false;
            }

            return true;
        } else {
            this.lastError = 301;
            return false;
        }
    }

    public MdAPI() {
    }

    /**
     * Releases the module of a slot whose open failed after it was made, and unpublishes it.
     */
    private void releaseSlot(int slot) {
        // Errors from release are ignored, so the slot references below are cleared even when
        // release throws.
        try {
            this.services[slot].release();
        } catch (Exception ex) {
        }
        this.services[slot] = null;
        this.cardInfos[slot] = null;
        // Clearing the current module here and in ReaderDiscovery keeps later calls from reaching
        // the released module until another slot is restored.
        this.service = null;
        ReaderDiscovery.setCardModule(null);
    }

    /**
     * Opens a session with this app's own package name and signature; initSession holds the rules
     * and the return values.
     */
    public int MD_Init(int readerType, int cardType) {
        Context context = IDGoMain.getContext();
        return this.initSession(readerType, cardType, context.getPackageName(), IDGoMain.getAppSignature());
    }

    /**
     * Same as the two-argument form, but it takes a package name and signature from the caller; a
     * null for either is replaced by this app's own value.
     */
    @Deprecated
    public int MD_Init(int readerType, int cardType, String packageName, byte[] signature) {
        Context context = IDGoMain.getContext();
        if(packageName == null) {
            packageName = context.getPackageName();
        }

        if(signature == null) {
            signature = IDGoMain.getAppSignature();
        }

        return this.initSession(readerType, cardType, packageName, signature);
    }

    /**
     * Returns a handle from 1 to 16, or -1 with lastError set. The reader type must be -1..8, the
     * card type -1..3, and the package and signature must pass ReaderAuthenticator.checkAuth.
     */
    private int initSession(int readerType, int cardType, String packageName, byte[] signature) {
        Context context = IDGoMain.getContext();
        String callingApp = context.getPackageName();
        this.lastError = 0;
        mLog.d("IDGo800_MdAPI", "MD_Init(" + readerType + ", " + cardType + ", " + packageName + ", " + toHex(signature) + ")");
        mLog.d("IDGo800_MdAPI", "Calling app:" + callingApp);
        if(-1 <= readerType && 8 >= readerType && -1 <= cardType && 3 >= cardType) {
            // Authorization runs before anything changes, so a rejected caller leaves the slot
            // table and the character table untouched.
            this.lastError = ReaderAuthenticator.checkAuth(packageName, signature, context);
            if(this.lastError != 0) {
                new StringBuilder("Invalid app signature. Last error=").append(this.lastError);
                return -1;
            }

            // The invalid-character table is rebuilt on every call: codes 0 to 31, then seven more
            // character codes that checkFileName also rejects.
            this.invalidChars = new char[39];

            for(int i = 0; i < 32; ++i) {
                this.invalidChars[i] = (char)i;
            }

            this.invalidChars[32] = 58;
            this.invalidChars[33] = 42;
            this.invalidChars[34] = 63;
            this.invalidChars[35] = 34;
            this.invalidChars[36] = 60;
            this.invalidChars[37] = 62;
            this.invalidChars[38] = 124;
            // Only the first call marks all 16 slots free (-2) and clears the transaction owner;
            // later calls keep the sessions that are already open.
            if(!this.initialized) {
                for(int i = 0; i < 16; ++i) {
                    this.sessionIds[i] = -2;
                }

                this.initialized = true;
                this.transactionOwner = 0;
            }

            // Slots are scanned in order, and the first one that either holds the same card type
            // or is free decides the outcome. Example: with slot 0 free and slot 3 holding card
            // type 1, a request for type 1 opens a new session in slot 0 and returns handle 1.
            // Reuse compares the card type alone, not the reader type or the package.
            for(int slot = 0; slot < 16; ++slot) {
                if(this.sessionIds[slot] == cardType) {
                    mLog.d("IDGo800_MdAPI", "Reuse existing session id=" + (slot + 1));
                    return slot + 1;
                }

                if(this.sessionIds[slot] == -2) {
                    // Authorization is checked once more just before the slot is claimed; a
                    // failure returns -1 with the slot still free.
                    int authResult = ReaderAuthenticator.checkAuth(packageName, signature, context);
                    if(authResult != 0) {
                        this.lastError = authResult;
                        mLog.d("IDGo800_MdAPI","Invalid app signature. Error: " + this.lastError);
                        return -1;
                    }

                    // The slot is claimed before the reader search, so each failure path below has
                    // to set it back to -2.
                    this.sessionIds[slot] = cardType;
                    this.sessionPackages[slot] = packageName;
                    this.bleSessions[slot] = false;
                    this.service = null;
                    CardChannel channel = null;

                    try {
                        // Reader type -1 with a reader already chosen in ReaderDiscovery reuses
                        // that reader; otherwise a reader of the given type is looked up, with 0
                        // as the second argument.
                        if(readerType == -1 && ReaderDiscovery.getReaderId() != null) {
                            channel = ReaderDiscovery.getReader();
                        } else {
                            channel = ReaderDiscovery.findReader(readerType, (long)0);
                        }

                        // A channel whose reader descriptor name equals the BLE type's name marks
                        // the slot as BLE, which MD_Finalize acts on later.
                        if(channel != null && channel.getReader().getDescriptor().name.equals(ReaderType.BLE.name)) {
                            this.bleSessions[slot] = true;
                        }

                        // An exception from the reader lookup or from module creation is logged
                        // and leaves service null, which leads to the fallback or to the
                        // no-service error below.
                        this.service = ReaderDiscovery.createCardModule(channel, cardType);
                    } catch (Exception ex) {
                        mLog.e("IDGo800_MdAPI", "Get PKI Service: " + ex.toString());
                    }

                    if(this.service == null) {
                        // Fallback when no module came from a reader: a CardModuleSoftPKI is used
                        // only when the reader type and the card type are each -1 or 0 and soft
                        // PKI is enabled in the configuration.
                        if((readerType == -1 || readerType == 0) && ConfigManager.isSoftPkiEnabled(IDGoMain.getContext()) && (cardType == -1 || cardType == 0)) {
                            mLog.d("IDGo800_MdAPI", "Device: Soft PKI");
                            this.service = new CardModuleSoftPKI();
                        }
                    } else {
                        try {
                            // This branch only logs; a failure while reading the module's version
                            // is logged and doesn't stop the open.
                            mLog.d("IDGo800_MdAPI", "Device: " + (channel == null?"Software":channel.getReader().getDescriptor().name));
                            mLog.d("IDGo800_MdAPI", "Card Module: " + this.service.toString());
                            mLog.d("IDGo800_MdAPI", "Card Version: " + this.service.getVersion());
                        } catch (Exception ex) {
                            mLog.e("IDGo800_MdAPI", ex.toString());
                        }
                    }

                    // The new module, possibly null, is published to ReaderDiscovery and stored in
                    // the slot before the null check.
                    ReaderDiscovery.setCardModule(this.service);
                    this.services[slot] = this.service;
                    this.cardInfos[slot] = channel;
                    // No module at all: the slot is freed again and GE_NO_SERVICE is returned,
                    // while ReaderDiscovery is left holding the null module.
                    if(this.services[slot] == null) {
                        this.sessionIds[slot] = -2;
                        this.sessionPackages[slot] = null;
                        this.lastError = IDGoErrors.GE_NO_SERVICE;
                        mLog.d("IDGo800_MdAPI","No service. Error: " + this.lastError);
                        return -1;
                    }

                    try {
                        // restoreSession runs the license and connection checks on the new slot;
                        // on failure the slot is freed, its module released, and lastError keeps
                        // restoreSession's code. An exception thrown inside is ignored, and the
                        // handle is still returned.
                        if(!this.restoreSession(slot + 1)) {
                            this.sessionIds[slot] = -2;
                            this.sessionPackages[slot] = null;
                            this.releaseSlot(slot);
                            mLog.d("IDGo800_MdAPI", "Restore session failed. Error: " + this.lastError);
                            return -1;
                        }
                    } catch (Exception ex) {
                    }

                    // Handles are slot index plus 1, so 0 is never a valid handle.
                    mLog.d("IDGo800_MdAPI", "Return session id=" + (slot + 1));
                    return slot + 1;
                }
            }

            // Reached when all 16 slots are taken by other card types.
            this.lastError = IDGoErrors.GE_NO_SESSION_AVAILABLE;
            mLog.d("IDGo800_MdAPI","No session available. Error: " + this.lastError);
            return -1;
        } else {
            this.lastError = IDGoErrors.GE_BAD_ARGUMENT;
            mLog.d("IDGo800_MdAPI","Invalid argument: reader type = " + readerType + "; card type = " + cardType);
            return -1;
        }
    }

    /**
     * Opens a session on the reader with the given id, or on the reader already chosen in
     * ReaderDiscovery when readerId is null, for this app's own package. Returns a handle from 1
     * to 16 or -1 with lastError set; unlike initSession it doesn't range-check cardType, and it
     * checks the app with ReaderAuthenticator.verify.
     */
    public int MD_Init(byte[] readerId, int cardType) {
        String packageName = IDGoMain.getContext().getPackageName();
        byte[] appSignature = IDGoMain.getAppSignature();
        this.lastError = 0;
        mLog.d("IDGo800_MdAPI", "MD_Init(" + toAsciiString(readerId) + ", " + cardType + ")");
        mLog.d("IDGo800_MdAPI", "Calling app:" + IDGoMain.getContext().getPackageName());
        // A missing package name or signature fails with 2 before any state changes.
        if(packageName == null || appSignature == null) {
            this.lastError = 2;
            mLog.d("IDGo800_MdAPI", this.lastError + "-> -1");
            return -1;
        }

        // A null readerId is accepted only when ReaderDiscovery already has a reader selected.
        if(readerId == null && ReaderDiscovery.getReaderId() == null) {
            this.lastError = IDGoErrors.GE_BAD_ARGUMENT;
            mLog.d("IDGo800_MdAPI", this.lastError + "-> -1");
            return -1;
        }

        if(!packageName.equals(IDGoMain.getContext().getPackageName())) {
            this.lastError = 400;
            mLog.d("IDGo800_MdAPI", this.lastError + "-> -1");
            return -1;
        }

        // Same character table and one-time slot reset as initSession.
        this.invalidChars = new char[39];

        for(int i = 0; i < 32; ++i) {
            this.invalidChars[i] = (char)i;
        }

        this.invalidChars[32] = 58;
        this.invalidChars[33] = 42;
        this.invalidChars[34] = 63;
        this.invalidChars[35] = 34;
        this.invalidChars[36] = 60;
        this.invalidChars[37] = 62;
        this.invalidChars[38] = 124;
        if(!this.initialized) {
            for(int i = 0; i < 16; ++i) {
                this.sessionIds[i] = -2;
            }

            this.initialized = true;
            this.transactionOwner = 0;
        }

        DeviceManager deviceManager = DeviceManager.getInstance();

        // Same ordered scan as initSession: the first slot holding this card type is reused,
        // otherwise the first free slot is claimed.
        for(int slot = 0; slot < 16; ++slot) {
            if(this.sessionIds[slot] == cardType) {
                mLog.d("IDGo800_MdAPI", "Reuse existing session -> " + (slot + 1));
                return slot + 1;
            }

            if(this.sessionIds[slot] == -2) {
                try {
                    new ReaderAuthenticator();
                    // The package name's bytes are checked against the app signature; a false
                    // result or an exception ends with 300, and the slot stays free.
                    if(!ReaderAuthenticator.verify(packageName.getBytes(), appSignature)) {
                        this.lastError = 300;
                        mLog.d("IDGo800_MdAPI", this.lastError + "-> -1");
                        return -1;
                    }
                } catch (Exception ex) {
                    this.lastError = 300;
                    mLog.d("IDGo800_MdAPI", this.lastError + "-> -1");
                    return -1;
                }

                // Claimed before the reader lookup; the failure paths below reset it to -2.
                this.sessionIds[slot] = cardType;
                this.sessionPackages[slot] = packageName;
                this.bleSessions[slot] = false;
                this.service = null;
                CardChannel channel = null;

                try {
                    if(readerId == null) {
                        channel = ReaderDiscovery.getReader();
                        // A channel counts as BLE when DeviceManager reports type 8 for the reader
                        // id; a NetSoftDevice channel is never marked BLE.
                        if(channel != null && !(channel instanceof NetSoftDevice) && deviceManager.getReaderInfo(ReaderDiscovery.getReaderId()).getType() == 8) {
                            this.bleSessions[slot] = true;
                        }
                    } else {
                        channel = ReaderDiscovery.findReader(readerId);
                        if(channel != null && !(channel instanceof NetSoftDevice) && deviceManager.getReaderInfo(readerId).getType() == 8) {
                            this.bleSessions[slot] = true;
                        }
                    }

                    // For a NetSoftDevice channel the module is created with card type 0 whatever
                    // was asked for, while the slot keeps the requested type. Any exception in
                    // this block, including a failed reader-info lookup, skips creation and leaves
                    // service null.
                    this.service = ReaderDiscovery.createCardModule(channel, !(channel instanceof NetSoftDevice)?cardType:0);
                } catch (Exception ex) {
                    mLog.e("IDGo800_MdAPI", "Get PKI Service: " + ex.toString());
                }

                if(this.service == null) {
                    // Fallback to CardModuleSoftPKI only when DeviceManager knows the reader,
                    // reports type 0 for it, and the requested card type is -1 or 0.
                    ReaderInfo readerInfo = deviceManager.getReaderInfo(readerId != null ? readerId : ReaderDiscovery.getReaderId());
                    if(readerInfo != null && readerInfo.getType() == 0 && (cardType == -1 || cardType == 0)) {
                        mLog.d("IDGo800_MdAPI", "Device: Soft PKI");
                        this.service = new CardModuleSoftPKI();
                    }
                } else {
                    try {
                        mLog.d("IDGo800_MdAPI", "Device: " + (channel == null?"Software":channel.getReader().getDescriptor().name));
                        mLog.d("IDGo800_MdAPI", "Card Module: " + this.service.toString());
                        mLog.d("IDGo800_MdAPI", "Card Version: " + this.service.getVersion());
                    } catch (Exception ex) {
                        mLog.e("IDGo800_MdAPI", ex.toString());
                    }
                }

                // Published and stored before the null check, as in initSession.
                ReaderDiscovery.setCardModule(this.service);
                this.services[slot] = this.service;
                this.cardInfos[slot] = channel;
                if(this.services[slot] == null) {
                    this.sessionIds[slot] = -2;
                    this.sessionPackages[slot] = null;
                    this.lastError = IDGoErrors.GE_NO_SERVICE;
                    mLog.d("IDGo800_MdAPI", this.lastError + "-> -1");
                    return -1;
                }

                try {
                    // License and connection checks for the new slot; failure frees and releases
                    // it. An exception here is ignored and the handle returned.
                    if(!this.restoreSession(slot + 1)) {
                        this.sessionIds[slot] = -2;
                        this.sessionPackages[slot] = null;
                        this.releaseSlot(slot);
                        mLog.d("IDGo800_MdAPI", this.lastError + "-> -1");
                        return -1;
                    }
                } catch (Exception ex) {
                }

                mLog.d("IDGo800_MdAPI", "-> " + (slot + 1));
                return slot + 1;
            }
        }

        this.lastError = IDGoErrors.GE_NO_SESSION_AVAILABLE;
        mLog.d("IDGo800_MdAPI", this.lastError + "-> -1");
        return -1;
    }

    /**
     * Closes a session: releases its module when the session can be restored, then frees the slot
     * whether or not that worked. A handle outside 1..16 only sets GE_INVALID_SESSION_ID.
     */
    public void MD_Finalize(int sessionHandle) {
        this.lastError = 0;
        mLog.d("IDGo800_MdAPI", "MD_Finalize(" + sessionHandle + ")");
        if(sessionHandle > 0 && sessionHandle <= 16) {
            try {
                // Release runs only when restoreSession succeeds, which also makes this slot's
                // module current; a slot that fails the license or connection check is freed
                // without a release call.
                if(this.restoreSession(sessionHandle)) {
                    // A BLE session clears the BLE reader that ReaderDiscovery holds.
                    if(this.bleSessions[sessionHandle - 1]) {
                        ReaderDiscovery.bleReader = null;
                    }

                    this.service.release();
                }
            } catch (Exception ex) {
            }

            // The module and channel stay referenced in services and cardInfos until the slot is
            // claimed again; only the type, package and BLE flag are reset here.
            this.sessionIds[sessionHandle - 1] = -2;
            this.sessionPackages[sessionHandle - 1] = null;
            this.bleSessions[sessionHandle - 1] = false;
            // A session that held the transaction lock gives it up when it closes.
            if(this.transactionOwner == sessionHandle) {
                this.transactionOwner = 0;
            }

        } else {
            this.lastError = IDGoErrors.GE_INVALID_SESSION_ID;
        }
    }

    /**
     * Returns the cardType stored for the handle, or -2 for a free slot. A handle outside 1..16
     * returns -2 and sets 301. The session is not restored; a stored -1 is resolved from this
     * handle's own module.
     */
    public int MD_GetCardType(int sessionHandle) {
        mLog.d("IDGo800_MdAPI", "MD_GetCardType(" + sessionHandle + ")");
        int retValue = 0;
        this.lastError = 0;
        if(sessionHandle > 0 && sessionHandle <= 16) {
            // A free slot reads -2, the same value that an out-of-range handle returns; lastError
            // tells the two apart.
            retValue = this.sessionIds[sessionHandle - 1];
            if(retValue == -1) {
                // Same class mapping as restoreSession; a module of none of the four classes, or a
                // null module, leaves -1 as the result.
                CardModule sessionService = this.services[sessionHandle - 1];
                if(sessionService instanceof CardModuleSoftPKI) {
                    retValue = 0;
                } else if(sessionService instanceof BleCardModule) {
                    retValue = 1;
                } else if(sessionService instanceof NfcCardModule) {
                    retValue = 2;
                } else if(sessionService instanceof UsbCardModule) {
                    retValue = 3;
                }
            }

            mLog.d("IDGo800_MdAPI", "-> " + retValue);
            return retValue;
        } else {
            this.lastError = IDGoErrors.GE_INVALID_SESSION_ID;
            mLog.d("IDGo800_MdAPI", "-> -2");
            return -2;
        }
    }

    /**
     * Reports the code left by the most recent call on this instance and doesn't clear it.
     */
    public int MD_GetLastError() {
        mLog.d("IDGo800_MdAPI", "MD_GetLastError() returns: " + this.lastError);
        return this.lastError;
    }

    /**
     * Clears lastError and reports success without checking the handle, touching the card or
     * changing transactionOwner.
     */
    public boolean MD_BeginTransaction(int sessionHandle) {
        this.lastError = 0;
        mLog.d("IDGo800_MdAPI", "PKI_BeginTransaction(" + sessionHandle + ")");
        mLog.d("IDGo800_MdAPI", "-> true");
        return true;
    }

    /**
     * Like MD_BeginTransaction: no handle check, no lock change, and the result is true.
     */
    public boolean MD_EndTransaction(int sessionHandle) {
        this.lastError = 0;
        mLog.d("IDGo800_MdAPI", "MD_EndTransaction(" + sessionHandle + ")");
        mLog.d("IDGo800_MdAPI", "-> true");
        return true;
    }

    /**
     * Clears the card data cache and re-initialises the session's module with the application
     * context.
     */
    public void MD_FlushCardCache(int sessionHandle) {
        mLog.d("IDGo800_MdAPI", "MD_FlushCardCache(" + sessionHandle + ")");
        this.lastError = 0;

        // Pattern used by most entry points below: restoreSession selects the module and sets
        // lastError on failure, the lock check refuses when another handle owns the transaction,
        // and the catch clears the owner and maps the exception. The mapping compares text, and
        // Throwable.toString starts with the class name, so only a plain java.io.IOException (or a
        // class whose name has that prefix) gives 1; subclasses such as java.io.EOFException go to
        // CardModuleException.getErrorCode.
        try {
            if(!this.restoreSession(sessionHandle)) {
                return;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
            } else {
                // reset is called on the class, not on this slot's module, so it isn't scoped to
                // this handle.
                CardDataCache.reset();
                this.service.init(IDGoMain.getContext());
            }
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }
        }

    }

    /**
     * Returns the module's admin-personalized flag; false is also the failure value, so only
     * lastError tells a real false from an error.
     */
    public boolean MD_IsAdminPersonalized(int sessionHandle) {
        boolean retValue = false;
        mLog.d("IDGo800_MdAPI", "MD_IsAdminPersonalized(" + sessionHandle + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                mLog.d("IDGo800_MdAPI", "-> false");
                return false;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                mLog.d("IDGo800_MdAPI", "-> false");
                return false;
            }

            retValue = this.service.getAdminPersonalized();
            mLog.d("IDGo800_MdAPI", "-> " + retValue);
            return retValue;
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }

            mLog.d("IDGo800_MdAPI", "-> " + retValue);
            return false;
        }
    }

    /**
     * Returns the module's user-personalized flag; as with MD_IsAdminPersonalized, check lastError
     * to tell a real false from a failure.
     */
    public boolean MD_IsUserPersonalized(int sessionHandle) {
        boolean retValue = false;
        mLog.d("IDGo800_MdAPI", "MD_IsUserPersonalized(" + sessionHandle + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                mLog.d("IDGo800_MdAPI", "-> false");
                return false;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                mLog.d("IDGo800_MdAPI", "-> false");
                return false;
            }

            retValue = this.service.getUserPersonalized();
            mLog.d("IDGo800_MdAPI", "-> " + retValue);
            return retValue;
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }

            mLog.d("IDGo800_MdAPI", "-> " + retValue);
            return false;
        }
    }

    /**
     * Returns the module's challenge bytes, or null with lastError set after a restore, lock or
     * card failure.
     */
    public byte[] MD_GetChallenge(int sessionHandle) {
        byte[] retBuffer = null;
        mLog.d("IDGo800_MdAPI", "MD_GetChallenge(" + sessionHandle + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            retBuffer = this.service.getChallenge();
            mLog.d("IDGo800_MdAPI", "-> ...");
            mLog.s("IDGo800_MdAPI", "result = " + toHex(retBuffer));
            return retBuffer;
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }

            mLog.d("IDGo800_MdAPI", "-> null");
            return null;
        }
    }

    /**
     * With a response, the bytes go straight to the module; with null, UiLauncher authenticates
     * reference 2 for this app's package and its result code becomes lastError.
     */
    public void MD_ExternalAuthenticate(int sessionHandle, byte[] response) {
        mLog.d("IDGo800_MdAPI", "MD_ExternalAuthenticate(" + sessionHandle + ", response)");
        mLog.s("IDGo800_MdAPI", "response = " + toHex(response));
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                return;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
            } else if(response == null) {
                UiLauncher.requestAuthentication(this.service, (byte)2, IDGoMain.getContext().getPackageName());
                this.lastError = UIActivity.resultCode;
            } else {
                this.service.externalAuthenticate(response);
            }
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }
        }

    }

    /**
     * A null pin hands authentication to UiLauncher for the given reference, with the result in
     * lastError. Otherwise references up to 2 go to verifyPin and higher ones to authenticateEx
     * with algorithm 0.
     */
    public void MD_AuthenticatePin(int sessionHandle, byte pinReference, byte[] pin) {
        mLog.d("IDGo800_MdAPI", "MD_AuthenticatePin(" + sessionHandle + ", " + byteToHex(pinReference) + ", pin)");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                return;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
            } else if(pin == null) {
                UiLauncher.requestAuthentication(this.service, pinReference, IDGoMain.getContext().getPackageName());
                this.lastError = UIActivity.resultCode;
            } else if(pinReference <= 2) {
                this.service.verifyPin(pinReference, pin);
            } else {
                this.service.authenticateEx((byte)0, pinReference, pin);
            }
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }
        }

    }

    /**
     * Logs the given reference out of the module once the reference passes the check below.
     */
    public void MD_Deauthenticate(int sessionHandle, byte ref) {
        mLog.d("IDGo800_MdAPI", "MD_Deauthenticate(" + sessionHandle + ", " + byteToHex(ref) + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                return;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
            } else if(ref != 0 && ((ref & ~0x7f) != -128 || ref == -1)) {
                this.service.logOut(ref);
            } else {
                this.lastError = IDGoErrors.GE_BAD_ARGUMENT;
            }
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }
        }

    }

    /**
     * Changes a PIN for role 0 or 1; any other role gives GE_BAD_ARGUMENT without a call to the
     * module.
     */
    public void MD_ChangeReferenceData(int sessionHandle, byte roleId, byte pinReference, byte[] oldPin, byte[] newPin, int newPinLength) {
        mLog.d("IDGo800_MdAPI", "MD_ChangeReferenceData(" + sessionHandle + ", " + byteToHex(roleId) + ", " + byteToHex(pinReference) + ", authPin, newPin, " + newPinLength + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                return;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                return;
            }

            if(roleId == 0 || roleId == 1) {
                if(oldPin != null && newPin != null) {
                    // References up to 2 (signed, as in MD_AuthenticatePin) use
                    // changeReferenceData with all the arguments as given.
                    if(pinReference <= 2) {
                        this.service.changeReferenceData(roleId, pinReference, oldPin, newPin, newPinLength);
                        return;
                    }

                    // Higher references use changeAuthenticatorEx: role 0 passes algorithm 2 and
                    // pinReference as the old reference, while role 1 passes algorithm 1 and old
                    // reference 2. Example: role 1 with reference 5 calls changeAuthenticatorEx(1,
                    // 2, oldPin, 5, newPin, newPinLength).
                    this.service.changeAuthenticatorEx(roleId == 0 ? (byte)2 : (byte)1, roleId == 0 ? pinReference : (byte)2, oldPin, pinReference, newPin, newPinLength);
                    return;
                }

                // A null old or new PIN hands the change to UiLauncher with the same role mapping;
                // its result code becomes lastError.
                UiLauncher.requestAuthenticatorChange(this.service, roleId == 0 ? (byte)2 : (byte)1, roleId == 0 ? pinReference : (byte)2, pinReference, newPinLength, IDGoMain.getContext().getPackageName());
                this.lastError = UIActivity.resultCode;
            } else {
                this.lastError = IDGoErrors.GE_BAD_ARGUMENT;
            }
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }
        }

    }

    /**
     * Returns the module's count for the reference, or -1 after any failure; -1 is never passed on
     * from the module as a separate case here, so lastError marks the failure.
     */
    public int MD_GetTriesRemaining(int sessionHandle, byte reference) {
        int retValue = -1;
        mLog.d("IDGo800_MdAPI", "MD_GetTriesRemaining(" + sessionHandle + ", " + byteToHex(reference) + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                mLog.d("IDGo800_MdAPI", "-> " + retValue);
                return retValue;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                retValue = -1;
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                mLog.d("IDGo800_MdAPI", "-> " + retValue);
                return -1;
            }

            retValue = this.service.getTriesRemaining(reference);
            mLog.d("IDGo800_MdAPI", "-> " + retValue);
            return retValue;
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }

            mLog.d("IDGo800_MdAPI", "-> " + retValue);
            return -1;
        }
    }

    /**
     * Asks the module whether a reference is authenticated; returns false both for "no" and for
     * failures.
     */
    public boolean MD_IsAuthenticated(int sessionHandle, byte reference) {
        boolean retValue = false;
        mLog.d("IDGo800_MdAPI", "MD_IsAuthenticated(" + sessionHandle + ", " + byteToHex(reference) + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                mLog.d("IDGo800_MdAPI", "-> false");
                return false;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                mLog.d("IDGo800_MdAPI", "-> false");
                return false;
            }

            // The reference must be one single bit from 1 to 64; 0 and combinations such as 3 give
            // GE_BAD_ARGUMENT.
            if(reference != 1 && reference != 2 && reference != 4 && reference != 8 && reference != 16 && reference != 32 && reference != 64) {
                this.lastError = IDGoErrors.GE_BAD_ARGUMENT;
                return false;
            }

            retValue = this.service.isAuthenticated(reference);
            mLog.d("IDGo800_MdAPI", "-> " + retValue);
            return retValue;
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }

            mLog.d("IDGo800_MdAPI", "-> " + retValue);
            return false;
        }
    }

    /**
     * Creates a key container at containerIndex, or at the first free index when containerIndex is
     * -1, then records it in the cmap and card configuration, and returns the index used. Early
     * failures return 0, which is also a valid index, so lastError must be checked.
     */
    public byte MD_CreateContainer(int sessionHandle, byte containerIndex, boolean transportable, byte keySpec, int keySize, byte[] initialData) {
        byte foundIdx = containerIndex;
        int[] freeSpace = null;
        mLog.d("IDGo800_MdAPI", "MD_CreateContainer(" + sessionHandle + ", " + byteToHex(containerIndex) + ", " + transportable + ", " + byteToHex(keySpec) + ", " + keySize + ", keyValue)");
        mLog.s("IDGo800_MdAPI", "keyValue = " + toHex(initialData));
        this.lastError = 0;
        Context ctx = IDGoMain.getContext();
        // Checked before restoreSession, which would report the same 301 for a missing context.
        if (ctx == null) {
            this.lastError = 301;
            return 0;
        }

        try {
            if (!restoreSession(sessionHandle)) {
                new StringBuilder("Restore session failed with error=").append(lastError);
                return 0;
            }

            if (transactionOwner != 0 && transactionOwner != sessionHandle) {
                lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                new StringBuilder("Service is locked by transaction id=").append(transactionOwner);
                return 0;
            }

            // Reference 1 is authenticated first and its result stored in lastError; creation
            // proceeds regardless, so on success lastError holds the UI result code.
            UiLauncher.requestAuthentication(service, (byte)1, ctx.getPackageName());
            lastError = UIActivity.resultCode;
            // -1 asks for a free slot: indices from 0 are probed with getCAPIContainer. A
            // container that exists moves on to the next index, a CardModuleException with code 4
            // marks the index as free, and any other error is rethrown to the outer catch.
            // Example: containers 0 and 1 exist and index 2 throws code 4, so foundIdx is 2.
            if (containerIndex == -1) {
                // look for the first unused container slot
                foundIdx = 0;
                freeSpace = service.queryFreeSpace();

                // freeSpace[1] bounds the probe; when every index up to it answers, foundIdx ends
                // equal to freeSpace[1].
                while (foundIdx < freeSpace[1]) {
                    try {
                        service.getCAPIContainer(foundIdx);
                        ++foundIdx;
                    } catch (CardModuleException cme) {
                        if (cme.errorCode.code != 4) {
                            throw cme;
                        }

                        new StringBuilder("Index found ctrIdx=").append(foundIdx).append(" exception=").append(cme);
                        break;
                    }
                }
            }

            // After creation, the cmap entry is written with the key size and spec and delete flag
            // false, then the card configuration is patched with arguments 1 and 1.
            service.createCAPIContainer(foundIdx, transportable, keySpec, keySize, initialData);
            CardFileWriter.writeCmapEntry(service, null, foundIdx, keySize, keySpec, false);
            CardFileWriter.patchCardConfig(service, 1, 1);
        } catch (Exception ex) {
            transactionOwner = 0;
            if (ex.toString().startsWith("java.io.IOException")) {
                lastError = 1;
            } else {
                lastError = CardModuleException.getErrorCode(ex);
            }

            new StringBuilder("Last error=").append(lastError).append(" exception=").append(ex.toString());
        }

        return foundIdx;
    }

    /**
     * Deletes the container after authenticating reference 1, then removes its two certificate
     * files and its cmap entry and patches the card configuration with arguments 2 and 1.
     */
    public void MD_DeleteContainer(int sessionHandle, byte containerIndex) {
        mLog.d("IDGo800_MdAPI", "MD_DeleteContainer(" + sessionHandle + ", " + byteToHex(containerIndex) + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                return;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                return;
            }

            UiLauncher.requestAuthentication(this.service, (byte)1, IDGoMain.getContext().getPackageName());
            this.lastError = UIActivity.resultCode;
            this.service.deleteCAPIContainer(containerIndex);

            try {
                // Certificate files are named with two lowercase hex digits of the index: index 3
                // gives mscp\kxc03 and mscp\ksc03; a negative byte formats unsigned, so -1 gives
                // ff. A missing file is ignored.
                this.service.deleteFile("mscp\\kxc" + String.format("%02x", new Object[]{Byte.valueOf(containerIndex)}));
            } catch (Exception ex) {
            }

            try {
                this.service.deleteFile("mscp\\ksc" + String.format("%02x", new Object[]{Byte.valueOf(containerIndex)}));
            } catch (Exception ex) {
            }

            // The cmap entry is cleared with size 0, spec 0 and delete flag true.
            CardFileWriter.writeCmapEntry(this.service, null, containerIndex, 0, (byte)0, true);
            CardFileWriter.patchCardConfig(this.service, 2, 1);
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }
        }

    }

    /**
     * Returns the raw container record; MD_GetKeysAndCertificates walks the same bytes to find key
     * types and sizes.
     */
    public byte[] MD_GetContainer(int sessionHandle, byte containerIndex) {
        byte[] result = null;
        mLog.d("IDGo800_MdAPI", "MD_GetContainer(" + sessionHandle + ", " + byteToHex(containerIndex) + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            result = this.service.getCAPIContainer(containerIndex);
            mLog.d("IDGo800_MdAPI", "-> " + toHex(result));
            return result;
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }

            mLog.d("IDGo800_MdAPI", "-> null");
            return null;
        }
    }

    /**
     * Decrypts with the container's private key after the argument checks and the authentication
     * named by the container itself.
     */
    public byte[] MD_RsaDecrypt(int sessionHandle, byte containerIndex, byte keySpec, byte padding, byte hashAlgo, byte[] encryptedData) {
        byte[] retBuffer = null;
        mLog.d("IDGo800_MdAPI", "MD_RsaDecrypt(" + sessionHandle + ", " + byteToHex(containerIndex) + ", " + byteToHex(keySpec) + ", " + byteToHex(padding) + ", " + byteToHex(hashAlgo) + ", encryptedData)");
        mLog.s("IDGo800_MdAPI", "encryptedData = " + toHex(encryptedData));
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                mLog.d("IDGo800_MdAPI", "Failed to restore session.");
                return null;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                mLog.d("IDGo800_MdAPI", "Failed with invalid transaction.");
                return null;
            }

            // Only keySpec 1 is accepted here.
            if(keySpec != 1) {
                this.lastError = IDGoErrors.GE_BAD_ARGUMENT;
                mLog.d("IDGo800_MdAPI", "Failed with invalid keySpec=" + keySpec);
                return null;
            }

            // Padding 8 requires hashAlgo 4, 5, 6 or 7; any other padding requires hashAlgo 0.
            // Example: padding 8 with hashAlgo 0 is rejected, and so is padding 1 with hashAlgo 4.
            if(padding == 8) {
                if(hashAlgo != 4 && hashAlgo != 5 && hashAlgo != 6 && hashAlgo != 7) {
                    this.lastError = IDGoErrors.GE_BAD_ARGUMENT;
                    mLog.d("IDGo800_MdAPI", "Failed with invalid algo=" + hashAlgo + " padding=" + padding);
                    return null;
                }
            } else if(hashAlgo != 0) {
                this.lastError = IDGoErrors.GE_BAD_ARGUMENT;
                mLog.d("IDGo800_MdAPI", "Failed with invalid algo=" + hashAlgo + " padding=" + padding);
                return null;
            }

            // Container property tag 1 gives, in its first byte, the reference that UiLauncher
            // authenticates before the key is used; an empty property array throws and ends in the
            // catch.
            byte[] ctx = this.service.getContainerProperty(containerIndex, (byte)1, (byte)0);
            UiLauncher.requestAuthentication(this.service, ctx[0], IDGoMain.getContext().getPackageName());
            this.lastError = UIActivity.resultCode;
            // Decryption runs whatever the UI result was; on success lastError keeps that result.
            retBuffer = this.service.privateKeyDecrypt(containerIndex, keySpec, padding, hashAlgo, encryptedData);

            new StringBuilder("Decrypt response: ").append(toHex(retBuffer));
            return retBuffer;
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if (ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }

            new StringBuilder("Failed with error: ").append(ex.toString());
            return null;
        }
    }

    /**
     * Signs with the container key; unlike MD_RsaDecrypt, keySpec, padding and hashAlgo reach the
     * module unchecked.
     */
    public byte[] MD_SignData(int sessionHandle, byte containerIndex, byte keySpec, byte padding, byte hashAlgo, byte[] dataToSign) {
        byte[] retBuffer = null;
        mLog.d("IDGo800_MdAPI", "MD_RsaSignData(" + sessionHandle + ", " + byteToHex(containerIndex) + ", " + byteToHex(keySpec) + ", " + byteToHex(padding) + ", " + hashAlgo + ", dataToSign)");
        mLog.s("IDGo800_MdAPI", "datatoSign = " + toHex(dataToSign));
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            // Same authentication as MD_RsaDecrypt: the first byte of property tag 1 picks the
            // reference.
            byte[] ctx = this.service.getContainerProperty(containerIndex, (byte)1, (byte)0);
            UiLauncher.requestAuthentication(this.service, ctx[0], IDGoMain.getContext().getPackageName());
            this.lastError = UIActivity.resultCode;
            retBuffer = this.service.privateKeySign(containerIndex, keySpec, padding, hashAlgo, dataToSign);
            mLog.d("IDGo800_MdAPI", "-> ...");
            mLog.s("IDGo800_MdAPI", "result = " + toHex(retBuffer));
            return retBuffer;
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }

            mLog.d("IDGo800_MdAPI", "-> null");
            return null;
        }
    }

    /**
     * Passes dataQx and dataQy to the module's constructDHAgreement for the container, after the
     * same property lookup and UI authentication as the signing path.
     */
    public byte[] MD_ConstructDHAgreement(int sessionHandle, byte containerIndex, byte[] dataQx, byte[] dataQy) {
        byte[] retBuffer = null;
        mLog.d("IDGo800_MdAPI", "MD_ConstructDHAgreement(" + sessionHandle + ", " + byteToHex(containerIndex) + ", dataQx, dataQy)");
        mLog.s("IDGo800_MdAPI", "dataQx = " + toHex(dataQx));
        mLog.s("IDGo800_MdAPI", "dataQy = " + toHex(dataQy));
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            byte[] ctx = this.service.getContainerProperty(containerIndex, (byte)1, (byte)0);
            UiLauncher.requestAuthentication(this.service, ctx[0], IDGoMain.getContext().getPackageName());
            this.lastError = UIActivity.resultCode;
            retBuffer = this.service.constructDHAgreement(containerIndex, dataQx, dataQy);
            mLog.d("IDGo800_MdAPI", "-> ...");
            mLog.s("IDGo800_MdAPI", "result = " + toHex(retBuffer));
            return retBuffer;
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }

            mLog.d("IDGo800_MdAPI", "-> null");
            return null;
        }
    }

    /**
     * Returns the module's capability bytes unchanged, or null on failure.
     */
    public byte[] MD_QueryCapabilities(int sessionHandle) {
        byte[] retBuffer = null;
        mLog.d("IDGo800_MdAPI", "MD_QueryCapabilities(" + sessionHandle + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            retBuffer = this.service.queryCapabilities();
            mLog.d("IDGo800_MdAPI", "-> " + toHex(retBuffer));
            return retBuffer;
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }

            mLog.d("IDGo800_MdAPI", "-> null");
            return null;
        }
    }

    /**
     * Returns the module's array; index 1 is the container count that MD_CreateContainer and
     * MD_GetKeysAndCertificates use as their loop bound.
     */
    public int[] MD_QueryFreeSpace(int sessionHandle) {
        int[] retBuffer = null;
        mLog.d("IDGo800_MdAPI", "MD_QueryFreeSpace(" + sessionHandle + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            retBuffer = this.service.queryFreeSpace();
            mLog.d("IDGo800_MdAPI", "-> " + intArrayToString(retBuffer));
            return retBuffer;
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }

            mLog.d("IDGo800_MdAPI", "-> null");
            return null;
        }
    }

    /**
     * Returns the module's key-size array unchanged, or null on failure.
     */
    public int[] MD_QueryKeySizes(int sessionHandle) {
        int[] retBuffer = null;
        mLog.d("IDGo800_MdAPI", "MD_QueryKeySizes(" + sessionHandle + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            retBuffer = this.service.queryKeySizes();
            mLog.d("IDGo800_MdAPI", "-> " + intArrayToString(retBuffer));
            return retBuffer;
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }

            mLog.d("IDGo800_MdAPI", "-> null");
            return null;
        }
    }

    /**
     * Same as MD_QueryKeySizes but for the given algorithm byte, which is passed on unchecked.
     */
    public int[] MD_QueryKeySizesEx(int sessionHandle, byte algorithm) {
        int[] retBuffer = null;
        mLog.d("IDGo800_MdAPI", "MD_QueryKeySizesEx(" + sessionHandle + "," + byteToHex(algorithm) + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            retBuffer = this.service.queryKeySizesEx(algorithm);
            mLog.d("IDGo800_MdAPI", "-> " + intArrayToString(retBuffer));
            return retBuffer;
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }

            mLog.d("IDGo800_MdAPI", "-> null");
            return null;
        }
    }

    /**
     * Returns the module's serial number bytes, or null on failure.
     */
    public byte[] MD_GetSerialNumber(int sessionHandle) {
        byte[] retBuffer = null;
        mLog.d("IDGo800_MdAPI", "MD_GetSerialNumber(" + sessionHandle + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            retBuffer = this.service.getSerialNumber();
            mLog.d("IDGo800_MdAPI", "-> " + toHex(retBuffer));
            return retBuffer;
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }

            mLog.d("IDGo800_MdAPI", "-> null");
            return null;
        }
    }

    /**
     * Returns the module's version string, or null on failure.
     */
    public String MD_GetVersion(int sessionHandle) {
        String retBuffer = null;
        mLog.d("IDGo800_MdAPI", "MD_GetVersion(" + sessionHandle + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            retBuffer = this.service.getVersion();
            mLog.d("IDGo800_MdAPI", "-> " + retBuffer);
            return retBuffer;
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }

            mLog.d("IDGo800_MdAPI", "-> null");
            return null;
        }
    }

    /**
     * Reports the module's ECC flag; false doubles as the failure value, so check lastError.
     */
    public boolean MD_IsECC(int sessionHandle) {
        boolean isEccSupported = false;
        mLog.d("IDGo800_MdAPI", "MD_IsECC(" + sessionHandle + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                mLog.d("IDGo800_MdAPI", "-> false");
                return false;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                mLog.d("IDGo800_MdAPI", "-> false");
                return false;
            }

            isEccSupported = this.service.isECC();
            mLog.d("IDGo800_MdAPI", "-> " + isEccSupported);
            return isEccSupported;
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }

            mLog.d("IDGo800_MdAPI", "-> false");
            return false;
        }
    }

    /**
     * Name and ACL are checked before any authentication, so a bad argument returns without a UI
     * prompt.
     */
    public void MD_CreateDirectory(int sessionHandle, String name, byte[] acl) {
        mLog.d("IDGo800_MdAPI", "MD_CreateDirectory(" + sessionHandle + ", " + name + ", " + toHex(acl) + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                return;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                return;
            }

            // normalizePath runs before the check, so forward slashes count as separators.
            // Example: "mscp/Longname9" becomes "mscp\longname9", whose last part has 9 characters
            // and is rejected.
            this.lastError = this.checkFileName(normalizePath(name));
            if(this.lastError != 0) {
                return;
            }

            this.lastError = checkHeader(acl);
            if(this.lastError != 0) {
                return;
            }

            UiLauncher.requestAuthentication(this.service, (byte)1, IDGoMain.getContext().getPackageName());
            this.lastError = UIActivity.resultCode;
            // The name is normalised again for the module call, so the module receives the same
            // form that was checked.
            this.service.createDirectory(normalizePath(name), acl);
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }
        }

    }

    /**
     * Unlike the create calls, the name isn't checked here, only normalised, before reference 1 is
     * authenticated.
     */
    public void MD_DeleteDirectory(int sessionHandle, String name) {
        mLog.d("IDGo800_MdAPI", "MD_DeleteDirectory(" + sessionHandle + ", " + name + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                return;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                return;
            }

            UiLauncher.requestAuthentication(this.service, (byte)1, IDGoMain.getContext().getPackageName());
            this.lastError = UIActivity.resultCode;
            this.service.deleteDirectory(normalizePath(name));
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }
        }

    }

    /**
     * Creates a file of the given size after the same name and ACL checks as MD_CreateDirectory
     * and authentication of reference 1.
     */
    public void MD_CreateFile(int sessionHandle, String name, byte[] acl, int size) {
        mLog.d("IDGo800_MdAPI", "MD_CreateFile(" + sessionHandle + ", " + name + ", " + toHex(acl) + ", " + size + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                return;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                return;
            }

            this.lastError = this.checkFileName(normalizePath(name));
            if(this.lastError != 0) {
                return;
            }

            this.lastError = checkHeader(acl);
            if(this.lastError != 0) {
                return;
            }

            UiLauncher.requestAuthentication(this.service, (byte)1, IDGoMain.getContext().getPackageName());
            this.lastError = UIActivity.resultCode;
            this.service.createFile(normalizePath(name), acl, size);
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }
        }

    }

    /**
     * Like MD_CreateFile, but the module gets the data bytes instead of a size.
     */
    public void MD_CreateFileEx(int sessionHandle, String name, byte[] acl, byte[] data) {
        mLog.d("IDGo800_MdAPI", "MD_CreateFileEx(" + sessionHandle + ", " + name + ", " + toHex(acl) + ", data)");
        mLog.s("IDGo800_MdAPI", "data = " + toHex(data));
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                return;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                return;
            }

            this.lastError = this.checkFileName(normalizePath(name));
            if(this.lastError != 0) {
                return;
            }

            this.lastError = checkHeader(acl);
            if(this.lastError != 0) {
                return;
            }

            UiLauncher.requestAuthentication(this.service, (byte)1, IDGoMain.getContext().getPackageName());
            this.lastError = UIActivity.resultCode;
            this.service.createFileEx(normalizePath(name), acl, data);
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }
        }

    }

    /**
     * Deletes the normalised name after authenticating reference 1; the name isn't checked here.
     */
    public void MD_DeleteFile(int sessionHandle, String name) {
        mLog.d("IDGo800_MdAPI", "MD_DeleteFile(" + sessionHandle + ", " + name + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                return;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                return;
            }

            UiLauncher.requestAuthentication(this.service, (byte)1, IDGoMain.getContext().getPackageName());
            this.lastError = UIActivity.resultCode;
            this.service.deleteFile(normalizePath(name));
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }
        }

    }

    /**
     * Authenticates reference 1, then writes data to the normalised name; the name isn't checked
     * here.
     */
    public void MD_WriteFile(int sessionHandle, String name, byte[] data) {
        mLog.d("IDGo800_MdAPI", "MD_WriteFile(" + sessionHandle + ", " + name + ", data)");
        mLog.s("IDGo800_MdAPI", "data = " + toHex(data));
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                return;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                return;
            }

            UiLauncher.requestAuthentication(this.service, (byte)1, IDGoMain.getContext().getPackageName());
            this.lastError = UIActivity.resultCode;
            this.service.writeFile(normalizePath(name), data);
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }
        }

    }

    /**
     * Reads without any UI authentication; size is passed to the module as given, and
     * MD_GetKeysAndCertificates calls readFile with 0.
     */
    public byte[] MD_ReadFile(int sessionHandle, String name, int size) {
        byte[] retData = null;
        mLog.d("IDGo800_MdAPI", "MD_ReadFile(" + sessionHandle + ", " + name + ", " + size + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            retData = this.service.readFile(normalizePath(name), size);
            mLog.d("IDGo800_MdAPI", "-> ...");
            mLog.s("IDGo800_MdAPI", "result = " + toHex(retData));
            return retData;
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }

            mLog.d("IDGo800_MdAPI", "-> null");
            return null;
        }
    }

    /**
     * Lists names under the given path, or null on failure.
     */
    public String[] MD_GetFiles(int sessionHandle, String name) {
        String[] retStrings = null;
        mLog.d("IDGo800_MdAPI", "MD_GetFiles(" + sessionHandle + ", " + name + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            // A null name skips checkFileName and reaches the module as null; any other name is
            // normalised and checked first.
            if(name == null) {
                retStrings = this.service.getFiles(normalizePath(name));
            } else {
                this.lastError = this.checkFileName(normalizePath(name));
                if(this.lastError != 0) {
                    mLog.d("IDGo800_MdAPI", "-> null");
                    return null;
                }

                retStrings = this.service.getFiles(normalizePath(name));
            }

            mLog.d("IDGo800_MdAPI", "-> " + joinStrings(retStrings));
            return retStrings;
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }

            mLog.d("IDGo800_MdAPI", "-> null");
            return null;
        }
    }

    /**
     * Returns the module's property bytes for the normalised name; the name isn't checked here.
     */
    public byte[] MD_GetFileProperties(int sessionHandle, String name) {
        byte[] retBuffer = null;
        mLog.d("IDGo800_MdAPI", "MD_GetFileProperties(" + sessionHandle + ", " + name + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            retBuffer = this.service.getFileProperties(normalizePath(name));
            mLog.d("IDGo800_MdAPI", "-> " + toHex(retBuffer));
            return retBuffer;
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }

            mLog.d("IDGo800_MdAPI", "-> null");
            return null;
        }
    }

    /**
     * Returns a challenge for the given algorithm, or null on failure.
     */
    public byte[] MD_GetChallengeEx(int sessionHandle, byte algorithm) {
        byte[] retBuffer = null;
        mLog.d("IDGo800_MdAPI", "MD_GetChallengeEx(" + sessionHandle + ", " + byteToHex(algorithm) + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            // Only algorithm 2 is accepted; other values give GE_BAD_ARGUMENT without the result
            // log.
            if(algorithm != 2) {
                this.lastError = IDGoErrors.GE_BAD_ARGUMENT;
                return null;
            }

            retBuffer = this.service.getChallengeEx(algorithm);
            mLog.d("IDGo800_MdAPI", "-> ...");
            mLog.s("IDGo800_MdAPI", "result = " + toHex(retBuffer));
            return retBuffer;
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if (ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }

            mLog.d("IDGo800_MdAPI", "-> null");
            return null;
        }
    }

    /**
     * Only algorithm 0 is supported. With a response the module's result is returned; with null,
     * UiLauncher authenticates the reference and the method returns null, with the UI result in
     * lastError.
     */
    public byte[] MD_AuthenticateEx(int sessionHandle, byte algorithm, byte reference, byte[] response) {
        byte[] retBuffer = null;
        mLog.d("IDGo800_MdAPI", "MD_AuthenticateEx(" + sessionHandle + ", " + byteToHex(algorithm) + ", " + byteToHex(reference) + ", pin)");
        this.lastError = 0;

        try {
            if (!this.restoreSession(sessionHandle)) {
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            // Same lock rule as elsewhere, written as the allowed case.
            if (this.transactionOwner == 0 || this.transactionOwner == sessionHandle) {
                if (algorithm != 0) {
                    this.lastError = IDGoErrors.GE_NOT_SUPPORTED;
                    mLog.d("IDGo800_MdAPI", "-> null");
                    return null;
                } else if (response != null) {
                    retBuffer = this.service.authenticateEx(algorithm, reference, response);
                    mLog.d("IDGo800_MdAPI", "-> ...");
                    mLog.s("IDGo800_MdAPI", "result = " + toHex(retBuffer));
                    return retBuffer;
                } else {
                    UiLauncher.requestAuthentication(this.service, reference, IDGoMain.getContext().getPackageName());
                    this.lastError = UIActivity.resultCode;
                }
            } else {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if (ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }
        }

        // Reached after the UI path or after an exception.
        mLog.d("IDGo800_MdAPI", "-> null");
        return null;
    }

    /**
     * Same reference filter as MD_Deauthenticate: 1..127 or -1 reach the module, anything else
     * gives GE_BAD_ARGUMENT.
     */
    public void MD_DeauthenticateEx(int sessionHandle, byte oldReference) {
        mLog.d("IDGo800_MdAPI", "MD_DeauthenticateEx(" + sessionHandle + ", " + byteToHex(oldReference) + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                return;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
            } else if(oldReference != 0 && ((oldReference & ~0x7f) != -128 || oldReference == -1)) {
                this.service.deauthenticateEx(oldReference);
            } else {
                this.lastError = IDGoErrors.GE_BAD_ARGUMENT;
            }
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }
        }

    }

    /**
     * With both responses the module changes the authenticator directly; if either is null,
     * UiLauncher handles the change with old reference 0 and the given new reference, whatever
     * oldReference was passed.
     */
    public void MD_ChangeAuthenticatorEx(int sessionHandle, byte algorithm, byte oldReference, byte[] oldResponse, byte newReference, byte[] newResponse, int triesRemaining) {
        mLog.d("IDGo800_MdAPI", "MD_ChangeAuthenticatorEx(" + sessionHandle + ", " + byteToHex(algorithm) + ", " + byteToHex(oldReference) + ", authPin, " + byteToHex(newReference) + ", newPin, " + triesRemaining + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                return;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                return;
            }

            if(oldResponse != null && newResponse != null) {
                this.service.changeAuthenticatorEx(algorithm, oldReference, oldResponse, newReference, newResponse, triesRemaining);
            } else {
                UiLauncher.requestAuthenticatorChange(this.service, algorithm, (byte)0, newReference, triesRemaining, IDGoMain.getContext().getPackageName());
                this.lastError = UIActivity.resultCode;
            }
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }
        }

    }

    /**
     * Passes the container index, tag and extra byte to the module unchecked and returns its
     * bytes.
     */
    public byte[] MD_GetContainerProperty(int sessionHandle, byte containerIndex, byte dataTag, byte extraData) {
        byte[] retBuffer = null;
        mLog.d("IDGo800_MdAPI", "MD_GetContainerProperty(" + sessionHandle + ", " + byteToHex(containerIndex) + ", " + byteToHex(dataTag) + ", " + byteToHex(extraData) + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            retBuffer = this.service.getContainerProperty(containerIndex, dataTag, extraData);
            mLog.d("IDGo800_MdAPI", "-> " + toHex(retBuffer));
            return retBuffer;
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }

            mLog.d("IDGo800_MdAPI", "-> null");
            return null;
        }
    }

    /**
     * Authenticates reference 2 before the module writes the container property.
     */
    public void MD_SetContainerProperty(int sessionHandle, byte containerIndex, byte dataTag, byte[] data, byte extraData) {
        mLog.d("IDGo800_MdAPI", "MD_SetContainerProperty(" + sessionHandle + ", " + byteToHex(containerIndex) + ", " + byteToHex(dataTag) + ", " + toHex(data) + ", " + byteToHex(extraData) + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                return;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                return;
            }

            UiLauncher.requestAuthentication(this.service, (byte)2, IDGoMain.getContext().getPackageName());
            this.lastError = UIActivity.resultCode;
            this.service.setContainerProperty(containerIndex, dataTag, data, extraData);
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }
        }

    }

    /**
     * Returns a card property from the module after the tag-specific check below.
     */
    public byte[] MD_GetCardProperty(int sessionHandle, byte dataTag, byte extraData) {
        byte[] retBuffer = null;
        mLog.d("IDGo800_MdAPI", "MD_GetCardProperty(" + sessionHandle + ", " + byteToHex(dataTag) + ", " + byteToHex(extraData) + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            // For tags 7, 0x87, 0x80, 10, 0xFA and 0xFB (written as signed bytes) extraData must
            // be one single bit from 1 to 64; other tags pass extraData unchecked. Example: tag 7
            // with extraData 3 is rejected.
            if((dataTag == 7 || dataTag == -121 || dataTag == -128 || dataTag == 10 || dataTag == -6 || dataTag == -5) && extraData != 1 && extraData != 2 && extraData != 4 && extraData != 8 && extraData != 16 && extraData != 32 && extraData != 64) {
                this.lastError = IDGoErrors.GE_BAD_ARGUMENT;
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            retBuffer = this.service.getCardProperty(dataTag, extraData);
            mLog.d("IDGo800_MdAPI", "-> " + toHex(retBuffer));
            return retBuffer;
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }

            mLog.d("IDGo800_MdAPI", "-> null");
            return null;
        }
    }

    public void MD_SetCardProperty(int sessionHandle, byte dataTag, byte[] data, byte extraData) {
        mLog.d("IDGo800_MdAPI", "MD_SetCardProperty(" + sessionHandle + ", " + byteToHex(dataTag) + ", " + toHex(data) + ", " + byteToHex(extraData) + ")");
        this.lastError = 0;

        try {
            if(!this.restoreSession(sessionHandle)) {
                return;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                return;
            }

            // Same rule as MD_GetCardProperty, except that tag 0x81 (-127) takes the place of tag
            // 10.
            if((dataTag == 7 || dataTag == -121 || dataTag == -128 || dataTag == -127 || dataTag == -6 || dataTag == -5) && extraData != 1 && extraData != 2 && extraData != 4 && extraData != 8 && extraData != 16 && extraData != 32 && extraData != 64) {
                this.lastError = IDGoErrors.GE_BAD_ARGUMENT;
                return;
            }

            // Reference 2 is authenticated only after the argument check has passed.
            UiLauncher.requestAuthentication(this.service, (byte)2, IDGoMain.getContext().getPackageName());
            this.lastError = UIActivity.resultCode;
            this.service.setCardProperty(dataTag, data, extraData);
        } catch (Exception ex) {
            this.transactionOwner = 0;
            if(ex.toString().startsWith("java.io.IOException")) {
                this.lastError = 1;
            } else {
                this.lastError = CardModuleException.getErrorCode(ex);
            }
        }

    }

    /**
     * Builds a list of every key found in the containers. Output: 0, 1 and a key count, then for
     * each key tag 1 with a 2-byte certificate length and the certificate, tag 2 (length 1,
     * container index), tag 3 (length 1, key type) and tag 4 (length 2, bit size).
     */
    public byte[] MD_GetKeysAndCertificates(int sessionHandle) {
        int[] freeSpace = new int[]{0, 0, 0};
        byte[][] certificates = null;
        byte[] keyIds = null;
        int[] keyBits = null;
        byte[] keyTypes = null;
        int bpos = 0;
        int nrMscpKeys = 0;
        mLog.d("IDGo800_MdAPI", "MD_GetKeysAndCertificates(" + sessionHandle + ")");

        try {
            if (!this.restoreSession(sessionHandle)) {
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            // Failures here are swallowed: freeSpace keeps {0,0,0}, no container is scanned and
            // the result is {0,1,0}. Only a restore or lock failure returns null.
            freeSpace = this.service.queryFreeSpace();
        } catch (Exception ex) {
        }

        // Each container can give a signature key and an exchange key, so the arrays hold twice
        // the container count. bpos starts at 3 for the header and adds up the exact output size.
        certificates = new byte[freeSpace[1] * 2][];
        keyIds = new byte[freeSpace[1] * 2];
        keyBits = new int[freeSpace[1] * 2];
        keyTypes = new byte[freeSpace[1] * 2];
        bpos = 3;

        // Any exception while reading or walking a container skips the rest of that container.
        for(byte i = 0; i < freeSpace[1]; ++i) {
            try {
                byte[] container = this.service.getCAPIContainer(i);
                int lnpos = 0;
                int sigKeyLength = 0;
                int xchKeyLength = 0;
                byte sigKeyType = 0;
                byte xchKeyType = 0;
                byte kt = 0;

                // Walks the container as tag-length records. Tag 3 is 3 bytes long with a key type
                // at offset 2; types 2..5 are signature types and 1, 6, 7 and 8 exchange types. kt
                // keeps the last type seen and decides which length the following records set.
                while(lnpos < container.length) {
                    if(container[lnpos] == 3) {
                        kt = container[lnpos + 2];
                        lnpos += 3;
                        if(kt == 2 || kt == 3 || kt == 4 || kt == 5) {
                            sigKeyType = kt;
                        } else if(kt == 1 || kt == 6 || kt == 7 || kt == 8) {
                            xchKeyType = kt;
                        }
                    } else if(container[lnpos] == 1) {
                        // Tag 1 is skipped using its unsigned length byte plus 2 header bytes.
                        lnpos += ByteUtils.toUnsigned(container[lnpos + 1]) + 2;
                    } else if(container[lnpos] == 2) {
                        if(kt == 2) {
                            // Tag 2's length byte counts 16-byte units: 0x08 << 4 is 128 bytes,
                            // skipped with 2 header bytes and later reported as 1024 bits. It goes
                            // to the signature key only when kt is 2.
                            sigKeyLength = container[lnpos + 1] << 4;
                            lnpos += sigKeyLength + 2;
                        } else {
                            xchKeyLength = container[lnpos + 1] << 4;
                            lnpos += xchKeyLength + 2;
                        }
                    } else {
                        // Tags 4 and 5 carry a plain unsigned length byte, and any other tag ends
                        // the walk. Here the split is kt <= 5 for the signature key, otherwise the
                        // exchange key.
                        if(container[lnpos] != 4 && container[lnpos] != 5) {
                            break;
                        }

                        if(kt <= 5) {
                            sigKeyLength = ByteUtils.toUnsigned(container[lnpos + 1]);
                            lnpos += sigKeyLength + 2;
                        } else {
                            xchKeyLength = ByteUtils.toUnsigned(container[lnpos + 1]);
                            lnpos += xchKeyLength + 2;
                        }
                    }
                }

                if(sigKeyType != 0) {
                    // Signature key: the length in bytes times 8 gives the bit size.
                    keyIds[nrMscpKeys] = i;
                    keyTypes[nrMscpKeys] = sigKeyType;
                    keyBits[nrMscpKeys] = sigKeyLength * 8;

                    try {
                        // The signature certificate is read from mscp\ksc plus the two-hex-digit
                        // index and inflated; its size plus 13 is added to bpos. The 13 are tag 1
                        // with its 2-byte length (3), tag 2 (3), tag 3 (3) and tag 4 with 2 bytes
                        // (4).
                        byte[] cert = ByteUtils.inflate(this.service.readFile("mscp\\ksc" + String.format("%02x", new Object[]{Byte.valueOf(i)}), 0));
                        certificates[nrMscpKeys] = new byte[cert.length];
                        ByteUtils.copy(cert, 0, certificates[nrMscpKeys], 0, cert.length);
                        bpos += cert.length + 3 + 3 + 3 + 4;
                    } catch (Exception ex) {
                        // Without a readable certificate the entry still costs 13 bytes and is
                        // written with certificate length 0.
                        certificates[nrMscpKeys] = null;
                        bpos += 13;
                    }

                    ++nrMscpKeys;
                }

                if(xchKeyType != 0) {
                    keyIds[nrMscpKeys] = i;
                    keyTypes[nrMscpKeys] = xchKeyType;
                    keyBits[nrMscpKeys] = xchKeyLength * 8;

                    try {
                        // The exchange certificate comes from mscp\kxc plus the index and is sized
                        // the same way.
                        byte[] cert = ByteUtils.inflate(this.service.readFile("mscp\\kxc" + String.format("%02x", new Object[]{Byte.valueOf(i)}), 0));
                        certificates[nrMscpKeys] = new byte[cert.length];
                        ByteUtils.copy(cert, 0, certificates[nrMscpKeys], 0, cert.length);
                        bpos += cert.length + 3 + 3 + 3 + 4;
                    } catch (Exception ex) {
                        certificates[nrMscpKeys] = null;
                        bpos += 13;
                    }

                    ++nrMscpKeys;
                }
            } catch (Exception ex) {
            }
        }

        // Example: one signature key with a 500-byte certificate gives bpos 3 + 500 + 13 = 516,
        // and the loop below writes 3 header bytes plus 3 + 500 + 3 + 3 + 4, also 516.
        if(nrMscpKeys != 0) {
            byte[] result = new byte[bpos];
            result[0] = 0;
            result[1] = 1;
            // The key count is stored in one byte.
            result[2] = (byte)nrMscpKeys;
            int pos = 3;

            for(int k = 0; k < nrMscpKeys; ++k) {
                result[pos++] = 1;
                if(certificates[k] != null) {
                    // Certificate lengths and bit sizes are written as 2 bytes each through
                    // ByteUtils.shortToBytes.
                    ByteUtils.copy(ByteUtils.shortToBytes(certificates[k].length), 0, result, pos, 2);
                } else {
                    ByteUtils.copy(ByteUtils.shortToBytes(0), 0, result, pos, 2);
                }

                pos += 2;
                if(certificates[k] != null) {
                    ByteUtils.copy(certificates[k], 0, result, pos, certificates[k].length);
                    pos += certificates[k].length;
                }

                result[pos++] = 2;
                result[pos++] = 1;
                result[pos++] = keyIds[k];
                result[pos++] = 3;
                result[pos++] = 1;
                result[pos++] = keyTypes[k];
                result[pos++] = 4;
                result[pos++] = 2;
                ByteUtils.copy(ByteUtils.shortToBytes(keyBits[k]), 0, result, pos, 2);
                pos += 2;
            }

            mLog.d("IDGo800_MdAPI", "-> " + toHex(result));
            return result;
        } else {
            // No keys found: the header with a count of 0.
            byte[] empty = new byte[]{0, 1, 0};
            mLog.d("IDGo800_MdAPI", "-> " + toHex(empty));
            return empty;
        }
    }

    /**
     * Same scan and layout as MD_GetKeysAndCertificates, plus a tag 5 name for each key, taken
     * from mscp\cmapfile and suffixed with " - SignOnly" or " - Exchange".
     */
    public byte[] MD_GetKeysAndCertificatesEx(int sessionHandle) {
        int[] freeSpace = new int[]{0, 0, 0};
        byte[][] certificates = null;
        byte[] keyIds = null;
        int[] keyBits = null;
        byte[] keyTypes = null;
        String[] keyNames = null;
        byte[] nameFile = null;
        int bpos = 0;
        int nrMscpKeys = 0;
        mLog.d("IDGo800_MdAPI", "MD_GetKeysAndCertificatesEx(" + sessionHandle + ")");

        try {
            if(!this.restoreSession(sessionHandle)) {
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            if(this.transactionOwner != 0 && this.transactionOwner != sessionHandle) {
                this.lastError = IDGoErrors.GE_TRANSACTION_LOCKED;
                mLog.d("IDGo800_MdAPI", "-> null");
                return null;
            }

            freeSpace = this.service.queryFreeSpace();
        } catch (Exception ex) {
        }

        try {
            // A failed read leaves nameFile null; when a name lookup below then throws, that key
            // is written without tag 5.
            nameFile = this.service.readFile("mscp\\cmapfile", 0);
        } catch (Exception ex) {
        }

        certificates = new byte[freeSpace[1] * 2][];
        keyIds = new byte[freeSpace[1] * 2];
        keyBits = new int[freeSpace[1] * 2];
        keyTypes = new byte[freeSpace[1] * 2];
        keyNames = new String[freeSpace[1] * 2];
        bpos = 3;

        // The container walk and certificate handling match MD_GetKeysAndCertificates step for
        // step.
        for(byte i = 0; i < freeSpace[1]; ++i) {
            try {
                byte[] container = this.service.getCAPIContainer(i);
                int lnpos = 0;
                int sigKeyLength = 0;
                int xchKeyLength = 0;
                byte sigKeyType = 0;
                byte xchKeyType = 0;
                byte kt = 0;

                while(lnpos < container.length) {
                    if(container[lnpos] == 3) {
                        kt = container[lnpos + 2];
                        lnpos += 3;
                        if(kt == 2 || kt == 3 || kt == 4 || kt == 5) {
                            sigKeyType = kt;
                        } else if(kt == 1 || kt == 6 || kt == 7 || kt == 8) {
                            xchKeyType = kt;
                        }
                    } else if(container[lnpos] == 1) {
                        lnpos += ByteUtils.toUnsigned(container[lnpos + 1]) + 2;
                    } else if(container[lnpos] == 2) {
                        if(kt == 2) {
                            sigKeyLength = container[lnpos + 1] << 4;
                            lnpos += sigKeyLength + 2;
                        } else {
                            xchKeyLength = container[lnpos + 1] << 4;
                            lnpos += xchKeyLength + 2;
                        }
                    } else {
                        if(container[lnpos] != 4 && container[lnpos] != 5) {
                            break;
                        }

                        if(kt <= 5) {
                            sigKeyLength = ByteUtils.toUnsigned(container[lnpos + 1]);
                            lnpos += sigKeyLength + 2;
                        } else {
                            xchKeyLength = ByteUtils.toUnsigned(container[lnpos + 1]);
                            lnpos += xchKeyLength + 2;
                        }
                    }
                }

                if(sigKeyType != 0) {
                    keyIds[nrMscpKeys] = i;
                    keyTypes[nrMscpKeys] = sigKeyType;
                    keyBits[nrMscpKeys] = sigKeyLength * 8;

                    try {
                        byte[] cert = ByteUtils.inflate(this.service.readFile("mscp\\ksc" + String.format("%02x", new Object[]{Byte.valueOf(i)}), 0));
                        certificates[nrMscpKeys] = new byte[cert.length];
                        ByteUtils.copy(cert, 0, certificates[nrMscpKeys], 0, cert.length);
                        bpos += cert.length + 3 + 3 + 3 + 4;
                    } catch (Exception ex) {
                        certificates[nrMscpKeys] = null;
                        bpos += 13;
                    }

                    try {
                        // each cmapfile record is 86 bytes long
                        keyNames[nrMscpKeys] = SystemUtils.readAlternatingString(nameFile, i * 86) + " - SignOnly";
                        // A name adds its length plus 2 bytes (tag 5 and a length byte) to bpos;
                        // when the lookup throws, bpos is unchanged. Example: container 1's record
                        // starts at byte 86.
                        bpos += keyNames[nrMscpKeys].length() + 2;
                    } catch (Exception ex) {
                        keyNames[nrMscpKeys] = null;
                    }

                    ++nrMscpKeys;
                }

                if(xchKeyType != 0) {
                    keyIds[nrMscpKeys] = i;
                    keyTypes[nrMscpKeys] = xchKeyType;
                    keyBits[nrMscpKeys] = xchKeyLength * 8;

                    try {
                        byte[] cert = ByteUtils.inflate(this.service.readFile("mscp\\kxc" + String.format("%02x", new Object[]{Byte.valueOf(i)}), 0));
                        certificates[nrMscpKeys] = new byte[cert.length];
                        ByteUtils.copy(cert, 0, certificates[nrMscpKeys], 0, cert.length);
                        bpos += cert.length + 3 + 3 + 3 + 4;
                    } catch (Exception ex) {
                        certificates[nrMscpKeys] = null;
                        bpos += 13;
                    }

                    try {
                        // The exchange name comes from the same record, so both keys of one
                        // container share the base name and differ only in the suffix.
                        keyNames[nrMscpKeys] = SystemUtils.readAlternatingString(nameFile, i * 86) + " - Exchange";
                        bpos += keyNames[nrMscpKeys].length() + 2;
                    } catch (Exception ex) {
                        keyNames[nrMscpKeys] = null;
                    }

                    ++nrMscpKeys;
                }
            } catch (Exception ex) {
            }
        }

        byte[] result;
        int pos;
        if(nrMscpKeys != 0) {
            result = new byte[bpos];
            result[0] = 0;
            result[1] = 1;
            result[2] = (byte)nrMscpKeys;
            pos = 3;

            for(int k = 0; k < nrMscpKeys; ++k) {
                result[pos++] = 1;
                if(certificates[k] != null) {
                    ByteUtils.copy(ByteUtils.shortToBytes(certificates[k].length), 0, result, pos, 2);
                } else {
                    ByteUtils.copy(ByteUtils.shortToBytes(0), 0, result, pos, 2);
                }

                pos += 2;
                if(certificates[k] != null) {
                    ByteUtils.copy(certificates[k], 0, result, pos, certificates[k].length);
                    pos += certificates[k].length;
                }

                result[pos++] = 2;
                result[pos++] = 1;
                result[pos++] = keyIds[k];
                result[pos++] = 3;
                result[pos++] = 1;
                result[pos++] = keyTypes[k];
                result[pos++] = 4;
                result[pos++] = 2;
                ByteUtils.copy(ByteUtils.shortToBytes(keyBits[k]), 0, result, pos, 2);
                pos += 2;
                // Tag 5, a one-byte length and the name bytes follow tag 4 only for keys that got
                // a name.
                if(keyNames[k] != null) {
                    result[pos++] = 5;
                    result[pos++] = (byte)keyNames[k].length();
                    ByteUtils.copy(keyNames[k].getBytes(), 0, result, pos, keyNames[k].length());
                    pos += keyNames[k].length();
                }
            }

            mLog.d("IDGo800_MdAPI", "-> " + toHex(result));
            return result;
        } else {
            result = new byte[]{0, 1, 0};
            mLog.d("IDGo800_MdAPI", "-> " + toHex(result));
            return result;
        }
    }

    /**
     * Logs the call and returns null without restoring the session, calling the module or changing
     * lastError.
     */
    public byte[] MD_GenericCommand(int sessionHandle, int cmdId, byte[] data) {
        mLog.d("IDGo800_MdAPI", "MD_GenericCommand(" + sessionHandle + ", " + cmdId + ", " + toHex(data) + ")");
        mLog.d("IDGo800_MdAPI", "-> null");
        return null;
    }

}
