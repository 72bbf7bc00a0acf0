/*
 * Result callback: success takes an int whereFrom, failure an int error code.
 */
package tru.cn.com.trudianlibrary.bluetooth.controller.utils;

public interface ITrudianEGMsgBack {
    void success(int whereFrom);
    void failure(int errorCode);

}
