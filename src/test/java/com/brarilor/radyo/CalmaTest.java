/*
 * Drives playback through bridge calls that Konak sends against the Sunucu test server, and checks
 * the durum events, the durum answer and the player's speed. Each test subscribes to durum before
 * calling cal, so the events that follow carry that subscription's callbackId. Konak.olay then
 * advances the main looper until an event with the wanted field value arrives. The order is load,
 * play, then act (pause, seek, speed, stop, resume), because each step's event is awaited before
 * the next call is sent.
 */
package com.brarilor.radyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CalmaTest {
    @Rule public final Konak k = new Konak();
    @Rule public final Sunucu sunucu = new Sunucu();

    /**
     * Reads the speed from the player held by the service that Konak built, not from a bridge
     * answer.
     */
    private float hiz() { return k.servis.get().oyn.getPlaybackParameters().speed; }

    @Test
    public void istegeBagliOgeKonumundanVeHizindaCalarVeBiter() throws Exception {
        // With saniye at 8, the durum answer below is expected to report a sure of 8000 ms.
        sunucu.saniye = 8;
        String d = k.dinle("durum");
        k.cagir("cal", new JSONObject().put("url", sunucu.adres("/dosya")).put("canli", false)
                .put("konum", 5000).put("hiz", 1.5).put("ek", "{\"id\":\"b1\"}"));
        assertNotNull(k.olay(d, "durum", "yukleniyor", 5000));
        // Playback was asked to start at konum 5000, so the first caliyor event may not report a
        // position below 5000 ms.
        assertTrue(k.olay(d, "durum", "caliyor", 10_000).getLong("konum") >= 5000);
        JSONObject s = k.durum();
        assertEquals(sunucu.adres("/dosya"), s.getString("url"));
        assertTrue(s.has("konum"));
        assertEquals(8000, s.getLong("sure"));
        assertEquals("caliyor", s.getString("durum"));
        assertEquals("{\"id\":\"b1\"}", s.getString("ek"));
        assertFalse(s.getBoolean("canli"));
        // Speed 1.5 holds here because canli is false; the live test below expects a requested 2.0
        // to give speed 1.
        assertEquals(1.5f, hiz(), 0f);
        assertNotNull(k.olay(d, "durum", "bitti", 20_000));
    }

    @Test
    public void canliYayinHepBirHizdaVeSuresizdir() throws Exception {
        String d = k.dinle("durum");
        // No canli option is given, yet durum later reports canli true, so this call is treated as
        // live.
        k.cagir("cal", new JSONObject().put("url", sunucu.adres("/canli")).put("hiz", 2.0));
        JSONObject o = k.olay(d, "durum", "caliyor", 10_000);
        // A live stream reports sure 0.
        assertEquals(0, o.getLong("sure"));
        assertEquals(1f, hiz(), 0f);
        assertTrue(k.durum().getBoolean("canli"));
    }

    @Test
    public void duraklatDevamDurdurSarVeHiz() throws Exception {
        String d = k.dinle("durum");
        k.cagir("cal", new JSONObject().put("url", sunucu.adres("/dosya")).put("canli", false).put("konum", 3000));
        assertNotNull(k.olay(d, "durum", "caliyor", 10_000));
        k.cagir("duraklat", null);
        assertEquals("durdu", k.durum().getString("durum"));
        // sar sets an absolute position, and a negative ms ends at 0 rather than below it.
        k.cagir("sar", new JSONObject().put("ms", -500));
        assertEquals(0, k.durum().getLong("konum"));
        k.cagir("hiz", new JSONObject().put("h", 0.5));
        assertEquals(0.5f, hiz(), 0f);
        k.cagir("devam", null);
        assertNotNull(k.olay(d, "durum", "caliyor", 10_000));
        k.cagir("durdur", null);
        // After durdur, durum reports the url as an empty string.
        assertEquals("", k.durum().getString("url"));
    }

    @Test
    public void acilamayanAkisHataVerirDevamYenidenHazirlar() throws Exception {
        // With acik false the stream can't be opened: a yeniden event is expected first, then a
        // hata state within 30 s of looper time.
        sunucu.acik = false;
        String d = k.dinle("durum");
        k.cagir("cal", new JSONObject().put("url", sunucu.adres("/dosya")).put("canli", false));
        assertNotNull(k.olay(d, "durum", "yeniden", 5000));
        assertNotNull(k.olay(d, "durum", "hata", 30_000));
        assertEquals("hata", k.durum().getString("durum"));
        sunucu.acik = true;
        // Once the server is open again, devam from the hata state must reach caliyor.
        k.cagir("devam", null);
        assertNotNull(k.olay(d, "durum", "caliyor", 10_000));
    }

    @Test
    public void canliUzunDuraklamadanSonraAkisiTazeAcar() throws Exception {
        String d = k.dinle("durum");
        k.cagir("cal", new JSONObject().put("url", sunucu.adres("/canli")));
        assertNotNull(k.olay(d, "durum", "caliyor", 10_000));
        k.cagir("duraklat", null);
        // After a 3 s pause, devam keeps the server's request count at 1. After an 11 s pause,
        // devam opens the stream again and the count reaches 2.
        Konak.ilerle(3000);
        k.cagir("devam", null);
        assertNotNull(k.olay(d, "durum", "caliyor", 10_000));
        assertEquals(1, sunucu.istek);
        k.cagir("duraklat", null);
        Konak.ilerle(11_000);
        k.cagir("devam", null);
        assertNotNull(k.olay(d, "durum", "caliyor", 10_000));
        assertEquals(2, sunucu.istek);
    }

    @Test
    public void icyBasligiBirKezParcaOlarakGider() throws Exception {
        // Titles in order: a repeat of Birinci and a blank title must not bring a parca event, so
        // the next parca event carries Ikinci.
        sunucu.basliklar = new String[] {"Birinci", "Birinci", " ", "Ikinci"};
        String d = k.dinle("durum");
        k.cagir("cal", new JSONObject().put("url", sunucu.adres("/canli")));
        assertNotNull(k.olay(d, "parca", "Birinci", 10_000));
        assertEquals("Birinci", k.durum().getString("parca"));
        // Matches any message of the durum subscription whose data has a parca field of any value.
        // An event for the repeat or the blank would therefore fail the assertion below.
        JSONObject sonraki = k.bekle(m -> d.equals(m.optString("callbackId"))
                && m.optJSONObject("data").has("parca"), 10_000);
        assertEquals("Ikinci", sonraki.getJSONObject("data").getString("parca"));
    }

    @Test
    public void baglantiKoptuktanSonraGelenHerCagriCevaplanir() throws Exception {
        // The service's link drops, as when its process dies; then the page sends a call before
        // each task of the main thread while the plugin connects again.
        Application app = RuntimeEnvironment.getApplication();
        for (ServiceConnection b : shadowOf(app).getBoundServiceConnections())
            b.onServiceDisconnected(new ComponentName(app, SesServisi.class));
        Konak.ilerle(100);
        // Plugin calls run on the looper of the thread named CapacitorPlugins. The loop below
        // idles that looper by hand between main-looper tasks.
        Looper eklenti = ShadowLooper.getAllLoopers().stream()
                .filter(l -> l.getThread().getName().equals("CapacitorPlugins")).findFirst().get();
        // A main thread that waits inside the plugin would wait for ever; this breaks the wait.
        Thread ana = Thread.currentThread();
        // Every 200 ms it checks the main thread. It interrupts it only when the thread is WAITING
        // with a frame whose class name starts with SesPlugin's name.
        Thread bekci = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(200);
                    if (ana.getState() == Thread.State.WAITING && Arrays.stream(ana.getStackTrace())
                            .anyMatch(e -> e.getClassName().startsWith(SesPlugin.class.getName())))
                        ana.interrupt();
                }
            } catch (InterruptedException bitti) { }
        });
        bekci.start();
        List<String> kimlikler = new ArrayList<>();
        // Twenty calls, each followed by one round on the plugin looper and one main-looper task.
        // This makes calls arrive at many points of the reconnection.
        for (int i = 0; i < 20; i++) {
            kimlikler.add(k.gonder("durum", null));
            shadowOf(eklenti).idle();
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        for (String c : kimlikler) {
            // Each collected callbackId must get a successful answer within 5000 ms of looper
            // time. The id is the assertion's message, which names the failing call.
            JSONObject m = k.bekle(o -> c.equals(o.optString("callbackId")), 5000);
            assertTrue(c, m != null && m.getBoolean("success"));
        }
        // The interrupt ends the watchdog's sleep, and the caught InterruptedException takes it
        // out of its loop.
        bekci.interrupt();
    }
}
