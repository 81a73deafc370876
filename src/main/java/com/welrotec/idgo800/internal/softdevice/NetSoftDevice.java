package com.welrotec.idgo800.internal.softdevice;

import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.NullConditionalLog;
import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.card.core.cardmodule.CardModuleException;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.idgo800.GMMDiscoveryService;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.internal.channel.CardChannel;
import com.welrotec.idgo800.internal.util.ByteUtils;
import com.welrotec.idgo800.internal.util.HexCodec;
import com.welrotec.idgo800.pki.software.CardModuleSoftPKI;

public final class NetSoftDevice
extends CardChannel {
    private static ConditionalLog logger = new NullConditionalLog((byte) 0);
    public static final byte[] chainHeader = new byte[]{Byte.MIN_VALUE, -62, 0, 0};
    public static final byte[] getResponseHeader = new byte[]{0, -64, 0, 0};
    public static final byte[] verifyPinHeader = new byte[]{0, 32, 0, 1, 8};
    public static final byte[] appletHeader = new byte[]{0, -64, 75, 78};
    public static final byte[] chainMarker = new byte[]{-40, -1, -1};
    public static final byte[] cmdGetAdminPersonalized = new byte[]{-49, -66};
    public static final byte[] cmdGetUserPersonalized = new byte[]{-25, 16};
    public static final byte[] cmdGetChallenge = new byte[]{-6, 59};
    public static final byte[] cmdExternalAuthenticate = new byte[]{36, -2};
    public static final byte[] cmdChangeReferenceData = new byte[]{-32, -118};
    public static final byte[] cmdVerifyPin = new byte[]{80, 107};
    public static final byte[] cmdGetTriesRemaining = new byte[]{109, 8};
    public static final byte[] cmdGetMaxPinRetryCounter = new byte[]{-2, -85};
    public static final byte[] cmdIsAuthenticated = new byte[]{-101, 11};
    public static final byte[] cmdLogOut = new byte[]{-60, -28};
    public static final byte[] cmdCreateCapiContainer = new byte[]{2, 52};
    public static final byte[] cmdDeleteCapiContainer = new byte[]{-15, 82};
    public static final byte[] cmdGetCapiContainer = new byte[]{-101, 46};
    public static final byte[] cmdPrivateKeyDecrypt = new byte[]{97, 68};
    public static final byte[] cmdQueryFreeSpace = new byte[]{0, -27};
    public static final byte[] cmdQueryKeySizes = new byte[]{94, -28};
    public static final byte[] cmdGetSerialNumber = new byte[]{-48, 23};
    public static final byte[] cmdGetVersion = new byte[]{-34, -20};
    public static final byte[] cmdSetHostVersion = new byte[]{-39, -79};
    public static final byte[] cmdCreateFile = new byte[]{-66, -15};
    public static final byte[] cmdCreateFileEx = new byte[]{-37, 1};
    public static final byte[] cmdCreateDirectory = new byte[]{-84, -23};
    public static final byte[] cmdWriteFile = new byte[]{-14, 14};
    public static final byte[] cmdReadFile = new byte[]{116, 76};
    public static final byte[] cmdDeleteFile = new byte[]{110, 43};
    public static final byte[] cmdDeleteDirectory = new byte[]{-111, 53};
    public static final byte[] cmdGetFiles = new byte[]{-25, 43};
    public static final byte[] cmdGetFileProperties = new byte[]{-96, 27};
    public static final byte[] cmdGetChallengeEx = new byte[]{-113, 11};
    public static final byte[] cmdAuthenticateEx = new byte[]{81, 119};
    public static final byte[] cmdDeauthenticateEx = new byte[]{-67, 123};
    public static final byte[] cmdChangeAuthenticatorEx = new byte[]{-103, 103};
    public static final byte[] cmdGetContainerProperty = new byte[]{39, -100};
    public static final byte[] cmdSetContainerProperty = new byte[]{-104, -47};
    public static final byte[] cmdGetCardProperty = new byte[]{-127, -121};
    public static final byte[] cmdSetCardProperty = new byte[]{-80, -28};
    public static final byte[] cmdGetMemory = new byte[]{29, -76};
    public static final byte[] cmdForceGarbageCollector = new byte[]{61, 56};
    public static final byte[] responseHeader = new byte[]{0, -46, 93, 28};
    public static final byte[] errorHeader = new byte[]{0, -43, -26, -37};
    public static final byte[] statusOk = new byte[]{-50, -127};
    public static final byte[] respTriesRemaining = new byte[]{97, -64};
    public static final byte[] respListSizes = new byte[]{97, -63};
    public static final byte[] respFlag = new byte[]{34, 39};
    public static final byte[] respMaxRetry = new byte[]{69, -94};
    public static final byte[] respData = new byte[]{69, -93};
    public static final byte[] respVersion = new byte[]{17, 39};
    public static final byte[] respFileList = new byte[]{17, 40};
    public static final byte[] respInvalidContainer = new byte[]{-85, -116};
    public static final byte[] respNullArgument = new byte[]{33, 56};
    public static final byte[] respOutOfRange = new byte[]{107, 17};
    public static final byte[] respDirNotFound = new byte[]{-105, 90};
    public static final byte[] respFileNotFound = new byte[]{7, -21};
    public static final byte[] respReserved = new byte[]{-6, -76};
    public static final byte[] respExists = new byte[]{59, -66};
    public static final byte[] cmdUnused = new byte[]{-86, 116};
    public static final byte[] respUnauthorized = new byte[]{70, -105};
    public static final byte[] respNotSupported = new byte[]{-44, -80};
    private static byte[] responseBuffer;
    private static int chainOffset;
    private static int chainChunkSize;
    private static byte[] chainBuffer;
    private static int chainLength;
    private CardModule cardModule;

    @Override
    public final void open(byte[] data) throws GMMException {
        this.connect();
    }

    @Override
    public final ReaderProvider getProvider() {
        return GMMDiscoveryService.getSoftwareProvider();
    }

    @Override
    public final void connect() throws GMMException {
        this.cardModule = new CardModuleSoftPKI();
        try {
            this.cardModule.init(IDGoMain.getContext());
        }
        catch (CardModuleException cardModuleException) {
            logger.e("NetSoftDevice", "Failed to inintialize CardModule: " + cardModuleException.getMessage());
            this.cardModule = null;
            throw new GMMException("Reader connection failed!");
        }
    }

    @Override
    public final void disconnect() throws GMMException {
        if (this.cardModule != null) {
            try {
                this.cardModule.release();
            }
            catch (CardModuleException cardModuleException) {
                logger.e("NetSoftDevice", "Failed to release CardModule: " + cardModuleException.getMessage());
            }
        }
        this.cardModule = null;
    }

    @Override
    public final boolean isConnected() {
        return this.cardModule != null;
    }

    @Override
    public final byte[] getAtr() {
        return new byte[]{59, 22, -105, 65, 115, 116, 114, 105, 100};
    }

    @Override
    public final void beginTransaction() throws GMMException {
    }

    @Override
    public final void endTransaction() throws GMMException {
    }

    @Override
    public final byte[] exchangeData(byte[] apdu) throws GMMException {
        logger.d("NetSoftDevice", "exchangeData(apdu)");
        return this.exchangeData(apdu, 3);
    }

    @Override
    public final byte[] exchangeData(byte[] apdu, int timeout) throws GMMException {
        if (timeout < 1000) {
            timeout *= 1000;
        }
        logger.d("NetSoftDevice", "exchangeData(apdu, " + timeout + ")");
        if (apdu == null) {
            logger.v("NetSoftDevice", "Invalid APDU!");
            throw new GMMException("Invalid APDU!");
        }
        byte[] status = new byte[2];
        // First block of a chained command: allocate the reassembly buffer.
        if (apdu.length > 22 && NetSoftDevice.matchesAt(apdu, 0, chainHeader, 4) && NetSoftDevice.matchesAt(apdu, 5, chainMarker, 3) && NetSoftDevice.matchesAt(apdu, 20, appletHeader, 4)) {
            logger.v("NetSoftDevice", "Chained APDU 1st block");
            int chainTotal = NetSoftDevice.readInt32(apdu, 8);
            int blockLength = NetSoftDevice.readInt32(apdu, 12);
            if (chainTotal < 0 || chainTotal > Integer.MAX_VALUE - 23 || blockLength < 0 || blockLength > apdu.length - 34 || blockLength > chainTotal) {
                logger.v("NetSoftDevice", "Invalid APDU!");
                throw new GMMException("Invalid APDU!");
            }
            chainLength = (chainTotal + 5) + 18;
            chainBuffer = new byte[chainLength];
            NetSoftDevice.copyBytes(chainHeader, 0, chainBuffer, 0, 4);
            NetSoftDevice.chainBuffer[4] = 0;
            NetSoftDevice.copyBytes(apdu, 16, chainBuffer, 5, 18 + blockLength);
            status[0] = -112;
            status[1] = 0;
            return status;
        }
        // Following blocks: store at the announced offset until the command is complete.
        if (apdu.length > 16 && NetSoftDevice.matchesAt(apdu, 0, chainHeader, 4) && NetSoftDevice.matchesAt(apdu, 5, chainMarker, 3)) {
            logger.v("NetSoftDevice", "Chained APDU...");
            int blockOffset = NetSoftDevice.readInt32(apdu, 8);
            int blockLength = NetSoftDevice.readInt32(apdu, 12);
            if (chainBuffer == null || blockOffset < 0 || blockLength < 0 || blockOffset > chainLength - 23 || blockLength > chainLength - 23 - blockOffset || blockLength > apdu.length - 16) {
                logger.v("NetSoftDevice", "Invalid APDU!");
                throw new GMMException("Invalid APDU!");
            }
            NetSoftDevice.copyBytes(apdu, 16, chainBuffer, (5 + blockOffset) + 18, blockLength);
            int received = (5 + blockOffset) + 18 + blockLength;
            if (received < chainLength) {
                status[0] = -112;
                status[1] = 0;
                return status;
            }
            apdu = new byte[chainLength];
            NetSoftDevice.copyBytes(chainBuffer, 0, apdu, 0, chainLength);
            logger.s("NetSoftDevice", "UNCHAINED APDU: " + HexCodec.toHex(apdu));
        }
        if (apdu.length > 22 && NetSoftDevice.matchesAt(apdu, 0, chainHeader, 4) && NetSoftDevice.matchesAt(apdu, 9, appletHeader, 4)) {
            responseBuffer = null;
            byte[] methodId = new byte[2];
            NetSoftDevice.copyBytes(apdu, 15, methodId, 0, 2);
            try {
                if (NetSoftDevice.matchesAt(methodId, 0, cmdGetAdminPersonalized, 2)) {
                    logger.v("NetSoftDevice", "  - get_AdminPersonalized()");
                    boolean personalized = this.cardModule.getAdminPersonalized();
                    responseBuffer = new byte[7];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(respFlag, 0, responseBuffer, 4, 2);
                    responseBuffer[6] = (byte)(personalized ? '\u0001' : '\u0000');
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdGetUserPersonalized, 2)) {
                    logger.v("NetSoftDevice", "  - get_UserPersonalized()");
                    boolean personalized = this.cardModule.getUserPersonalized();
                    responseBuffer = new byte[7];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(respFlag, 0, responseBuffer, 4, 2);
                    responseBuffer[6] = (byte)(personalized ? '\u0001' : '\u0000');
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdGetChallenge, 2)) {
                    logger.v("NetSoftDevice", "  - GetChallenge()");
                    byte[] challenge = this.cardModule.getChallenge();
                    if (challenge == null) {
                        responseBuffer = new byte[10];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respData, 0, responseBuffer, 4, 2);
                        responseBuffer[6] = -1;
                        responseBuffer[7] = -1;
                        responseBuffer[8] = -1;
                        responseBuffer[9] = -1;
                    } else {
                        responseBuffer = new byte[10 + challenge.length];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respData, 0, responseBuffer, 4, 2);
                        NetSoftDevice.copyBytes(NetSoftDevice.intToBytes(challenge.length), 0, responseBuffer, 6, 4);
                        NetSoftDevice.copyBytes(challenge, 0, responseBuffer, 10, challenge.length);
                    }
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdExternalAuthenticate, 2)) {
                    logger.v("NetSoftDevice", "  - ExternalAuthenticate()");
                    byte[] response = null;
                    int responseLength = NetSoftDevice.readInt32(apdu, 23);
                    if (responseLength > 0 && responseLength != -1) {
                        NetSoftDevice.checkRange(apdu, 27, responseLength);
                        response = new byte[responseLength];
                        NetSoftDevice.copyBytes(apdu, 27, response, 0, responseLength);
                    }
                    this.cardModule.externalAuthenticate(response);
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(statusOk, 0, responseBuffer, 4, 2);
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdChangeReferenceData, 2)) {
                    logger.v("NetSoftDevice", "  - ChangeReferenceData()");
                    byte mode = apdu[23];
                    byte role = apdu[24];
                    byte[] oldData = null;
                    byte[] newData = null;
                    int length = NetSoftDevice.readInt32(apdu, 25);
                    int offset = 29;
                    if (length > 0 && length != -1) {
                        NetSoftDevice.checkRange(apdu, offset, length);
                        oldData = new byte[length];
                        NetSoftDevice.copyBytes(apdu, offset, oldData, 0, length);
                        offset += length;
                    }
                    length = NetSoftDevice.readInt32(apdu, offset);
                    offset += 4;
                    if (length > 0 && length != -1) {
                        NetSoftDevice.checkRange(apdu, offset, length);
                        newData = new byte[length];
                        NetSoftDevice.copyBytes(apdu, offset, newData, 0, length);
                        offset += length;
                    }
                    int maxTries = NetSoftDevice.readInt32(apdu, offset);
                    this.cardModule.changeReferenceData(mode, role, oldData, newData, maxTries);
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(statusOk, 0, responseBuffer, 4, 2);
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdVerifyPin, 2)) {
                    logger.v("NetSoftDevice", "  - VerifyPin()");
                    byte role = apdu[23];
                    byte[] pin = null;
                    int pinLength = NetSoftDevice.readInt32(apdu, 24);
                    if (pinLength > 0 && pinLength != -1) {
                        NetSoftDevice.checkRange(apdu, 28, pinLength);
                        pin = new byte[pinLength];
                        NetSoftDevice.copyBytes(apdu, 28, pin, 0, pinLength);
                    }
                    this.cardModule.verifyPin(role, pin);
                    ByteUtils.clear(pin);
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(statusOk, 0, responseBuffer, 4, 2);
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdGetTriesRemaining, 2)) {
                    logger.v("NetSoftDevice", "  - GetTriesRemaining()");
                    byte role = apdu[23];
                    int triesRemaining = this.cardModule.getTriesRemaining(role);
                    responseBuffer = new byte[10];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(respTriesRemaining, 0, responseBuffer, 4, 2);
                    NetSoftDevice.copyBytes(NetSoftDevice.intToBytes(triesRemaining), 0, responseBuffer, 6, 4);
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdGetMaxPinRetryCounter, 2)) {
                    logger.v("NetSoftDevice", "  - get_MaxPinRetryCounter()");
                    byte maxRetryCounter = this.cardModule.getMaxPinRetryCounter();
                    responseBuffer = new byte[7];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(respMaxRetry, 0, responseBuffer, 4, 2);
                    responseBuffer[6] = maxRetryCounter;
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdIsAuthenticated, 2)) {
                    logger.v("NetSoftDevice", "  - IsAuthenticated()");
                    byte role = apdu[23];
                    boolean authenticated = this.cardModule.isAuthenticated(role);
                    responseBuffer = new byte[7];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(respFlag, 0, responseBuffer, 4, 2);
                    responseBuffer[6] = (byte)(authenticated ? '\u0001' : '\u0000');
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdLogOut, 2)) {
                    logger.v("NetSoftDevice", "  - LogOut()");
                    byte role = apdu[23];
                    this.cardModule.logOut(role);
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(statusOk, 0, responseBuffer, 4, 2);
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdCreateCapiContainer, 2)) {
                    logger.v("NetSoftDevice", "  - CreateCAPIContainer()");
                    byte ctrIndex = apdu[23];
                    boolean keyImport = apdu[24] == 1;
                    byte keySpec = apdu[25];
                    int keySize = NetSoftDevice.readInt32(apdu, 26);
                    byte[] keyValue = null;
                    int keyValueLength = NetSoftDevice.readInt32(apdu, 30);
                    if (keyValueLength > 0 && keyValueLength != -1) {
                        NetSoftDevice.checkRange(apdu, 34, keyValueLength);
                        keyValue = new byte[keyValueLength];
                        NetSoftDevice.copyBytes(apdu, 34, keyValue, 0, keyValueLength);
                    }
                    this.cardModule.createCAPIContainer(ctrIndex, keyImport, keySpec, keySize, keyValue);
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(statusOk, 0, responseBuffer, 4, 2);
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdDeleteCapiContainer, 2)) {
                    logger.v("NetSoftDevice", "  - DeleteCAPIContainer()");
                    byte ctrIndex = apdu[23];
                    this.cardModule.deleteCAPIContainer(ctrIndex);
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(statusOk, 0, responseBuffer, 4, 2);
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdGetCapiContainer, 2)) {
                    logger.v("NetSoftDevice", "  - GetCAPIContainer()");
                    byte ctrIndex = apdu[23];
                    byte[] container = this.cardModule.getCAPIContainer(ctrIndex);
                    if (container == null) {
                        responseBuffer = new byte[10];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respData, 0, responseBuffer, 4, 2);
                        responseBuffer[6] = -1;
                        responseBuffer[7] = -1;
                        responseBuffer[8] = -1;
                        responseBuffer[9] = -1;
                    } else {
                        responseBuffer = new byte[10 + container.length];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respData, 0, responseBuffer, 4, 2);
                        NetSoftDevice.copyBytes(NetSoftDevice.intToBytes(container.length), 0, responseBuffer, 6, 4);
                        NetSoftDevice.copyBytes(container, 0, responseBuffer, 10, container.length);
                    }
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdPrivateKeyDecrypt, 2)) {
                    logger.v("NetSoftDevice", "  - PrivateKeyDecrypt()");
                    byte ctrIndex = apdu[23];
                    byte keyType = apdu[24];
                    byte paddingType = 1;
                    byte algorithm = 0;
                    byte[] encrypted = null;
                    int encryptedLength = NetSoftDevice.readInt32(apdu, 25);
                    if (encryptedLength > 0 && encryptedLength != -1) {
                        NetSoftDevice.checkRange(apdu, 29, encryptedLength);
                        encrypted = new byte[encryptedLength];
                        NetSoftDevice.copyBytes(apdu, 29, encrypted, 0, encryptedLength);
                    }
                    byte[] decrypted = this.cardModule.privateKeyDecrypt(ctrIndex, keyType, paddingType, algorithm, encrypted);
                    if (decrypted == null) {
                        responseBuffer = new byte[10];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respData, 0, responseBuffer, 4, 2);
                        responseBuffer[6] = -1;
                        responseBuffer[7] = -1;
                        responseBuffer[8] = -1;
                        responseBuffer[9] = -1;
                    } else {
                        // Left-pad the result with zeros to the length of the input block.
                        int length = encrypted != null && encrypted.length > decrypted.length ? encrypted.length : decrypted.length;
                        byte[] padded = new byte[length];
                        NetSoftDevice.copyBytes(decrypted, 0, padded, length - decrypted.length, decrypted.length);
                        responseBuffer = new byte[10 + length];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respData, 0, responseBuffer, 4, 2);
                        NetSoftDevice.copyBytes(NetSoftDevice.intToBytes(length), 0, responseBuffer, 6, 4);
                        NetSoftDevice.copyBytes(padded, 0, responseBuffer, 10, length);
                    }
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdQueryFreeSpace, 2)) {
                    logger.v("NetSoftDevice", "  - QueryFreeSpace()");
                    int[] values = this.cardModule.queryFreeSpace();
                    if (values == null) {
                        responseBuffer = new byte[10];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respListSizes, 0, responseBuffer, 4, 2);
                        responseBuffer[6] = -1;
                        responseBuffer[7] = -1;
                        responseBuffer[8] = -1;
                        responseBuffer[9] = -1;
                    } else {
                        responseBuffer = new byte[10 + 4 * values.length];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respListSizes, 0, responseBuffer, 4, 2);
                        NetSoftDevice.copyBytes(NetSoftDevice.intToBytes(values.length), 0, responseBuffer, 6, 4);
                        int offset = 10;
                        for (int i = 0; i < values.length; ++i) {
                            NetSoftDevice.copyBytes(NetSoftDevice.intToBytes(values[i]), 0, responseBuffer, offset, 4);
                            offset += 4;
                        }
                    }
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdQueryKeySizes, 2)) {
                    logger.v("NetSoftDevice", "  - QueryKeySizes()");
                    int[] values = this.cardModule.queryKeySizes();
                    if (values == null) {
                        responseBuffer = new byte[10];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respListSizes, 0, responseBuffer, 4, 2);
                        responseBuffer[6] = -1;
                        responseBuffer[7] = -1;
                        responseBuffer[8] = -1;
                        responseBuffer[9] = -1;
                    } else {
                        responseBuffer = new byte[10 + 4 * values.length];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respListSizes, 0, responseBuffer, 4, 2);
                        NetSoftDevice.copyBytes(NetSoftDevice.intToBytes(values.length), 0, responseBuffer, 6, 4);
                        int offset = 10;
                        for (int i = 0; i < values.length; ++i) {
                            NetSoftDevice.copyBytes(NetSoftDevice.intToBytes(values[i]), 0, responseBuffer, offset, 4);
                            offset += 4;
                        }
                    }
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdGetSerialNumber, 2)) {
                    logger.v("NetSoftDevice", "  - get_SerialNumber()");
                    byte[] serialNumber = this.cardModule.getSerialNumber();
                    if (serialNumber == null) {
                        responseBuffer = new byte[10];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respData, 0, responseBuffer, 4, 2);
                        responseBuffer[6] = -1;
                        responseBuffer[7] = -1;
                        responseBuffer[8] = -1;
                        responseBuffer[9] = -1;
                    } else {
                        responseBuffer = new byte[10 + serialNumber.length];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respData, 0, responseBuffer, 4, 2);
                        NetSoftDevice.copyBytes(NetSoftDevice.intToBytes(serialNumber.length), 0, responseBuffer, 6, 4);
                        NetSoftDevice.copyBytes(serialNumber, 0, responseBuffer, 10, serialNumber.length);
                    }
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdGetVersion, 2)) {
                    logger.v("NetSoftDevice", "  - get_Version()");
                    String version = new String("7.3.0.0");
                    responseBuffer = new byte[8 + version.length()];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(respVersion, 0, responseBuffer, 4, 2);
                    NetSoftDevice.copyBytes(NetSoftDevice.shortToBytes(version.getBytes().length), 0, responseBuffer, 6, 2);
                    NetSoftDevice.copyBytes(version.getBytes(), 0, responseBuffer, 8, version.getBytes().length);
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdSetHostVersion, 2)) {
                    logger.v("NetSoftDevice", "  - SetHostVersion()");
                    int hostVersion = NetSoftDevice.readInt32(apdu, 23);
                    this.cardModule.setHostVersion(hostVersion);
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(statusOk, 0, responseBuffer, 4, 2);
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdCreateFile, 2)) {
                    logger.v("NetSoftDevice", "  - CreateFile()");
                    char[] chars = NetSoftDevice.bytesToChars(apdu);
                    String path = null;
                    int offset = 25;
                    int pathLength = NetSoftDevice.readUnsignedShort(apdu);
                    if (pathLength > 0 && pathLength != 65535) {
                        path = String.valueOf(chars, 25, pathLength);
                        offset += pathLength;
                    }
                    int aclLength = NetSoftDevice.readInt32(apdu, offset);
                    offset += 4;
                    byte[] acl = null;
                    if (aclLength > 0 && aclLength != -1) {
                        NetSoftDevice.checkRange(apdu, offset, aclLength);
                        acl = new byte[aclLength];
                        NetSoftDevice.copyBytes(apdu, offset, acl, 0, aclLength);
                        offset += aclLength;
                    }
                    int initialSize = NetSoftDevice.readInt32(apdu, offset);
                    this.cardModule.createFile(path, acl, initialSize);
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(statusOk, 0, responseBuffer, 4, 2);
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdCreateFileEx, 2)) {
                    logger.v("NetSoftDevice", "  - CreateFileEx()");
                    char[] chars = NetSoftDevice.bytesToChars(apdu);
                    String path = null;
                    int offset = 25;
                    int pathLength = NetSoftDevice.readUnsignedShort(apdu);
                    byte[] acl = null;
                    byte[] content = null;
                    if (pathLength > 0 && pathLength != 65535) {
                        path = String.valueOf(chars, 25, pathLength);
                        offset += pathLength;
                    }
                    int length = NetSoftDevice.readInt32(apdu, offset);
                    offset += 4;
                    if (length > 0 && length != -1) {
                        NetSoftDevice.checkRange(apdu, offset, length);
                        acl = new byte[length];
                        NetSoftDevice.copyBytes(apdu, offset, acl, 0, length);
                        offset += length;
                    }
                    length = NetSoftDevice.readInt32(apdu, offset);
                    offset += 4;
                    if (length > 0 && length != -1) {
                        NetSoftDevice.checkRange(apdu, offset, length);
                        content = new byte[length];
                        NetSoftDevice.copyBytes(apdu, offset, content, 0, length);
                    }
                    this.cardModule.createFileEx(path, acl, content);
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(statusOk, 0, responseBuffer, 4, 2);
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdCreateDirectory, 2)) {
                    logger.v("NetSoftDevice", "  - CreateDirectory()");
                    char[] chars = NetSoftDevice.bytesToChars(apdu);
                    String path = null;
                    int offset = 25;
                    int pathLength = NetSoftDevice.readUnsignedShort(apdu);
                    if (pathLength > 0 && pathLength != 65535) {
                        path = String.valueOf(chars, 25, pathLength);
                        offset += pathLength;
                    }
                    int aclLength = NetSoftDevice.readInt32(apdu, offset);
                    offset += 4;
                    byte[] acl = null;
                    if (aclLength > 0 && aclLength != -1) {
                        NetSoftDevice.checkRange(apdu, offset, aclLength);
                        acl = new byte[aclLength];
                        NetSoftDevice.copyBytes(apdu, offset, acl, 0, aclLength);
                    }
                    this.cardModule.createDirectory(path, acl);
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(statusOk, 0, responseBuffer, 4, 2);
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdWriteFile, 2)) {
                    logger.v("NetSoftDevice", "  - WriteFile()");
                    char[] chars = NetSoftDevice.bytesToChars(apdu);
                    String path = null;
                    int offset = 25;
                    int pathLength = NetSoftDevice.readUnsignedShort(apdu);
                    if (pathLength > 0 && pathLength != 65535) {
                        path = String.valueOf(chars, 25, pathLength);
                        offset += pathLength;
                    }
                    int contentLength = NetSoftDevice.readInt32(apdu, offset);
                    offset += 4;
                    byte[] content = null;
                    if (contentLength > 0 && contentLength != -1) {
                        NetSoftDevice.checkRange(apdu, offset, contentLength);
                        content = new byte[contentLength];
                        NetSoftDevice.copyBytes(apdu, offset, content, 0, contentLength);
                    }
                    this.cardModule.writeFile(path, content);
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(statusOk, 0, responseBuffer, 4, 2);
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdReadFile, 2)) {
                    logger.v("NetSoftDevice", "  - ReadFile()");
                    char[] chars = NetSoftDevice.bytesToChars(apdu);
                    String path = null;
                    int offset = 25;
                    int pathLength = NetSoftDevice.readUnsignedShort(apdu);
                    if (pathLength > 0 && pathLength != 65535) {
                        path = String.valueOf(chars, 25, pathLength);
                        offset += pathLength;
                    }
                    int maxLength = NetSoftDevice.readInt32(apdu, offset);
                    byte[] content = this.cardModule.readFile(path, maxLength);
                    if (content == null) {
                        responseBuffer = new byte[10];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respData, 0, responseBuffer, 4, 2);
                        responseBuffer[6] = -1;
                        responseBuffer[7] = -1;
                        responseBuffer[8] = -1;
                        responseBuffer[9] = -1;
                    } else {
                        responseBuffer = new byte[10 + content.length];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respData, 0, responseBuffer, 4, 2);
                        NetSoftDevice.copyBytes(NetSoftDevice.intToBytes(content.length), 0, responseBuffer, 6, 4);
                        NetSoftDevice.copyBytes(content, 0, responseBuffer, 10, content.length);
                    }
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdDeleteFile, 2)) {
                    logger.v("NetSoftDevice", "  - DeleteFile()");
                    char[] chars = NetSoftDevice.bytesToChars(apdu);
                    String path = null;
                    int pathLength = NetSoftDevice.readUnsignedShort(apdu);
                    if (pathLength > 0 && pathLength != 65535) {
                        path = String.valueOf(chars, 25, pathLength);
                    }
                    this.cardModule.deleteFile(path);
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(statusOk, 0, responseBuffer, 4, 2);
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdDeleteDirectory, 2)) {
                    logger.v("NetSoftDevice", "  - DeleteDirectory()");
                    char[] chars = NetSoftDevice.bytesToChars(apdu);
                    String path = null;
                    int pathLength = NetSoftDevice.readUnsignedShort(apdu);
                    if (pathLength > 0 && pathLength != 65535) {
                        path = String.valueOf(chars, 25, pathLength);
                    }
                    this.cardModule.deleteDirectory(path);
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(statusOk, 0, responseBuffer, 4, 2);
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdGetFiles, 2)) {
                    logger.v("NetSoftDevice", "  - GetFiles()");
                    char[] chars = NetSoftDevice.bytesToChars(apdu);
                    String path = null;
                    int pathLength = NetSoftDevice.readUnsignedShort(apdu);
                    if (pathLength > 0 && pathLength != 65535) {
                        path = String.valueOf(chars, 25, pathLength);
                    }
                    String[] files = this.cardModule.getFiles(path);
                    if (files == null) {
                        responseBuffer = new byte[10];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respFileList, 0, responseBuffer, 4, 2);
                        responseBuffer[6] = -1;
                        responseBuffer[7] = -1;
                        responseBuffer[8] = -1;
                        responseBuffer[9] = -1;
                    } else {
                        // Each name is written as a 2-byte length followed by its bytes.
                        int totalLength = 0;
                        for (int i = 0; i < files.length; ++i) {
                            totalLength += 2 + files[i].getBytes().length;
                        }
                        responseBuffer = new byte[10 + totalLength];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respFileList, 0, responseBuffer, 4, 2);
                        NetSoftDevice.copyBytes(NetSoftDevice.intToBytes(files.length), 0, responseBuffer, 6, 4);
                        int offset = 10;
                        for (int i = 0; i < files.length; ++i) {
                            NetSoftDevice.copyBytes(NetSoftDevice.shortToBytes(files[i].getBytes().length), 0, responseBuffer, offset, 2);
                            offset += 2;
                            NetSoftDevice.copyBytes(files[i].getBytes(), 0, responseBuffer, offset, files[i].getBytes().length);
                            offset += files[i].getBytes().length;
                        }
                    }
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdGetFileProperties, 2)) {
                    logger.v("NetSoftDevice", "  - GetFileProperties()");
                    char[] chars = NetSoftDevice.bytesToChars(apdu);
                    String path = null;
                    int pathLength = NetSoftDevice.readUnsignedShort(apdu);
                    if (pathLength > 0 && pathLength != 65535) {
                        path = String.valueOf(chars, 25, pathLength);
                    }
                    byte[] properties = this.cardModule.getFileProperties(path);
                    if (properties == null) {
                        responseBuffer = new byte[10];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respData, 0, responseBuffer, 4, 2);
                        responseBuffer[6] = -1;
                        responseBuffer[7] = -1;
                        responseBuffer[8] = -1;
                        responseBuffer[9] = -1;
                    } else {
                        responseBuffer = new byte[10 + properties.length];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respData, 0, responseBuffer, 4, 2);
                        NetSoftDevice.copyBytes(NetSoftDevice.intToBytes(properties.length), 0, responseBuffer, 6, 4);
                        NetSoftDevice.copyBytes(properties, 0, responseBuffer, 10, properties.length);
                    }
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdGetChallengeEx, 2)) {
                    logger.v("NetSoftDevice", "  - GetChallengeEx()");
                    byte role = apdu[23];
                    byte[] challenge = this.cardModule.getChallengeEx(role);
                    if (challenge == null) {
                        responseBuffer = new byte[10];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respData, 0, responseBuffer, 4, 2);
                        responseBuffer[6] = -1;
                        responseBuffer[7] = -1;
                        responseBuffer[8] = -1;
                        responseBuffer[9] = -1;
                    } else {
                        responseBuffer = new byte[10 + challenge.length];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respData, 0, responseBuffer, 4, 2);
                        NetSoftDevice.copyBytes(NetSoftDevice.intToBytes(challenge.length), 0, responseBuffer, 6, 4);
                        NetSoftDevice.copyBytes(challenge, 0, responseBuffer, 10, challenge.length);
                    }
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdAuthenticateEx, 2)) {
                    logger.v("NetSoftDevice", "  - AuthenticateEx()");
                    byte mode = apdu[23];
                    byte role = apdu[24];
                    byte[] pin = null;
                    int pinLength = NetSoftDevice.readInt32(apdu, 25);
                    if (pinLength > 0 && pinLength != -1) {
                        NetSoftDevice.checkRange(apdu, 29, pinLength);
                        pin = new byte[pinLength];
                        NetSoftDevice.copyBytes(apdu, 29, pin, 0, pinLength);
                    }
                    byte[] result = this.cardModule.authenticateEx(mode, role, pin);
                    if (result == null) {
                        responseBuffer = new byte[10];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respData, 0, responseBuffer, 4, 2);
                        responseBuffer[6] = -1;
                        responseBuffer[7] = -1;
                        responseBuffer[8] = -1;
                        responseBuffer[9] = -1;
                    } else {
                        responseBuffer = new byte[10 + result.length];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respData, 0, responseBuffer, 4, 2);
                        NetSoftDevice.copyBytes(NetSoftDevice.intToBytes(result.length), 0, responseBuffer, 6, 4);
                        NetSoftDevice.copyBytes(result, 0, responseBuffer, 10, result.length);
                    }
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdDeauthenticateEx, 2)) {
                    logger.v("NetSoftDevice", "  - DeauthenticateEx()");
                    byte roles = apdu[23];
                    this.cardModule.deauthenticateEx(roles);
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(statusOk, 0, responseBuffer, 4, 2);
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdChangeAuthenticatorEx, 2)) {
                    logger.v("NetSoftDevice", "  - ChangeAuthenticatorEx()");
                    byte mode = apdu[23];
                    byte oldRole = apdu[24];
                    byte[] oldData = null;
                    byte[] newData = null;
                    int length = NetSoftDevice.readInt32(apdu, 25);
                    int offset = 29;
                    if (length > 0 && length != -1) {
                        NetSoftDevice.checkRange(apdu, offset, length);
                        oldData = new byte[length];
                        NetSoftDevice.copyBytes(apdu, offset, oldData, 0, length);
                        offset += length;
                    }
                    byte newRole = apdu[offset++];
                    length = NetSoftDevice.readInt32(apdu, offset);
                    offset += 4;
                    if (length > 0 && length != -1) {
                        NetSoftDevice.checkRange(apdu, offset, length);
                        newData = new byte[length];
                        NetSoftDevice.copyBytes(apdu, offset, newData, 0, length);
                        offset += length;
                    }
                    int maxTries = NetSoftDevice.readInt32(apdu, offset);
                    this.cardModule.changeAuthenticatorEx(mode, oldRole, oldData, newRole, newData, maxTries);
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(statusOk, 0, responseBuffer, 4, 2);
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdGetContainerProperty, 2)) {
                    logger.v("NetSoftDevice", "  - GetContainerProperty()");
                    byte ctrIndex = apdu[23];
                    byte property = apdu[24];
                    byte flags = apdu[25];
                    byte[] value = this.cardModule.getContainerProperty(ctrIndex, property, flags);
                    if (value == null) {
                        responseBuffer = new byte[10];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respData, 0, responseBuffer, 4, 2);
                        responseBuffer[6] = -1;
                        responseBuffer[7] = -1;
                        responseBuffer[8] = -1;
                        responseBuffer[9] = -1;
                    } else {
                        responseBuffer = new byte[10 + value.length];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respData, 0, responseBuffer, 4, 2);
                        NetSoftDevice.copyBytes(NetSoftDevice.intToBytes(value.length), 0, responseBuffer, 6, 4);
                        NetSoftDevice.copyBytes(value, 0, responseBuffer, 10, value.length);
                    }
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdSetContainerProperty, 2)) {
                    logger.v("NetSoftDevice", "  - SetContainerProperty()");
                    byte ctrIndex = apdu[23];
                    byte property = apdu[24];
                    byte[] value = null;
                    int valueLength = NetSoftDevice.readInt32(apdu, 25);
                    int offset = 29;
                    if (valueLength > 0 && valueLength != -1) {
                        NetSoftDevice.checkRange(apdu, offset, valueLength);
                        value = new byte[valueLength];
                        NetSoftDevice.copyBytes(apdu, offset, value, 0, valueLength);
                        offset += valueLength;
                    }
                    byte flags = apdu[offset];
                    this.cardModule.setContainerProperty(ctrIndex, property, value, flags);
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(statusOk, 0, responseBuffer, 4, 2);
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdGetCardProperty, 2)) {
                    logger.v("NetSoftDevice", "  - GetCardProperty()");
                    byte property = apdu[23];
                    byte flags = apdu[24];
                    // Properties 0 and 2 are returned with each 4-byte word reversed.
                    byte[] value = property != 0 && property != 2 ? this.cardModule.getCardProperty(property, flags) : NetSoftDevice.swapWordBytes(this.cardModule.getCardProperty(property, flags));
                    if (value == null) {
                        responseBuffer = new byte[10];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respData, 0, responseBuffer, 4, 2);
                        responseBuffer[6] = -1;
                        responseBuffer[7] = -1;
                        responseBuffer[8] = -1;
                        responseBuffer[9] = -1;
                    } else {
                        responseBuffer = new byte[10 + value.length];
                        NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                        NetSoftDevice.copyBytes(respData, 0, responseBuffer, 4, 2);
                        NetSoftDevice.copyBytes(NetSoftDevice.intToBytes(value.length), 0, responseBuffer, 6, 4);
                        NetSoftDevice.copyBytes(value, 0, responseBuffer, 10, value.length);
                    }
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdSetCardProperty, 2)) {
                    logger.v("NetSoftDevice", "  - SetCardProperty()");
                    byte property = apdu[23];
                    byte[] value = null;
                    int valueLength = NetSoftDevice.readInt32(apdu, 24);
                    int offset = 28;
                    if (valueLength > 0 && valueLength != -1) {
                        NetSoftDevice.checkRange(apdu, offset, valueLength);
                        value = new byte[valueLength];
                        NetSoftDevice.copyBytes(apdu, offset, value, 0, valueLength);
                        offset += valueLength;
                    }
                    byte flags = apdu[offset];
                    this.cardModule.setCardProperty(property, value, flags);
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(statusOk, 0, responseBuffer, 4, 2);
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdGetMemory, 2)) {
                    logger.v("NetSoftDevice", "  - GetMemory()");
                    int memory = this.cardModule.getMemory();
                    responseBuffer = new byte[10];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(respTriesRemaining, 0, responseBuffer, 4, 2);
                    NetSoftDevice.copyBytes(NetSoftDevice.intToBytes(memory), 0, responseBuffer, 6, 4);
                } else if (NetSoftDevice.matchesAt(methodId, 0, cmdForceGarbageCollector, 2)) {
                    logger.v("NetSoftDevice", "  - ForceGarbageCollector()");
                    this.cardModule.forceGarbageCollector();
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(statusOk, 0, responseBuffer, 4, 2);
                }
            }
            catch (Exception exception) {
                logger.e("NetSoftDevice", "Exception: " + exception.toString());
                String message = exception.getMessage();
                if ("BadArgument".equals(message)) {
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(respInvalidContainer, 0, responseBuffer, 4, 2);
                } else if ("InvalidContainerIndex".equals(message)) {
                    responseBuffer = new byte[24];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(respInvalidContainer, 0, responseBuffer, 4, 2);
                    NetSoftDevice.copyBytes(NetSoftDevice.shortToBytes(16), 0, responseBuffer, 6, 2);
                    NetSoftDevice.copyBytes("invalid_ctrIndex".getBytes(), 0, responseBuffer, 8, 16);
                } else if ("NullArgument".equals(message)) {
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(respNullArgument, 0, responseBuffer, 4, 2);
                } else if ("OutOfRangeArgument".equals(message)) {
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(respOutOfRange, 0, responseBuffer, 4, 2);
                } else if ("DirectoryNotFound".equals(message)) {
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(errorHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(respDirNotFound, 0, responseBuffer, 4, 2);
                } else if ("FileNotFound".equals(message)) {
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(errorHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(respFileNotFound, 0, responseBuffer, 4, 2);
                } else if ("DirectoryExists".equals(message)) {
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(errorHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(respExists, 0, responseBuffer, 4, 2);
                } else if ("IO".equals(message)) {
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(errorHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(respExists, 0, responseBuffer, 4, 2);
                } else if ("FileExists".equals(message)) {
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(errorHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(respExists, 0, responseBuffer, 4, 2);
                } else if ("NotSupported".equals(message)) {
                    responseBuffer = new byte[18];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(respNotSupported, 0, responseBuffer, 4, 2);
                    NetSoftDevice.copyBytes(NetSoftDevice.shortToBytes(10), 0, responseBuffer, 6, 2);
                    NetSoftDevice.copyBytes("0x80100022".getBytes(), 0, responseBuffer, 8, 10);
                } else if ("UnauthorizedAccess".equals(message)) {
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(respUnauthorized, 0, responseBuffer, 4, 2);
                } else {
                    responseBuffer = new byte[6];
                    NetSoftDevice.copyBytes(responseHeader, 0, responseBuffer, 0, 4);
                    NetSoftDevice.copyBytes(respNotSupported, 0, responseBuffer, 4, 2);
                }
            }
            chainOffset = 0;
            if (responseBuffer == null || responseBuffer.length == 0) {
                status[0] = 109;
                status[1] = 0;
                return status;
            }
            if (NetSoftDevice.matchesAt(responseBuffer, 4, statusOk, statusOk.length)) {
                status[0] = -112;
                status[1] = 0;
                return status;
            }
            // 0x61xx: response data is waiting to be fetched with GET RESPONSE.
            status[0] = 97;
            if (responseBuffer.length > 255) {
                status[1] = -1;
            } else {
                status[1] = (byte)responseBuffer.length;
            }
            chainChunkSize = NetSoftDevice.toUnsigned(status[1]);
        } else {
            // GET RESPONSE: hand out the pending response in chunks of at most 255 bytes.
            if (apdu.length == 5 && NetSoftDevice.matchesAt(apdu, 0, getResponseHeader, 4) && responseBuffer != null && responseBuffer.length > 0) {
                int requested = NetSoftDevice.toUnsigned(apdu[4]);
                if (requested == 0) {
                    requested = chainChunkSize;
                }
                if (requested != chainChunkSize) {
                    return new byte[]{108, (byte)requested};
                }
                byte[] chunk = new byte[requested + 2];
                NetSoftDevice.copyBytes(responseBuffer, chainOffset, chunk, 0, requested);
                if (requested == responseBuffer.length - chainOffset) {
                    chunk[requested] = -112;
                    chunk[requested + 1] = 0;
                    responseBuffer = null;
                    chainOffset = 0;
                    chainChunkSize = 0;
                } else {
                    chainOffset+=requested;
                    if (responseBuffer.length - chainOffset > 255) {
                        chainChunkSize = 255;
                    } else {
                        chainChunkSize = responseBuffer.length - chainOffset;
                    }
                    chunk[requested] = 97;
                    chunk[requested + 1] = (byte)chainChunkSize;
                }
                return chunk;
            }
            // Plain VERIFY with a PIN padded with 0xFF.
            if (apdu.length == 13 && NetSoftDevice.matchesAt(apdu, 0, verifyPinHeader, 5)) {
                status[0] = -112;
                status[1] = 0;
                byte[] pin = null;
                try {
                    int index = 5;
                    int pinLength = 0;
                    while (index < 13 && apdu[index] != -1) {
                        ++pinLength;
                        ++index;
                    }
                    pin = new byte[pinLength];
                    ByteUtils.copy(apdu, 5, pin, 0, pinLength);
                    this.cardModule.verifyPin(apdu[3], pin);
                }
                catch (Exception exception) {
                    try {
                        status[0] = 99;
                        status[1] = (byte)this.cardModule.getTriesRemaining(apdu[3]);
                    }
                    catch (Exception exception2) {
                        status[0] = 109;
                        status[1] = 0;
                    }
                }
                ByteUtils.clear(pin);
                return status;
            }
            status[0] = 109;
            status[1] = 0;
        }
        return status;
    }

    private static char[] bytesToChars(byte[] data) {
        char[] chars = new char[data.length];
        for (int i = 0; i < data.length; ++i) {
            chars[i] = (char)data[i];
        }
        return chars;
    }

    private static int readInt32(byte[] data, int offset) {
        return NetSoftDevice.toUnsigned(data[offset + 3]) + (NetSoftDevice.toUnsigned(data[offset + 2]) << 8) + (NetSoftDevice.toUnsigned(data[offset + 1]) << 16) + (NetSoftDevice.toUnsigned(data[offset]) << 24);
    }

    private static int readUnsignedShort(byte[] data) {
        return NetSoftDevice.toUnsigned(data[24]) + (NetSoftDevice.toUnsigned(data[23]) << 8);
    }

    private static void checkRange(byte[] data, int offset, int length) {
        if (offset < 0 || length < 0 || offset > data.length || length > data.length - offset) {
            throw new IllegalArgumentException("OutOfRangeArgument");
        }
    }

    private static void copyBytes(byte[] source, int sourceOffset, byte[] target, int targetOffset, int length) {
        for (int i = 0; i < length; ++i) {
            target[i + targetOffset] = source[i + sourceOffset];
        }
    }

    private static boolean matchesAt(byte[] data, int offset, byte[] pattern, int length) {
        for (int i = 0; i < length; ++i) {
            byte actual;
            byte expected;
            try {
                actual = data[offset + i];
                expected = pattern[i];
            }
            catch (Exception exception) {
                return false;
            }
            if (actual != expected) {
                return false;
            }
        }
        return true;
    }

    private static byte[] swapWordBytes(byte[] data) {
        byte[] swapped = new byte[data.length];
        for (int i = 0; i < swapped.length; i+=4) {
            swapped[i + 0] = data[i + 3];
            swapped[i + 1] = data[i + 2];
            swapped[i + 2] = data[i + 1];
            swapped[i + 3] = data[i + 0];
        }
        return swapped;
    }

    public static void setLogger(ConditionalLog conditionalLog) {
        if (conditionalLog != null) {
            logger = (ConditionalLog)conditionalLog.clone();
        }
    }

    @Override
    public final void setAttribute(String name, byte[] value) throws GMMException {
    }

    @Override
    public final byte[] getAttribute(String name) throws GMMException {
        return null;
    }

    @Override
    public final void setListener(com.welrotec.gmm.core.Reader2.Listener listener) {
    }

    private static int toUnsigned(byte value) {
        return value < 0 ? value + 256 : value;
    }

    private static byte[] intToBytes(int value) {
        return new byte[]{(byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value};
    }

    private static byte[] shortToBytes(int value) {
        return new byte[]{(byte)(value >> 8), (byte)value};
    }

    static {
        responseBuffer = null;
        chainOffset = 0;
        chainChunkSize = 0;
        chainBuffer = null;
        chainLength = 0;
    }
}
