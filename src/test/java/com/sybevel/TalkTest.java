/*
 * Drives MyModule's intercom methods with the maps JavaScript would pass, then checks their
 * effects on the SIP core, SPUtils, shared preferences, toasts and a mock HTTP server. Each test
 * first calls AppStart.start or boot. These invalidate the previous run's modules and destroy its
 * SIP service before booting again. The core is fetched through TdSipManager.getInstance().getLC()
 * after start, which is the step that creates that service.
 */
package com.sybevel;

import static com.sybevel.AppStart.js;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.blankj.utilcode.util.SPUtils;
import com.dnake.v700.talk;
import com.sybevel.fandatalk.TdSipManager;
import com.sybevel.fandatalk.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The door intercom: regFdTalk, closeFdTalk, acceptFdTalk, VideoActivity and regDnake. */
@RunWith(RobolectricTestRunner.class)
public class TalkTest {

    /**
     * Sends the fields regFdTalk reads as one bridge map. The token is derived from the account,
     * so account 1001 gives t-1001, which the SPUtils checks and the posted form bodies later
     * expect.
     */
    private static void register(AppStart.Host host, String account, String server) {
        host.myModule().regFdTalk(js("ip", "127.0.0.1", "account", account, "password", "pw", "port", 5060,
                "openUrl", server + "open", "logUrl", server + "log", "token", "t-" + account));
    }

    private static String identity(Core core) {
        return core.getDefaultAccount().getParams().getIdentityAddress().asStringUriOnly();
    }

    @Test
    public void regFdTalkSavesTheUrlsAndReplacesTheRegistration() {
        AppStart.Host host = AppStart.start();
        register(host, "1001", "http://127.0.0.1/");
        Core core = TdSipManager.getInstance().getLC();
        // The identity joins account, ip and port, while the registrar address below uses only ip
        // and port.
        assertEquals("sip:1001@127.0.0.1:5060", identity(core));
        assertEquals("sip:127.0.0.1:5060", core.getDefaultAccount().getParams().getServerAddress().asStringUriOnly());
        assertTrue(core.getDefaultAccount().getParams().isRegisterEnabled());
        assertEquals("http://127.0.0.1/open", SPUtils.getInstance().getString("openUrl"));
        assertEquals("http://127.0.0.1/log", SPUtils.getInstance().getString("logUrl"));
        assertEquals("t-1001", SPUtils.getInstance().getString("token"));

        // A second registration must replace the first, not add to it. Exactly one account and one
        // AuthInfo remain, holding the new user, the password and the ip as domain.
        register(host, "1002", "http://127.0.0.1/");
        assertEquals("sip:1002@127.0.0.1:5060", identity(core));
        assertEquals(1, core.getAccountList().length);
        AuthInfo auth = core.getAuthInfoList()[0];
        assertEquals(1, core.getAuthInfoList().length);
        assertEquals("1002 pw 127.0.0.1", auth.getUsername() + " " + auth.getPassword() + " " + auth.getDomain());

        // closeFdTalk does not leave the core without a default account; the identity switches
        // from 1002 to the fixed one asserted next.
        host.myModule().closeFdTalk();
        assertEquals("sip:SIP_ACCOUNT_PLACEHOLDER@203.0.113.1:8060", identity(core));
    }

    @Test
    public void regFdTalkBeforeTheServiceIsUpToastsAndOnlySaves() {
        // boot skips initAndroidApplication and initAndroidActivity, so no SIP service exists.
        // regFdTalk must still toast and store the URLs and token, yet register nothing.
        AppStart.Host host = AppStart.boot();
        register(host, "2001", "http://127.0.0.1/");
        assertEquals("Service没准备好", ShadowToast.getTextOfLatestToast());
        assertEquals("t-2001", SPUtils.getInstance().getString("token"));
        assertTrue(!TdSipManager.isReady());
    }

    @Test
    public void acceptFdTalkOpensTheVideoScreenOnlyForAVideoCall() {
        AppStart.Host host = AppStart.start();
        Core core = TdSipManager.getInstance().getLC();
        // receiveCall(false) makes an incoming call without video. Accepting it must reach
        // StreamsRunning but start no activity.
        Call audio = core.receiveCall(false);
        host.myModule().acceptFdTalk();
        assertEquals(Call.State.StreamsRunning, audio.getState());
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        // terminate marks the audio call ended and reports it to the core before the video call
        // arrives.
        audio.terminate();

        Call video = core.receiveCall(true);
        host.myModule().acceptFdTalk();
        assertEquals(Call.State.StreamsRunning, video.getState());
        assertEquals(VideoActivity.class.getName(), shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void videoScreenOpensTheDoorRecordsItAndHangsUp() throws Exception {
        // Answers are served in order: the first open, its log, then a 500 for the second open.
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("ok"));
            server.enqueue(new MockResponse().setBody("ok"));
            server.enqueue(new MockResponse().setResponseCode(500));
            server.start();
            AppStart.Host host = AppStart.start();
            // openUrl and logUrl now point at the mock server as /open and /log.
            register(host, "1001", server.url("/").toString());
            Call call = TdSipManager.getInstance().getLC().receiveCall(true);
            host.myModule().acceptFdTalk();
            // The screen is built from the very intent acceptFdTalk started, so it gets whatever
            // extras the app put in it.
            VideoActivity video = Robolectric.buildActivity(VideoActivity.class, shadowOf(host.activity).getNextStartedActivity()).setup().get();
            assertEquals(video.findViewById(R.id.video_view), TdSipManager.getInstance().getLC().getNativeVideoWindowId());

            video.findViewById(R.id.btn_open).performClick();
            RecordedRequest open = server.takeRequest(5, TimeUnit.SECONDS);
            // The toast comes from the callback posted to the main looper, so the test idles until
            // it shows. The log request is taken only after a successful open.
            Device.idleUntil(() -> "开门成功".equals(ShadowToast.getTextOfLatestToast()));
            RecordedRequest log = server.takeRequest(5, TimeUnit.SECONDS);
            // Both bodies are form-encoded and carry the token that register saved.
            assertEquals("/open token=t-1001", open.getPath() + " " + open.getBody().readUtf8());
            assertEquals("/log token=t-1001", log.getPath() + " " + log.getBody().readUtf8());

            video.findViewById(R.id.btn_open).performClick(); // the server answers 500
            assertEquals("/open", server.takeRequest(5, TimeUnit.SECONDS).getPath());
            Device.idleUntil(() -> "开门失败".equals(ShadowToast.getTextOfLatestToast()));
            // After a failed open no log request arrives within 300 ms.
            assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));

            video.findViewById(R.id.btn_hangup).performClick();
            assertEquals(Call.State.End, call.getState());
            assertTrue(video.isFinishing());
        }
    }

    @Test
    public void regDnakeStoresTheSipPreferencesAndConfiguresTheEngine() {
        AppStart.Host host = AppStart.start();
        // The map holds no proxy, so the sip:sipproxy.ucpaas.com:25060 expected below is supplied
        // by regDnake itself.
        host.myModule().regDnake(js("userSip", "8001", "userSipPassword", "secret", "deviceSip", "9001"));
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(host.activity);
        assertEquals("8001 secret 9001 sip:sipproxy.ucpaas.com:25060", pref.getString("sip.user", null) + " "
                + pref.getString("sip.password", null) + " " + pref.getString("sip.devices", null) + " " + pref.getString("sip.proxy.ip", null));
        // The talk class copies the sip.* preferences into its static fields in setConfig, so
        // equal values show regDnake stored the preferences before configuring the engine.
        assertEquals("8001 secret 9001 sip:sipproxy.ucpaas.com:25060", talk.user + " " + talk.password + " " + talk.devices + " " + talk.proxy);
    }
}
