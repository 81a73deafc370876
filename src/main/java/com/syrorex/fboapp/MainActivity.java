package com.syrorex.fboapp;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** The app's launcher: a Cordova host whose PluginManager creates the plug-ins listed in res/xml/config.xml. */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
