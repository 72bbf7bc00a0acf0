/*
 * Checks the start sequence that AppStart.start runs. The app boots under Robolectric and its
 * React packages register their modules and view managers. The two init calls JavaScript makes
 * then leave the Trudian library, OkGo, the bound Bluetooth service and the SIP core set up.
 */
package com.sybevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import com.lzy.okgo.OkGo;
import com.sybevel.fandatalk.TdSipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tru.cn.com.trudianlibrary.LibraryConfig;
import tru.cn.com.trudianlibrary.bluetooth.controller.utils.BluetoothTools;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsWithItsPackagesAndInitialisesTheLibraries() {
        AppStart.Host host = AppStart.start();

        // RESUMED holds because boot builds MainActivity with setup(), which creates, starts and
        // resumes it.
        assertEquals(Lifecycle.State.RESUMED, host.activity.getLifecycle().getCurrentState());
        // Names from TurboReactPackages come from their module info without creating the modules,
        // so a name here need not be a key of host.modules.
        assertTrue(host.moduleNames.containsAll(java.util.Arrays.asList("MyModule", "RCTWeChat", "Networking")));
        assertTrue(host.viewManagers.keySet().containsAll(java.util.Arrays.asList("RCTVideoMapView", "RCTCarParkMapView", "RCTNearMapView", "RCTView")));
        // initAndroidApplication
        assertEquals(host.app, LibraryConfig.getInstance().getApplication());
        assertEquals(host.app, OkGo.getInstance().getContext());
        // initAndroidActivity: the Bluetooth service is bound, the SIP core started
        assertNotNull(BluetoothTools.getInstance().getConnectedDevices());
        // isReady is checked first, since getLC is reached only once start has created the
        // TdSipManager service.
        assertTrue(TdSipManager.isReady() && TdSipManager.getInstance().getLC().isStarted());
    }
}
