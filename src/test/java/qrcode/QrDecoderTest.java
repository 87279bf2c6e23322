package qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The QR code reader as a library call: an image in, the code's text out. The images are made by
 * ZXing's encoder from known text.
 */
@RunWith(RobolectricTestRunner.class)
public class QrDecoderTest {

    /**
     * Eight pixels a module, four modules of margin; the modules of the square from (from, from) to
     * (to, to) (counted in modules of the symbol) are turned over, none if to < from.
     */
    private static Bitmap image(String text, int version, ErrorCorrectionLevel level, int from, int to) throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, level);
        hints.put(EncodeHintType.QR_VERSION, version);
        // A width and height of 0 make ZXing give one bit per module, plus its default quiet zone
        // of four modules on each side.
        com.google.zxing.common.BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
        int module = 8;
        int margin = 4;
        // Example: version 2 has 25 modules, 33 with the quiet zone, so the image is 264 pixels
        // square.
        int size = code.getWidth() * module;
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Coordinates in modules of the symbol with the quiet zone taken off, as from and
                // to are counted.
                int mx = x / module - margin;
                int my = y / module - margin;
                // Comparing with != turns over the modules inside the square; when to < from the
                // square is empty and the code is drawn as encoded.
                boolean dark = code.get(x / module, y / module) != (mx >= from && mx <= to && my >= from && my <= to);
                pixels[x + y * size] = dark ? 0xff000000 : 0xffffffff;
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    /**
     * @return the text read, null when no code was found or it could not be decoded
     */
    private static String read(Bitmap image) {
        QrDetector detector = new QrDetector(RuntimeEnvironment.getApplication());
        if (!detector.detect(image)) {
            return null;
        }
        QrDecoder decoder = new QrDecoder();
        return decoder.decode(detector.getBits()) ? decoder.getText() : null;
    }

    @Test
    public void readsVersionsLevelsAndModes() throws Exception {
        // numeric, alphanumeric and byte mode (ZXing takes the smallest mode that holds the text)
        assertEquals("0123456789012", read(image("0123456789012", 1, ErrorCorrectionLevel.L, 0, -1)));
        assertEquals("HELLO WORLD $%*+-./:", read(image("HELLO WORLD $%*+-./:", 2, ErrorCorrectionLevel.M, 0, -1)));
        assertEquals("https://appsrv.example/agk/web/home.php?id=7", read(image("https://appsrv.example/agk/web/home.php?id=7", 4, ErrorCorrectionLevel.Q, 0, -1)));
        assertEquals("Serial 4711: dragon", read(image("Serial 4711: dragon", 7, ErrorCorrectionLevel.H, 0, -1)));
        // version 10: longer character counts
        assertEquals("31415926535897932384", read(image("31415926535897932384", 10, ErrorCorrectionLevel.M, 0, -1)));
    }

    @Test
    public void correctsErrorsUpToTheLevelsCapacity() throws Exception {
        // 16 modules turned over in the data of one block that corrects 14 codewords
        assertEquals("HELLO 123", read(image("HELLO 123", 2, ErrorCorrectionLevel.H, 10, 13)));
    }

    @Test
    public void failsWithoutACodeOrWithTooManyErrors() throws Exception {
        int[] white = new int[200 * 200];
        java.util.Arrays.fill(white, 0xffffffff);
        // An all-white image has no finder patterns, so nothing is detected.
        assertFalse(new QrDetector(RuntimeEnvironment.getApplication()).detect(Bitmap.createBitmap(white, 200, 200, Bitmap.Config.ARGB_8888)));
        // the 16 modules of correctsErrorsUpToTheLevelsCapacity, in a block that corrects 4 codewords
        QrDetector detector = new QrDetector(RuntimeEnvironment.getApplication());
        // Detection still succeeds: the finder patterns of the 25-module symbol cover modules 0 to
        // 6 and 18 to 24, and the turned square is 10 to 13.
        assertTrue(detector.detect(image("HELLO 123", 2, ErrorCorrectionLevel.L, 10, 13)));
        assertFalse(new QrDecoder().decode(detector.getBits()));
    }
}
