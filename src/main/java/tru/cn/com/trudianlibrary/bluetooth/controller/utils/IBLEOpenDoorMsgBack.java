/*
 * Callback contract for a Bluetooth open-door attempt: start and end bracket it, and success,
 * failure or exception report its outcome.
 */
package tru.cn.com.trudianlibrary.bluetooth.controller.utils;

import java.util.Set;

import tru.cn.com.trudianlibrary.bluetooth.model.bean.other.OutDoorOpenRecordTable;

public interface IBLEOpenDoorMsgBack {
    void success(OutDoorOpenRecordTable outDoorOpenRecordTable,String msg);
    void failure(String str,int ERROR_CODE,Set<String> mylink);
    void exception(String str);
    void start();
    void end();

    /**
     * Failure codes 1 to 8, passed to failure as ERROR_CODE.
     */
    int ERROR_CODE_TIME_OUT = 1;
    int ERROR_CODE_NO_BLE_PERMISSION = 2;
    int ERROR_CODE_NO_DEVICES = 3;
    int ERROR_CODE_DISCONNECTED_DEVICES = 4;
    int ERROR_CODE_DEVICE_NO_RESPONSE = 5;
    int ERROR_CODE_DEVICE_ERROR = 6;
    int ERROR_CODE_BLE_UNABLE = 7;
    int ERROR_CODE_NO_LOC_PERMISSION = 8;
}
