import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GfxTest
{
	private static final String PACK = "/gfxtest.pak", OTHER = "/gfxtest1.pak";
	private static final String TEXT = "Hé\nthere";
	private static byte[] png;

	@BeforeClass
	public static void behindTheSplash() throws Exception
	{
		Phone.start();
		if (GameCanvas.timeMillis() == 0)
		{
			Method advance = GameCanvas.class.getDeclaredMethod("advanceStage");
			advance.setAccessible(true);
			advance.invoke(new GameCanvas());
		}
		BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, 0xFFFF0000);
		img.setRGB(2, 1, 0xFF0000FF);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bytes);
		png = bytes.toByteArray();
		byte[] text = TEXT.getBytes("UTF-8");
		write(PACK, new byte[][] { text, png });
		write(OTHER, new byte[][] { text });
	}

	private static void write(String path, byte[][] entries) throws Exception
	{
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file(path)));
		out.writeShort(entries.length);
		for (int i = 0; i < entries.length; i++)
		{
			out.writeInt(entries[i].length);
			out.write(entries[i]);
		}
		out.close();
	}

	private static File file(String path) throws Exception
	{
		return new File(new File(GfxTest.class.getResource("/").toURI()), path);
	}

	@AfterClass
	public static void deletePacks() throws Exception
	{
		file(PACK).delete();
		file(OTHER).delete();
	}

	@Test
	public void aPackIsReadEntryByEntry()
	{
		Gfx.openPack(PACK);
		byte[][] entries = Gfx.packEntries;
		assertEquals(2, entries.length);
		assertArrayEquals(png, entries[1]);
		Image img = Gfx.getImage(1);
		int[] rgb = new int[6];
		img.getRGB(rgb, 0, 3, 0, 0, 3, 2);
		assertEquals(0xFFFF0000, rgb[0]);
		assertEquals(0xFF0000FF, rgb[5]);
		Gfx.closePack();
		assertNull(Gfx.packEntries);
		// readEntry reads the named pack, whichever is open, and leaves that one open
		Gfx.openPack(OTHER);
		entries = Gfx.packEntries;
		assertEquals(TEXT, Gfx.decodeText(Gfx.readEntry(PACK, 0)));
		assertArrayEquals(png, Gfx.readEntry(PACK, 1));
		assertSame(entries, Gfx.packEntries);
		Gfx.closePack();
		try
		{
			Gfx.readEntry(PACK, 2);
			fail();
		}
		catch (ArrayIndexOutOfBoundsException expected)
		{
		}
	}

	@Test
	public void splitTextGivesOnePiecePerSeparatorPlusOne() throws Exception
	{
		assertArrayEquals(new String[] { "a", "bé", "", "c" }, Gfx.splitText("a\nbé\n\nc".getBytes("UTF-8"), '\n'));
		assertArrayEquals(new String[] { "x", "" }, Gfx.splitText("x\n".getBytes("UTF-8"), '\n'));
		assertArrayEquals(new String[] { "" }, Gfx.splitText(new byte[0], '\n'));
	}

	@Test
	public void randomRangeReachesBothEndsAndNothingOutside()
	{
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (int i = 0; i < 2000; i++)
		{
			int r = Gfx.randomRange(-2, 3);
			min = Math.min(min, r);
			max = Math.max(max, r);
		}
		assertEquals(-2, min);
		assertEquals(3, max);
	}
}
