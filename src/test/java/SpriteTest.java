import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest
{
	/** Per action, frames of image, draw offset x, y, box 1 x, y, w, h, box 2 x, y, w, h. */
	static final short[][][] FRAMES = {
		{ { 0, 2, -2, -4, -20, 10, 20, 5, -10, 10, 10 }, { 0, 0, 0, -4, -20, 10, 20, 6, -12, 8, 4 },
			{ 0, 0, 0, -4, -20, 10, 20, 7, -9, 3, 2 } },
		{ new short[11], new short[11] } };
	private static int type;

	@BeforeClass
	public static void setUp() throws Exception
	{
		type = load();
	}

	/** Writes FRAMES as the data file of level 1's first sprite id and loads level 1; returns that id. */
	static int load() throws Exception
	{
		Phone.start();
		if (GameCanvas.timeMillis() == 0)
		{
			Method advance = GameCanvas.class.getDeclaredMethod("advanceStage");
			advance.setAccessible(true);
			advance.invoke(new GameCanvas());
		}
		int id = SpriteNames.spriteIndexTable[1][0];
		File file = new File(new File(SpriteTest.class.getResource("/").toURI()),
				"sprite/" + SpriteNames.spriteNames[id] + ".bin");
		file.getParentFile().mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeByte(FRAMES.length);
		for (short[][] action : FRAMES)
		{
			out.writeByte(action.length);
			for (short[] frame : action)
			{
				for (short v : frame)
				{
					out.writeShort(v);
				}
			}
		}
		out.close();
		try
		{
			quiet(() -> Sprite.init(1));
		}
		finally
		{
			file.delete();
			file.getParentFile().delete();
		}
		return id;
	}

	/** Runs r with System.err muted: a stack trace is printed for every sprite id without a file. */
	static void quiet(Runnable r)
	{
		PrintStream err = System.err;
		System.setErr(new PrintStream(new ByteArrayOutputStream()));
		try
		{
			r.run();
		}
		finally
		{
			System.setErr(err);
		}
	}

	@Test
	public void advanceFrameLoopsUpdateHoldsAndIsFinishedStepsToTheEnd()
	{
		Sprite s = Sprite.create(type, 0, 0, (byte) 0);
		s.advanceFrame();
		s.advanceFrame();
		assertEquals(2, s.frameIndex);
		s.advanceFrame();
		assertEquals(0, s.frameIndex);
		s.setAnimation(0, 1);
		s.update();
		s.update();
		assertEquals(2, s.frameIndex);
		// one-shot effects call only isFinished: it steps, and is true once the last frame was shown
		s.setAnimation(1, 0);
		assertEquals(1, s.action);
		assertEquals(2, s.frames.length);
		assertFalse(s.isFinished());
		assertEquals(1, s.frameIndex);
		assertTrue(s.isFinished());
		assertTrue(s.isFinished());
		assertEquals(1, s.frameIndex);
		// setAnimation restarts even the current action
		s.setAnimation(1, 0);
		assertFalse(s.isFinished());
	}

	@Test
	public void boxesFollowTheFrameAndMirrorWhenFacingLeft()
	{
		Sprite s = Sprite.create(type, 0, 0, (byte) 0);
		assertArrayEquals(new int[] { -4, -20, 10, 20, 5, -10, 10, 10 }, boxes(s));
		s.turn(1);
		assertEquals(1, s.facing);
		assertArrayEquals(new int[] { -6, -20, 10, 20, -15, -10, 10, 10 }, boxes(s));
		s.advanceFrame();
		assertArrayEquals(new int[] { -6, -20, 10, 20, -14, -12, 8, 4 }, boxes(s));
		s.turn(1);
		assertEquals(0, s.facing);
		assertEquals(6, s.boxX(2));
	}

	private static int[] boxes(Sprite s)
	{
		int[] b = new int[8];
		for (int box = 1; box <= 2; box++)
		{
			b[box * 4 - 4] = s.boxX(box);
			b[box * 4 - 3] = s.boxY(box);
			b[box * 4 - 2] = s.boxWidth(box);
			b[box * 4 - 1] = s.boxHeight(box);
		}
		return b;
	}

	@Test
	public void drawPlacesTheFrameFromTheCameraAndMirrorsIt()
	{
		// a 4x1 image: red in its first column, blue in the others
		Game.spriteImages[type] = new Image[] {
			Image.createRGBImage(new int[] { 0xFFFF0000, 0xFF0000FF, 0xFF0000FF, 0xFF0000FF }, 4, 1, true) };
		TileMap.cameraX = 100;
		TileMap.cameraY = 50;
		Sprite s = Sprite.create(type, 120, 70, (byte) 0);
		// frame 0 is drawn 2 px right of x and 2 px above y: columns 22 to 25 of row 18
		assertEquals("wrbbbw", row(s, 21));
		s.turn(1);
		assertEquals("wbbbrw", row(s, 13));
		s.visible = false;
		assertEquals("wwwwww", row(s, 13));
		TileMap.cameraX = 0;
		TileMap.cameraY = 0;
	}

	/** Draws s on a white image; six pixels of row 18 from column from: w white, r red, b blue. */
	private static String row(Sprite s, int from)
	{
		Image img = Image.createImage(40, 40);
		Graphics g = img.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 40, 40);
		s.draw(g);
		int[] px = new int[40];
		img.getRGB(px, 0, 40, 0, 18, 40, 1);
		StringBuffer b = new StringBuffer();
		for (int x = from; x < from + 6; x++)
		{
			int c = px[x] & 0xFFFFFF;
			b.append(c == 0xFFFFFF ? 'w' : c == 0xFF0000 ? 'r' : c == 0xFF ? 'b' : '?');
		}
		return b.toString();
	}

	@Test
	public void aSpriteWithoutFrameDataStepsFinishesAndDrawsNothing()
	{
		Sprite s = Sprite.create(type ^ 1, 0, 0, (byte) 0);
		s.advanceFrame();
		s.update();
		assertTrue(s.isFinished());
		assertArrayEquals(new int[8], boxes(s));
		s.draw(Image.createImage(1, 1).getGraphics());
	}
}
