/*
 * Backs a React Native map component that shows car parks. Each component instance gets its own
 * started map view, which is destroyed when dropped. Whenever JS sets stops, setStops centers the
 * camera on the first car park and replaces all markers with one name badge per car park. It also
 * installs a click listener that sends the tapped car park's id back to JS as an onMapClick device
 * event.
 */
package com.sybevel.view;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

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

public class ReactCarParkMapManager extends SimpleViewManager<MapView> {

    /**
     * Shared by every view of this manager. setStops uses it to reach the current activity for
     * inflating badges and to reach the JS event emitter.
     */
    private ReactApplicationContext mCallerContext;

    private MapView mMapView;

    public ReactCarParkMapManager(ReactApplicationContext reactContext) {
        mCallerContext = reactContext;
    }

    @Override
    public String getName() {
        // The component name JS uses to find this manager. It must differ from the names of the
        // other map managers.
        return "RCTCarParkMapView";
    }

    @Override
    protected MapView createViewInstance(ThemedReactContext reactContext) {
        // A new MapView for every JS instance of this component; mMapView keeps only the latest.
        mMapView = new MapView(reactContext);
        // Starts the map with no saved state.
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
     * Runs whenever JS passes a new stops value. Each element is expected to be a map with numeric
     * lat, lng and id, plus a name.
     */
    @ReactProp(name = "stops")
    public void setStops(MapView view, ReadableArray carParks) {

        // A null or empty array leaves the map as it was, with its camera and old markers
        // unchanged.
        if (carParks != null && carParks.size() != 0) {

            // Any exception below, such as a missing key or a non-numeric value, is caught and
            // logged. Markers added before the failure stay on the map.
            try {
                LogUtils.e("周边车场数据" + carParks.size());

                // Draws on the view this prop is set on.
                AMap aMap = view.getMap();

                //关闭地图控件和旋转手势
                aMap.getUiSettings().setScaleControlsEnabled(false);//比例尺控件
                aMap.getUiSettings().setZoomControlsEnabled(false);//缩放按钮
                aMap.getUiSettings().setMyLocationButtonEnabled(false);//定位按钮
                aMap.getUiSettings().setRotateGesturesEnabled(false);//地图旋转

                //设置地图中心点
                HashMap<String, Object> centerStops = ((ReadableNativeMap) carParks.getMap(0)).toHashMap();
                // JS numbers arrive as Double, so the cast unboxes them. The first car park
                // becomes the camera target, at zoom 15 with no tilt and bearing 30.
                double lat = (double) centerStops.get("lat");
                double lng = (double) centerStops.get("lng");


                // 中心点
                LatLng latLng = new LatLng(lat, lng);
                //将镜头移到第一个车场
                aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 15, 0, 30)));

                // stops is the current set: the previous update's markers go first.
                aMap.clear();

                //绑定标记
                for (int i = 0; i < carParks.size(); ++i) {
                    HashMap<String, Object> result = ((ReadableNativeMap) carParks.getMap(i)).toHashMap();
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.title("");
                    // The id goes through double to int to drop the decimal part: 12.0 becomes
                    // "12", and 12.7 would also become "12".
                    markerOptions.snippet((int) (double) result.get("id") + "");
                    markerOptions.draggable(false);

                    //使用View构建车场标记
                    View carParkView = LayoutInflater.from(mCallerContext.getCurrentActivity()).inflate(R.layout.view_car_park, null);
                    // The badge is inflated with no parent, so only convertViewToBitmap sizes it.
                    // A missing name shows as "null".
                    TextView textView = carParkView.findViewById(R.id.tv_name);
                    textView.setText(result.get("name") + "");

                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(convertViewToBitmap(carParkView)));

                    //定位点 纬度,经度
                    markerOptions.position(new LatLng((double) result.get("lat"), (double) result.get("lng")));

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
                            // Sent through the global device emitter, not as a view event. JS
                            // therefore subscribes by event name and cannot tell which map view
                            // the tap came from.
                            mCallerContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                    .emit("onMapClick", event);
                            // Returning false lets the map's own marker-click handling run after
                            // this.
                            return false;
                        }
                );

            } catch (Exception e) {
                LogUtils.e(e + "");

            }
        } else {
            LogUtils.e("周边车场数据为空");
        }

    }


    /**
     * Measures the detached view with UNSPECIFIED specs so it takes its content size, then lays it
     * out at the origin at that size.
     */
    public static Bitmap convertViewToBitmap(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        // The bitmap returned is this view's drawing cache, built at the measured size. Without
        // the layout step the view would have zero size.
        view.buildDrawingCache();
        return view.getDrawingCache();
    }


}
