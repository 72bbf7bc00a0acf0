package tru.cn.com.trudianlibrary.bluetooth.controller.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the thread pool that the library's Bluetooth jobs run on (TrudianEG.openDoorWithBle).
 */
public class DemoHelper {

    private static final DemoHelper sDemoHelper = new DemoHelper();
    private final ExecutorService mPool = Executors.newCachedThreadPool();

    public static DemoHelper getInstance() {
        return sDemoHelper;
    }

    public ExecutorService getPool() {
        return mPool;
    }
}
