/*
 * Bridges web-side calls to a media session in SesServisi through a MediaController that connects
 * asynchronously. Every playback method goes through yap, which runs the action on the main thread
 * at once when the controller is connected, or else queues it and starts a connection whose
 * completion drains the queue. The plugin shares static state with the service: it installs the
 * event forwarder, flags foreground state across resume, pause and destroy, and reads playback
 * details from the running instance when one exists. Separately, it exposes saved play positions,
 * opens external links, and downloads, hash-checks and hands off an update package to the system
 * installer.
 */
package com.brarilor.radyo;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/*
 * Capacitor köprüsü: JS çağrılarını SesServisi'ne bağlı MediaController'a iletir.
 */
@CapacitorPlugin(name = "Ses")
public class SesPlugin extends Plugin {

    /**
     * Null until the connection future completes successfully, and reset to null on failure or
     * destroy; callers must check isConnected as well.
     */
    private MediaController mc;
    /**
     * Pending or finished connection attempt; null means no attempt is in progress, which lets yap
     * start a new one.
     */
    private ListenableFuture<MediaController> gelecek;
    /**
     * Actions waiting for a connection, each with the call that it answers. They are only touched
     * inside main-thread callbacks, so the map needs no locking.
     */
    private final Map<Runnable, PluginCall> bekleyen = new LinkedHashMap<>();
    /**
     * Guards against two concurrent update downloads; it is set by compareAndSet and always
     * cleared in the download thread's finally block.
     */
    private final AtomicBoolean guncelleniyor = new AtomicBoolean(false);

    @Override
    public void load() {
        // Service events are forwarded to JS. Every event except "durum" is retained until a
        // listener consumes it, so frequent status ticks are not buffered.
        SesServisi.dinleyici = (olay, veri) ->
                notifyListeners(olay, veri, !"durum".equals(olay));
        // Connects early so the first playback call usually finds a ready controller instead of
        // queuing.
        baglan();
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        SesServisi.onde = true;
    }

    @Override
    protected void handleOnPause() {
        SesServisi.onde = false;
        super.handleOnPause();
    }

    @Override
    protected void handleOnDestroy() {
        SesServisi.onde = false;
        SesServisi.dinleyici = null;
        // Releasing the future also releases the controller if it was already built, closing the
        // session connection.
        if (gelecek != null) MediaController.releaseFuture(gelecek);
        mc = null;
        gelecek = null;
        super.handleOnDestroy();
    }

    @PluginMethod
    public void cihaz(PluginCall cagri) {
        UiModeManager ui = (UiModeManager) getContext().getSystemService(Context.UI_MODE_SERVICE);
        // Because && binds tighter than ||, a device counts as TV if the current UI mode is
        // television or if it declares the leanback feature, even when the UI mode service is
        // unavailable.
        boolean tv = ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
                || getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        JSObject s = new JSObject();
        s.put("tv", tv);
        cagri.resolve(s);
    }

    private void baglan() {
        Context ctx = getContext();
        SessionToken token = new SessionToken(ctx, new ComponentName(ctx, SesServisi.class));
        ListenableFuture<MediaController> f = new MediaController.Builder(ctx, token).buildAsync();
        gelecek = f;
        // The listener runs on the main executor, which keeps all access to bekleyen on one
        // thread. A yap that runs between f's completion and this listener has already started a
        // newer attempt; f's controller is then released and the newer listener drains the queue.
        f.addListener(() -> {
            if (f != gelecek) { MediaController.releaseFuture(f); return; }
            try {
                mc = f.get();
                // The queue is copied and cleared before running, so the list being iterated cannot
                // change while its actions run.
                List<Runnable> toplanan = new ArrayList<>(bekleyen.keySet());
                bekleyen.clear();
                for (Runnable r : toplanan) r.run();
            } catch (Exception e) {
                // On a failed connection, queued calls are rejected; clearing gelecek makes the
                // next yap try again.
                for (PluginCall c : bekleyen.values()) c.reject("Bağlanamadı");
                bekleyen.clear();
                gelecek = null;
                mc = null;
            }
        }, ContextCompat.getMainExecutor(ctx));
    }

    private void yap(PluginCall c, Runnable r) {
        getBridge().executeOnMainThread(() -> {
            if (mc != null && mc.isConnected()) { r.run(); return; }
            bekleyen.put(r, c);
            // A future that is done while mc is not connected means a failed or dropped link, so a
            // fresh connection is started. A pending future is left alone, and the action simply
            // waits in the queue.
            if (gelecek == null || gelecek.isDone()) baglan();
        });
    }

    @PluginMethod
    public void cal(PluginCall c) {
        String url = c.getString("url");
        if (url == null || url.isEmpty()) { c.reject("Adres yok"); return; }
        String baslik = c.getString("baslik", "Çatal Radyo");
        String alt = c.getString("alt", "");
        String resim = c.getString("resim", "");
        // getBoolean gives the default true for an absent or non-boolean value, so only false
        // marks an on-demand item.
        boolean canli = Boolean.TRUE.equals(c.getBoolean("canli", true));
        // Positions and speed come from the raw JSON data. A missing "konum" means start from 0,
        // and negatives are clamped to 0 below.
        long konum = c.getData().optLong("konum", 0L);
        double hiz = c.getData().optDouble("hiz", 1.0);
        String ek = c.getString("ek", "");
        JSArray liste = c.getArray("liste");
        JSArray yedek = c.getArray("yedek");
        yap(c, () -> {
            MediaItem oge;
            SesServisi s = SesServisi.ornek;
            if (s != null) {
                // Servis varsa liste, yedek adresler ve öğe onda hazırlanır
                s.hazirla(canli, ek, liste);
                s.yedekKoy(yedek);
                oge = s.oge(url, baslik, alt, resim, canli);
            } else {
                MediaMetadata.Builder meta = new MediaMetadata.Builder()
                        .setTitle(baslik).setDisplayTitle(baslik).setArtist(alt)
                        .setAlbumTitle("Çatal Radyo");
                if (resim != null && !resim.isEmpty()) meta.setArtworkUri(Uri.parse(resim));
                MediaItem.Builder ob = new MediaItem.Builder().setUri(url).setMediaId(url)
                        .setMediaMetadata(meta.build());
                if (url.toLowerCase().contains(".m3u8"))
                    ob.setMimeType(MimeTypes.APPLICATION_M3U8);
                oge = ob.build();
            }
            mc.setMediaItem(oge, Math.max(0L, konum));
            // Live streams always play at 1.0; otherwise the requested speed applies, so hiz 1.5
            // becomes 1.5f.
            mc.setPlaybackSpeed((float) (canli ? 1.0 : hiz));
            mc.play();
            mc.prepare();
            c.resolve();
        });
    }

    @PluginMethod
    public void duraklat(PluginCall c) { yap(c, () -> { mc.pause(); c.resolve(); }); }

    @PluginMethod
    public void devam(PluginCall c) {
        yap(c, () -> {
            // stop sonrası mc tekrar hazırlanmalı; yoksa play sessiz boşa düşüyor
            if (mc.getPlaybackState() == Player.STATE_IDLE) mc.prepare();
            mc.play();
            c.resolve();
        });
    }

    @PluginMethod
    public void durdur(PluginCall c) {
        yap(c, () -> {
            // Clearing items after stop leaves no current item, so durum then reports an empty
            // url.
            mc.stop();
            mc.clearMediaItems();
            c.resolve();
        });
    }

    @PluginMethod
    public void sar(PluginCall c) {
        long ms = c.getData().optLong("ms", 0L);
        // Negative offsets are clamped, so a ms of -500 seeks to 0.
        yap(c, () -> { mc.seekTo(Math.max(0L, ms)); c.resolve(); });
    }

    @PluginMethod
    public void hiz(PluginCall c) {
        double h = c.getData().optDouble("h", 1.0);
        yap(c, () -> { mc.setPlaybackSpeed((float) h); c.resolve(); });
    }

    @PluginMethod
    public void uyku(PluginCall c) {
        int dk = c.getData().optInt("dk", 0);
        // The timer lives in the service, so with no service instance the call still resolves but
        // sets nothing.
        yap(c, () -> { if (SesServisi.ornek != null) SesServisi.ornek.uyku(dk); c.resolve(); });
    }

    @PluginMethod
    public void durum(PluginCall c) {
        yap(c, () -> {
            JSObject s = new JSObject();
            SesServisi sv = SesServisi.ornek;
            MediaItem oge = mc.getCurrentMediaItem();
            s.put("url", oge != null ? oge.mediaId : "");
            // Duration can be unknown, for example on live streams, and is then reported as 0
            // instead of a negative value.
            s.put("konum", Math.max(0L, mc.getCurrentPosition()));
            long sure = mc.getDuration();
            s.put("sure", sure >= 0 ? sure : 0L);
            s.put("durum", sv != null ? sv.durumAdi() : "durdu");
            if (sv != null) {
                s.put("parca", sv.parca);
                s.put("ek", sv.ek);
                s.put("canli", sv.canli);
                s.put("uykuKalan", sv.uykuKalan());
            }
            c.resolve(s);
        });
    }

    /** Kaydedilmiş konum kuyruğu; okuyunca temizlenir */
    @PluginMethod
    public void sonKonumlar(PluginCall c) {
        // Stored as one JSON object under "konumlar", mapping each URL to {konum, sure, ts};
        // missing fields read as 0.
        SharedPreferences p = getContext().getSharedPreferences("ses", Context.MODE_PRIVATE);
        JSArray liste = new JSArray();
        try {
            JSONObject harita = new JSONObject(p.getString("konumlar", "{}"));
            Iterator<String> it = harita.keys();
            while (it.hasNext()) {
                String url = it.next();
                JSONObject k = harita.getJSONObject(url);
                JSObject o = new JSObject();
                o.put("url", url);
                o.put("konum", k.optLong("konum"));
                o.put("sure", k.optLong("sure"));
                o.put("ts", k.optLong("ts"));
                liste.put(o);
            }
        } catch (Exception ignored) {}
        // The key is removed even after a parse error, so every stored entry is handed out at most
        // once.
        p.edit().remove("konumlar").apply();
        JSObject s = new JSObject();
        s.put("liste", liste);
        c.resolve(s);
    }

    @PluginMethod
    public void disAc(PluginCall c) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(c.getString("url")));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            c.resolve();
        } catch (Exception e) {
            // Any failure, such as no app handling the URI, rejects the call with the exception
            // message.
            c.reject(e.getMessage());
        }
    }

    /*
     * Güncelleme: HTTPS adresinden indir, dosyayı beklenen SHA-256 ile doğrula,
     * sonra kurulum ekranını aç.
     */
    @PluginMethod
    public void guncelle(PluginCall c) {
        String url = c.getString("url");
        String sha = c.getString("sha", "");
        if (url == null || !url.startsWith("https://")) { c.reject("Adres yok"); return; }
        // The expected hash must be exactly 64 hex characters after trimming, which is the length
        // of a SHA-256 digest in hex.
        if (sha == null || !sha.trim().matches("[0-9a-fA-F]{64}")) {
            c.reject("Doğrulama bilgisi yok"); return;
        }
        Context ctx = getContext();
        // Bilinmeyen kaynaktan kurma izni yoksa ayar ekranını aç ve çağrıyı
        // izin=false ile çöz.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !ctx.getPackageManager().canRequestPackageInstalls()) {
            try {
                Intent ek = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + ctx.getPackageName()));
                ek.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(ek);
            } catch (Exception ignored) {}
            JSObject s = new JSObject();
            s.put("izin", false);
            c.resolve(s);
            return;
        }
        // Only the first caller wins the flag; later callers are rejected until the running
        // download's finally block resets it.
        if (!guncelleniyor.compareAndSet(false, true)) {
            c.reject("İndirme sürüyor");
            return;
        }
        new Thread(() -> {
            try {
                // The file is reused, so each download overwrites the previous cached package.
                File apk = new File(ctx.getCacheDir(), "guncelleme.apk");
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                con.setInstanceFollowRedirects(true);
                con.setConnectTimeout(15000);
                con.setReadTimeout(30000);
                // Reported as -1 when the server sends no length, which disables progress events
                // below.
                int toplam = con.getContentLength();
                try (InputStream in = con.getInputStream();
                     FileOutputStream out = new FileOutputStream(apk)) {
                    byte[] tampon = new byte[64 * 1024];
                    int adet, alinan = 0, sonYuzde = -1;
                    while ((adet = in.read(tampon)) > 0) {
                        out.write(tampon, 0, adet);
                        alinan += adet;
                        if (toplam > 0) {
                            // The multiplication is done in long to avoid int overflow: 5,000,000
                            // of 20,000,000 bytes gives 25. An event fires only when the whole
                            // percentage changes, so there are at most about 101 events.
                            int yuzde = (int) (alinan * 100L / toplam);
                            if (yuzde != sonYuzde) {
                                sonYuzde = yuzde;
                                JSObject o = new JSObject();
                                o.put("yuzde", yuzde);
                                notifyListeners("guncellemeIlerleme", o);
                            }
                        }
                    }
                }
                // The hash is computed by re-reading the finished file, so it covers exactly the
                // bytes written to disk.
                MessageDigest sindirici = MessageDigest.getInstance("SHA-256");
                try (InputStream oku = new FileInputStream(apk)) {
                    byte[] tampon = new byte[64 * 1024];
                    int adet;
                    while ((adet = oku.read(tampon)) > 0) sindirici.update(tampon, 0, adet);
                }
                StringBuilder hex = new StringBuilder();
                // %02x yields lowercase hex, and equalsIgnoreCase accepts an expected value in
                // either case.
                for (byte b : sindirici.digest()) hex.append(String.format("%02x", b));
                if (!hex.toString().equalsIgnoreCase(sha.trim())) {
                    // A mismatched file is removed before rejecting; the finally block still
                    // clears the busy flag after this return.
                    apk.delete();
                    c.reject("Dosya doğrulanamadı");
                    return;
                }
                // The authority must match a FileProvider declared for this package, or
                // getUriForFile throws and the call is rejected.
                Uri uri = FileProvider.getUriForFile(ctx,
                        ctx.getPackageName() + ".fileprovider", apk);
                Intent kur = new Intent(Intent.ACTION_VIEW);
                kur.setDataAndType(uri, "application/vnd.android.package-archive");
                // The read grant lets the installer open the content URI of this app's cache file.
                kur.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ctx.startActivity(kur);
                JSObject s = new JSObject();
                s.put("izin", true);
                c.resolve(s);
            } catch (Exception e) {
                c.reject("İndirilemedi: " + e.getMessage());
            } finally {
                guncelleniyor.set(false);
            }
        }).start();
    }
}
