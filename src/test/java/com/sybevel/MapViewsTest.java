/*
 * Exercises the three map view managers, RCTVideoMapView, RCTNearMapView and RCTCarParkMapView, by
 * creating their views and pushing a "stops" prop as React Native does. AMap and MapView are
 * mocked, so every constructed MapView returns one shared map. That map records added markers,
 * empties the list on clear and keeps the marker click listener. Camera updates and car park label
 * bitmaps are recorded as they pass through the real code. The tests then read the markers as
 * snippet@lat,lng, tap one through the saved listener and check the last event sent to JavaScript.
 */
package com.sybevel;

import static com.sybevel.AppStart.nativeJs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;
import com.sybevel.view.ReactCarParkMapManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The three map views with their props set as React Native sets them. AMap never draws or fires
 * clicks here, so the map records the markers and click listener it is given and a tap calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewsTest {
    private final List<MarkerOptions> markers = new ArrayList<>();
    private final List<CameraPosition> cameras = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    private AMap.OnMarkerClickListener onClick;
    private AppStart.Host host;
    private MockedConstruction<MapView> mapViews;
    private MockedStatic<Arguments> arguments;
    private MockedStatic<CameraUpdateFactory> cameraUpdates;
    /**
     * Static mocks stay active on this thread until closed, so close must run after every test or
     * they leak into the next.
     */
    private MockedStatic<ReactCarParkMapManager> carParkLabels;

    @Before
    public void start() {
        host = AppStart.boot();
        // Deep stubs make other calls on the map return stubs instead of failing, so the managers
        // can configure it freely.
        AMap map = mock(AMap.class, RETURNS_DEEP_STUBS);
        when(map.addMarker(any())).thenAnswer(call -> {
            markers.add(call.getArgument(0));
            // The returned Marker is null; the tests inspect the recorded options instead.
            return null;
        });
        // removeAll on the list itself empties it, just as clear empties the map.
        doAnswer(call -> markers.removeAll(markers)).when(map).clear();
        doAnswer(call -> onClick = call.getArgument(0)).when(map).setOnMarkerClickListener(any());
        // Every MapView constructed while this is open is a mock, so the view a manager creates
        // can be verified later.
        mapViews = mockConstruction(MapView.class, (view, context) -> when(view.getMap()).thenReturn(map));
        arguments = mockStatic(Arguments.class);
        // Each createMap call yields a JavaOnlyMap, which tap reads back with toHashMap.
        arguments.when(Arguments::createMap).thenAnswer(call -> new JavaOnlyMap());
        cameraUpdates = mockStatic(CameraUpdateFactory.class, CALLS_REAL_METHODS);
        cameraUpdates.when(() -> CameraUpdateFactory.newCameraPosition(any())).thenAnswer(call -> {
            cameras.add(call.getArgument(0));
            // The real CameraUpdate is still returned; the position is only noted.
            return call.callRealMethod();
        });
        carParkLabels = mockStatic(ReactCarParkMapManager.class, CALLS_REAL_METHODS);
        carParkLabels.when(() -> ReactCarParkMapManager.convertViewToBitmap(any())).thenAnswer(call -> {
            // Records the tv_name text of each label view before it is turned into a marker icon.
            labels.add(((TextView) ((View) call.getArgument(0)).findViewById(R.id.tv_name)).getText().toString());
            return call.callRealMethod();
        });
    }

    @After
    public void close() {
        mapViews.close();
        arguments.close();
        cameraUpdates.close();
        carParkLabels.close();
    }

    private void show(String viewName, Object... stops) {
        ViewManager manager = host.viewManagers.get(viewName);
        set(manager, mount(manager), stops);
    }

    private View mount(ViewManager manager) {
        // Creates the view with tag 1 in a themed context built from the host's React context.
        return manager.createView(1, new ThemedReactContext(host.reactContext, host.reactContext), null, null, null);
    }

    private void set(ViewManager manager, View view, Object... stops) {
        // Sets the prop through React Native's property updater, the same path a props change from
        // JavaScript takes.
        ViewManagerPropertyUpdater.updateProps(manager, view, new ReactStylesDiffMap(JavaOnlyMap.of("stops", JavaOnlyArray.of(stops))));
    }

    private String shown() {
        StringBuilder text = new StringBuilder();
        for (MarkerOptions marker : markers) {
            text.append(marker.getSnippet()).append('@').append(marker.getPosition().latitude).append(',').append(marker.getPosition().longitude).append(' ');
        }
        return text.toString().trim();
    }

    /** A user's tap on the i-th marker; returns what JavaScript received. */
    private String tap(int i) {
        Marker marker = mock(Marker.class);
        // The tapped marker carries only the snippet of the i-th recorded marker.
        when(marker.getSnippet()).thenReturn(markers.get(i).getSnippet());
        onClick.onMarkerClick(marker);
        // The newest event is the tap's; event[0] is its name and event[1] its payload.
        Object[] event = host.events.get(host.events.size() - 1);
        return event[0] + " " + ((JavaOnlyMap) event[1]).toHashMap();
    }

    private int iconColor(int i) {
        // The pixel at 24,24 stands for the icon's fill colour.
        return markers.get(i).getIcon().getBitmap().getPixel(24, 24);
    }

    @Test
    public void videoMapShowsMonitoringPoints() {
        show("RCTVideoMapView", nativeJs("id", 7.0, "latitude", 30.5, "longitude", 114.3), nativeJs("id", 8.0, "latitude", 30.6, "longitude", 114.4));
        assertEquals("7@30.5,114.3 8@30.6,114.4", shown());
        // Each map has its own icon colour: 0xff1e88e5 here, 0xffe53935 for nearby points.
        assertEquals(0xff1e88e5, iconColor(1));
        // The camera is centred on the first stop.
        assertEquals(30.5, cameras.get(0).target.latitude, 0);
        assertEquals("onMapClick {id=8}", tap(1));
    }

    @Test
    public void nearMapShowsNearbyPoints() {
        show("RCTNearMapView", nativeJs("id", 3.0, "latitude", 31.0, "longitude", 121.0), nativeJs("id", 4.0, "latitude", 31.1, "longitude", 121.1));
        assertEquals("3@31.0,121.0 4@31.1,121.1", shown());
        assertEquals(0xffe53935, iconColor(1));
        assertEquals(121.0, cameras.get(0).target.longitude, 0);
        assertEquals("onMapClick {id=4}", tap(1));
    }

    @Test
    public void carParkMapShowsNameLabels() {
        show("RCTCarParkMapView", nativeJs("id", 1.0, "name", "东门车场", "lat", 22.5, "lng", 113.9), nativeJs("id", 2.0, "name", "西门车场", "lat", 22.6, "lng", 113.8));
        assertEquals("1@22.5,113.9 2@22.6,113.8", shown());
        // Car park markers carry a label drawn from each stop's name, in stop order.
        assertEquals(List.of("东门车场", "西门车场"), labels);
        assertEquals(22.5, cameras.get(0).target.latitude, 0);
        assertEquals("onMapClick {id=2}", tap(1));
    }

    @Test
    public void newStopsReplaceTheMarkersAndEmptyStopsKeepThem() {
        for (String[] keys : new String[][]{{"RCTVideoMapView", "latitude", "longitude"}, {"RCTNearMapView", "latitude", "longitude"}, {"RCTCarParkMapView", "lat", "lng"}}) {
            // Coordinate keys differ per view: latitude and longitude for the video and near maps,
            // lat and lng for the car park map.
            show(keys[0], nativeJs("id", 1.0, "name", "A", keys[1], 1.0, keys[2], 1.0), nativeJs("id", 2.0, "name", "B", keys[1], 2.0, keys[2], 2.0));
            show(keys[0], nativeJs("id", 3.0, "name", "C", keys[1], 3.0, keys[2], 3.0));
            // An empty stops list leaves the previous markers in place, so stop 3 is still the one
            // shown and tapped.
            show(keys[0]);
            assertEquals(keys[0], "3@3.0,3.0", shown());
            assertEquals("onMapClick {id=3}", tap(0));
        }
    }

    @Test
    public void eachMountedMapShowsItsOwnStopsAndIsDestroyedWhenDropped() {
        for (String viewName : new String[]{"RCTVideoMapView", "RCTNearMapView", "RCTCarParkMapView"}) {
            ViewManager manager = host.viewManagers.get(viewName);
            MapView first = (MapView) mount(manager), second = (MapView) mount(manager);
            assertNotSame(viewName, first, second);
            set(manager, first, nativeJs("id", 1.0, "name", "A", "lat", 1.0, "lng", 1.0, "latitude", 1.0, "longitude", 1.0));
            // Only the view whose props were set asked for its map, so each mounted view keeps its
            // own.
            verify(first).getMap();
            verify(second, never()).getMap();
            // Dropping one view destroys that MapView only.
            manager.onDropViewInstance(first);
            verify(first).onDestroy();
            verify(second, never()).onDestroy();
        }
    }

    @Test
    public void aCarParkWithoutLatKeepsTheMarkersBeforeIt() {
        show("RCTCarParkMapView", nativeJs("id", 1.0, "name", "A", "lat", 1.0, "lng", 1.0), nativeJs("id", 2.0, "name", "B", "lng", 2.0),
                nativeJs("id", 3.0, "name", "C", "lat", 3.0, "lng", 3.0));
        // Stop 2 lacks lat, so neither it nor stop 3 after it gets a marker, while stop 1 before
        // it keeps its marker.
        assertEquals("1@1.0,1.0", shown());
    }
}
