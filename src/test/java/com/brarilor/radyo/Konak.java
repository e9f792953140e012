/*
 * The host's part, as Android and the web page would play it under Robolectric: gives the WebView a
 * package, creates SesServisi and answers the bind of its session, starts MainActivity, sends calls
 * through the bridge's "androidBridge" message handler and keeps every message that the bridge
 * sends back to the page. Run alone (mvn test -Dtest=Konak -Dcagrilar=FILE) it sends each line of
 * a JSON-lines file ({"methodName": ..., "options": {...}} or {"bekle": ms}) and prints the answers
 * and events. The tests use it the same way.
 */
package com.brarilor.radyo;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.media3.session.MediaSessionService;

import com.getcapacitor.MessageHandler;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Konak extends ExternalResource {

    /** Every message that the bridge sent to the page, as the JSON given to fromNative. */
    static final List<JSONObject> mesajlar = new CopyOnWriteArrayList<>();

    /** Keeps what the bridge evaluates in the page; set in robolectric.properties. */
    @Implements(WebView.class)
    public static class SayfaWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String js, ValueCallback<String> cb) {
            String on = "window.Capacitor.fromNative(";
            int i = js.indexOf(on);
            if (i >= 0) {
                try {
                    mesajlar.add(new JSONObject(js.substring(i + on.length(), js.lastIndexOf(')'))));
                } catch (Exception e) { throw new IllegalStateException(js, e); }
            }
            super.evaluateJavascript(js, cb);
        }
    }

    /**
     * A device's audio output plays in real time on the device's clock: it takes no more than its
     * buffer holds, and its head moves only while it plays. Set in robolectric.properties.
     */
    @Implements(AudioTrack.class)
    public static class SesCikisi extends ShadowAudioTrack {
        @RealObject AudioTrack ses;
        private long yazilan, calinan, an = -1;

        private void ilerlet() {
            if (an < 0) return;
            long simdi = SystemClock.uptimeMillis();
            calinan = Math.min(yazilan, calinan + (simdi - an) * ses.getSampleRate() / 1000);
            an = simdi;
        }

        @Implementation protected int getPlaybackHeadPosition() { ilerlet(); return (int) calinan; }
        @Implementation protected void native_start() { ilerlet(); an = SystemClock.uptimeMillis(); }
        @Implementation protected void native_pause() { ilerlet(); an = -1; }
        @Implementation protected void flush() { super.flush(); yazilan = calinan = 0; }

        @Implementation
        protected int native_write_native_bytes(ByteBuffer b, int konum, int boy, int bicim, boolean blok) {
            ilerlet();
            int kare = ses.getChannelCount() * AudioFormat.getBytesPerSample(bicim);
            int n = (int) Math.min(boy, (ses.getBufferSizeInFrames() - (yazilan - calinan)) * kare);
            yazilan += n / kare;
            return super.native_write_native_bytes(b, konum, n, bicim, blok);
        }
    }

    ServiceController<SesServisi> servis;
    ActivityController<MainActivity> etkinlik;
    private MessageHandler kopru;
    private int sonKimlik = 0;

    /** Starts the service and the activity, as Android does when the app is opened. */
    @Override
    protected void before() {
        mesajlar.clear();
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webview);
        servis = Robolectric.buildService(SesServisi.class).create();
        ComponentName ad = new ComponentName(RuntimeEnvironment.getApplication(), SesServisi.class);
        Intent bag = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(ad);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bag, ad, servis.get().onBind(bag));
        etkinlik = Robolectric.buildActivity(MainActivity.class).setup();
        WebView w = etkinlik.get().getBridge().getWebView();
        kopru = (MessageHandler) shadowOf(w).getJavascriptInterface("androidBridge");
    }

    /** Closes the app and ends the service, which releases its media session. */
    @Override
    protected void after() {
        etkinlik.pause().stop().destroy();
        servis.destroy();
    }

    /** Sends one call as the page does and returns its callbackId. */
    String gonder(String metod, JSONObject secenekler) throws Exception {
        String kimlik = String.valueOf(++sonKimlik);
        JSONObject m = new JSONObject().put("type", "message").put("callbackId", kimlik)
                .put("pluginId", "Ses").put("methodName", metod)
                .put("options", secenekler == null ? new JSONObject() : secenekler);
        kopru.postMessage(m.toString());
        return kimlik;
    }

    /** Sends a call and waits for its answer. */
    JSONObject cagir(String metod, JSONObject secenekler) throws Exception {
        mesajlar.clear();
        String kimlik = gonder(metod, secenekler);
        return bekle(c -> kimlik.equals(c.optString("callbackId")), 10_000);
    }

    /** The answer of durum. */
    JSONObject durum() throws Exception { return cagir("durum", null).getJSONObject("data"); }

    /** Subscribes to an event as the page does; returns the callbackId that its events carry. */
    String dinle(String olay) throws Exception {
        return gonder("addListener", new JSONObject().put("eventName", olay));
    }

    /** Waits for an event of that subscription whose data has alan = deger; returns its data. */
    JSONObject olay(String dinleyici, String alan, Object deger, long enCokMs) throws Exception {
        JSONObject m = bekle(o -> dinleyici.equals(o.optString("callbackId"))
                && deger.equals(o.optJSONObject("data").opt(alan)), enCokMs);
        return m == null ? null : m.getJSONObject("data");
    }

    /** Advances the main looper (and with it Android's clock) until a message matches; takes it. */
    JSONObject bekle(Predicate<JSONObject> kosul, long enCokMs) throws Exception {
        for (long t = 0; t <= enCokMs; t += 100) {
            for (JSONObject m : mesajlar) if (kosul.test(m)) { mesajlar.remove(m); return m; }
            ilerle(100);
        }
        return null;
    }

    static void ilerle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - t)));
        }
    }

    @Test
    public void calistir() throws Exception {
        before();
        for (String satir : Files.readAllLines(Paths.get(System.getProperty("cagrilar")))) {
            if (satir.isBlank()) continue;
            JSONObject c = new JSONObject(satir);
            System.out.println("-> " + satir);
            if (c.has("bekle")) ilerle(c.getLong("bekle"));
            else {
                String kimlik = gonder(c.getString("methodName"), c.optJSONObject("options"));
                for (int t = 0; t < 100 && mesajlar.stream()
                        .noneMatch(m -> kimlik.equals(m.optString("callbackId"))); t++) ilerle(100);
            }
            for (JSONObject m : mesajlar) System.out.println("<- " + m);
            mesajlar.clear();
        }
        after();
    }
}
