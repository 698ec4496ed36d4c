/*
 * Tests EncodeDecode64 on real files in the app's storage, with native graphics so bitmaps are
 * actually encoded and decoded. Base64 text is written out by decodeFile into the
 * SeafarerPortalNauticFleet folder, and by decodeInternalFile into the private InternalDownload
 * directory. Bitmaps are saved by decodeExternalBitmapFile and turned into base64 by
 * encodeFileToBase64Bitmap, which scales the longer side to 500. Each test reads the files back
 * and compares bytes, pixels or sizes.
 */
package com.melnelio.rio.seafarerportalandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** EncodeDecode64: the base64 files the downloads save and the images the bills and documents send. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EncodeDecode64Test extends AppTestSupport {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The folder where decodeFile and decodeExternalBitmapFile write their files.
     */
    private final File folder = new File(context.getFilesDir(), "SeafarerPortalNauticFleet");

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void decodeFileWritesTheBytesIntoTheAppFolderUnderTheName() throws Exception {
        byte[] pdf = new byte[1000];
        // Multiplying by 7 and wrapping in a byte gives varied values across the whole byte range.
        for (int i = 0; i < pdf.length; i++) pdf[i] = (byte) (i * 7);
        String wrapped = Base64.encodeToString(pdf, Base64.DEFAULT); // lines of 76, as the server sends

        String path = new EncodeDecode64(context, "Payslip Mar.pdf").decodeFile(wrapped);
        assertEquals(new File(folder, "Payslip Mar.pdf").getAbsolutePath(), path);
        assertArrayEquals(pdf, read(path));

        // The folder is made again when it is gone (and the one-argument instance never made it);
        // getFile names the file the next decode writes.
        FileUtils.deleteDirectory(folder);
        EncodeDecode64 unnamed = new EncodeDecode64(context);
        // getFile points directly into filesDir, not the folder, and does not decide where
        // decodeFile writes.
        assertEquals(new File(context.getFilesDir(), "cert.pdf"), unnamed.getFile(context, "cert.pdf"));
        assertArrayEquals(pdf, read(unnamed.decodeFile(wrapped)));
        assertTrue(new File(folder, "cert.pdf").isFile());

        // A file that cannot be written gives "".
        assertTrue(new File(folder, "taken").mkdirs());
        assertEquals("", new EncodeDecode64(context, "taken").decodeFile(wrapped));
    }

    private static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // A single red corner pixel makes sameAs catch any flip, crop or rescale.
        bitmap.setPixel(0, 0, Color.RED);
        return bitmap;
    }

    @Test
    public void aBitmapEncodedAndDecodedBackIsTheSameImage() throws Exception {
        Bitmap photo = picture(500, 250); // already at the 500 limit: not rescaled
        EncodeDecode64 codec = new EncodeDecode64(context);
        String saved = codec.decodeExternalBitmapFile(photo, "bill.png");
        assertEquals(new File(folder, "bill.png").getAbsolutePath(), new File(saved).getAbsolutePath());
        // sameAs compares pixels, so the PNG saved and read back must be lossless.
        assertTrue(photo.sameAs(BitmapFactory.decodeFile(saved)));

        String sent = codec.encodeFileToBase64Bitmap(BitmapFactory.decodeFile(saved));
        String back = new EncodeDecode64(context, "bill-back.png").decodeFile(sent);
        // Re-encoding the saved image and decoding it again must give a byte-identical file.
        assertArrayEquals(read(saved), read(back));
    }

    private Bitmap sent(Bitmap photo) {
        // Decodes the codec's base64 back into a bitmap so tests can check the size actually sent.
        byte[] png = Base64.decode(new EncodeDecode64(context).encodeFileToBase64Bitmap(photo), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void encodingScalesTheLongerSideTo500() throws Exception {
        // The longer side is set to 500 and the other side scaled by the same factor. 1000x400
        // uses 0.5 and gives 500x200. 100x200 uses 2.5 and gives 250x500.
        assertEquals("500x200", size(sent(picture(1000, 400)))); // landscape
        assertEquals("250x500", size(sent(picture(100, 200)))); // portrait, scaled up
        assertEquals("500x500", size(sent(picture(80, 80)))); // square
        // 3000x2 would scale to a height of 0: the original is sent unscaled.
        assertEquals("3000x2", size(sent(picture(3000, 2))));
    }

    @Test
    public void decodeInternalFileWritesTextIntoInternalDownload() throws Exception {
        String note = "Joining instructions: Rotterdam, berth 7.";
        String path = new EncodeDecode64(context, "note.txt")
                .decodeInternalFile(Base64.encodeToString(note.getBytes("UTF-8"), Base64.DEFAULT));
        // Text goes to the private InternalDownload directory under the given name, not the app
        // folder.
        assertEquals(new File(context.getDir("InternalDownload", Context.MODE_PRIVATE), "note.txt").getAbsolutePath(), path);
        assertEquals(note, new String(read(path), "UTF-8"));

        // Bytes that are not valid text, including high values, must survive the round trip
        // unchanged.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, (byte) 0xff, (byte) 0xc0};
        path = new EncodeDecode64(context, "scan.png").decodeInternalFile(Base64.encodeToString(png, Base64.DEFAULT));
        assertArrayEquals(png, read(path));
    }

    @Test
    public void savingBitmapsLeavesNoFileOpen() throws Exception {
        EncodeDecode64 codec = new EncodeDecode64(context);
        Bitmap photo = picture(10, 10);
        // Counts the process's open file descriptors through Linux's /proc/self/fd.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) codec.decodeExternalBitmapFile(photo, "bill.png");
        // Twenty saves may raise the count by fewer than 10, so each save must close its file.
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }
}
