/*
 * Robolectric tests that drive the Main activity through its root layout, where children 0 and 1
 * are the address and PIN fields, child 2 is the status text and child 3 is the camera surface.
 * One server process, started from stubs/RaceControl.java before the tests and destroyed after
 * them, listens on a free port with PIN 1234, and the first line it prints is kept as its pairing
 * link. Each test fakes a scan with lihat, which draws a QR into a preview frame and feeds it to
 * the shadowed camera. The test then checks the status text and its colour.
 */
package id.vlab.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Size of every fake frame, and also the preview size Main is expected to pick from the
     * offered list.
     */
    private static final int LEBAR = 1280;
    private static final int TINGGI = 720;
    /**
     * Status colours the tests expect: red for failures, green for success, orange for a non-racer
     * QR or a missing pairing.
     */
    private static final int MERAH = Color.rgb(255, 90, 90);
    private static final int HIJAU = Color.rgb(80, 220, 130);
    private static final int JINGGA = Color.rgb(255, 190, 60);

    /**
     * Shared by all tests; the process lives for the whole class.
     */
    private static Process laptop;
    private static String tautan;

    @BeforeClass
    public static void nyalakanLaptop() throws Exception {
        // Runs the server file with the same JVM's java binary, passing port, PIN and the host
        // written into the link; stderr is inherited so server errors show in the test output.
        laptop = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/RaceControl.java", String.valueOf(portKosong()), "1234", "127.0.0.1")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server prints its pairing link, which it does only after it has
        // started, so no test sends before it listens.
        tautan = new BufferedReader(new InputStreamReader(laptop.getInputStream())).readLine();
    }

    @AfterClass
    public static void matikanLaptop() {
        laptop.destroy();
    }

    @Before
    public void kameraBelakang() {
        // Sets camera 0 before every test to four preview sizes and two focus modes, which also
        // restores preview-size-values after kameraDitolakAtauRusak removes it.
        Camera.Parameters parameter = Camera.open(0).getParameters();
        parameter.set("preview-size", "640x480");
        parameter.set("preview-size-values", "320x240,640x480,1280x720,1920x1080");
        parameter.set("focus-mode", "auto");
        parameter.set("focus-mode-values", "auto,continuous-picture");
    }

    @Test
    public void mulaiMengisiDariSimpanan() {
        Main kosong = Robolectric.setupActivity(Main.class);
        assertEquals("", isian(kosong, 0));
        assertEquals("", isian(kosong, 1));
        assertTrue(status(kosong).startsWith("Belum terhubung ke laptop.\nDi laptop"));

        // commit writes synchronously, so the second activity, which shares these activity-level
        // preferences, reads both values at creation.
        kosong.getPreferences(0).edit().putString("alamat", "laptop:9000").putString("pin", "77").commit();
        Main tersimpan = Robolectric.setupActivity(Main.class);
        assertEquals("laptop:9000", isian(tersimpan, 0));
        assertEquals("77", isian(tersimpan, 1));
        assertEquals("Arahkan kamera ke QR racer", status(tersimpan));
    }

    @Test
    public void kameraBelakangDibukaSetelahIzinDanPermukaan() throws Exception {
        Main main = Robolectric.setupActivity(Main.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Permission alone must not open the camera; it opens only once the surface exists.
        assertEquals(null, kamera(main));

        SurfaceView layar = layar(main);
        main.surfaceCreated(layar.getHolder());
        Camera kamera = kamera(main);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(kamera).isPreviewing());
        assertEquals(layar.getHolder(), shadowOf(kamera).getPreviewDisplay());
        // 90 degrees gives a portrait preview.
        assertEquals(90, shadowOf(kamera).getDisplayOrientation());
        // 1280x720 must win over the default 640x480 and over 1920x1080.
        assertEquals(LEBAR, kamera.getParameters().getPreviewSize().width);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, kamera.getParameters().getFocusMode());
        ViewGroup.LayoutParams kotak = layar.getLayoutParams();
        // The surface is stretched to the 1280:720 ratio in portrait, e.g. a width of 720 gives a
        // height of 720 * 1280 / 720 = 1280.
        assertEquals(kotak.width * LEBAR / TINGGI, kotak.height);
    }

    @Test
    public void kameraDitolakAtauRusak() throws Exception {
        Main ditolak = Robolectric.setupActivity(Main.class);
        ditolak.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(status(ditolak).startsWith("Izin kamera ditolak.\n"));
        assertEquals(MERAH, warna(ditolak));

        // With no preview sizes listed, opening must fail and Main must keep no camera.
        Camera.open(0).getParameters().remove("preview-size-values");
        Main rusak = siap();
        assertEquals("Kamera tidak bisa dibuka.", status(rusak));
        assertEquals(MERAH, warna(rusak));
        assertEquals(null, kamera(rusak));
    }

    @Test
    public void qrPasanganMengisiDanMenyimpan() throws Exception {
        Main main = siap();
        // The host arrives URL-encoded (%3A) and must be decoded before it is shown and saved.
        String bacaan = lihat(main, "vlab://pair?h=laptop%3A8123&p=4321");
        assertEquals("Berhasil terhubung ke laptop\nlaptop:8123\nSekarang arahkan kamera ke QR racer.", bacaan);
        assertEquals(HIJAU, warna(main));
        assertEquals("laptop:8123", isian(main, 0));
        assertEquals("4321", isian(main, 1));
        assertEquals("laptop:8123", main.getPreferences(0).getString("alamat", ""));
        assertEquals("4321", main.getPreferences(0).getString("pin", ""));

        // The link in capitals and without p must be rejected as unknown and turn the status red.
        assertTrue(lihat(main, "VLAB://PAIR?h=laptop:8123").startsWith("QR ini tidak dikenal.\n"));
        assertEquals(MERAH, warna(main));
    }

    @Test
    public void racerDikirimKeLaptop() throws Exception {
        Main main = siap();
        assertTrue(lihat(main, tautan).startsWith("Berhasil terhubung ke laptop\n127.0.0.1:"));

        // Sent in lower case, but the reply names VL0001 and counts it first; the time varies, so
        // the regex only requires "pukul " and something after it.
        String dicatat = lihat(main, "vl0001");
        assertTrue(dicatat, dicatat.matches("VL0001 tercatat, ke-1\nBudi Santoso\nTim Merapi\npukul .+"));
        assertEquals(HIJAU, warna(main));

        // A repeat scan must leave the status exactly as it was, not report a second count; lihat
        // then runs its full 100 rounds, about five seconds, because the text never changes.
        assertEquals(dicatat, lihat(main, "VL0001"));

        assertEquals("VL9999\nRacer VL9999 tidak terdaftar.", lihat(main, "VL9999"));
        assertEquals(MERAH, warna(main));
    }

    @Test
    public void laptopTakTerjangkauDenganAlamatKetikan() throws Exception {
        Main main = siap();
        ((EditText) susunan(main).getChildAt(0)).setText(" 127.0.0.1:" + portKosong() + " ");
        ((EditText) susunan(main).getChildAt(1)).setText("1234");
        assertTrue(lihat(main, "VL0002").startsWith("Laptop tidak terjangkau.\n"));
        assertEquals(MERAH, warna(main));
        assertTrue(main.getPreferences(0).getString("alamat", "").startsWith("127.0.0.1:"));
    }

    @Test
    public void bukanRacerAtauBelumTerhubung() throws Exception {
        Main main = siap();
        assertTrue(lihat(main, "HALO").startsWith("Ini bukan QR racer.\n"));
        assertEquals(JINGGA, warna(main));
        // Without pairing, a valid racer code must still be refused in orange.
        assertTrue(lihat(main, "VL0003").startsWith("Belum terhubung ke laptop.\nScan QR"));
        assertEquals(JINGGA, warna(main));
    }

    /**
     * Grant, permission result, then surface creation, the order the camera test shows opens the
     * camera; every test that scans needs this.
     */
    private static Main siap() {
        Main main = Robolectric.setupActivity(Main.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        main.surfaceCreated(layar(main).getHolder());
        return main;
    }

    // The camera hands Main a frame holding a QR of the text; waits until the status settles.
    private static String lihat(Main main, String teks) throws Exception {
        // The QR fills a full frame so the decoder sees it at the expected preview size.
        BitMatrix qr = new QRCodeWriter().encode(teks, BarcodeFormat.QR_CODE, LEBAR, TINGGI);
        // NV21 frame size: a 1280 x 720 luma plane plus half as much chroma; only luma is written
        // (0 for dark modules, 255 for light), and the chroma bytes stay zero.
        byte[] gambar = new byte[LEBAR * TINGGI * 3 / 2];
        for (int y = 0; y < TINGGI; y++) {
            for (int x = 0; x < LEBAR; x++) {
                gambar[y * LEBAR + x] = qr.get(x, y) ? 0 : (byte) 255;
            }
        }
        String sebelum = status(main);
        shadowOf(kamera(main)).invokePreviewCallback(gambar);
        // Polls up to 100 times, 50 ms apart, while the status is unchanged or still shows a
        // sending message, running the main looper so posted updates land.
        for (int i = 0; i < 100 && (status(main).equals(sebelum) || status(main).startsWith("Mengirim")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Advances the main looper another 150 ms so delayed posts after the final update also
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        return status(main);
    }

    private static int portKosong() throws Exception {
        // Port 0 lets the OS pick a port; closing the socket frees it, so it is only free as of
        // this call.
        try (ServerSocket soket = new ServerSocket(0)) {
            return soket.getLocalPort();
        }
    }

    private static Camera kamera(Main main) throws Exception {
        // Reads Main's private camera field, which is null until the camera has been opened.
        java.lang.reflect.Field medan = Main.class.getDeclaredField("kamera");
        medan.setAccessible(true);
        return (Camera) medan.get(main);
    }

    private static ViewGroup susunan(Main main) {
        // The content view's first child is Main's root layout, which the other helpers index
        // into.
        return (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String isian(Main main, int urutan) {
        return ((EditText) susunan(main).getChildAt(urutan)).getText().toString();
    }

    private static TextView hasil(Main main) {
        return (TextView) susunan(main).getChildAt(2);
    }

    private static String status(Main main) {
        return hasil(main).getText().toString();
    }

    private static int warna(Main main) {
        return hasil(main).getCurrentTextColor();
    }

    private static SurfaceView layar(Main main) {
        return (SurfaceView) susunan(main).getChildAt(3);
    }
}
