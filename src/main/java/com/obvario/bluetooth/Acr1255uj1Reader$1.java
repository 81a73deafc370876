package com.obvario.bluetooth;

final /* synthetic */ class Acr1255uj1Reader$1 {
    static final /* synthetic */ int[] apduStateMap = new int[Acr1255uj1Reader.ApduState.values().length];

    static {
        try {
            apduStateMap[Acr1255uj1Reader.ApduState.CHUNKED - 1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            apduStateMap[Acr1255uj1Reader.ApduState.SIMPLE - 1] = 2;
        } catch (NoSuchFieldError e2) {
        }
    }
}
