/*
 * Hands the launching intent to WeChatModule.handleIntent, then finishes at once, so the activity
 * shows no screen.
 */
package com.sybevel.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.theweflex.react.WeChatModule;

public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        WeChatModule.handleIntent(getIntent());
        finish();

    }

}
