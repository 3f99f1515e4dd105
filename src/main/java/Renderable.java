/*
 * Declares a single callback that paints one frame onto the given Graphics.
 */
import javax.microedition.lcdui.Graphics;

public interface Renderable
{
	void renderFrame(Graphics g);
}
