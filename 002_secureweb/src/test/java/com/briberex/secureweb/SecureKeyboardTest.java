/*
 * Checks that SecureKeyboard draws a 378 by 112 JPEG for a given position string and returns that
 * string unchanged. It also checks that positions the keyboard makes itself have eight fields,
 * with the last two in fixed ranges.
 */
package com.briberex.secureweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

public class SecureKeyboardTest {

    @Test
    public void phpKeyboardDrawsGivenOrOwnPositions() throws Exception {
        File file = File.createTempFile("jdf", ".properties");
        file.deleteOnExit();
        // The image root is resolved against the working directory, pointing at the keyboard
        // images next to the module.
        Files.write(file.toPath(), ("GPKISecureWeb.ImageRoot=" + new File("../conf/keyboard").getAbsolutePath()).getBytes());
        System.setProperty("jdf.config", file.getPath());

        SecureKeyboard keyboard = new SecureKeyboard("none_01", "1$5$2$7$3$8$4$9");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(keyboard.getImageByge()));
        assertEquals("JPEG", ImageIO.getImageReaders(ImageIO.createImageInputStream(
                new ByteArrayInputStream(keyboard.getImageByge()))).next().getFormatName());
        assertEquals(378, image.getWidth());
        assertEquals(112, image.getHeight());
        assertEquals("1$5$2$7$3$8$4$9", keyboard.getRandomNumber());

        for (int n = 0; n < 20; n++) {
            // Repeated 20 times because the positions are random. The seventh field must be at
            // most 4, and the eighth between 6 and 10.
            String[] points = new SecureKeyboard("none_01", null).getRandomNumber().split("[$]");
            assertEquals(8, points.length);
            int first = Integer.parseInt(points[6]);
            int second = Integer.parseInt(points[7]);
            assertTrue(points[6] + "$" + points[7], first <= 4 && second >= 6 && second <= 10);
        }
    }
}
