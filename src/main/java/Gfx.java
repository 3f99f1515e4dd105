import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Packs, text, random numbers and drawing helpers. A pack is a short entry count, then for each
 * entry an int length and that many bytes.
 */
public final class Gfx
{
	/** Frame counter, stepped by Game every tick. */
	public static int tick;
	/** Loading progress in percent. */
	public static int progress;
	/** The entries of the open pack. */
	public static byte[][] packEntries;

	private static final Random random = new Random();

	public static final void openPack(String path)
	{
		packEntries = readPack(path);
	}

	public static final void closePack()
	{
		packEntries = null;
	}

	public static final Image getImage(int i)
	{
		return Image.createImage(packEntries[i], 0, packEntries[i].length);
	}

	/** One entry of the named pack, whether or not a pack is open. */
	public static final byte[] readEntry(String path, int i)
	{
		return readPack(path)[i];
	}

	private static byte[][] readPack(String path)
	{
		byte[][] entries = null;
		try
		{
			DataInputStream in = new DataInputStream(GameCanvas.getResourceStream(Gfx.class, path));
			entries = new byte[in.readShort()][];
			for (int i = 0; i < entries.length; i++)
			{
				entries[i] = new byte[in.readInt()];
				in.readFully(entries[i]);
			}
			in.close();
		}
		catch (IOException e)
		{
		}
		return entries;
	}

	public static final String decodeText(byte[] bytes)
	{
		try
		{
			return new String(bytes, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return null;
		}
	}

	/** Every separator ends a piece, so n separators give n + 1 pieces. */
	public static final String[] splitText(byte[] bytes, char sep)
	{
		String text = decodeText(bytes);
		int count = 1;
		for (int i = text.indexOf(sep); i >= 0; i = text.indexOf(sep, i + 1))
		{
			count++;
		}
		String[] parts = new String[count];
		int start = 0;
		for (int i = 0; i < count - 1; i++)
		{
			int end = text.indexOf(sep, start);
			parts[i] = text.substring(start, end);
			start = end + 1;
		}
		parts[count - 1] = text.substring(start);
		return parts;
	}

	/** True when any bit of mask is set in value. */
	public static final boolean hasFlag(int value, int mask)
	{
		return (value & mask) != 0;
	}

	/** A random number from lo to hi, both included. */
	public static final int randomRange(int lo, int hi)
	{
		return lo + random.nextInt(hi - lo + 1);
	}

	/** The alpha byte of argb is ignored. */
	public static final void fillRect(Graphics g, int x, int y, int w, int h, int argb)
	{
		g.setColor(argb);
		g.fillRect(x, y, w, h);
	}

	public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2, int argb)
	{
		g.setColor(argb);
		g.drawLine(x1, y1, x2, y2);
	}

	/** Tiles the transformed image over the rectangle from its top-left corner, clipped to it. */
	public static final void drawInRect(Graphics g, Image img, int x, int y, int w, int h, int transform)
	{
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// Transforms 4 to 7 turn the image a quarter, swapping its width and height.
		int tw = transform >= 4 ? img.getHeight() : img.getWidth();
		int th = transform >= 4 ? img.getWidth() : img.getHeight();
		g.clipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += th)
		{
			for (int tx = x; tx < x + w; tx += tw)
			{
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, tx, ty,
						Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(cx, cy, cw, ch);
	}

	/** Draws the transformed image once, placed at the anchor of the rectangle. */
	public static final void drawInRectAnchored(Graphics g, Image img, int x, int y, int w, int h, int transform,
			int anchor)
	{
		int tw = transform >= 4 ? img.getHeight() : img.getWidth();
		int th = transform >= 4 ? img.getWidth() : img.getHeight();
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform,
				place(x, w, tw, anchor, Graphics.HCENTER, Graphics.RIGHT),
				place(y, h, th, anchor, Graphics.VCENTER, Graphics.BOTTOM), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws each character c of text as image c - base of bank, gap pixels apart, the whole row
	 * placed at the anchor of the rectangle.
	 */
	public static final void drawNumber(Graphics g, ImageBank bank, char base, int gap, String text, int x, int y,
			int w, int h, int anchor)
	{
		int width = -gap, height = 0;
		for (int i = 0; i < text.length(); i++)
		{
			width += bank.getImageWidth(text.charAt(i) - base) + gap;
			height = Math.max(height, bank.getImageHeight(text.charAt(i) - base));
		}
		int left = place(x, w, width, anchor, Graphics.HCENTER, Graphics.RIGHT);
		int top = place(y, h, height, anchor, Graphics.VCENTER, Graphics.BOTTOM);
		for (int i = 0; i < text.length(); i++)
		{
			bank.drawImage(g, text.charAt(i) - base, left, top);
			left += bank.getImageWidth(text.charAt(i) - base) + gap;
		}
	}

	/**
	 * Draws text in textArgb over four copies in outlineArgb one pixel up, left, right and down,
	 * placed at the anchor of the rectangle. style is a Font style.
	 */
	public static final void drawString(Graphics g, String text, int textArgb, int outlineArgb, int x, int y, int w,
			int h, int style, int anchor)
	{
		Font font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
		int left = place(x, w, font.stringWidth(text), anchor, Graphics.HCENTER, Graphics.RIGHT);
		int top = place(y, h, font.getHeight(), anchor, Graphics.VCENTER, Graphics.BOTTOM);
		g.setFont(font);
		g.setColor(outlineArgb);
		g.drawString(text, left, top - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, left - 1, top, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, left + 1, top, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, left, top + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(textArgb);
		g.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Where an item extent long starts on a side of a rectangle that runs size from pos: centred
	 * when anchor has the centre bit, at the far end when it has the far bit, else at pos.
	 */
	static final int place(int pos, int size, int extent, int anchor, int centre, int far)
	{
		if ((anchor & centre) != 0)
		{
			return pos + ((size - extent) >> 1);
		}
		if ((anchor & far) != 0)
		{
			return pos + size - extent;
		}
		return pos;
	}
}
