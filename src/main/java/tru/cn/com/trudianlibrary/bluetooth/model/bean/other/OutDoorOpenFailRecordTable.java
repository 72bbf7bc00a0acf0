/*
 * Sugar ORM record for one failed door-open attempt: the app, the door's acId, the community, an
 * error code and statistics text. The public instance fields become table columns, and the @Ignore
 * constants supply values for errorCode.
 */
package tru.cn.com.trudianlibrary.bluetooth.model.bean.other;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

public class OutDoorOpenFailRecordTable extends SugarRecord {
    public String appId;
    public int acId;
    public String communityID;
    public int errorCode;
    public String statisticalData;


    /**
     * The codes share the 404 prefix and are grouped by name: 4040xx for Bluetooth state, 40402x
     * for the scan, connect, response and open steps, and 404051 for missing permission.
     */
    @Ignore
    public static final int BLE_OPEN_SUCCESS = 404000;
    @Ignore
    public static final int BLE_NOT_OPEN = 404001;
    @Ignore
    public static final int BLE_ERROR = 404002;
    @Ignore
    public static final int BLE_NO_PERMISSION = 404051;
    @Ignore
    public static final int SCAN_NO_DOOR = 404021;
    @Ignore
    public static final int CONNECT_DOOR_FAIL = 404022;
    @Ignore
    public static final int DOOR_NO_RESPONSE = 404023;
    @Ignore
    public static final int DOOR_OPEN_FAIL = 404024;


    /**
     * No-argument constructor that Sugar ORM uses when it builds objects from stored rows.
     */
    public OutDoorOpenFailRecordTable() {
    }

    /**
     * Takes acId before appId, unlike the field order, so callers must match this parameter order.
     */
    public OutDoorOpenFailRecordTable(int acId, String appId, String communityID, int errorCode, String statisticalData) {
        this.acId = acId;
        this.appId = appId;
        this.communityID = communityID;
        this.errorCode = errorCode;
        this.statisticalData = statisticalData;
    }

    /**
     * The accessor pair is named AcAppId but reads and writes the appId field.
     */
    public String getAcAppId() {
        return appId;
    }

    public void setAcAppId(String appId) {
        this.appId = appId;
    }

    public int getAcId() {
        return acId;
    }

    public void setAcId(int acId) {
        this.acId = acId;
    }

    public String getCommunityID() {
        return communityID;
    }

    public void setCommunityID(String communityID) {
        this.communityID = communityID;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getStatisticalData() {
        return statisticalData;
    }

    public void setStatisticalData(String statisticalData) {
        this.statisticalData = statisticalData;
    }
}
