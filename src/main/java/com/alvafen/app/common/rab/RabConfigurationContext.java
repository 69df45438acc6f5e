/*
 * Callbacks the view model uses to hand the wizard screen scanned network names and announce WiFi
 * configuration.
 */
package com.alvafen.app.common.rab;

import com.alvafen.app.common.WizardActivityContext;

import java.util.List;

public interface RabConfigurationContext extends WizardActivityContext {
    void wifiListUpdated(List<String> wiFiList);

    void configuringWifi();
}
