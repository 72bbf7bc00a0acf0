/*
 * Shows the door station's video for the current linphone call, with buttons to open the door or
 * hang up. It takes the Core from TdSipManager, so that service must already be running when this
 * activity is created. Opening posts the stored token to the saved open URL and, only if that
 * succeeds, posts it again to the log URL.
 */
package com.sybevel.fandatalk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.blankj.utilcode.util.SPUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.sybevel.R;

import org.linphone.core.Call;
import org.linphone.core.Core;

/**
 * The door station's video during a call, with 开门 (opens the door through openUrl and records it
 * at logUrl, the values regFdTalk saved) and 挂断 (hangs up and closes).
 */
public class VideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        Core core = TdSipManager.getInstance().getLC();
        // Gives the Core the view to render the remote video into.
        core.setNativeVideoWindowId(findViewById(R.id.video_view));
        findViewById(R.id.btn_open).setOnClickListener(v -> openDoor());
        findViewById(R.id.btn_hangup).setOnClickListener(v -> {
            Call call = core.getCurrentCall();
            if (call != null) {
                // With no current call, the button still closes the screen.
                call.terminate();
            }
            finish();
        });
    }

    private void openDoor() {
        String token = SPUtils.getInstance().getString("token");
        OkGo.<String>post(SPUtils.getInstance().getString("openUrl")).params("token", token).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                Toast.makeText(VideoActivity.this, "开门成功", Toast.LENGTH_SHORT).show();
                // The log request runs only after a successful open, and its reply is ignored.
                OkGo.<String>post(SPUtils.getInstance().getString("logUrl")).params("token", token).execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                    }
                });
            }

            @Override
            public void onError(Response<String> response) {
                Toast.makeText(VideoActivity.this, "开门失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
