package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoteDatabaseTest {
    @Test
    public void noteWithImageIsStoredAndReadBackWithTheImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File picture = new File(context.getFilesDir(), "photo.png");
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 1, 2, 3};
        Files.write(picture.toPath(), image);
        NoteDatabase notes = new NoteDatabase(context);

        String id = notes.saveRecord("Subject,BodyText,Type,UID".split(","), new String[]{"'Trip'", "'Look'", "'3'", "'18c0'"}, null);
        notes.writeBody(notes.buildHtmlMime("<p>Look</p><img src=\"file://" + picture.getPath() + "\" alt=\"\">", true, true), id, true);
        picture.delete();

        String html = new NoteDatabase(context).parseBody(notes.readBody(id), false);
        assertTrue(html, html.contains("<p>Look</p>"));
        Matcher src = Pattern.compile("src=\"file://([^\"]+)\"").matcher(html);
        assertTrue(html, src.find());
        assertArrayEquals(image, Files.readAllBytes(new File(src.group(1)).toPath()));
    }
}
