package com.lantavel.colorcam.application;

import com.bravoria.call.core.CallConfig;

/**
 * This app's call-assistant config (given to CallConfigManager.init): the SDK's defaults, with
 * both the call assistant and the SMS assistant offered in settings.
 */
public class CallScreenConfig extends CallConfig {

    public boolean isCallAssistantAvailable() {
        return true;
    }

    public boolean isSmsAssistantAvailable() {
        return true;
    }
}
