/*
 * Tests the sleep timer and the saved playback positions through the commands sent with Konak,
 * against audio from the loopback Sunucu. Each test first starts playback with cal, then moves
 * time with Konak.ilerle and reads the results from durum, sonKonumlar or waited-for callbacks.
 */
package com.brarilor.radyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UykuKonumTest {
    @Rule public final Konak k = new Konak();
    @Rule public final Sunucu sunucu = new Sunucu();

    /**
     * Starts at 3000 ms and returns only once the durum listener reports caliyor, so later
     * commands act on playing audio.
     */
    private String cal(String yol, boolean canli) throws Exception {
        String d = k.dinle("durum");
        k.cagir("cal", new JSONObject().put("url", sunucu.adres(yol)).put("canli", canli).put("konum", 3000));
        assertNotNull(k.olay(d, "durum", "caliyor", 10_000));
        return d;
    }

    /**
     * As the test at 178 shows, reading the list empties it: a second call returns no entries.
     */
    private JSONArray sonKonumlar() throws Exception {
        return k.cagir("sonKonumlar", null).getJSONObject("data").getJSONArray("liste");
    }

    @Test
    public void uykuSonundaDuraklatirDevamBitisiKaydirmaz() throws Exception {
        cal("/canli", true);
        String u = k.dinle("uyku");
        k.cagir("uyku", new JSONObject().put("dk", 1));
        long kalan = k.durum().getLong("uykuKalan");
        // The window allows for time that passes between setting one minute and reading it.
        assertTrue(kalan > 55_000 && kalan <= 60_000);
        Konak.ilerle(20_000);
        k.cagir("duraklat", null);
        Konak.ilerle(5_000);
        k.cagir("devam", null);
        // The timer keeps running while paused: after 20 s played and 5 s paused, 35 s remain at
        // resume, so nothing fires within 30 s but the callback comes within the next 8 s.
        assertNull(k.bekle(m -> u.equals(m.optString("callbackId")), 30_000));
        assertNotNull(k.bekle(m -> u.equals(m.optString("callbackId")), 8_000));
        JSONObject s = k.durum();
        assertEquals("durdu", s.getString("durum"));
        assertEquals(0, s.getLong("uykuKalan"));
    }

    @Test
    public void uykuSifirZamanlayiciyiKapatir() throws Exception {
        cal("/canli", true);
        String u = k.dinle("uyku");
        k.cagir("uyku", new JSONObject().put("dk", 1));
        k.cagir("uyku", new JSONObject().put("dk", 0));
        assertEquals(0, k.durum().getLong("uykuKalan"));
        // 65 s is past the 60 s the cancelled timer would have run.
        assertNull(k.bekle(m -> u.equals(m.optString("callbackId")), 65_000));
        assertEquals("caliyor", k.durum().getString("durum"));
    }

    @Test
    public void duraklayincaKonumKaydedilirVeBirKezVerilir() throws Exception {
        cal("/dosya", false);
        k.cagir("duraklat", null);
        JSONArray liste = sonKonumlar();
        assertEquals(1, liste.length());
        JSONObject o = liste.getJSONObject(0);
        assertEquals(sunucu.adres("/dosya"), o.getString("url"));
        assertTrue(o.getLong("konum") >= 3000);
        // 20 s is the length of the file Sunucu serves by default.
        assertEquals(20_000, o.getLong("sure"));
        assertTrue(o.getLong("ts") > 0);
        assertEquals(0, sonKonumlar().length());
    }

    @Test
    public void calarkenOnSaniyedeBirVeServisBitinceKaydedilir() throws Exception {
        cal("/dosya", false);
        Konak.ilerle(12_000);
        assertEquals(1, sonKonumlar().length());
        k.servis.destroy();
        // The earlier read emptied the list, so this entry comes from the save made when the
        // service is destroyed.
        assertEquals(1, sonKonumlar().length());
    }

    @Test
    public void canliKonumKaydedilmez() throws Exception {
        cal("/canli", true);
        k.cagir("duraklat", null);
        assertEquals(0, sonKonumlar().length());
    }
}
