/*
 * Tests the service's media session as a second MediaController sees it, together with bridge
 * calls through Konak and the Sunucu test server. The tests cover seeking with the next and
 * previous buttons on an on-demand item, and where live-stream buttons go with the activity in
 * front or paused. They also cover growing retry gaps after a live stream drops, an early retry
 * when the network returns, fallback URLs, and stopping the service when the task is removed. Each
 * test reads the player's position and URL from the service that Konak built.
 */
package com.brarilor.radyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServisTest {
    @Rule public final Konak k = new Konak();
    @Rule public final Sunucu sunucu = new Sunucu();
    private ListenableFuture<MediaController> dugmeler;

    @After public void kapat() { if (dugmeler != null) MediaController.releaseFuture(dugmeler); }

    /** A second controller on the service's session, as the notification or a headset uses. */
    private MediaController dugme() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        dugmeler = new MediaController.Builder(c, new SessionToken(c, new ComponentName(c, SesServisi.class))).buildAsync();
        while (!dugmeler.isDone()) Konak.ilerle(100);
        return dugmeler.get();
    }

    /**
     * Subscribes to durum, sends cal and fails unless an event with the expected durum arrives
     * within 20 s. It returns the subscription id for later olay calls.
     */
    private String cal(JSONObject secenekler, String beklenen) throws Exception {
        String d = k.dinle("durum");
        k.cagir("cal", secenekler);
        assertNotNull(k.olay(d, "durum", beklenen, 20_000));
        return d;
    }

    private long konum() { return k.servis.get().oyn.getCurrentPosition(); }

    private String calan() { return k.servis.get().suankiUrl(); }

    @Test
    public void istegeBagliOgedeDugmelerZamanAtlar() throws Exception {
        sunucu.saniye = 120;
        String d = cal(new JSONObject().put("url", sunucu.adres("/dosya")).put("canli", false).put("konum", 10_000), "caliyor");
        k.cagir("duraklat", null);
        MediaController mc = dugme();
        k.cagir("sar", new JSONObject().put("ms", 10_000));
        // On a 120 s item after sar to 10 000 ms, next jumps 30 s forward to 40 000 and previous
        // steps 15 s back to 25 000.
        mc.seekToNext();
        Konak.ilerle(200);
        assertEquals(40_000, konum());
        // The jump also reaches the page as a durum-subscription event with konum 40 000.
        assertNotNull(k.olay(d, "konum", 40_000, 1000));
        mc.seekToPrevious();
        Konak.ilerle(200);
        assertEquals(25_000, konum());
        // From 100 000, a 30 s jump would pass the 120 000 end, so the position stops at 119 000.
        // Later, from 10 000, a 15 s step back stops at 0.
        k.cagir("sar", new JSONObject().put("ms", 100_000));
        mc.seekToNext();
        Konak.ilerle(200);
        assertEquals(119_000, konum());
        k.cagir("sar", new JSONObject().put("ms", 10_000));
        mc.seekToPrevious();
        Konak.ilerle(200);
        assertEquals(0, konum());
    }

    private JSONObject oge(String yol, String ek) throws Exception {
        return new JSONObject().put("url", sunucu.adres(yol)).put("baslik", yol).put("ek", ek);
    }

    @Test
    public void canliDugmelerOndeSayfayaArkadaListeyeGider() throws Exception {
        // Three live items, each with url, baslik (its path) and an ek JSON; the third carries id
        // c.
        JSONArray liste = new JSONArray().put(oge("/canli1", "{\"id\":\"a\"}")).put(oge("/canli2", "{}"))
                .put(oge("/canli3", "{\"id\":\"c\"}"));
        cal(new JSONObject().put("url", sunucu.adres("/canli1")).put("liste", liste), "caliyor");
        MediaController mc = dugme();
        String komut = k.dinle("komut");
        // With the activity in front, the buttons reach the page as komut events with k sonraki or
        // onceki, and the playing URL stays /canli1.
        mc.seekToNext();
        assertEquals("sonraki", k.bekle(m -> komut.equals(m.optString("callbackId")), 2000).getJSONObject("data").getString("k"));
        mc.seekToPrevious();
        assertEquals("onceki", k.bekle(m -> komut.equals(m.optString("callbackId")), 2000).getJSONObject("data").getString("k"));
        assertEquals(sunucu.adres("/canli1"), calan());

        // With the activity paused, previous from the first item goes to the last, /canli3, and
        // next from there goes back to /canli1. Each change is announced by a degisti event.
        k.etkinlik.pause();
        String degisti = k.dinle("degisti");
        mc.seekToPrevious();
        assertNotNull(k.bekle(m -> degisti.equals(m.optString("callbackId")), 2000));
        assertEquals(sunucu.adres("/canli3"), calan());
        mc.seekToNext();
        assertNotNull(k.bekle(m -> degisti.equals(m.optString("callbackId")), 2000));
        assertEquals(sunucu.adres("/canli1"), calan());

        // A standalone cal whose ek carries the same id c as the third list item. With the
        // activity still paused, next is expected to play /canli1.
        cal(new JSONObject().put("url", sunucu.adres("/baska")).put("ek", "{\"id\":\"c\"}"), "caliyor");
        mc.seekToNext();
        Konak.ilerle(500);
        assertEquals(sunucu.adres("/canli1"), calan());
    }

    /**
     * Waits up to 400 s of looper time for the durum event with this deneme number, which must say
     * yeniden. It then clears older messages and returns the clock time.
     */
    private long yeniden(String d, int deneme) throws Exception {
        assertEquals("yeniden", k.olay(d, "deneme", deneme, 400_000).getString("durum"));
        Konak.mesajlar.clear(); // what came before is past
        return SystemClock.uptimeMillis();
    }

    @Test
    public void kopanCanliArtanAraliklaYenidenBaglanirSonundaHataVerir() throws Exception {
        String d = cal(new JSONObject().put("url", sunucu.adres("/canli")), "caliyor");
        sunucu.acik = false;
        sunucu.kes();
        // Clock times of attempts 1, 2 and 3. The gap from 2 to 3 must exceed the gap from 1 to 2,
        // so the wait between attempts grows.
        long t1 = yeniden(d, 1), t2 = yeniden(d, 2), t3 = yeniden(d, 3);
        assertTrue(t3 - t2 > t2 - t1);
        sunucu.acik = true;
        // A successful reconnect resets the count: the next drop starts again at attempt 1, and
        // the twelfth attempt is followed by hata.
        assertNotNull(k.olay(d, "durum", "caliyor", 30_000));
        sunucu.acik = false;
        sunucu.kes();
        yeniden(d, 1);
        yeniden(d, 12);
        assertNotNull(k.olay(d, "durum", "hata", 60_000));
    }

    /**
     * Calls onAvailable on each registered network callback from a thread other than the main one,
     * and waits for that thread to end.
     */
    private void agGeldi() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Thread t = new Thread(() -> {
            for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks())
                c.onAvailable(cm.getActiveNetwork());
        });
        t.start();
        t.join();
    }

    @Test
    public void agGelinceBekleyenDenemeOneCekilirOnDakikadaBirakilir() throws Exception {
        String d = cal(new JSONObject().put("url", sunucu.adres("/canli")), "caliyor");
        sunucu.acik = false;
        sunucu.kes();
        yeniden(d, 4);
        sunucu.acik = true;
        // After attempt 4, a returning network must bring the pending attempt forward, so caliyor
        // arrives within 3 s.
        agGeldi();
        assertNotNull(k.olay(d, "durum", "caliyor", 3000));

        sunucu.acik = false;
        sunucu.kes();
        yeniden(d, 12);
        assertNotNull(k.olay(d, "durum", "hata", 60_000));
        // After hata plus 400 s more, a returning network brings no caliyor within 5 s; devam is
        // what plays again.
        Konak.ilerle(400_000);
        sunucu.acik = true;
        agGeldi();
        assertNull(k.olay(d, "durum", "caliyor", 5000));
        k.cagir("devam", null);
        assertNotNull(k.olay(d, "durum", "caliyor", 10_000));
    }

    @Test
    public void arkadaAcilmayanBirincilYedegeGecer() throws Exception {
        k.etkinlik.pause();
        String degisti = k.dinle("degisti");
        // Fallbacks in order are an ftp URL, /yedek1 and /yedek2. With the activity paused and the
        // server closed, playback is expected to land on /yedek1.
        JSONArray yedek = new JSONArray().put("ftp://olmaz").put(sunucu.adres("/yedek1")).put(sunucu.adres("/yedek2"));
        sunucu.acik = false;
        k.cagir("cal", new JSONObject().put("url", sunucu.adres("/canli")).put("yedek", yedek));
        assertNotNull(k.bekle(m -> degisti.equals(m.optString("callbackId")), 12_000));
        assertEquals(sunucu.adres("/yedek1"), calan());

        sunucu.acik = true;
        k.cagir("cal", new JSONObject().put("url", sunucu.adres("/askida")).put("yedek", yedek));
        // /askida brings no degisti within about 14 s but one in the following 2 s, so the switch
        // to /yedek1 comes in that window.
        assertNull(k.bekle(m -> degisti.equals(m.optString("callbackId")), 14_000));
        assertNotNull(k.bekle(m -> degisti.equals(m.optString("callbackId")), 2000));
        assertEquals(sunucu.adres("/yedek1"), calan());
    }

    @Test
    public void ondeYedegeGecmez() throws Exception {
        String d = k.dinle("durum");
        sunucu.acik = false;
        // With the activity in front, a failing primary reaches hata and the playing URL stays the
        // primary.
        k.cagir("cal", new JSONObject().put("url", sunucu.adres("/canli"))
                .put("yedek", new JSONArray().put(sunucu.adres("/yedek1"))));
        assertNotNull(k.olay(d, "durum", "hata", 30_000));
        assertEquals(sunucu.adres("/canli"), calan());
    }

    @Test
    public void gorevKapanincaDuranServisBiterCalanKalir() throws Exception {
        cal(new JSONObject().put("url", sunucu.adres("/canli")), "caliyor");
        // While playing, removing the task leaves the service running; once paused, the same call
        // makes it stop itself.
        k.servis.get().onTaskRemoved(null);
        assertFalse(shadowOf(k.servis.get()).isStoppedBySelf());
        k.cagir("duraklat", null);
        k.servis.get().onTaskRemoved(null);
        assertTrue(shadowOf(k.servis.get()).isStoppedBySelf());
    }
}
