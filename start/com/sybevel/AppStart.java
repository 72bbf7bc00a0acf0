package com.sybevel;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.blankj.utilcode.util.Utils;
import com.facebook.soloader.SoLoader;
import com.sybevel.fandatalk.TdSipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import tru.cn.com.trudianlibrary.LibraryConfig;
import tru.cn.com.trudianlibrary.bluetooth.controller.utils.BluetoothLeService;
import tru.cn.com.trudianlibrary.bluetooth.controller.utils.BluetoothTools;
import tru.cn.com.trudianlibrary.bluetooth.controller.utils.TrudianEG;

/**
 * The start of the app here. React Native's JavaScript engine can't run on the JVM, so this boots
 * MainApplication and MainActivity under Robolectric (the Android host), makes the React context
 * from the app's own ReactNativeHost packages the way React Native does, calls
 * initAndroidApplication and initAndroidActivity as the JavaScript side does at start, and prints
 * the native modules and view managers the app registered. Tests start the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** MainApplication with SoLoader in test mode: the real SoLoader.init needs Android's class loader. */
    public static class App extends MainApplication {
        @Override
        public void onCreate() {
            SoLoader.setInTestMode();
            super.onCreate();
        }
    }

    /** The started app as React Native's host holds it. */
    public static class Host {
        public App app;
        public MainActivity activity;
        public ReactApplicationContext reactContext;
        public final Map<String, NativeModule> modules = new LinkedHashMap<>();
        public final TreeSet<String> moduleNames = new TreeSet<>();
        public final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
        /** What reached JavaScript's device event emitter: event name, then its data. */
        public final List<Object[]> events = new ArrayList<>();

        public MyModule myModule() {
            return (MyModule) modules.get("MyModule");
        }
    }

    private static Host current;

    /** Boots the app and its activity and makes the React context, as React Native does. */
    public static Host boot() {
        if (current != null) {
            // The previous run's process ends: its modules and services go with it.
            current.modules.values().forEach(NativeModule::invalidate);
            if (TdSipManager.isReady()) TdSipManager.getInstance().onDestroy();
            if (LibraryConfig.getInstance().getApplication() != null) BluetoothTools.getInstance().clear();
            TrudianEG.getInstance().clear();
        }
        Host host = current = new Host();
        host.app = (App) RuntimeEnvironment.getApplication();
        Utils.init(host.app);
        host.activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ReactApplicationContext rc = host.reactContext = new ReactApplicationContext(host.app);
        CatalystInstance catalyst = mock(CatalystInstance.class);
        ReactQueueConfiguration queues = mock(ReactQueueConfiguration.class);
        when(queues.getUIQueueThread()).thenReturn(mock(MessageQueueThread.class));
        when(queues.getNativeModulesQueueThread()).thenReturn(mock(MessageQueueThread.class));
        when(queues.getJSQueueThread()).thenReturn(mock(MessageQueueThread.class));
        when(catalyst.getReactQueueConfiguration()).thenReturn(queues);
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> host.events.add(new Object[]{name, data});
        when(catalyst.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)).thenReturn(emitter);
        rc.initializeWithInstance(catalyst);
        rc.onHostResume(host.activity);

        for (ReactPackage pkg : host.app.getReactNativeHost().getReactInstanceManager().getPackages()) {
            if (pkg.getClass().getPackage().getName().equals("com.facebook.react")) continue; // React Native's core
            if (pkg instanceof TurboReactPackage) {
                host.moduleNames.addAll(((TurboReactPackage) pkg).getReactModuleInfoProvider().getReactModuleInfos().keySet());
            } else {
                for (NativeModule module : pkg.createNativeModules(rc)) {
                    module.initialize();
                    host.modules.put(module.getName(), module);
                    host.moduleNames.add(module.getName());
                }
            }
            for (ViewManager manager : pkg.createViewManagers(rc)) host.viewManagers.put(manager.getName(), manager);
        }
        return host;
    }

    /** Boots, then calls initAndroidApplication and initAndroidActivity as JavaScript does at start. */
    public static Host start() {
        Host host = boot();
        MyModule myModule = host.myModule();
        myModule.initAndroidApplication();
        // Android's part: the bound Bluetooth service and the started SIP service come up.
        BluetoothLeService ble = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(host.app).setComponentNameAndServiceForBindService(
                new ComponentName(host.app, BluetoothLeService.class), ble.onBind(null));
        myModule.initAndroidActivity();
        Intent sip = shadowOf(host.app).getNextStartedService();
        if (sip != null) Robolectric.buildService(TdSipManager.class, sip).create();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    /** A JavaScript object as the bridge hands it to native code. */
    public static JavaOnlyMap js(Object... keysAndValues) {
        return JavaOnlyMap.of(keysAndValues);
    }

    /** A JavaScript object inside an array, as the bridge hands it over (a ReadableNativeMap). */
    public static ReadableNativeMap nativeJs(Object... keysAndValues) {
        HashMap<String, Object> map = JavaOnlyMap.of(keysAndValues).toHashMap();
        return new ReadableNativeMap(null) {
            @Override
            public HashMap<String, Object> toHashMap() {
                return map;
            }
        };
    }

    @Test
    public void main() {
        Host host = start();
        System.out.println("Native modules: " + String.join(", ", host.moduleNames));
        System.out.println("View managers: " + String.join(", ", host.viewManagers.keySet()));
        System.out.println("Trudian library: " + LibraryConfig.getInstance().getApplication().getClass().getName()
                + "; Bluetooth service bound, connected devices: " + BluetoothTools.getInstance().getConnectedDevices()
                + "; SIP service ready: " + TdSipManager.isReady());
    }
}
