package com.brarilor.radyo;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.metadata.icy.IcyInfo;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.getcapacitor.JSObject;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SesServisi extends MediaSessionService {

    interface Dinleyici { void olay(String ad, JSObject veri); }

    static volatile Dinleyici dinleyici;
    static volatile boolean onde = false; // ön planda mı (arayüz açık mı)
    static SesServisi ornek;

    ExoPlayer oyn;
    MediaSession oturum;
    boolean canli = true;
    String parca = "";   // o anki ICY yayın başlığı/parçası
    String ek = "";      // o anki öğenin ek bilgisi (JSON)

    // Yerel liste — Capacitor açık değilken ileri/geri buradan yürür
    JSONArray liste = new JSONArray();
    int sira = -1;

    final Handler h = new Handler(Looper.getMainLooper());

    // Uyku: bitiş zamanı (ms). 0 = kapalı.
    private long uykuBitis = 0;
    private Runnable uykuR;

    // Yeniden bağlanma durumu — canlıda ağ kopsa bile otomatik geri dön
    private int deneme = 0;
    private boolean acildi = false;
    private long baslama = 0;
    private long kopmaBas = 0; // ilk kopuştan beri (uzun süre açılmazsa bırakmak için)
    private long duraklama = 0; // kullanıcı duraklattı (canlıda) — uzun duraklama sonrası başlatınca akışı tazele
    final ArrayList<String> yedekler = new ArrayList<>(); // canlının yedek akış URL'leri
    private boolean istendi = false; // kullanıcı "çal/devam" dedi mi — "bitti" sinyalinde canlıyı gerçekten yeniden başlatmak için
    private boolean birakildi = false; // otomatik yeniden denemeler tükendi — tepsiye "hata"/"durdu" olarak yansıt
    private long sonKayit = 0; // konum kaydının 10 sn'de bir tazelenmesi için

    private PowerManager.WakeLock uyanik;
    private ConnectivityManager.NetworkCallback agDinle;

    private final Runnable tikR = new Runnable() {
        @Override public void run() {
            if (oyn != null && oyn.isPlaying() && !canli) {
                // kaydırıcı akıcı aksın diye konumu saniyede bir yayınla, konum kaydını 10 sn'de bir tazele
                gonder("durum", konumNesnesi());
                // Saves at most once per 10 s while playing. Pause and destroy save immediately.
                if (System.currentTimeMillis() - sonKayit > 10000) konumKaydet();
            }
            // This reschedules itself for the whole service lifetime (5 s when live, 1 s
            // otherwise). Only removeCallbacksAndMessages in onDestroy stops it.
            h.postDelayed(this, canli ? 5000 : 1000);
        }
    };

    private final Runnable yenidenR = this::yenidenBaglan;

    // ── Yaşam döngüsü ─────────────────────────────────────────────────
    @Override
    public void onCreate() {
        super.onCreate();
        ornek = this;
        DefaultHttpDataSource.Factory httpKaynak = new DefaultHttpDataSource.Factory()
                .setUserAgent("CatalRadyo/1.4 (Android)")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(25000);
        DefaultMediaSourceFactory mediaKaynak =
                new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, httpKaynak));

        oyn = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(mediaKaynak)
                .setAudioAttributes(sesNiteligi(true), true)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build();

        oyn.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int durum) {
                // Reaching READY while playing counts as recovery, and the retry count resets.
                if (durum == Player.STATE_READY && oyn.isPlaying()) deneme = 0; // kurulu/çalıyor → sayaç sıfır
                // Canlı yayın akışı sonsuzdur; normalde asla "bitti" gelmez. Gelirse akış kopmuş/bitmiş → yeniden başlat.
                if (durum == Player.STATE_ENDED && canli && istendi) {
                    if (denenebilir()) { yenidenPlanla(); return; }
                    if (yedegeGec()) return; // yedeğe geçildi
                    birak();
                }
                durumGonder();
            }
            @Override public void onIsPlayingChanged(boolean calan) {
                if (calan) { deneme = 0; birakildi = false; kopmaBas = 0; acildi = true; h.removeCallbacks(yenidenR); uyanikBirak(); }
                durumGonder();
                if (!calan) konumKaydet(); // duraklayınca/biterken konumu kaydet
            }
            // Oynatılacaksa uyku sayacını yenile; kullanıcı durdurduysa yeniden denemeleri kes.
            @Override public void onPlayWhenReadyChanged(boolean hazirVeCalacak, int neden) {
                if (hazirVeCalacak) { uykuTazele(); durumGonder(); }
                else {
                    // The pause time is recorded so play() can decide whether the live source
                    // needs rebuilding.
                    duraklama = SystemClock.elapsedRealtime();
                    // Kullanıcı durdurdu → otomatik yeniden denemeyi durdur
                    istendi = false; birakildi = false; deneme = 0; h.removeCallbacks(yenidenR); uyanikBirak();
                    durumGonder(); // tepsi "durdu" göstersin
                }
            }
            @Override public void onPlayerError(PlaybackException err) {
                // Live errors always retry while attempts remain. For on-demand items, only the
                // network codes in agHatasi retry.
                if (istendi && (canli || agHatasi(err)) && denenebilir()) { yenidenPlanla(); return; } // canlıda ya da ağ hatalarında yeniden dene
                if (istendi && yedegeGec()) return;       // canlı yayın çökünce yedek akışa geç
                birak();                                  // denemeler tükendi → dur
                JSObject d = konumNesnesi(); d.put("durum", "hata"); d.put("hata", err.getErrorCodeName());
                gonder("durum", d);
            }
            @Override public void onMetadata(Metadata meta) {
                // ICY "Now Playing" başlığı
                for (int i = 0; i < meta.length(); i++) {
                    Metadata.Entry e = meta.get(i);
                    if (e instanceof IcyInfo) {
                        String t = ((IcyInfo) e).title;
                        // Titles are trimmed, and blank or repeated titles are not re-sent.
                        if (t != null && !t.trim().isEmpty() && !t.trim().equals(parca)) {
                            parca = t.trim();
                            JSObject d = new JSObject(); d.put("parca", parca); d.put("url", suankiUrl());
                            gonder("durum", d);
                        }
                    }
                }
            }
        });

        // Bildirim/Bluetooth/kilit ekranı denetimleri: ileri/geri komutları her zaman açık ve komut()'a yönlendirilir.
        ForwardingPlayer oturumOyuncu = new ForwardingPlayer(oyn) {
            @Override public Player.Commands getAvailableCommands() {
                // Next and previous are advertised even with a single item, so notification and
                // headset buttons stay enabled and reach komut().
                return super.getAvailableCommands().buildUpon().add(Player.COMMAND_SEEK_TO_NEXT).add(Player.COMMAND_SEEK_TO_PREVIOUS).add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM).add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM).build();
            }
            @Override public boolean isCommandAvailable(int komut) {
                if (komut == Player.COMMAND_SEEK_TO_NEXT || komut == Player.COMMAND_SEEK_TO_PREVIOUS || komut == Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM || komut == Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM) return true;
                return super.isCommandAvailable(komut);
            }
            // Komut değişiklikleri de yukarıdaki genişletilmiş komutlarla bildirilsin; yoksa ilk öğe
            // değişiminde ileri/geri oturumun denetleyicilerinden (bildirim dahil) düşer.
            @Override public void addListener(Player.Listener d) {
                super.addListener((Player.Listener) Proxy.newProxyInstance(Player.Listener.class.getClassLoader(), new Class<?>[] {Player.Listener.class},
                        (vekil, m, a) -> m.invoke(d, m.getName().equals("onAvailableCommandsChanged") ? new Object[] {getAvailableCommands()} : a)));
            }
            @Override public void seekToNext() { komut(1); }
            @Override public void seekToNextMediaItem() { komut(1); }
            @Override public void seekToPrevious() { komut(-1); }
            @Override public void seekToPreviousMediaItem() { komut(-1); }
            @Override public void play() {
                // Kullanıcı oynatmaya basınca yeniden-denetimi yeniden aç
                // (yedeğe geç / ağ dönünce otomatik dönenler için)
                istendi = true; birakildi = false;
                // Canlı akış uzun duraklamada (>10 sn) bayatlamış olabilir; önce akış kaynağını taze kur.
                MediaItem suan = oyn.getCurrentMediaItem();
                // This only applies to a paused live item. The gap is measured with
                // elapsedRealtime, so wall-clock changes don't affect it. Over 10 s, the source is
                // rebuilt instead of resuming stale buffered data.
                if (suan != null && canli && !oyn.getPlayWhenReady() && duraklama > 0 && SystemClock.elapsedRealtime() - duraklama > 10000) {
                    oyn.setMediaItem(suan);
                }
                duraklama = 0;
                if (suan != null && oyn.getPlaybackState() == Player.STATE_IDLE) oyn.prepare();
                super.play();
            }
            // setPlayWhenReady(true) de play() yolundan geçsin
            @Override public void setPlayWhenReady(boolean hazir) { if (hazir) play(); else super.setPlayWhenReady(false); }
            // Durdurmadan önce duraklat
            @Override public void stop() { super.pause(); super.stop(); }
        };

        // Bildirime basınca açık olan etkinlik yeniden oluşturulmasın.
        Intent acma = new Intent(this, MainActivity.class);
        acma.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required on newer Android versions. UPDATE_CURRENT reuses the same
        // request code 0.
        PendingIntent sayfa = PendingIntent.getActivity(this, 0, acma,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        oturum = new MediaSession.Builder(this, oturumOyuncu).setSessionActivity(sayfa).build();

        h.postDelayed(tikR, 1000);

        // Ağ geri geldiğinde bekleyen yeniden bağlanmayı öne çek.
        try {
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            agDinle = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network ag) {
                    // Network callbacks arrive off the main thread, so the player and state fields
                    // are touched only after posting to the main looper.
                    h.post(() -> {
                        // Kopma 10 dakikayı aştıysa otomatik denemeyi bırak; kullanıcı basınca açılır.
                        if (istendi && oyn != null && !oyn.isPlaying() && (oyn.getPlayerError() != null || deneme > 0)) {
                            // After a 10 minute outage, automatic reconnect stops until the user
                            // presses play again.
                            if (kopmaBas > 0 && System.currentTimeMillis() - kopmaBas > 600000) { istendi = false; return; }
                            h.removeCallbacks(yenidenR);
                            // Any pending backoff is replaced with a short 1.5 s wait once a
                            // network appears.
                            h.postDelayed(yenidenR, 1500); // ağ geçişlerinde kısa bir bekleme
                        }
                    });
                }
            };
            // If registration throws, the service still works, but reconnects rely only on the
            // backoff timer.
            cm.registerDefaultNetworkCallback(agDinle);
        } catch (Exception ignored) { }
    }

    @Override public MediaSession onGetSession(MediaSession.ControllerInfo bilgi) { return oturum; }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Uygulama kapatıldı: duruyorsa veya liste boşsa servis de bitsin (zombi kalmasın)
        if (oyn == null || !oyn.getPlayWhenReady() || oyn.getMediaItemCount() == 0) stopSelf();
    }

    @Override
    public void onDestroy() {
        konumKaydet(); // kapanırken son konumu kaydet
        // This cancels the tick, reconnect, first-open and sleep runnables together.
        h.removeCallbacksAndMessages(null);
        uyanikBirak();
        try { if (agDinle != null) getSystemService(ConnectivityManager.class).unregisterNetworkCallback(agDinle); } catch (Exception ignored) { }
        // The session's player wraps oyn, so releasing it releases the ExoPlayer.
        if (oturum != null) { oturum.getPlayer().release(); oturum.release(); oturum = null; }
        oyn = null; ornek = null;
        super.onDestroy();
    }

    // ── Çalar işlemleri (Capacitor köprüsü buradan çağırır) ───────────
    void hazirla(boolean suruyor, String ekJson, JSONArray yeniListe) {
        // Önceki oturumun konumunu (örn. dinlediğin podcast) kaybetme
        konumKaydet();
        canli = suruyor;
        parca = "";
        ek = (ekJson == null) ? "" : ekJson;
        // Yeni içerik başlıyor — yeniden deneme durumu sıfırlanır
        deneme = 0; acildi = false; birakildi = false; kopmaBas = 0; duraklama = 0; baslama = System.currentTimeMillis();
        // Any pending first-open timer and the backup list are dropped here. Callers that have
        // backups must call yedekKoy afterwards.
        istendi = true; h.removeCallbacks(yenidenR); h.removeCallbacks(ilkR); uyanikBirak(); yedekler.clear();
        if (oyn != null) oyn.setAudioAttributes(sesNiteligi(suruyor), true); // canlı=müzik, bölüm=konuşma
        if (yeniListe != null) liste = yeniListe;
        sira = -1; // sıra bilinmiyor; gerekince siraBul ile bulunur
    }

    private static AudioAttributes sesNiteligi(boolean suruyor) {
        return new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(suruyor ? C.AUDIO_CONTENT_TYPE_MUSIC : C.AUDIO_CONTENT_TYPE_SPEECH)
                .build();
    }

    void yedekKoy(JSONArray dizi) {
        yedekler.clear();
        for (int i = 0; dizi != null && i < dizi.length(); i++) {
            String url = dizi.optString(i);
            // The prefix check accepts both http and https URLs.
            if (url.startsWith("http")) yedekler.add(url); // http ile başlamayan adaylar atlanır
        }
        // Birincil akış 15 sn içinde açılmazsa yedeğe geç
        h.removeCallbacks(ilkR);
        // The device is kept awake while waiting to see whether the primary stream opens.
        if (!yedekler.isEmpty()) { uyanikKal(); h.postDelayed(ilkR, 15000); }
    }

    private final Runnable ilkR = () -> { if (istendi && !acildi) yedegeGec(); };

    // Otomatik yeniden denemeler tükendi — deneme sayacını temizle ve dur.
    private void birak() { deneme = 0; birakildi = true; uyanikBirak(); if (!acildi || (kopmaBas > 0 && System.currentTimeMillis() - kopmaBas > 600000)) istendi = false; }

    // Canlının sıradaki yedek akışına geç (yalnız arayüz önde değilken ve ağ varken). Döner: geçildi mi.
    private boolean yedegeGec() {
        if (!canli || onde || yedekler.isEmpty() || oyn == null || !agVar()) return false;
        MediaItem suan = oyn.getCurrentMediaItem();
        if (suan == null) return false;
        // Read the index before hazirla, because hazirla resets sira to -1. It is restored after
        // the call.
        int suankiSira = siraBul(); // hazirla sırayı sıfırlar
        // hazirla clears yedekler and cancels ilkR. Copy the list first, then re-add the rest and
        // re-arm the 15 s timer afterwards.
        ArrayList<String> kalan = new ArrayList<>(yedekler);
        String aday = kalan.remove(0);
        String yeniEk = ek;
        try {
            JSONObject c = new JSONObject(ek);
            c.put("url", aday);
            yeniEk = c.toString();
        } catch (Exception ignored) { }
        // Başlık/sanatçı mevcut öğeden taşınır (hazirla durumu sıfırlar).
        hazirla(true, yeniEk, null);
        yedekler.addAll(kalan); if (!kalan.isEmpty()) h.postDelayed(ilkR, 15000);
        sira = suankiSira;
        oyn.setMediaItem(oge(aday, String.valueOf(suan.mediaMetadata.title), String.valueOf(suan.mediaMetadata.artist), "", true));
        oyn.prepare(); oyn.play();
        gonder("degisti", new JSObject());
        return true;
    }

    // Sıra bilinmiyorsa şu anki öğe yerel listede önce akış URL'sine, sonra ek'teki id'ye göre aranır.
    private int siraBul() {
        if (sira >= 0 && sira < liste.length()) return sira;
        String su = suankiUrl(); String kimlik = "";
        try { kimlik = new JSONObject(ek).optString("id"); } catch (Exception ignored) { }
        for (int i = 0; i < liste.length(); i++) if (su.equals(liste.optJSONObject(i).optString("url"))) return i;
        if (!kimlik.isEmpty()) for (int i = 0; i < liste.length(); i++) { try { if (kimlik.equals(new JSONObject(liste.optJSONObject(i).optString("ek")).optString("id"))) return i; } catch (Exception ignored) { } }
        return -1;
    }

    // Şu anki öğenin akış URL'si (mediaId olarak saklanır).
    String suankiUrl() { MediaItem s = oyn == null ? null : oyn.getCurrentMediaItem(); return s == null ? "" : s.mediaId; }

    // Şu an etkin bir ağ var mı (bilinemezse var sayılır).
    private boolean agVar() {
        try { ConnectivityManager cm = getSystemService(ConnectivityManager.class); return cm == null || cm.getActiveNetwork() != null; } catch (Exception e) { return true; }
    }

    // Akış daha önce açıldıysa ya da ağ yoksa 12 deneme; hiç açılmadı ve ağ varsa 20 sn içinde 3 deneme
    // (yedek varsa tek deneme, sonra yedeğe geçilir).
    private boolean denenebilir() {
        boolean uzunDeneme = acildi || !agVar();
        // When the stream has never opened and backups exist, only one retry is allowed, so the
        // next failure moves to a backup quickly.
        if (!uzunDeneme && !yedekler.isEmpty()) return deneme < 1;
        // Long mode (the stream opened once, or there is no network) allows 12 attempts with no
        // time limit. Otherwise 3 attempts are allowed, but only within 20 s of hazirla's baslama.
        return deneme < (uzunDeneme ? 12 : 3) && (uzunDeneme || System.currentTimeMillis() - baslama < 20_000);
    }
    // Yalnızca geçici ağ hataları yeniden denenir. Yerel/manifest/parse hataları otomatik yeniden oynatma döngüsü değil, net hata göstermelidir.
    private static boolean agHatasi(PlaybackException e) {
        return e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                || e.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
    }

    // Yeniden denemeler sürerken cihazı en çok 8 dakika uyanık tut.
    private void uyanikKal() {
        try {
            if (uyanik == null) {
                // Not reference counted, so repeated acquires don't stack and a single release
                // frees it. Each acquire restarts the 8 minute timeout.
                uyanik = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "catalradyo:yeniden");
                uyanik.setReferenceCounted(false);
            }
            uyanik.acquire(8L * 60L * 1000L);
        } catch (Exception ignored) { }
    }

    private void uyanikBirak() {
        try { if (uyanik != null && uyanik.isHeld()) uyanik.release(); } catch (Exception ignored) { }
    }

    // Üstel geri çekilmeyle akışı yeniden kur (en çok 30 sn bekleme).
    private void yenidenPlanla() {
        if (deneme == 0) { uyanikKal(); if (kopmaBas == 0) kopmaBas = System.currentTimeMillis(); }
        // Backoff doubles from 2 s and the shift is capped at 4. With deneme 0,1,2,3,4+ the waits
        // are 2, 4, 8, 16 s and then 32 s, which is clamped to 30 s. The post-increment means the
        // count sent on the next line is already the new value.
        long gecikme = Math.min(30_000L, 2_000L * (1L << Math.min(deneme++, 4)));
        JSObject d = konumNesnesi(); d.put("durum", "yeniden"); d.put("deneme", deneme);
        gonder("durum", d);
        h.removeCallbacks(yenidenR);
        h.postDelayed(yenidenR, gecikme);
    }

    private void yenidenBaglan() {
        if (oyn == null || !istendi || oyn.getCurrentMediaItem() == null) return;
        // Canlı akış bayatladıysa önce yenilemek için öğeyi yeniden ayarla; sonra başlat.
        if (canli) oyn.setMediaItem(oyn.getCurrentMediaItem());
        oyn.prepare(); oyn.play();
    }

    // Bildirim/bluetooth/kilit komutu: canlıda arayüz öndeyse Capacitor'e bırak; değilse servis
    // kendi listesinde yürür. Podcast/sohbette ileri/geri zaman atlamadır.
    private void komut(int yon) {
        if (oyn == null) return;
        if (!canli) {
            // Forward jumps 30 s and back jumps 15 s, stopping 1 s before the end and never below
            // 0. At 590 s of a 600 s item, forward lands at 599 s. At 10 s, back lands at 0.
            long hedef = oyn.getCurrentPosition() + (yon > 0 ? 30_000 : -15_000);
            long sure = oyn.getDuration();
            if (sure != C.TIME_UNSET && sure > 0) hedef = Math.min(hedef, sure - 1000);
            oyn.seekTo(Math.max(0, hedef));
            gonder("durum", konumNesnesi()); // kaydırıcı hemen izlesin
            return;
        }
        // The volatile field is copied to a local so a concurrent clear can't null it between the
        // check and the call.
        Dinleyici dg = dinleyici;
        if (dg != null && onde) {
            JSObject d = new JSObject();
            d.put("k", yon > 0 ? "sonraki" : "onceki");
            dg.olay("komut", d);
            return;
        }
        yerliGec(yon);
    }

    // Arayüzsüz yerel canlı geçişi — liste köprüden geldi.
    private void yerliGec(int yon) {
        int n = liste.length();
        if (n == 0) return;
        // An unknown position (-1) is treated as index 0 before stepping.
        sira = Math.max(0, siraBul());
        // This wraps in both directions. With n=5 and sira=0, yon=-1 gives -1 % 5 = -1, and adding
        // n gives 4.
        sira = (sira + yon) % n; if (sira < 0) sira += n;
        JSONObject s = liste.optJSONObject(sira);
        if (s == null) return;
        int tutulan = sira; // hazirla sırayı sıfırlıyor
        hazirla(true, s.optString("ek"), null);
        sira = tutulan;
        // This must come after hazirla, which clears yedekler and cancels ilkR.
        yedekKoy(s.optJSONArray("yedek"));
        oyn.setMediaItem(oge(s.optString("url"), s.optString("baslik"), s.optString("alt"), "", true));
        // Resets the speed so the previous item's setting doesn't carry over.
        oyn.setPlaybackSpeed(1f); // önceki öğenin hız ayarı taşınmasın
        oyn.prepare(); oyn.play();
        gonder("degisti", new JSObject());
    }

    MediaItem oge(String url, String baslik, String sanatci, String kapakUrl, boolean suruyor) {
        MediaMetadata.Builder mb = new MediaMetadata.Builder()
                .setTitle(baslik).setDisplayTitle(baslik).setArtist(sanatci).setAlbumTitle("Çatal Radyo");
        // Kapak adresi verilmediyse uygulamanın varsayılan kapak görseli kullanılır.
        Uri kapak = (kapakUrl != null && !kapakUrl.isEmpty()) ? Uri.parse(kapakUrl)
                : Uri.parse("android.resource://" + getPackageName() + "/" + R.drawable.kapak);
        mb.setArtworkUri(kapak);
        MediaItem.Builder ib = new MediaItem.Builder().setUri(url).setMediaId(url).setMediaMetadata(mb.build());
        // The HLS type is forced whenever ".m3u8" appears anywhere in the URL, including before a
        // query string.
        if (url.toLowerCase().contains(".m3u8")) ib.setMimeType(MimeTypes.APPLICATION_M3U8);
        return ib.build();
    }

    // ── Uyku zamanlayıcısı ───────────────────────────────────────────
    void uyku(int dakika) {
        if (uykuR != null) h.removeCallbacks(uykuR);
        uykuR = null;
        // Multiplying by a long literal keeps large minute values from overflowing int. A value of
        // 0 or below turns the timer off.
        uykuBitis = (dakika <= 0) ? 0 : System.currentTimeMillis() + dakika * 60000L;
        uykuTazele();
    }

    // Kalan süreye göre uyku zamanlayıcısını yeniden kur.
    private void uykuTazele() {
        if (uykuR != null) h.removeCallbacks(uykuR);
        uykuR = null;
        long kalan = uykuKalan();
        // An expired or disabled timer is cleared rather than posted with a zero delay.
        if (kalan <= 0) { uykuBitis = 0; return; } // kapalı veya süresi dolmuş
        uykuR = () -> {
            uykuR = null; uykuBitis = 0;
            if (oyn != null) { istendi = false; oyn.pause(); } // akışı bırak
            gonder("uyku", new JSObject());
        };
        h.postDelayed(uykuR, kalan);
    }

    long uykuKalan() { return uykuBitis == 0 ? 0 : Math.max(0, uykuBitis - System.currentTimeMillis()); }

    // ── Durum yansıtma ───────────────────────────────────────────────
    String durumAdi() {
        if (oyn == null) return "durdu";
        // Canlı yeniden bağlanıyor: çalmasa da "yeniden" dönsün
        if (istendi && deneme > 0 && !oyn.isPlaying()) return "yeniden";
        // An error after the user stopped shows "durdu", unless retries were exhausted
        // (birakildi).
        if (oyn.getPlayerError() != null) return (istendi || birakildi) ? "hata" : "durdu"; // kullanıcı durdurduysa hata gösterme
        int s = oyn.getPlaybackState();
        if (s == Player.STATE_ENDED) return "bitti";
        if (s == Player.STATE_BUFFERING && oyn.getPlayWhenReady()) return "yukleniyor"; // tamponlama
        if (oyn.isPlaying()) return "caliyor";
        if (s == Player.STATE_IDLE && oyn.getPlayWhenReady()) return "yukleniyor";
        return "durdu";
    }

    JSObject konumNesnesi() {
        JSObject d = new JSObject();
        if (oyn == null) return d;
        d.put("url", suankiUrl());
        d.put("konum", Math.max(0, oyn.getCurrentPosition()));
        long sure = oyn.getDuration();
        // Live items always report duration 0, so the UI shows no seek range.
        d.put("sure", (sure == C.TIME_UNSET) ? 0 : (canli ? 0 : sure));
        return d;
    }

    private void durumGonder() {
        JSObject d = konumNesnesi();
        d.put("durum", durumAdi());
        gonder("durum", d);
    }

    void gonder(String ad, JSObject veri) { Dinleyici dg = dinleyici; if (dg != null) dg.olay(ad, veri); }

    // Canlı olmayan öğenin konumunu "ses" SharedPreferences'ında, öğe URL'si anahtarıyla saklar.
    void konumKaydet() {
        // Only on-demand items with a known positive duration are saved.
        if (oyn == null || canli) return;
        MediaItem m = oyn.getCurrentMediaItem();
        long sure = oyn.getDuration();
        if (m == null || sure == C.TIME_UNSET || sure <= 0) return;
        sonKayit = System.currentTimeMillis();
        try {
            SharedPreferences p = getSharedPreferences("ses", MODE_PRIVATE);
            // This is one JSON map keyed by stream URL. Each entry holds position, duration and a
            // save time in ms.
            JSONObject o = new JSONObject(p.getString("konumlar", "{}"));
            JSONObject e = new JSONObject();
            e.put("konum", oyn.getCurrentPosition()); e.put("sure", sure); e.put("ts", System.currentTimeMillis());
            // Saving again for the same URL overwrites the earlier entry.
            o.put(m.mediaId, e); // anahtar: öğenin akış URL'si
            p.edit().putString("konumlar", o.toString()).apply();
        } catch (Exception ignored) { }
    }
}
