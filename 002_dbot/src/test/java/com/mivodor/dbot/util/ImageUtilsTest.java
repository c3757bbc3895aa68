/*
 * Checks the ImageUtils drawing and pixel helpers on small images filled with known colours, so
 * that each expectation is an exact ARGB value at a chosen pixel. ImageUtils.main runs once before
 * every test and must print its start-up line. The download test serves a PNG from a local JDK
 * HttpServer on a free port.
 */
package com.mivodor.dbot.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class ImageUtilsTest {

	@BeforeAll
	static void init() throws Exception {
		assertTrue(Console.capture(() -> ImageUtils.main(new String[0])).startsWith("Initiated ImageUtils"));
	}

	/**
	 * TYPE_INT_ARGB keeps the alpha byte, so later checks can tell transparent pixels from opaque
	 * ones.
	 */
	static BufferedImage filled(int w, int h, Color c) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) image.setRGB(x, y, c.getRGB());
		return image;
	}

	@Test
	void shapeCalls() {
		BufferedImage round = ImageUtils.roundImage(filled(100, 100, Color.RED));
		// Shifting right by 24 without sign leaves the alpha byte: the corner of the rounded image
		// must be fully transparent while the centre keeps its red.
		assertEquals(0, round.getRGB(0, 0) >>> 24);
		assertEquals(Color.RED.getRGB(), round.getRGB(50, 50));

		BufferedImage scaled = ImageUtils.scale(filled(40, 20, Color.BLUE), 2.5);
		// A factor of 2.5 turns 40×20 into 100×50.
		assertEquals(100, scaled.getWidth());
		assertEquals(50, scaled.getHeight());

		BufferedImage image = filled(4, 1, Color.BLACK);
		image.setRGB(0, 0, Color.WHITE.getRGB());
		// flip mirrors the image left to right in place, so the white pixel at x=0 of this 4-wide
		// image ends up at x=3.
		ImageUtils.flip(image);
		assertEquals(Color.WHITE.getRGB(), image.getRGB(3, 0));
		assertEquals(Color.BLACK.getRGB(), image.getRGB(0, 0));

		BufferedImage big = filled(10, 10, Color.BLACK);
		ImageUtils.center(big, filled(2, 2, Color.GREEN), 3);
		// Horizontal centring of a 2-wide image in a 10-wide one gives x = (10-2)/2 = 4, and the
		// third argument is the top row, so (4,3) turns green while (3,3) stays black.
		assertEquals(Color.GREEN.getRGB(), big.getRGB(4, 3));
		assertEquals(Color.BLACK.getRGB(), big.getRGB(3, 3));
	}

	@Test
	void pixelCalls() {
		BufferedImage image = filled(200, 200, new Color(100, 50, 200));
		BufferedImage overlay = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
		// Only the left half is painted opaque green; a new BufferedImage starts with every pixel
		// at 0, so the right half stays fully transparent.
		for (int x = 0; x < 100; x++) for (int y = 0; y < 200; y++) overlay.setRGB(x, y, new Color(0, 150, 0).getRGB());

		BufferedImage combined = ImageUtils.combine(image, overlay);
		// Where the overlay is opaque its pixel replaces the original, and where it is transparent
		// the original shows through.
		assertEquals(new Color(0, 150, 0).getRGB(), combined.getRGB(10, 10));
		assertEquals(image.getRGB(150, 10), combined.getRGB(150, 10));

		// mask takes the second image's pixel wherever the third image has an opaque pixel, and
		// keeps the first image elsewhere.
		BufferedImage masked = ImageUtils.mask(image, filled(200, 200, Color.YELLOW), overlay);
		assertEquals(Color.YELLOW.getRGB(), masked.getRGB(10, 10));
		assertEquals(image.getRGB(150, 10), masked.getRGB(150, 10));

		// Where the overlay is opaque each channel is inverted: 255-100=155, 255-50=205,
		// 255-200=55.
		assertEquals(new Color(155, 205, 55).getRGB(), ImageUtils.invert(image, overlay).getRGB(10, 10));
		assertEquals(image.getRGB(150, 10), ImageUtils.invert(image, overlay).getRGB(150, 10));
		// Channel means of (100,50,200) and (0,150,0): (100+0)/2=50, (50+150)/2=100,
		// (200+0)/2=100.
		assertEquals(new Color(50, 100, 100).getRGB(), ImageUtils.average(image, overlay).getRGB(10, 10));

		BufferedImage shifted = ImageUtils.rgbShift(image, 5);
		assertEquals(200, shifted.getWidth());
		// In a single-colour image the shifted channels still land on the same colour in the
		// middle; alpha is left out of the comparison.
		Color middle = new Color(shifted.getRGB(100, 100), true);
		assertEquals(new Color(100, 50, 200), new Color(middle.getRed(), middle.getGreen(), middle.getBlue()));
	}

	@Test
	void textWritersDrawWhite() {
		BufferedImage image = filled(200, 100, Color.BLACK);
		ImageUtils.writeString(image, "Hi", 10, 50, 30);
		ImageUtils.writeStringCentered(image, "Hello", 90, 20);
		ImageUtils.writeFooterString("abc", image);
		int white = 0;
		for (int x = 0; x < 200; x++) for (int y = 0; y < 100; y++) if (image.getRGB(x, y) == Color.WHITE.getRGB()) white++;
		// Only the number of white pixels is checked, not where the text lands.
		assertTrue(white > 50, "white pixels: " + white);
	}

	@Test
	void saveAndDownload() throws Exception {
		BufferedImage image = filled(8, 8, Color.MAGENTA);
		File file = new File("data/render-test.png");
		file.getParentFile().mkdirs();
		ImageUtils.saveToFile(file, image);
		assertEquals(Color.MAGENTA.getRGB(), ImageIO.read(file).getRGB(3, 3));

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// Port 0 lets the system pick a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/pic.png", ex -> {
			ex.sendResponseHeaders(200, png.size());
			ex.getResponseBody().write(png.toByteArray());
			ex.close();
		});
		server.start();
		try {
			// The server has only a /pic.png context and JDK HttpServer matches contexts by path
			// prefix, so the request reaches the handler only if downloadImage turns the .webp
			// ending into .png.
			BufferedImage got = ImageUtils.downloadImage("http://127.0.0.1:" + server.getAddress().getPort() + "/pic.webp");
			assertEquals(Color.MAGENTA.getRGB(), got.getRGB(1, 1));
		} finally {
			server.stop(0);
		}
	}
}
