/*
 * Callback told when the user taps a dialog's negative button; it receives that dialog.
 */
package tru.cn.com.trudianlibrary.helper.common.listener;

import android.app.Dialog;

public interface DialogCallback {

    /**
     * @Description 弹框的点击取消
     */
    void onClickNegativeBtn(Dialog dialog);

}
