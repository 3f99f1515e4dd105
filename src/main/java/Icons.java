import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text box. setText wraps the text to the box width, and each draw reveals a few more of its
 * characters. Style 1 has a border and style 2 none; align 1 centres the lines in the box, align 0
 * starts them at the top left.
 */
public final class Icons
{
	/** Extra pixels between lines. */
	public int lineSpacing;

	private static final int PAD = 2;
	private static final int REVEAL = 2;

	private final int style, width, height, textArgb, borderArgb, fillArgb, align;
	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private String[] lines;
	private int length, shown;

	/** fillArgb 0 leaves the box unfilled. */
	public Icons(int style, int width, int height, int textArgb, int borderArgb, int fillArgb, int align)
	{
		this.style = style;
		this.width = width;
		this.height = height;
		this.textArgb = textArgb;
		this.borderArgb = borderArgb;
		this.fillArgb = fillArgb;
		this.align = align;
	}

	/** Replaces the text and starts its reveal over. A line breaks at '\n' and at the box width. */
	public final void setText(String text)
	{
		Vector rows = new Vector();
		int start = 0;
		for (int end = 0; end < text.length(); end++)
		{
			if (text.charAt(end) == '\n')
			{
				rows.addElement(text.substring(start, end));
				start = end + 1;
			}
			else if (end > start && font.substringWidth(text, start, end + 1 - start) > width - 2 * PAD)
			{
				rows.addElement(text.substring(start, end));
				start = end;
			}
		}
		rows.addElement(text.substring(start));
		lines = new String[rows.size()];
		rows.copyInto(lines);
		length = 0;
		for (int i = 0; i < lines.length; i++)
		{
			length += lines[i].length();
		}
		shown = 0;
	}

	/** True for a box without text, or once the text is fully shown and a key is pressed. */
	public final boolean isDone()
	{
		return lines == null || shown >= length && Game.isPressed(-1);
	}

	/** Paints the box at the anchor of the rectangle. */
	public final void draw(Graphics g, int x, int y, int w, int h, int anchor)
	{
		drawAt(g, Gfx.place(x, w, width, anchor, Graphics.HCENTER, Graphics.RIGHT),
				Gfx.place(y, h, height, anchor, Graphics.VCENTER, Graphics.BOTTOM));
	}

	/** Paints the box with its top-left corner at (x, y). */
	public final void drawAt(Graphics g, int x, int y)
	{
		if (fillArgb != 0)
		{
			g.setColor(fillArgb);
			g.fillRect(x, y, width, height);
		}
		if (style == 1)
		{
			g.setColor(borderArgb);
			g.drawRect(x, y, width - 1, height - 1);
		}
		if (lines != null)
		{
			shown = Math.min(shown + REVEAL, length);
			int rowHeight = font.getHeight() + lineSpacing;
			int top = align == 1 ? y + (height - lines.length * rowHeight + lineSpacing) / 2 : y + PAD;
			int remaining = shown;
			g.setFont(font);
			g.setColor(textArgb);
			for (int i = 0; i < lines.length && remaining > 0; i++)
			{
				g.drawSubstring(lines[i], 0, Math.min(remaining, lines[i].length()),
						align == 1 ? x + (width - font.stringWidth(lines[i])) / 2 : x + PAD,
						top + i * rowHeight, Graphics.TOP | Graphics.LEFT);
				remaining -= lines[i].length();
			}
		}
	}

	/** Drops the text; the box is then done. */
	public final void release()
	{
		lines = null;
	}
}
