/*
 * Backs a React Native map component for nearby points. Each component instance gets its own
 * started map view, which is destroyed when dropped. Whenever JS sets stops, setStops centers the
 * camera on the first point and replaces all markers with one near_point icon per point. It also
 * installs a click listener that sends the tapped point's id to JS as an onMapClick device event.
 */
package com.sybevel.view;

import android.graphics.BitmapFactory;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.sybevel.R;
import com.sybevel.util.LogUtils;

import java.util.HashMap;

public class ReactNearMapManager extends SimpleViewManager<MapView> {

    /**
     * Used for the app's resources when decoding the marker icon and for the JS event emitter.
     */
    private ReactApplicationContext mCallerContext;

    private MapView mMapView;

    public ReactNearMapManager(ReactApplicationContext reactContext) {
        mCallerContext = reactContext;
    }

    @Override
    public String getName() {
        // The name JS uses to find this component. It must not clash with the other managers'
        // names.
        return "RCTNearMapView";
    }

    @Override
    protected MapView createViewInstance(ThemedReactContext reactContext) {
        // A new MapView on every call; mMapView keeps only the latest, and the stops prop draws on
        // the view it is set on.
        mMapView = new MapView(reactContext);
        mMapView.onCreate(null);
        return mMapView;
    }

    @Override
    public void onDropViewInstance(MapView view) {
        super.onDropViewInstance(view);
        // The map made in createViewInstance is released with its view.
        view.onDestroy();
    }

    /**
     * Each element needs numeric latitude, longitude and id. No try block wraps this method, so a
     * missing key or a value of the wrong type throws out of setStops.
     */
    @ReactProp(name = "stops")
    public void setStops(MapView view, ReadableArray nearData) {

        // A null or empty array changes nothing, so the previous camera and markers remain.
        if (nearData != null && nearData.size() != 0) {

            AMap aMap = view.getMap();

            //关闭地图控件和旋转手势
            aMap.getUiSettings().setScaleControlsEnabled(false);//比例尺控件
            aMap.getUiSettings().setZoomControlsEnabled(false);//缩放按钮
            aMap.getUiSettings().setMyLocationButtonEnabled(false);//定位按钮
            aMap.getUiSettings().setRotateGesturesEnabled(false);//地图旋转

            //设置地图中心点
            HashMap<String, Object> centerStops = ((ReadableNativeMap) nearData.getMap(0)).toHashMap();
            // JS numbers arrive as Double. The first point becomes the camera target, at zoom 15
            // with no tilt and bearing 30.
            double lat = (double) centerStops.get("latitude");
            double lng = (double) centerStops.get("longitude");


            // 中心点
            LatLng latLng = new LatLng(lat, lng);
            //将镜头移到第一个点
            aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 15, 0, 30)));

            // stops is the current set: the previous update's markers go first.
            aMap.clear();

            //绑定标记
            for (int i = 0; i < nearData.size(); ++i) {
                HashMap<String, Object> result = ((ReadableNativeMap) nearData.getMap(i)).toHashMap();
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.title("");
                // The id is truncated to an int before becoming text, so an id of 7.0 is stored as
                // "7". The click listener reads it back from here.
                markerOptions.snippet((int) (double) result.get("id") + "");
                markerOptions.draggable(false);
                // The same icon resource is decoded into a new bitmap for every point.
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(
                        BitmapFactory.decodeResource(mCallerContext.getResources(), R.mipmap.near_point)));
                //定位点 纬度,经度
                markerOptions.position(new LatLng((double) result.get("latitude"), (double) result.get("longitude")));

                //设置锚点 居中
                markerOptions.anchor(0.5f, 0.5f);
                // 将信息窗口禁用
                markerOptions.infoWindowEnable(false);
                aMap.addMarker(markerOptions);
            }

            //地图Marker设置监听器
            aMap.setOnMarkerClickListener(
                    marker -> {
                        LogUtils.e("点击标记" + marker.getSnippet());

                        WritableMap event = Arguments.createMap();
                        event.putString("id", marker.getSnippet());
                        // Emitted globally by event name rather than as a view event, so JS cannot
                        // tell which map was tapped.
                        mCallerContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("onMapClick", event);
                        // Returning false lets the map's default marker-click handling continue.
                        return false;
                    }
            );


        }


    }


}
