/*
 * Lays out a fixed list of character codes on a 256 px wide sheet, left to right, and starts a new
 * 13 px row whenever the next advance would overflow. It then draws that layout twice, once with
 * each fill colour, and writes a binary index beside the images. main computes positions and
 * advances once and passes the same xs and ys arrays to render, so both PNGs and the index agree
 * cell for cell.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;

/** Renders /font.png, /selectedfont.png and /font.fif (BitmapFont layout) from DejaVu Sans.
 *  java src/build/Font.java [outDir]   (default src/main/resources) */
public class Font {
	static final int SHEET_W = 256;

	public static void main(String[] a) throws Exception {
		File out = new File(a.length > 0 ? a[0] : "src/main/resources");
		java.awt.Font f = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT,
				new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")).deriveFont(10f);
		java.util.List<Integer> codes = new ArrayList<>();
		// Printable ASCII from 0x21 (space is excluded), then 0xA1..0xFE without the soft hyphen
		// 0xAD, then three extra code points: 94 + 93 + 3 = 190 glyphs.
		for (int c = 0x21; c <= 0x7E; c++)
			codes.add(c);
		for (int c = 0xA1; c <= 0xFE; c++)
			if (c != 0xAD)
				codes.add(c);
		codes.addAll(Arrays.asList(0x201C, 0x201E, 0x20AC));
		// A 1x1 image exists only to get metrics, with the same antialiasing hint that render
		// sets.
		Graphics2D m = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		m.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		FontMetrics fm = m.getFontMetrics(f);
		int asc = 10, h = 13; // baseline and line pitch for 10 px DejaVu Sans (ink -9.3..+2.4) with a 1 px outline
		int[] xs = new int[codes.size()], ys = new int[codes.size()], adv = new int[codes.size()];
		int x = 0, y = 0;
		for (int i = 0; i < codes.size(); i++) {
			adv[i] = fm.charWidth((char) (int) codes.get(i)) + 1; // +1 for the outline
			// Wrap only when the cell would pass the right edge; a cell ending exactly at 256
			// stays on its row.
			if (x + adv[i] > SHEET_W) {
				x = 0;
				y += h;
			}
			xs[i] = x;
			ys[i] = y;
			x += adv[i];
		}
		// y is the top of the last row, so y / h + 1 counts rows; e.g. y = 26 gives 3 rows and a
		// sheet 39 px high.
		int rows = y / h + 1;
		render(f, codes, xs, ys, asc, h, rows * h, Color.WHITE, new File(out, "font.png"));
		render(f, codes, xs, ys, asc, h, rows * h, new Color(0xFFD040), new File(out, "selectedfont.png"));
		DataOutputStream d = new DataOutputStream(new FileOutputStream(new File(out, "font.fif")));
		// Header is a zero short, the glyph count, the row count and a true flag, followed by four
		// big-endian shorts per glyph: code, x, y, advance.
		d.writeShort(0);
		d.writeShort(codes.size());
		d.writeShort(rows);
		d.writeBoolean(true);
		for (int i = 0; i < codes.size(); i++) {
			d.writeShort(codes.get(i));
			d.writeShort(xs[i]);
			d.writeShort(ys[i]);
			d.writeShort(adv[i]);
		}
		d.close();
		System.out.println(codes.size() + " glyphs, line height " + h + ", " + rows + " rows");
	}

	/** each glyph in its own cell, dark outline, fill colour ink, transparent background */
	static void render(java.awt.Font f, java.util.List<Integer> codes, int[] xs, int[] ys, int asc, int lh, int h, Color ink, File file)
			throws IOException {
		BufferedImage b = new BufferedImage(SHEET_W, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = b.createGraphics();
		g.setFont(f);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		for (int i = 0; i < codes.size(); i++) {
			String s = new String(Character.toChars(codes.get(i)));
			// Repeats the width from main so the clip matches the advance stored in font.fif and
			// outline pixels cannot spill into a neighbouring cell.
			int cw = g.getFontMetrics().charWidth(s.charAt(0)) + 1;
			g.setClip(xs[i], ys[i], cw, lh);
			g.setColor(new Color(0x101010));
			// Drawing at the nine one-pixel offsets in dark grey makes a 1 px outline that the
			// fill then covers in the middle; the +1 on x leaves room for the left outline column.
			for (int dx = -1; dx <= 1; dx++)
				for (int dy = -1; dy <= 1; dy++)
					g.drawString(s, xs[i] + 1 + dx, ys[i] + asc + dy);
			g.setColor(ink);
			g.drawString(s, xs[i] + 1, ys[i] + asc);
		}
		g.dispose();
		ImageIO.write(b, "png", file);
	}
}
