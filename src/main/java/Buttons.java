/**
 * Touch buttons, one bit each, so one tap can press several (see Game.pointerPressed).
 */
public final class Buttons
{
	public static final int resume = 1;
	public static final int menu = 2;
	public static final int option = 4;
	public static final int confirm = 8;
	public static final int cancel = 16;
}
