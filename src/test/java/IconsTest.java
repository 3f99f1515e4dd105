import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class IconsTest
{
	@Test
	public void aTextIsDoneOnceFullyShownAndAKeyIsPressed() throws Exception
	{
		Phone.start();
		Icons box = new Icons(2, 60, 60, 0xFF000000, 0, 0, 0);
		assertTrue(box.isDone());
		box.setText("ab\ncd");
		Image img = Image.createImage(60, 60);
		int row = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
		// each draw shows two more characters: the first line, then the second
		box.drawAt(img.getGraphics(), 0, 0);
		assertTrue(inked(img, 2, row));
		assertFalse(inked(img, 2 + row, row));
		assertFalse(doneOnAKey(box));
		box.drawAt(img.getGraphics(), 0, 0);
		assertTrue(inked(img, 2 + row, row));
		assertFalse(box.isDone());
		assertTrue(doneOnAKey(box));
	}

	private static boolean inked(Image img, int top, int height)
	{
		int[] rgb = new int[img.getWidth() * height];
		img.getRGB(rgb, 0, img.getWidth(), 0, top, img.getWidth(), height);
		for (int i = 0; i < rgb.length; i++)
		{
			if (rgb[i] != -1)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * isDone as GameCanvas.update sees it in a tick after a key press. Game.tick sets the pressed
	 * keys and clears them within the tick, and only the final GameCanvas runs in between.
	 */
	private static boolean doneOnAKey(Icons box) throws Exception
	{
		Field pressed = Game.class.getDeclaredField("pressed");
		pressed.setAccessible(true);
		pressed.setInt(null, 1 << 10);
		try
		{
			return box.isDone();
		}
		finally
		{
			pressed.setInt(null, 0);
		}
	}
}
