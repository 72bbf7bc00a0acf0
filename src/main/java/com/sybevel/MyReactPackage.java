/*
 * Registers MyModule as the only native module, together with three map view managers, with React
 * Native. Each one is built on the context React Native passes in.
 */
package com.sybevel;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.sybevel.view.ReactCarParkMapManager;
import com.sybevel.view.ReactNearMapManager;
import com.sybevel.view.ReactVideoMapManager;

import java.util.ArrayList;
import java.util.List;

public class MyReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // A new MyModule is made on each call, so its flags, dialog and preferences start empty.
        modules.add(new MyModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        List<ViewManager> modules = new ArrayList<>();
        modules.add(new ReactVideoMapManager(reactContext));
        modules.add(new ReactCarParkMapManager(reactContext));
        modules.add(new ReactNearMapManager(reactContext));
        return modules;
    }
}
