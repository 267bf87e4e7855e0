package unnamed;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApiClientTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void qrCodeOfVCardIsReadBackFromPhoto() throws Exception {
        String vcard = "BEGIN:VCARD\nVERSION:3.0\nFN:张三\nTEL:+86 10 1234 5678\nEND:VCARD";
        File photo = folder.newFile("qr.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ApiClient.createQrBitmap(vcard, 300).compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(photo.toPath(), png.toByteArray());
        assertEquals(vcard, ApiClient.recognizeImage(photo.getPath()));
    }
}
