/*
 * Scans QR codes with the back camera and sends racer codes to a server on a laptop over HTTP,
 * building its whole screen in code. The camera opens only once the preview surface exists and
 * camera permission is granted. Each frame comes through a one-shot preview callback and is
 * decoded on a background executor. The main thread then handles the result and re-arms the
 * callback after 150 ms, so at most one frame is decoded at a time. A pairing QR stores the host
 * and PIN in preferences. A racer code is posted on a separate executor, and the reply is shown
 * with a tone.
 */
package id.vlab.scan;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class Main extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Window in milliseconds during which a repeat read of the same code is ignored.
     */
    private static final long JEDA_SAMA = 4000;

    /**
     * Every UI change and every callback re-arm goes through this main-thread handler.
     */
    private final Handler utama = new Handler(Looper.getMainLooper());
    /**
     * Single-thread executors: decodes run one at a time, and sends are queued in scan order.
     */
    private final ExecutorService baca = Executors.newSingleThreadExecutor();
    private final ExecutorService jaringan = Executors.newSingleThreadExecutor();
    /**
     * Beep volume is 80 on the 0–100 scale of the music stream.
     */
    private final ToneGenerator nada = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);

    private EditText alamat;
    private EditText pin;
    private TextView hasil;
    private SurfaceView layar;
    private Camera kamera;
    /**
     * Set by the surface callbacks; bukaKamera refuses to open the camera while it is false.
     */
    private boolean permukaanSiap;
    /**
     * Last accepted code, kept uppercase, and when a code was last seen; an empty value lets the
     * next scan through.
     */
    private String kodeAkhir = "";
    private long terlihatAkhir;

    @Override
    protected void onCreate(Bundle awal) {
        super.onCreate(awal);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences simpan = getPreferences(MODE_PRIVATE);

        LinearLayout susun = new LinearLayout(this);
        susun.setOrientation(LinearLayout.VERTICAL);
        susun.setBackgroundColor(Color.rgb(11, 11, 13));
        int ruang = dp(16);
        susun.setPadding(ruang, ruang, ruang, ruang);

        // Both fields are prefilled from preferences written by pasang or terbaca.
        alamat = isian("Alamat laptop (terisi otomatis)",
                simpan.getString("alamat", ""),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        pin = isian("PIN panitia (terisi otomatis)",
                simpan.getString("pin", ""),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        susun.addView(alamat);
        susun.addView(pin);

        hasil = new TextView(this);
        hasil.setTextSize(22);
        hasil.setGravity(Gravity.CENTER);
        hasil.setMinLines(4);
        // With no stored address, pairing instructions are shown instead of the scan prompt.
        tampil(simpan.getString("alamat", "").isEmpty()
                ? "Belum terhubung ke laptop.\nDi laptop, buka menu Kontrol Lomba, tekan Pasangkan HP, lalu arahkan kamera ke QR-nya."
                : "Arahkan kamera ke QR racer", Color.WHITE);
        susun.addView(hasil, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        layar = new SurfaceView(this);
        layar.getHolder().addCallback(this);
        // The height set here is replaced in bukaKamera to match the preview's aspect ratio.
        LinearLayout.LayoutParams kotakLayar = new LinearLayout.LayoutParams(dp(270), dp(360));
        kotakLayar.gravity = Gravity.CENTER_HORIZONTAL;
        susun.addView(layar, kotakLayar);
        setContentView(susun);

        // If permission is already held, surfaceCreated opens the camera; otherwise
        // onRequestPermissionsResult does.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    /**
     * Converts dp to pixels, e.g. 16 dp at density 2.0 gives 32 px.
     */
    private int dp(int ukuran) {
        return Math.round(ukuran * getResources().getDisplayMetrics().density);
    }

    private EditText isian(String petunjuk, String nilai, int jenis) {
        EditText masukan = new EditText(this);
        masukan.setHint(petunjuk);
        masukan.setText(nilai);
        masukan.setInputType(jenis);
        masukan.setSingleLine(true);
        return masukan;
    }

    private void tampil(String teks, int warna) {
        hasil.setText(teks);
        hasil.setTextColor(warna);
    }

    @Override
    public void onRequestPermissionsResult(int kode, String[] izin, int[] hasilIzin) {
        // Only one permission is requested, so only the first result is checked.
        if (hasilIzin.length > 0 && hasilIzin[0] == PackageManager.PERMISSION_GRANTED) {
            bukaKamera();
        } else {
            tampil("Izin kamera ditolak.\nBuka Pengaturan HP, pilih Aplikasi, V-LAB Scan, lalu izinkan Kamera.",
                    Color.rgb(255, 90, 90));
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder pemilik) {
        permukaanSiap = true;
        bukaKamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder pemilik, int format, int lebar, int tinggi) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder pemilik) {
        permukaanSiap = false;
        tutupKamera();
    }

    /**
     * Opening is attempted from both surfaceCreated and the permission result, so whichever comes
     * last succeeds; the guard makes the earlier call a no-op.
     */
    private void bukaKamera() {
        if (kamera != null || !permukaanSiap
                || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            kamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            Camera.Parameters parameter = kamera.getParameters();
            Camera.Size ukuran = parameter.getPreviewSize();
            // Picks the supported size whose width is nearest 1280, starting from the current
            // size; on a tie the earlier one stays.
            for (Camera.Size calon : parameter.getSupportedPreviewSizes()) {
                if (Math.abs(calon.width - 1280) < Math.abs(ukuran.width - 1280)) {
                    ukuran = calon;
                }
            }
            parameter.setPreviewSize(ukuran.width, ukuran.height);
            if (parameter.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameter.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            kamera.setParameters(parameter);
            // Only the on-screen preview is rotated for portrait; the frame bytes stay in sensor
            // orientation, which the decoder reads as is.
            kamera.setDisplayOrientation(90);

            ViewGroup.LayoutParams kotak = layar.getLayoutParams();
            // Width and height are swapped because of the rotation. For example, 540 px wide with
            // a 1280x720 preview gives 540*1280/720 = 960 px; multiplying first keeps integer
            // precision.
            kotak.height = kotak.width * ukuran.width / ukuran.height;
            layar.setLayoutParams(kotak);

            kamera.setPreviewDisplay(layar.getHolder());
            kamera.startPreview();
            // The callback fires once and is re-armed after each decode, which throttles frame
            // delivery.
            kamera.setOneShotPreviewCallback(this);
        } catch (Exception gagal) {
            // Any failure releases a partly opened camera before the error is shown.
            tutupKamera();
            tampil("Kamera tidak bisa dibuka.", Color.rgb(255, 90, 90));
        }
    }

    private void tutupKamera() {
        if (kamera == null) {
            return;
        }
        // Setting kamera to null below also stops the delayed re-arm in onPreviewFrame.
        kamera.setOneShotPreviewCallback(null);
        kamera.stopPreview();
        kamera.release();
        kamera = null;
    }

    @Override
    public void onPreviewFrame(final byte[] gambar, Camera sumber) {
        // The size is read on the main thread before the decode work is queued.
        final Camera.Size ukuran = sumber.getParameters().getPreviewSize();
        baca.execute(() -> {
            String isi = null;
            try {
                // Uses the whole frame; the leading width*height bytes are read as luminance, with
                // no mirroring.
                PlanarYUVLuminanceSource sumberCahaya = new PlanarYUVLuminanceSource(
                        gambar, ukuran.width, ukuran.height, 0, 0, ukuran.width, ukuran.height, false);
                isi = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(sumberCahaya))).getText();
            } catch (ReaderException lewat) {
                // Tidak ada QR pada bingkai ini.
            }
            final String bacaan = isi;
            // Re-arming happens whether or not a code was found, 150 ms later.
            utama.post(() -> {
                if (bacaan != null) {
                    terbaca(bacaan.trim());
                }
                utama.postDelayed(() -> {
                    // The camera may have been closed while the frame was being decoded.
                    if (kamera != null) {
                        kamera.setOneShotPreviewCallback(this);
                    }
                }, 150);
            });
        });
    }

    private void pasang(String tautan) {
        try {
            String host = "";
            String kodePin = "";
            // With no '?', indexOf gives -1, so the whole string is parsed.
            String potongan = tautan.substring(tautan.indexOf('?') + 1);
            // Each pair splits at its first '=' and the value is URL-decoded; for repeated keys
            // the last one wins. For example, h=lap%3A9000&p=42 gives host lap:9000 and PIN 42.
            for (String barisan : potongan.split("&")) {
                int sama = barisan.indexOf('=');
                if (sama < 0) {
                    continue;
                }
                String nilai = URLDecoder.decode(barisan.substring(sama + 1), "UTF-8");
                if (barisan.startsWith("h=")) {
                    host = nilai;
                } else if (barisan.startsWith("p=")) {
                    kodePin = nilai;
                }
            }
            // A missing host or PIN ends in the catch below, leaving the fields and preferences
            // unchanged.
            if (host.isEmpty() || kodePin.isEmpty()) {
                throw new IllegalArgumentException();
            }
            alamat.setText(host);
            pin.setText(kodePin);
            getPreferences(MODE_PRIVATE).edit().putString("alamat", host).putString("pin", kodePin).apply();
            tampil("Berhasil terhubung ke laptop\n" + host + "\nSekarang arahkan kamera ke QR racer.",
                    Color.rgb(80, 220, 130));
            nada.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
        } catch (Exception gagal) {
            tampil("QR ini tidak dikenal.\nTekan Pasangkan HP di laptop, lalu scan QR yang baru.",
                    Color.rgb(255, 90, 90));
        }
    }

    private void terbaca(String isi) {
        // The pairing prefix is matched case-insensitively and skips the duplicate check.
        if (isi.toLowerCase().startsWith("vlab://pair?")) {
            pasang(isi);
            return;
        }

        // Uppercasing makes vl1234 and VL1234 the same for the duplicate check and the pattern.
        String kode = isi.toUpperCase();
        long sekarang = System.currentTimeMillis();
        // terlihatAkhir updates even on repeats, so a sticker kept in view stays muted. Reads at
        // 0, 3000 and 6000 ms pass only the first, since each gap is under 4000.
        boolean ulangan = kode.equals(kodeAkhir) && sekarang - terlihatAkhir < JEDA_SAMA;
        terlihatAkhir = sekarang;
        if (ulangan) {
            return;
        }
        // Set before validation, so a non-racer QR is also muted on repeat.
        kodeAkhir = kode;

        // The whole string must be an optional VL followed by at least four digits: VL0042 passes,
        // VL42 fails.
        if (!kode.matches("(VL)?\\d{4,}")) {
            tampil("Ini bukan QR racer.\nArahkan kamera ke QR di stiker racer.", Color.rgb(255, 190, 60));
            return;
        }

        final String alamatIsi = alamat.getText().toString().trim();
        final String pinIsi = pin.getText().toString().trim();
        if (alamatIsi.isEmpty() || pinIsi.isEmpty()) {
            tampil("Belum terhubung ke laptop.\nScan QR dari tombol Pasangkan HP di laptop.",
                    Color.rgb(255, 190, 60));
            // Cleared so the same sticker can be sent as soon as pairing is done.
            kodeAkhir = "";
            return;
        }
        // Saves the current field values, including any manual edits.
        getPreferences(MODE_PRIVATE).edit().putString("alamat", alamatIsi).putString("pin", pinIsi).apply();
        tampil("Mengirim " + kode + " ...", Color.WHITE);
        jaringan.execute(() -> kirim(dasar(alamatIsi), pinIsi, kode));
    }

    private static String dasar(String teksAlamat) {
        String host = teksAlamat.replaceFirst("(?i)^https?://", "").replaceFirst("/.*$", "");
        if (!host.contains(":")) {
            host += ":8000";
        }
        return "http://" + host;
    }

    /**
     * Runs on the network executor: it POSTs {"kode":…} with the PIN in the X-Pin header, then
     * builds the text to show.
     */
    private void kirim(String dasar, String kodePin, String kode) {
        String tampilan;
        boolean sukses = false;
        try {
            HttpURLConnection hubungan = buka(dasar + "/api/scan");
            hubungan.setRequestMethod("POST");
            hubungan.setDoOutput(true);
            hubungan.setRequestProperty("Content-Type", "application/json");
            hubungan.setRequestProperty("X-Pin", kodePin);
            try (OutputStream isi = hubungan.getOutputStream()) {
                isi.write(new JSONObject().put("kode", kode).toString().getBytes(StandardCharsets.UTF_8));
            }

            int status = hubungan.getResponseCode();
            // Error statuses read the error stream. A body that is not JSON throws, and with
            // sukses still false it is reported as unreachable.
            String teksBalasan = isi(status < 400 ? hubungan.getInputStream() : hubungan.getErrorStream());
            JSONObject balasan = new JSONObject(teksBalasan);

            // sukses is set before fetching /api/data, so a failure there still reports the code
            // as recorded.
            if (status == 200) {
                sukses = true;
                HttpURLConnection ambil = buka(dasar + "/api/data");
                JSONObject data = new JSONObject(isi(ambil.getInputStream()));
                JSONObject akhir = data.optJSONObject("terakhir");
                // Shows four fields from the server's "terakhir" object, one per line; missing
                // fields come out empty.
                tampilan = akhir == null
                        ? kode + " tercatat."
                        : akhir.optString("judul") + "\n" + akhir.optString("nama")
                        + "\n" + akhir.optString("tim") + "\n" + akhir.optString("keterangan");
            } else {
                // Falls back to a default rejection text when the reply has no "pesan".
                tampilan = kode + "\n" + balasan.optString("pesan", "Ditolak laptop.");
            }
        } catch (Exception gagal) {
            tampilan = sukses ? kode + " tercatat."
                    : "Laptop tidak terjangkau.\nPastikan HP dan laptop di WiFi yang sama, "
                    + "dan aplikasi V-LAB Race Control di laptop sedang terbuka.";
        }

        final String akhirTampilan = tampilan;
        final boolean suksesAkhir = sukses;
        // On failure kodeAkhir is cleared, so the same sticker can be rescanned at once instead of
        // waiting 4 s.
        utama.post(() -> {
            tampil(akhirTampilan, suksesAkhir ? Color.rgb(80, 220, 130) : Color.rgb(255, 90, 90));
            if (!suksesAkhir) {
                kodeAkhir = "";
            }
            nada.startTone(suksesAkhir ? ToneGenerator.TONE_PROP_BEEP : ToneGenerator.TONE_PROP_NACK, 200);
        });
    }

    private static HttpURLConnection buka(String alamat) throws Exception {
        HttpURLConnection hubungan = (HttpURLConnection) new URL(alamat).openConnection();
        // Times out after 4 s to connect and 6 s to read, so a missing laptop fails fast.
        hubungan.setConnectTimeout(4000);
        hubungan.setReadTimeout(6000);
        return hubungan;
    }

    /**
     * Reads to the end in 8 KB chunks, closes the stream and decodes the bytes as UTF-8.
     */
    private static String isi(InputStream arus) throws Exception {
        try (InputStream tutup = arus; ByteArrayOutputStream tumpukan = new ByteArrayOutputStream()) {
            byte[] potongan = new byte[8192];
            int jumlah;
            while ((jumlah = tutup.read(potongan)) > 0) {
                tumpukan.write(potongan, 0, jumlah);
            }
            return tumpukan.toString("UTF-8");
        }
    }
}
