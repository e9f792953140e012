/*
 * Tests two calls. disAc must start an ACTION_VIEW activity for a URL in a new task. guncelle
 * downloads a file over HTTPS, checks its SHA-256 and hands it to the package installer through
 * the app's file provider. A local HttpsServer serves the 1 MiB paket: it writes the first 1000
 * bytes and, while bekletsin is set, holds the rest until the birak latch opens. That lets a
 * second guncelle be sent while the first download is still running. Activities that the calls
 * start are read one at a time from the shadow application.
 */
package com.brarilor.radyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisAcGuncelleTest {
    @Rule public final Konak k = new Konak();
    /**
     * 1 MiB body for every download; sha() computes the hash the tests expect from it.
     */
    private final byte[] paket = new byte[1 << 20];
    /**
     * Opened once, in guncelleHataYollari, to let the held download finish.
     */
    private final CountDownLatch birak = new CountDownLatch(1);
    private volatile boolean bekletsin;
    private HttpsServer https;

    /** An HTTPS server on 127.0.0.1 with a self-signed certificate that this JVM trusts. */
    private String sunucu() throws Exception {
        // createTempFile leaves an empty file, which keytool refuses as a keystore, so it is
        // deleted and keytool creates the keystore at that path.
        File ks = File.createTempFile("sunucu", ".p12");
        ks.delete();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "s",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "sifre12")
                .inheritIO().start().waitFor();
        KeyStore depo = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) { depo.load(in, "sifre12".toCharArray()); }
        KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509");
        km.init(depo, "sifre12".toCharArray());
        // Trust comes from the same keystore. Making this the default socket factory is what lets
        // HttpsURLConnection accept the self-signed certificate.
        TrustManagerFactory tm = TrustManagerFactory.getInstance("SunX509");
        tm.init(depo);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/guncelleme.apk", x -> {
            // The full length is declared before the body, so a client knows the total while the
            // body arrives in two writes.
            x.sendResponseHeaders(200, paket.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(paket, 0, 1000);
                o.flush();
                // While bekletsin is set, the handler blocks after 1000 bytes until birak counts
                // down, keeping the download in progress.
                if (bekletsin) birak.await();
                o.write(paket, 1000, paket.length - 1000);
            } catch (InterruptedException e) { throw new IllegalStateException(e); }
        });
        https.start();
        return "https://127.0.0.1:" + https.getAddress().getPort() + "/guncelleme.apk";
    }

    /**
     * stop(0) closes the server without a delay for open exchanges.
     */
    @After public void kapat() { if (https != null) https.stop(0); }

    private static String sha(byte[] veri) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lower-case hex, two digits per byte. The success test sends it upper-cased, so the
        // comparison must ignore case.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(veri)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private JSONObject guncelle(String url, String sha) throws Exception {
        return k.cagir("guncelle", new JSONObject().put("url", url).put("sha", sha));
    }

    private static String hata(JSONObject cevap) throws Exception {
        assertFalse(cevap.getBoolean("success"));
        return cevap.getJSONObject("error").getString("message");
    }

    private static Intent sonraki() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void disAcBaskaUygulamadaAcarHatadaReddeder() throws Exception {
        assertTrue(k.cagir("disAc", new JSONObject().put("url", "https://ornek.org/a")).getBoolean("success"));
        Intent i = sonraki();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("https://ornek.org/a"), i.getData());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Without a url option, disAc fails with the message uriString.
        assertEquals("uriString", hata(k.cagir("disAc", null)));
    }

    @Test
    public void guncelleIndirirDogrularVeKurucuyaVerir() throws Exception {
        // The shadow package manager lets the app request installs, so guncelle answers izin true
        // and starts the installer itself.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        String olay = k.dinle("guncellemeIlerleme");
        String url = sunucu();
        assertTrue(guncelle(url, sha(paket).toUpperCase()).getJSONObject("data").getBoolean("izin"));
        List<Integer> yuzdeler = new ArrayList<>();
        // With a limit of 0, each bekle looks once and then advances 100 ms. The loop therefore
        // drains the progress events already delivered and stops at the first miss.
        for (JSONObject m; (m = k.bekle(o -> olay.equals(o.optString("callbackId")), 0)) != null; )
            yuzdeler.add(m.getJSONObject("data").getInt("yuzde"));
        assertTrue(yuzdeler.size() > 2);
        // Percentages must strictly rise, with no repeats, and must end at 100.
        for (int i = 1; i < yuzdeler.size(); i++) assertTrue(yuzdeler.get(i) > yuzdeler.get(i - 1));
        assertEquals(100, (int) yuzdeler.get(yuzdeler.size() - 1));

        Intent kur = sonraki();
        assertEquals(Intent.ACTION_VIEW, kur.getAction());
        assertEquals("content", kur.getData().getScheme());
        // The installer gets a content URI from the app's file provider, with read permission
        // granted.
        assertEquals("com.brarilor.radyo.fileprovider", kur.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", kur.getType());
        assertTrue((kur.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void guncelleHataYollari() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        String url = sunucu();
        String dogru = sha(paket);
        // An http URL gets the same Adres yok message as a missing one.
        assertEquals("Adres yok", hata(guncelle(url.replace("https:", "http:"), dogru)));
        // A hash one hex digit short is refused as missing verification data.
        assertEquals("Doğrulama bilgisi yok", hata(guncelle(url, dogru.substring(1))));
        // A hash of other data fails verification, and no guncelleme.apk is left in the cache
        // directory.
        assertEquals("Dosya doğrulanamadı", hata(guncelle(url, sha(new byte[1]))));
        assertFalse(new File(RuntimeEnvironment.getApplication().getCacheDir(), "guncelleme.apk").exists());

        // The first guncelle is sent without waiting and holds on the latch. A second one sent
        // meanwhile is refused with İndirme sürüyor.
        bekletsin = true;
        String ilk = k.gonder("guncelle", new JSONObject().put("url", url).put("sha", dogru));
        assertEquals("İndirme sürüyor", hata(guncelle(url, dogru)));
        birak.countDown();
        assertNotNull(k.bekle(m -> ilk.equals(m.optString("callbackId")), 10_000));

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        // Discards the installer intent left by the download above, so the next read gets this
        // call's intent.
        sonraki();
        // Without install permission, guncelle answers izin false and opens the unknown-sources
        // settings page for this package.
        assertFalse(guncelle(url, dogru).getJSONObject("data").getBoolean("izin"));
        Intent ayar = sonraki();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ayar.getAction());
        assertEquals("package:com.brarilor.radyo", ayar.getDataString());
    }
}
