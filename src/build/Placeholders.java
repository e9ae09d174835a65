/*
 * Writes coloured placeholder PNGs and silent WAV files into the directory given as the first
 * argument, which must be present. Each image helper runs the same sequence: img creates the image
 * and stores its Graphics2D in the shared static g, the helper draws through g, and save disposes
 * g and writes the PNG. Calls therefore must not interleave. main fixes every file name, size and
 * colour.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import javax.imageio.ImageIO;

/** One-off generator of the placeholder PNGs and silent WAVs: java src/build/Placeholders.java src/main/resources */
public class Placeholders {
	/**
	 * Output directory; main sets it before any helper writes.
	 */
	static File dir;

	/**
	 * Graphics of the image most recently created by img, usable only until the matching save.
	 */
	static Graphics2D g;

	static BufferedImage img(int w, int h) {
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		g = b.createGraphics();
		// New ARGB images start fully transparent, so any area left undrawn stays clear in the
		// PNG.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		return b;
	}

	static void save(BufferedImage b, String name) throws IOException {
		g.dispose();
		ImageIO.write(b, "png", new File(dir, name + ".png"));
	}

	/** plain w x h image of one colour */
	static void plain(String name, int w, int h, int rgb) throws IOException {
		BufferedImage b = img(w, h);
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		save(b, name);
	}

	/** transparent w x h image with a disc of one colour */
	static void disc(String name, int w, int h, int rgb) throws IOException {
		BufferedImage b = img(w, h);
		g.setColor(new Color(rgb));
		g.fillOval(0, 0, w, h);
		save(b, name);
	}

	/** transparent image with a 2 px frame of one colour */
	static void frame(String name, int w, int h, int rgb) throws IOException {
		BufferedImage b = img(w, h);
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, 2);
		g.fillRect(0, h - 2, w, 2);
		g.fillRect(0, 0, 2, h);
		g.fillRect(w - 2, 0, 2, h);
		save(b, name);
	}

	/** strip of n square s x s cells across (vertical when down), each a disc of one colour */
	static void strip(String name, int s, int n, boolean down, int rgb) throws IOException {
		// Each disc is s - 1 wide, so neighbouring cells keep a one-pixel gap; e.g. s = 12, n =
		// 18, down gives a 12 x 217 image.
		BufferedImage b = img(down ? s : s * n, down ? s * n + 1 : s);
		for (int k = 0; k < n; k++) {
			g.setColor(new Color(rgb));
			g.fillOval(down ? 0 : k * s, down ? k * s : 0, s - 1, s - 1);
		}
		save(b, name);
	}

	static void wav(String name) throws IOException {
		int n = 800; // 0.1 s at 8 kHz, 8-bit mono, silence = 128
		DataOutputStream d = new DataOutputStream(new FileOutputStream(new File(dir, name + ".wav")));
		d.writeBytes("RIFF");
		// The RIFF size counts the 36 header bytes after this field plus n data bytes. WAV fields
		// are little-endian, so every number is byte-reversed before DataOutputStream's big-endian
		// write.
		d.writeInt(Integer.reverseBytes(36 + n));
		d.writeBytes("WAVEfmt ");
		d.writeInt(Integer.reverseBytes(16));
		// Format code 1 (PCM), then one channel.
		d.writeShort(Short.reverseBytes((short) 1));
		d.writeShort(Short.reverseBytes((short) 1));
		// Sample rate and byte rate are both 8000 because each sample is one byte on one channel;
		// block align 1 and 8 bits per sample follow.
		d.writeInt(Integer.reverseBytes(8000));
		d.writeInt(Integer.reverseBytes(8000));
		d.writeShort(Short.reverseBytes((short) 1));
		d.writeShort(Short.reverseBytes((short) 8));
		d.writeBytes("data");
		d.writeInt(Integer.reverseBytes(n));
		for (int i = 0; i < n; i++)
			d.write(128);
		d.close();
	}

	public static void main(String[] a) throws IOException {
		dir = new File(a[0]);
		// SceneNode.spritePaths
		disc("helpercueangle", 40, 40, 0xE0E0E0);
		frame("powerbar", 12, 120, 0x606060);
		disc("helperspot", 6, 6, 0xFF0000);
		disc("whiteballmoveicon", 15, 15, 0x00FF80);
		disc("nowhiteicon", 15, 15, 0xFF0040);
		plain("powerbarinside", 12, 120, 0xFF8000);
		frame("nominatebarfront", 16, 200, 0xC0C0C0);
		plain("nominatebarback", 16, 200, 0x303030);
		plain("background", 240, 32, 0x203050);
		plain("cueangledown", 30, 30, 0x808000);
		plain("cueangleup", 30, 30, 0x008080);
		// Cells are 16 px wide, and each 14 px disc starts 1 px in, which leaves a transparent
		// pixel around it.
		BufferedImage b = img(80, 16); // status: 5 square frames locked, none, bronze, silver, gold
		int[] st = { 0x505050, 0x909090, 0xB07030, 0xC0C0C0, 0xFFD000 };
		for (int k = 0; k < 5; k++) {
			g.setColor(new Color(st[k]));
			g.fillOval(k * 16 + 1, 1, 14, 14);
		}
		save(b, "status");
		plain("leftarrow", 8, 12, 0xFFFF00);
		plain("rightarrow", 8, 12, 0xFFFF00);
		plain("locks", 16, 16, 0x804000);
		frame("faceselector", 38, 38, 0xFFFF00);
		strip("hudballs", 12, 18, true, 0xF0F0F0);
		frame("targetball", 14, 14, 0xFF4040);
		plain("tableoverhead", 196, 320, 0x0A6A2A);
		plain("nominatebarpot", 12, 12, 0x404080);
		plain("nominatebarhole", 12, 12, 0x000000);
		frame("nominatebarfront9", 16, 200, 0xA0A0FF);
		plain("nominatebarback9", 16, 200, 0x302030);
		strip("framecount", 8, 8, false, 0x40C0FF);
		plain("backsliver", 44, 320, 0x402010);
		strip("wincount", 8, 8, false, 0xFFC040);
		// faces: square, large 80, small 32
		for (int i = 0; i <= 10; i++) {
			// Hues step by 1/11 of the colour wheel, and face10 is darker at brightness 0.3; each
			// colour is saved at both 80 and 32 px.
			int c = Color.HSBtoRGB(i / 11f, 0.5f, i == 10 ? 0.3f : 0.8f);
			plain("face" + i, 80, 80, c);
			plain("face" + i + "small", 32, 32, c);
		}
		// soft-key icons: all take the size of select.png
		plain("select", 24, 16, 0x00A000);
		plain("cancel", 24, 16, 0xC00000);
		plain("back", 24, 16, 0xC06000);
		plain("pause", 24, 16, 0x0060C0);
		plain("skip", 24, 16, 0x8000C0);
		// splash pages
		plain("publishsplash", 160, 80, 0x3060A0);
		plain("bladelogo", 120, 60, 0xA03060);
		plain("splash", 200, 150, 0x60A030);
		// balls: 10 frames of the LayoutEngine.palette colours; stripes: 15x15 grid of white patches
		int s = 11;
		int[] pal = { 0xFFFFFF, 0xFFCC00, 0x4040FF, 0xFF2020, 0x9900CC, 0xFF6600, 0x009933, 0x990033, 0x404040, 0xFFCC00 };
		b = img(10 * s, s);
		for (int k = 0; k < 10; k++) {
			g.setColor(new Color(pal[k]));
			g.fillOval(k * s, 0, s, s);
		}
		save(b, "balls");
		// 15 x 15 grid of 11 px cells, each clipped to a circle, filled white, then crossed by an
		// erased 5 px band.
		b = img(15 * s, 15 * s);
		for (int r = 0; r < 15; r++)
			for (int c = 0; c < 15; c++) {
				g.setClip(new java.awt.geom.Ellipse2D.Float(c * s, r * s, s, s));
				g.setColor(Color.WHITE);
				g.fillRect(c * s, r * s, s, s);
				g.setColor(new Color(0, 0, 0, 0));
				// The Clear composite makes covered pixels fully transparent whatever the colour,
				// so the band becomes a hole; SrcOver must be restored before the next cell's
				// white fill.
				g.setComposite(AlphaComposite.Clear);
				// The band shifts with the row: (r - 7) * 4 / 7 runs from -4 at row 0 through 0 at
				// row 7 to 4 at row 14, and the band starts 3 + dy px into the cell.
				int dy = (r - 7) * 4 / 7;
				g.fillRect(c * s, r * s + 3 + dy, s, 5);
				g.setComposite(AlphaComposite.SrcOver);
			}
		save(b, "stripes");
		// SoundBank.soundNames
		String[] snd = { "music", "ballsoft", "ballmedium", "ballhard", "ballslow", "potsoft", "potmedium", "pothard", "potslow", "cuesoft",
				"cuemedium", "cuehard", "cueslow", "cushsoft", "cushmedium", "cushhard", "cushslow", "crowdgoodshot",
				"crowdframewon", "crowdmatchwon", "crowdoops", "crowdoops2", "crowdooh", "standingovation" };
		// One silent clip per name, all of the same length.
		for (String n : snd)
			wav(n);
	}
}
