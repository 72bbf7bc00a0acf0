/*
 * Keeps one TrudianLibTools instance, created when the class is initialised and returned by
 * getInstance; the private constructor stops other code from making more.
 */
package tru.cn.com.trudianlibrary.bluetooth.controller.utils;

import java.util.List;

/**
 * 对外提供的接口
 */

public class TrudianLibTools {
    /**
     * Built during class initialisation, so getInstance needs no locking.
     */
    private static final TrudianLibTools ourInstance = new TrudianLibTools();

    public static TrudianLibTools getInstance() {
        return ourInstance;
    }

    private TrudianLibTools() {
    }

    /**
     * @param bleScanIds 传递单个或者多个蓝牙id
     */
    public void setBleTruDevices(List<String> bleScanIds) {

    }

    private boolean isPermissionsConnect(String communityID, String acUniqueID) {
        return true;
    }

    void applyDeviceOnlineOpenDoor(String acId, IDeviceOnlineOpenDoorMsgBack deviceOnlineOpenDoorBack) {

    }

    void applyQuickMarkMsg(String quickMarkMsgCode, long systemTime, IQuickMarkOpenDoorMsgBack quickMarkOpenDoorMsgBack) {

    }
}
