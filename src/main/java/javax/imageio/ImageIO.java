/*
 * Every read overload gathers the image's bytes and hands them to fromBytes, which copies the
 * decoded pixels into a new image. The File and URL forms open a stream, delegate to the
 * InputStream form and close the stream they opened. The InputStream form reads to the end but
 * leaves closing to its caller.
 */
package javax.imageio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import anubis.awt.image.BufferedImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Image decoding for desktop code on Android, which has no javax.imageio: every source is decoded
 * by BitmapFactory into an ARGB {@link BufferedImage}.
 */
public final class ImageIO
{
    private ImageIO() {}

    /**
     * Throws IOException when BitmapFactory cannot decode the bytes.
     */
    public static BufferedImage fromBytes(byte[] data) throws IOException
    {
        // A null array and bytes BitmapFactory rejects end in the same IOException, so callers
        // handle one failure case.
        Bitmap bmp = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bmp == null) throw new IOException("Unreadable image");
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] argb = new int[w * h];
        // With stride w, getPixels fills argb row by row, putting pixel (x, y) at y * w + x;
        // setRGB with the same offset and scansize reads it back in that layout.
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, argb, 0, w);
        return image;
    }

    public static BufferedImage read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Chunks of 8192 bytes are copied until read returns -1.
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return fromBytes(out.toByteArray());
    }

    public static BufferedImage read(File file) throws IOException
    {
        try (InputStream in = new FileInputStream(file)) { return read(in); }
    }

    public static BufferedImage read(URL url) throws IOException
    {
        try (InputStream in = url.openStream()) { return read(in); }
    }
}
