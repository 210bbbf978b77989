package com.dalbetra.ubersvn.imaging;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Scales uploaded pictures (avatars) and turns them into PNG bytes for storage.
 */
public class ImageUtils {

    /**
     * Reads an image and scales it to the given size.
     *
     * @throws ImageProcessingException if the stream holds no image that can be read
     */
    public static BufferedImage scaleImage(InputStream in, int width, int height)
            throws IOException, ImageProcessingException {
        BufferedImage source = ImageIO.read(in);
        if (source == null) {
            throw new ImageProcessingException();
        }
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        return scaled;
    }

    /**
     * @return the image as PNG bytes
     */
    public static byte[] toByteArray(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
