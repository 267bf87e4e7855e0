/*
 * Uses ZXing in both directions. createQrBitmap encodes text as a square module matrix and paints
 * it pixel by pixel into a bitmap. recognizeImage decodes a file to a bitmap, hands its pixels to
 * ZXing's reader and returns the text found. Both return null instead of throwing when encoding,
 * file reading, image decoding or recognition fails.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

/** QR codes: a contact's vCard drawn as one, and the text of one found in a photo. */
public class ApiClient {
    public static Bitmap createQrBitmap(String text, int size) {
        BitMatrix matrix;
        try {
            // The UTF-8 hint lets non-ASCII text such as CJK names encode as written. size is both
            // the width and the height in pixels.
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Row-major layout: pixel (x, y) sits at y * size + x, black where the matrix has
                // a module and white elsewhere.
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    /** The text of the QR code in the image file, or null when there is none. */
    public static String recognizeImage(String path) {
        Bitmap bitmap;
        try (InputStream in = new FileInputStream(path)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
        if (bitmap == null)
            return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // A stride equal to the width fills the array row after row with no gaps, which is the
        // layout RGBLuminanceSource is given.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))), null).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
