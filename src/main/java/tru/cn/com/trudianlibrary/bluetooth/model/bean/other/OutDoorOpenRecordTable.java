/*
 * Serializable value object for one door-unlock record, holding app and node identifiers, the
 * command, its result, the unlock type and a creation time. The one-argument constructor fills in
 * a Bluetooth unlock reported as successful. The no-argument constructor plus setters build any
 * other record.
 */
package tru.cn.com.trudianlibrary.bluetooth.model.bean.other;

import java.io.Serializable;

import tru.cn.com.trudianlibrary.bluetooth.controller.utils.BluetoothTools;

public class OutDoorOpenRecordTable implements Serializable {

    private String doorAppId;
    private String doorAcNodeId;
    private String command;
    private String result;
    private String doorAcId;
    private String unlockType;
    /**
     * Stays 0 when the no-argument constructor is used and setCreateTime is never called.
     */
    private long createTime;

    public OutDoorOpenRecordTable(){
    }

    /**
     * The argument is stored in doorAcId, not doorAcNodeId, and doorAppId and doorAcNodeId stay
     * null. createTime is milliseconds since the epoch at construction, and unlockType holds
     * BluetoothTools.UNLOCK_TYPE_BLE as text.
     */
    public OutDoorOpenRecordTable(String acNodeId) {
        this.command ="unlock";
        this.result="success";
        this.doorAcId = acNodeId;
        this.unlockType = String.valueOf(BluetoothTools.UNLOCK_TYPE_BLE);
        this.createTime = System.currentTimeMillis();
    }


    public String getCommand() {
        return command;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getDoorAcId() {
        return doorAcId;
    }

    public String getDoorAcNodeId() {
        return doorAcNodeId;
    }

    public String getDoorAppId() {
        return doorAppId;
    }

    public String getResult() {
        return result;
    }

    public String getUnlockType() {
        return unlockType;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setDoorAcId(String doorAcId) {
        this.doorAcId = doorAcId;
    }

    public void setDoorAcNodeId(String doorAcNodeId) {
        this.doorAcNodeId = doorAcNodeId;
    }

    public void setDoorAppId(String doorAppId) {
        this.doorAppId = doorAppId;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setUnlockType(String unlockType) {
        this.unlockType = unlockType;
    }
}
