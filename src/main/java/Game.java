import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The displayed canvas: it runs the loop that drives the play GameCanvas, reads the keys and
 * taps, shows the main menu and the quit prompt, and keeps the records.
 */
public final class Game
 extends Canvas
 implements Runnable
{
	// Geometry. GameCanvas and TileMap copy these into static finals when they are initialised.
	public static final int originX = 0, originY = 0;
	public static final int screenWidth = 240, screenHeight = 320;
	public static final int viewX = 0, viewY = 0, viewWidth = 240, viewHeight = 320;
	/** The canvas area the soft keys are placed in. */
	public static final int width = 240, height = 320;

	/** Frames of each sprite id, filled per stage by GameCanvas. */
	public static Image[][] spriteImages = new Image[SpriteNames.spriteNames.length][];

	public static int state;
	public static boolean suspended;
	/** GameCanvas clears it on a state change. */
	public static boolean keyLatch;
	/** The quit prompt while it is open, else null. */
	public static Icons prompt;

	private static final String[] MENU_ITEMS = { "Start", "Exit" };
	private static final int PROMPT_W = 140, PROMPT_H = 40;

	/** The state setState asked for, applied at the start of the next tick; -1 for none. */
	private static int nextState = -1;
	/** The menu shown, 0 for none. */
	private static int menu;
	private static int menuChoice;
	// Key bits held, pressed this tick, and pressed since the last tick began.
	private static int held, pressed, keys;
	// Buttons tapped this tick, and tapped since the last tick began.
	private static int buttons, taps;
	private static final SoftKey[] softKeys = new SoftKey[2];
	private static int[] records;
	private static Player sound;

	private final MIDlet midlet;
	private final GameCanvas world;
	private boolean running = true;

	public Game(MIDlet midlet, GameCanvas world)
	{
		this.midlet = midlet;
		this.world = world;
		setFullScreenMode(true);
	}

	/** About 50 ms a tick. */
	public final void run()
	{
		while (running)
		{
			long start = System.currentTimeMillis();
			tick();
			try
			{
				Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - start)));
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	final void tick()
	{
		pressed = keys;
		keys = 0;
		buttons = taps;
		taps = 0;
		if (nextState >= 0)
		{
			state = nextState;
			nextState = -1;
			softKeys[SoftKey.LEFT] = softKeys[SoftKey.RIGHT] = null;
			world.handleState();
		}
		// update runs while suspended or prompting too: it handles both itself.
		if (menu != 0)
		{
			updateMenu();
		}
		else
		{
			world.update();
		}
		Gfx.tick++;
		pressed = 0;
		buttons = 0;
		repaint();
		serviceRepaints();
	}

	protected final void paint(Graphics g)
	{
		if (menu != 0)
		{
			paintMenu(g);
		}
		else
		{
			world.renderFrame(g);
		}
		for (int i = 0; i < softKeys.length; i++)
		{
			if (softKeys[i] != null)
			{
				g.drawImage(softKeys[i].image, softKeys[i].x, softKeys[i].y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	protected final void hideNotify()
	{
		suspended = true;
		Audio.stop();
	}

	// Keys: bit n is KEY_NUMn, 10 is *, 11 is #, 12 to 15 are up, down, left and right, 16 and 17
	// the left and right soft keys, 18 fire.
	protected final void keyPressed(int keyCode)
	{
		int bit = keyBit(keyCode);
		held |= bit;
		keys |= bit;
	}

	protected final void keyReleased(int keyCode)
	{
		held &= ~keyBit(keyCode);
	}

	private final int keyBit(int keyCode)
	{
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
		{
			return 1 << (keyCode - KEY_NUM0);
		}
		if (keyCode == KEY_STAR)
		{
			return 1 << 10;
		}
		if (keyCode == KEY_POUND)
		{
			return 1 << 11;
		}
		// MicroEmulator's soft keys
		if (keyCode == -6)
		{
			return 1 << 16;
		}
		if (keyCode == -7)
		{
			return 1 << 17;
		}
		switch (getGameAction(keyCode))
		{
		case UP:
			return 1 << 12;
		case DOWN:
			return 1 << 13;
		case LEFT:
			return 1 << 14;
		case RIGHT:
			return 1 << 15;
		case FIRE:
			return 1 << 18;
		default:
			return 0;
		}
	}

	/** Any tap presses resume; a tap on a placed soft key also presses that side's buttons. */
	protected final void pointerPressed(int x, int y)
	{
		int hit = Buttons.resume;
		for (int i = 0; i < softKeys.length; i++)
		{
			SoftKey key = softKeys[i];
			if (key != null && x >= key.x && x < key.x + key.width && y >= key.y && y < key.y + key.height)
			{
				hit |= key.side == SoftKey.LEFT ? Buttons.confirm | Buttons.menu
						: Buttons.cancel | Buttons.option;
			}
		}
		taps |= hit;
	}

	/** True if any key of the mask was pressed this tick; -1 is any key. */
	public static final boolean isPressed(int mask)
	{
		return (pressed & mask) != 0;
	}

	/** True if any key of the mask is held; -1 is any key. */
	public static final boolean isHeld(int mask)
	{
		return (held & mask) != 0;
	}

	public static final void releaseKeys()
	{
		held = 0;
		pressed = 0;
		buttons = 0;
		taps = 0;
	}

	public static final boolean isButtonPressed(int button)
	{
		return (buttons & button) != 0;
	}

	public static final void releaseButton(int button)
	{
		buttons &= ~button;
	}

	/**
	 * Keeps the key at the anchor point of the rectangle (x, y, areaW, areaH) and paints it until
	 * the next state change.
	 */
	public static final void placeSoftKey(SoftKey key, int w, int h, int x, int y, int areaW, int areaH,
			int anchor)
	{
		key.x = Gfx.place(x, areaW, w, anchor, Graphics.HCENTER, Graphics.RIGHT);
		key.y = Gfx.place(y, areaH, h, anchor, Graphics.VCENTER, Graphics.BOTTOM);
		key.width = w;
		key.height = h;
		softKeys[key.side] = key;
	}

	/** Asks for state n; the loop applies it, and calls handleState, at the start of the next tick. */
	public static final void setState(int n)
	{
		nextState = n;
	}

	/** Sets the state at once, without handleState. */
	public static final void setPhase(int n)
	{
		state = n;
	}

	public static final void resetTimer()
	{
		Gfx.tick = 0;
	}

	/** Shows menu n (2, the main menu) instead of play, and stops the music. */
	public static final void showMenu(int n)
	{
		closePrompt();
		softKeys[SoftKey.LEFT] = softKeys[SoftKey.RIGHT] = null;
		menuChoice = 0;
		menu = n;
		Audio.stop();
	}

	private final void updateMenu()
	{
		// up or 2
		if (isPressed(4100) && menuChoice > 0)
		{
			menuChoice--;
		}
		// down or 8
		if (isPressed(8448) && menuChoice < MENU_ITEMS.length - 1)
		{
			menuChoice++;
		}
		// fire, 5 or the left soft key
		if (isPressed(327712))
		{
			if (menuChoice == 0)
			{
				menu = 0;
				suspended = false;
				setState(0);
			}
			else
			{
				running = false;
				midlet.notifyDestroyed();
			}
		}
	}

	private final void paintMenu(Graphics g)
	{
		clear(g, -16777216);
		for (int i = 0; i < MENU_ITEMS.length; i++)
		{
			g.setColor(i == menuChoice ? 0xFFFF00 : 0xFFFFFF);
			g.drawString(MENU_ITEMS[i], width / 2, height / 2 - 20 + i * 30, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** Opens the quit prompt (every caller passes true). */
	public static final void showOverlay(boolean show)
	{
		prompt = new Icons(1, PROMPT_W, PROMPT_H, -1, -65536, -16777216, 1);
		prompt.setText("Quit game?");
	}

	/** 1 for yes (left soft key or fire), 0 for no (right soft key), -1 while unanswered. */
	public static final int pollPrompt()
	{
		if (isPressed(327680))
		{
			return 1;
		}
		if (isPressed(131072))
		{
			return 0;
		}
		return -1;
	}

	public static final void closePrompt()
	{
		if (prompt != null)
		{
			prompt.release();
			prompt = null;
		}
	}

	/** Paints the prompt, if one is open, centred with its answers at the soft keys. */
	public static final void paintOverlay(Graphics g)
	{
		if (prompt != null)
		{
			prompt.drawAt(g, originX + (screenWidth - PROMPT_W) / 2, originY + (screenHeight - PROMPT_H) / 2);
			g.setColor(0xFFFFFF);
			g.drawString("Yes", originX + 2, originY + screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("No", originX + screenWidth - 2, originY + screenHeight - 2,
					Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/** Fills the canvas with the colour, alpha ignored. */
	public static final void clear(Graphics g, int argb)
	{
		g.setColor(argb & 0xFFFFFF);
		g.fillRect(0, 0, width, height);
	}

	/** Plays /sound/<n>.wav once, apart from the music; a missing sound is silent. */
	public static final void playSound(int n)
	{
		try
		{
			InputStream in = GameCanvas.getResourceStream(Game.class,
					new StringBuffer("/sound/").append(n).append(".wav").toString());
			if (in != null)
			{
				if (sound != null)
				{
					sound.close();
				}
				sound = Manager.createPlayer(in, "audio/x-wav");
				sound.start();
			}
		}
		catch (Exception e)
		{
		}
	}

	// Records: 7 ints cached here (0 farthest stage, 1 current stage, 2 to 6 player stats), kept in
	// record 1 of one record store.
	private static final String STORE = "records";

	/** (Re)loads the cache from the store; the defaults while the store is empty. */
	public static final void openRecords()
	{
		records = new int[] { 0, 0, 5, 5, 5, 5, 0 };
		try
		{
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			if (rs.getNumRecords() > 0)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				for (int i = 0; i < records.length; i++)
				{
					records[i] = in.readInt();
				}
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	public static final int loadRecord(int slot)
	{
		return records[slot];
	}

	public static final void saveRecord(int slot, int value)
	{
		records[slot] = value;
	}

	/** Writes the cache to record id of the store (every caller passes 1, the record openRecords reads). */
	public static final void commitRecords(int id)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < records.length; i++)
			{
				out.writeInt(records[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			if (rs.getNumRecords() == 0)
			{
				rs.addRecord(data, 0, data.length);
			}
			else
			{
				rs.setRecord(id, data, 0, data.length);
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}
}
