/*
 * Callbacks for a quick-mark open-door request; failure receives one of codes 1 to 4 as
 * ERROR_CODE.
 */
package tru.cn.com.trudianlibrary.bluetooth.controller.utils;

public interface IQuickMarkOpenDoorMsgBack {
    void success(String str);
    void failure(String str,int ERROR_CODE);
    void start();
    void end();

    int ERROR_CODE_NO_NETWORK = 1;
    int ERROR_CODE_WRONG_LOCALID = 2;
    int ERROR_CODE_WRONG_SERVICE = 3;
    int ERROR_CODE_WRONG_EFFECTIVE_TIME = 4;

}
