package com.brarilor.radyo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.rules.ExternalResource;

/**
 * A loopback server for the tests, with audio it makes itself (8 kHz mono 16-bit PCM WAV):
 * /dosya is an on-demand item of {@code saniye} seconds, /canli an endless live stream that sends one of
 * {@code basliklar} a second as its ICY title (the last one from then on) to a client that asks.
 * /askida never answers. While {@code acik} is false it drops every request, and {@link #kes()}
 * drops the streams that are open.
 */
class Sunucu extends ExternalResource {
    static final int HIZ = 16000; // bytes a second
    private ServerSocket soket;
    volatile boolean acik = true;
    volatile int saniye = 20;
    volatile String[] basliklar;
    volatile int istek; // live streams opened
    private final List<Socket> akislar = new CopyOnWriteArrayList<>();

    @Override protected void before() throws IOException {
        soket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        arkada(() -> {
            try {
                while (true) {
                    Socket s = soket.accept();
                    arkada(() -> yanitla(s));
                }
            } catch (IOException kapandi) { }
        });
    }

    private static void arkada(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    String adres(String yol) { return "http://127.0.0.1:" + soket.getLocalPort() + yol; }

    /** Resets the open live streams, so that what they sent and was not read yet is lost. */
    void kes() throws IOException {
        for (Socket s : akislar) { s.setSoLinger(true, 0); s.close(); }
        akislar.clear();
    }

    static byte[] wav(long veriBoyu, int pcmBoyu) {
        ByteBuffer b = ByteBuffer.allocate(44 + pcmBoyu).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt((int) (veriBoyu + 36)).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(HIZ)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt((int) veriBoyu);
        for (int i = 0; i < pcmBoyu / 2; i++) b.putShort((short) (6000 * Math.sin(i * 0.3)));
        return b.array();
    }

    private void yanitla(Socket s) {
        try (s; OutputStream o = s.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            String yol = in.readLine().split(" ")[1];
            boolean icy = false;
            int bas = 0;
            for (String h; (h = in.readLine()) != null && !h.isEmpty(); ) {
                icy |= h.equalsIgnoreCase("icy-metadata: 1");
                if (h.toLowerCase().startsWith("range: bytes=")) bas = Integer.parseInt(h.replaceAll("\\D", ""));
            }
            if (!acik) return;
            if (yol.startsWith("/askida")) { Thread.sleep(60_000); return; }
            if (yol.startsWith("/dosya")) {
                byte[] ses = wav(saniye * HIZ, saniye * HIZ);
                o.write(((bas > 0 ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + bas + "-"
                        + (ses.length - 1) + "/" + ses.length + "\r\n" : "HTTP/1.1 200 OK\r\n")
                        + "Content-Type: audio/wav\r\nContent-Length: " + (ses.length - bas) + "\r\n\r\n").getBytes());
                o.write(ses, bas, ses.length - bas);
                return;
            }
            istek++;
            akislar.add(s);
            icy &= basliklar != null;
            o.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\n"
                    + (icy ? "icy-metaint: " + HIZ + "\r\n" : "") + "\r\n").getBytes());
            byte[] ses = wav(0xFFFFFFFFL, HIZ - 44); // the header and the rest of the first second
            for (int i = 0; acik; i++) {
                o.write(ses, 0, HIZ);
                if (icy) {
                    byte[] m = ("StreamTitle='" + basliklar[Math.min(i, basliklar.length - 1)] + "';")
                            .getBytes(StandardCharsets.UTF_8);
                    byte[] blok = new byte[1 + (m.length + 15) / 16 * 16];
                    blok[0] = (byte) ((m.length + 15) / 16);
                    System.arraycopy(m, 0, blok, 1, m.length);
                    o.write(blok);
                }
                o.flush();
                ses = Arrays.copyOfRange(wav(0, HIZ), 44, 44 + HIZ);
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException kapandi) { }
    }

    @Override protected void after() {
        try { soket.close(); } catch (IOException ignored) { }
    }
}
