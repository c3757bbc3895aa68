/*
 * Static helpers that build images for the bot: registering fonts, downloading pictures over HTTP,
 * resizing, cropping to an ellipse, drawing white bold text, merging pictures pixel by pixel with
 * an alpha threshold of 128, random channel shifts, mirroring and saving PNG files. init must run
 * before rgbShift because it creates the shared Random, and it also registers any font files found
 * under data/fonts. The text methods, center and flip change the image they are given and return
 * it. combine, mask, roundImage and scale return a new ARGB image, while invert, average and
 * rgbShift always build a fixed 200x200 one.
 */
package com.mivodor.dbot.util;

import com.mivodor.dbot.CustomBot;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class ImageUtils {
	
	/**
	 * Names of the font files that init found under data/fonts; a missing file leaves its name
	 * out.
	 */
	private static List<String> fonts = new ArrayList<String>();
	/**
	 * Shared generator for rgbShift; it stays null until init runs.
	 */
	private static Random random;
	
	private static Font font;
	/**
	 * Each font file is optional and is checked with exists. An exception from any font stops
	 * loading the rest and leaves font unset, but random is created after the catch, so it is
	 * ready whenever init returns.
	 */
	public static void init() {

		try {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		    File fontFolder = new File("data/fonts");
		    File fontFile = new File(fontFolder, "Login.ttf");
		    if (fontFile.exists()) {
		        ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, fontFile));
		        fonts.add("Login");
		    }
		    fontFile = new File(fontFolder, "Hornettio.ttf");
		    if (fontFile.exists()) {
		        ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, fontFile));
		        fonts.add("Hornettio");
		    }
		    fontFile = new File(fontFolder, "DrivingAround.ttf");
		    if (fontFile.exists()) {
		    	fonts.add("DrivingAround");
		        ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, fontFile));
		    }

	        font = new Font("Arial Black", Font.BOLD, 20);
		} catch (Exception e) {
			e.printStackTrace();
		}
		random = new Random();
	}
	
	/**
	 * The ellipse fills the full width and height, so a square image becomes a circle and a
	 * 200x100 image an oval. The white fill only marks where pixels may go: SrcAtop then draws the
	 * picture only over those opaque pixels, so the corners stay fully transparent and
	 * antialiasing softens the rim.
	 */
	public static BufferedImage roundImage(BufferedImage image) {
		int w = image.getWidth();
		int h = image.getHeight();
		BufferedImage output = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = output.createGraphics();
		
		g2.setComposite(AlphaComposite.Src);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(Color.WHITE);
		g2.fill(new Ellipse2D.Double(0, 0, w, h));
		
		g2.setComposite(AlphaComposite.SrcAtop);
		g2.drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
		
		g2.dispose();
		return output;
	}
	
	/**
	 * Returns null when the request throws an IOException or when ImageIO finds no reader for the
	 * bytes. Every occurrence of .webp in the URL, not only the ending, becomes .png before the
	 * request is made, and a new HTTP client is created for each call and closed in finally.
	 */
	public static BufferedImage downloadImage(String url) {
		url = url.replace(".webp", ".png");
		CloseableHttpClient httpclient = HttpClients.createDefault();
		BufferedImage img = null;
		try {
		    HttpGet httpget = new HttpGet(url);
		    CloseableHttpResponse response = httpclient.execute(httpget);
		    InputStream content = response.getEntity().getContent();
		    img = ImageIO.read(content);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
		    try {
				httpclient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return img;
	}
	
	/**
	 * The font size is the image width divided by the character count, so a 200-pixel-wide image
	 * with 10 characters gets size 20; an empty string divides by zero and throws.
	 */
	public static BufferedImage writeFooterString(String string, BufferedImage image) {
		Graphics g = image.getGraphics();
		
		int size = image.getWidth() / string.length();
		Font f = new Font("Arial Black", Font.BOLD, size);
		g.setFont(f);
		// The first Graphics only measures the string, and a fresh one does the drawing.
		FontRenderContext frc = g.getFontMetrics().getFontRenderContext();
		Rectangle2D rect = f.getStringBounds(string, frc);
 		g.dispose();

 		g = image.getGraphics();
		g.setColor(Color.WHITE);
		g.setFont(f);
		FontMetrics fm = g.getFontMetrics();

        // Left edge that centres the measured width: for a 200-pixel image and text 120 wide, x is
        // 100 - 60 = 40.
        int centered = (int) (image.getWidth()/2 - (rect.getWidth()/2));
        // The baseline sits one font ascent above the bottom edge of the image.
        int advancement = image.getHeight() - fm.getAscent();
        g.drawString(string, centered, advancement);

		g.dispose();

		return image;
	}
	
	/**
	 * Output size is the input size times scale, truncated, so 201x150 at 0.5 gives 100x75. A
	 * scale that makes either side 0 makes the BufferedImage constructor throw.
	 */
	public static BufferedImage scale(BufferedImage before, double scale) {
		int w = before.getWidth();
        int h = before.getHeight();
        BufferedImage after = new BufferedImage((int) (w * scale), (int) (h * scale), BufferedImage.TYPE_INT_ARGB);
        AffineTransform at = new AffineTransform();
        at.scale(scale, scale);
        AffineTransformOp scaleOp = 
        	       new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);
        		after = scaleOp.filter(before, after);
        return after;
	}
	
	/**
	 * x and y go straight to drawString, so they mark the left end of the text's baseline; the
	 * text is drawn white in the given image.
	 */
	public static BufferedImage writeString(BufferedImage image, String string, int x, int y, int size) {
		Graphics g = image.getGraphics();
		
		Font f = new Font("Arial Black", Font.BOLD, size);
		g.setFont(f);
		FontRenderContext frc = g.getFontMetrics().getFontRenderContext();
		Rectangle2D rect = f.getStringBounds(string, frc);
 		g.dispose();

 		g = image.getGraphics();
		g.setColor(Color.WHITE);
		g.setFont(f);
		FontMetrics fm = g.getFontMetrics();

        g.drawString(string, x, y);

		g.dispose();

		return image;
	}

	/**
	 * Only x is derived, by the same centring as writeFooterString, and y is the baseline.
	 */
	public static BufferedImage writeStringCentered(BufferedImage image, String string, int y, int size) {
		Graphics g = image.getGraphics();
		
		Font f = new Font("Arial Black", Font.BOLD, size);
		g.setFont(f);
		FontRenderContext frc = g.getFontMetrics().getFontRenderContext();
		Rectangle2D rect = f.getStringBounds(string, frc);
 		g.dispose();

 		g = image.getGraphics();
		g.setColor(Color.WHITE);
		g.setFont(f);
		FontMetrics fm = g.getFontMetrics();

        int centered = (int) (image.getWidth()/2 - (rect.getWidth()/2));
        g.drawString(string, centered, y);

		g.dispose();

		return image;
	}
	
	/**
	 * The result has image's size, but only the area covered by overlay is written, so pixels
	 * outside it stay fully transparent. overlay must fit inside image, or image.getRGB throws.
	 */
	public static BufferedImage combine(BufferedImage image, BufferedImage overlay) {
	    BufferedImage result = new BufferedImage(image.getWidth(),image.getHeight(), BufferedImage.TYPE_INT_ARGB);
	    for (int x = 0; x < overlay.getWidth(); x++) {
	    	for (int y = 0; y < overlay.getHeight(); y++) {
	    		int rgb = overlay.getRGB(x, y);
	    		int alpha = (rgb >> 24) & 0xFF;
		    	int red =   (rgb & 0x00FF0000) >> 16;
		    	int green = (rgb & 0x0000FF00) >> 8;
		    	int blue =   rgb & 0x000000FF;
		    	// Alpha works as a hard threshold: at 128 and above the overlay pixel is kept, at
		    	// 127 and below the image pixel, so partly transparent pixels are never blended.
		    	if (alpha >= 128) {
		    		result.setRGB(x, y, rgb);
		    	} else {
		    		result.setRGB(x, y, image.getRGB(x, y));
		    	}
	    	}    	
	    }
	    return result;
	}
	
	/**
	 * Draws overlay onto image itself, centred horizontally with its top at y: a 100-wide overlay
	 * on a 200-wide image lands at x 50. A wider overlay gets a negative x and is clipped on both
	 * sides.
	 */
	public static BufferedImage center(BufferedImage image, BufferedImage overlay, int y) {
		image.getGraphics().drawImage(overlay, (image.getWidth()-overlay.getWidth())/2, y, null);
		return image;
	}
	
	/**
	 * Works like combine, but the mask's alpha chooses per pixel between overlay and image, so
	 * overlay and image must both be at least as large as the mask.
	 */
	public static BufferedImage mask(BufferedImage image, BufferedImage overlay, BufferedImage mask) {
	    BufferedImage result = new BufferedImage(image.getWidth(),image.getHeight(), BufferedImage.TYPE_INT_ARGB);
	    for (int x = 0; x < mask.getWidth(); x++) {
	    	for (int y = 0; y < mask.getHeight(); y++) {
	    		int rgb = mask.getRGB(x, y);
	    		int alpha = (rgb >> 24) & 0xFF;
		    	int red =   (rgb & 0x00FF0000) >> 16;
		    	int green = (rgb & 0x0000FF00) >> 8;
		    	int blue =   rgb & 0x000000FF;
		    	if (alpha >= 128) {
		    		result.setRGB(x, y, overlay.getRGB(x, y));
		    	} else {
		    		result.setRGB(x, y, image.getRGB(x, y));
		    	}
	    	}    	
	    }
	    return result;
	}
	
	/**
	 * The result is always 200x200 whatever the inputs, and only the overlay's area is filled, so
	 * overlay may be at most 200x200 and image must be at least as large as overlay.
	 */
	public static BufferedImage invert(BufferedImage image, BufferedImage overlay) {
	    BufferedImage result = new BufferedImage(200,200, BufferedImage.TYPE_INT_ARGB);
	    for (int x = 0; x < overlay.getWidth(); x++) {
	    	for (int y = 0; y < overlay.getHeight(); y++) {
	    		int rgb = overlay.getRGB(x, y);
	    		int alpha = (rgb >> 24) & 0xFF;
		    	int red =   (rgb & 0x00FF0000) >> 16;
		    	int green = (rgb & 0x0000FF00) >> 8;
		    	int blue =   rgb & 0x000000FF;
		    	if (alpha < 128) {
		    		result.setRGB(x, y, image.getRGB(x, y));
		    		continue;
		    	}
	    		int rgb2 = image.getRGB(x, y);
	    		int alpha2 = (rgb2 >> 24) & 0xFF;
		    	int red2 =   (rgb2 & 0x00FF0000) >> 16;
		    	int green2 = (rgb2 & 0x0000FF00) >> 8;
		    	int blue2 =   rgb2 & 0x000000FF;
				int i = (red2 + green2 + blue2) / 3;
		    	// Each channel is flipped against 255, so red 30 becomes 225, and new Color(r, g,
		    	// b) makes the pixel fully opaque, dropping image's alpha.
		    	result.setRGB(x, y, new Color(0xFF - red2, 0xFF - green2, 0xFF - blue2).getRGB());
	    	}    	
	    }
	    return result;
	}
	
	/**
	 * Same layout and size limits as invert, but the opaque overlay pixels are blended with image
	 * instead of inverting it.
	 */
	public static BufferedImage average(BufferedImage image, BufferedImage overlay) {
	    BufferedImage result = new BufferedImage(200,200, BufferedImage.TYPE_INT_ARGB);
	    for (int x = 0; x < overlay.getWidth(); x++) {
	    	for (int y = 0; y < overlay.getHeight(); y++) {
	    		int rgb = overlay.getRGB(x, y);
	    		int alpha = (rgb >> 24) & 0xFF;
		    	int red =   (rgb & 0x00FF0000) >> 16;
		    	int green = (rgb & 0x0000FF00) >> 8;
		    	int blue =   rgb & 0x000000FF;
		    	if (alpha < 128) {
		    		result.setRGB(x, y, image.getRGB(x, y));
		    		continue;
		    	}
	    		int rgb2 = image.getRGB(x, y);
	    		int alpha2 = (rgb2 >> 24) & 0xFF;
		    	int red2 =   (rgb2 & 0x00FF0000) >> 16;
		    	int green2 = (rgb2 & 0x0000FF00) >> 8;
		    	int blue2 =   rgb2 & 0x000000FF;
				int i = (red2 + green2 + blue2) / 3;
		    	// The mean is taken per channel and truncated, so 100 and 201 give 150, and the
		    	// resulting pixel is fully opaque.
		    	result.setRGB(x, y, new Color((red + red2) / 2, (green + green2) / 2, (blue + blue2) / 2).getRGB());
	    	}    	
	    }
	    return result;
	}
	
	/**
	 * Needs init to have run for random, and range must be at least 1, since nextInt rejects a
	 * bound of zero or less. Each offset falls between -range and range-1: range 5 gives
	 * nextInt(10) minus 5, so -5 to 4.
	 */
	public static BufferedImage rgbShift(BufferedImage image, int range) {
		// each colour channel is moved by its own random offset
		int rox = random.nextInt(range*2) - range;
		int roy = random.nextInt(range*2) - range;
		int gox = random.nextInt(range*2) - range;
		int goy = random.nextInt(range*2) - range;
		int box = random.nextInt(range*2) - range;
		int boy = random.nextInt(range*2) - range;
	    // Pixels that no shifted channel reaches keep the value 0, which is transparent black.
	    BufferedImage result = new BufferedImage(200,200, BufferedImage.TYPE_INT_ARGB);
	    for (int x = 0; x < image.getWidth(); x++) {
	    	for (int y = 0; y < image.getHeight(); y++) {
	    		int rgb = image.getRGB(x, y);
	    		int alpha = (rgb >> 24) & 0xFF;
	    		int red =   (rgb & 0x00FF0000) >> 16;
		    	int green = (rgb & 0x0000FF00) >> 8;
		    	int blue =   rgb & 0x000000FF;
	    		// Targets outside the 200x200 result, row 0 and column 0 included, are skipped.
	    		if (x+rox >= 0 && y+roy >= 0 && x+rox < 200 && y+roy < 200) {
		    		// Reading the target first keeps the other two channels that earlier writes
		    		// left there. new Color(int) drops the target's alpha and the source alpha
		    		// replaces it, so the last channel written to a pixel decides its alpha.
		    		Color redColor = new Color(result.getRGB(x+rox, y+roy));
		    		result.setRGB(x + rox, y + roy, new Color(red, redColor.getGreen(), redColor.getBlue(), alpha).getRGB());
	    		}
	    		if (x+gox >= 0 && y+goy >= 0 && x+gox < 200 && y+goy < 200) {
		    		Color greenColor = new Color(result.getRGB(x+gox, y+goy));
		    		result.setRGB(x + gox, y + goy, new Color(greenColor.getRed(), green, greenColor.getBlue(), alpha).getRGB());		    		
	    		}
	    		if (x+box >= 0 && y+boy >= 0 && x+box < 200 && y+boy < 200) {
		    		Color blueColor = new Color(result.getRGB(x+box, y+boy));
		    		result.setRGB(x + box, y + boy, new Color(blueColor.getRed(), blueColor.getGreen(), blue, alpha).getRGB());		    		
	    		}
	    	}    	
	    }
	    return result;
	}
	
	/**
	 * Mirrors left to right in place by swapping column i with column width-1-i. With an odd width
	 * the middle column stays put: width 5 swaps 0 with 4 and 1 with 3.
	 */
	public static BufferedImage flip(BufferedImage image) {
		for (int i = 0; i < image.getWidth() / 2; i++) {
			for (int j = 0; j < image.getHeight(); j++) {
				int tmp = image.getRGB(i, j);
				image.setRGB(i, j, image.getRGB(image.getWidth() - i - 1, j));
				image.setRGB(image.getWidth() - i - 1, j, tmp);
			}
		}
		return image;
	}
	
	/**
	 * The name is the current time in milliseconds, so two saves in the same millisecond write the
	 * same file. The File is returned whatever the inner call returns, even after a failed write.
	 */
	public static File saveToFile(CustomBot bot, BufferedImage image) {
		File save = new File(bot.getDatadir(), "render/" + System.currentTimeMillis() + ".png");
		saveToFile(save, image);
		return save;
	}
	
	/**
	 * save's path must include a parent folder, because getParentFile returns null for a bare file
	 * name and is used directly.
	 */
	public static File saveToFile(File save, BufferedImage image) {
		try {
			// The folder is made when missing; on a write error null is returned.
			save.getParentFile().mkdirs();
			ImageIO.write(image, "PNG", save);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return save;
	}
	
	/**
	 * Runs init once and prints how long it took in milliseconds.
	 */
	public static void main(String[] args) {
		long loadTime = System.currentTimeMillis();
		ImageUtils.init();
		loadTime = System.currentTimeMillis() - loadTime;
		System.out.println("Initiated ImageUtils Channels! (" + loadTime + "ms)");
	}
	
}
