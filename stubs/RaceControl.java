// Stand-in for the race-control program on the organisers' laptop, which cannot be had here.
// It answers only what Main calls: POST /api/scan (header X-Pin, body {"kode": CODE}) and GET /api/data.
// Start from the repository root: java stubs/RaceControl.java [PORT [PIN [HOST]]]
// PORT defaults to 8000 (the app's default), PIN to 1234, HOST (written into the pairing link) to this machine's address.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RaceControl {

    private static final Pattern KODE = Pattern.compile("\"kode\"\\s*:\\s*\"([^\"]*)\"");

    private static final Map<String, String[]> racer = new HashMap<>();
    private static final Map<String, Integer> jumlah = new HashMap<>();
    private static String terakhir;

    public static void main(String[] arg) throws Exception {
        int port = arg.length > 0 ? Integer.parseInt(arg[0]) : 8000;
        String pin = arg.length > 1 ? arg[1] : "1234";
        String host = arg.length > 2 ? arg[2] : InetAddress.getLocalHost().getHostAddress();
        for (String baris : Files.readAllLines(Path.of("stubs", "racers.csv"), StandardCharsets.UTF_8)) {
            String[] kolom = baris.split(",");
            if (kolom.length == 3) {
                racer.put(kolom[0].trim().toUpperCase(), kolom);
            }
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api/scan", tukar -> {
            String isi = new String(tukar.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher cocok = KODE.matcher(isi);
            String kode = cocok.find() ? cocok.group(1).trim().toUpperCase() : "";
            if (!"POST".equals(tukar.getRequestMethod())) {
                jawab(tukar, 405, pesan("Pakai POST."));
            } else if (!pin.equals(tukar.getRequestHeaders().getFirst("X-Pin"))) {
                jawab(tukar, 403, pesan("PIN salah. Pasangkan HP lagi."));
            } else if (!racer.containsKey(kode)) {
                jawab(tukar, 404, pesan("Racer " + kode + " tidak terdaftar."));
            } else {
                jawab(tukar, 200, catat(kode));
            }
        });
        server.createContext("/api/data", tukar -> jawab(tukar, 200, data()));
        server.start();
        System.out.println("vlab://pair?h=" + host + ":" + port + "&p=" + URLEncoder.encode(pin, StandardCharsets.UTF_8));
    }

    private static synchronized String catat(String kode) {
        int ke = jumlah.merge(kode, 1, Integer::sum);
        String[] kolom = racer.get(kode);
        terakhir = "{\"judul\":" + teks(kode + " tercatat, ke-" + ke)
                + ",\"nama\":" + teks(kolom[1].trim())
                + ",\"tim\":" + teks(kolom[2].trim())
                + ",\"keterangan\":" + teks("pukul " + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")))
                + "}";
        return "{\"kode\":" + teks(kode) + ",\"ke\":" + ke + "}";
    }

    private static synchronized String data() {
        return terakhir == null ? "{}" : "{\"terakhir\":" + terakhir + "}";
    }

    private static String pesan(String alasan) {
        return "{\"pesan\":" + teks(alasan) + "}";
    }

    private static String teks(String nilai) {
        return "\"" + nilai.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void jawab(HttpExchange tukar, int status, String json) throws IOException {
        byte[] isi = json.getBytes(StandardCharsets.UTF_8);
        tukar.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        tukar.sendResponseHeaders(status, isi.length);
        tukar.getResponseBody().write(isi);
        tukar.close();
    }
}
