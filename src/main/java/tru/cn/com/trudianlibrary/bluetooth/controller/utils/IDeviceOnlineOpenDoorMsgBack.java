/*
 * Callbacks for an online open-door request, with failure codes 1 to 3.
 */
package tru.cn.com.trudianlibrary.bluetooth.controller.utils;

public interface IDeviceOnlineOpenDoorMsgBack {
    void success();
    void failure(String str,int ERROR_CODE);
    void start();
    void end();

    int ERROR_CODE_NO_NETWORK = 1;
    int ERROR_CODE_WRONG_LOCALID = 2;
    int ERROR_CODE_WRONG_SERVICE = 3;

}
