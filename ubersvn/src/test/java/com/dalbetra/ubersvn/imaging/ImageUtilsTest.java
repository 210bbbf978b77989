package com.dalbetra.ubersvn.imaging;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Uploaded pictures are scaled and stored as PNG.
 */
public class ImageUtilsTest {

    @Test
    public void imageIsScaledTo76By76Png() throws Exception {
        ByteArrayOutputStream upload = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB), "jpg", upload);

        BufferedImage scaled = ImageUtils.scaleImage(new ByteArrayInputStream(upload.toByteArray()), 76, 76);
        byte[] png = ImageUtils.toByteArray(scaled);

        BufferedImage stored = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(76, stored.getWidth());
        assertEquals(76, stored.getHeight());
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
    }

    @Test(expected = ImageProcessingException.class)
    public void somethingElseThanAnImageIsRefused() throws Exception {
        ImageUtils.scaleImage(new ByteArrayInputStream("not an image".getBytes("US-ASCII")), 76, 76);
    }
}
