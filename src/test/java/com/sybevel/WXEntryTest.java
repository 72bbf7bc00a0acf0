/*
 * Checks that each WeChat entry activity hands its start intent to the RCTWeChat module's IWXAPI,
 * together with that module, and finishes at once. It also checks that the activity still finishes
 * once the module is invalidated.
 */
package com.sybevel;

import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import android.app.Activity;
import android.content.Intent;

import com.sybevel.wxapi.WXEntryActivity;
import com.sybevel.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.theweflex.react.WeChatModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** WeChat returns its results by starting WXEntryActivity and WXPayEntryActivity. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryTest {

    @Test
    public void entryActivitiesHandWeChatsResultToTheRegisteredModuleAndFinish() throws Exception {
        // boot is enough here; no init call is needed for the WeChat module.
        AppStart.Host host = AppStart.boot();
        WeChatModule weChat = (WeChatModule) host.modules.get("RCTWeChat");
        // Called first so that the api field read next holds a value; the empty callback drops the
        // result.
        weChat.registerApp("wx0123456789abcdef", args -> { });
        Field apiField = WeChatModule.class.getDeclaredField("api");
        apiField.setAccessible(true);
        // The spy is written back into the private field so that the module's own calls on its api
        // can be counted.
        IWXAPI api = spy((IWXAPI) apiField.get(weChat));
        apiField.set(weChat, api);

        for (Class<? extends Activity> entry : java.util.List.of(WXEntryActivity.class, WXPayEntryActivity.class)) {
            // Each intent carries the activity's name as command type, so the matcher ties each
            // handleIntent call to the activity that made it. times(1) fails on a missing or
            // repeated call.
            Intent result = new Intent().putExtra("_wxapi_command_type", entry.getSimpleName());
            assertTrue(Robolectric.buildActivity(entry, result).create().get().isFinishing());
            verify(api, times(1)).handleIntent(argThat(i -> entry.getSimpleName().equals(i.getStringExtra("_wxapi_command_type"))), eq(weChat));
        }

        weChat.invalidate(); // no module registered any more
        // With no module registered, even an empty intent must end the activity rather than leave
        // it open.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, new Intent()).create().get().isFinishing());
    }
}
