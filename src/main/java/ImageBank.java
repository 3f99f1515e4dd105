/*
 * Keeps a growable list of images, each addressed by the index at which it was added, and draws
 * them by that index. add copies everything into an array one slot longer, so earlier ids stay
 * valid until clear empties the list.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBank {

    public Image[] images;

    public ImageBank(){
        clear();
    }

    public final int getImageWidth(int _id){
        return images[_id].getWidth();
    }

    public final int getImageHeight(int _id){
        return images[_id].getHeight();
    }

    public final void clear(){
        images = new Image[0];
    }

    /**
     * Each call allocates and copies the whole array, so adding n images copies on the order of n
     * squared entries.
     */
    public final void add(Image image){
        int len;
        Image[] newItems
                = new Image[(len = images.length) + 1];
        System.arraycopy(images, 0, newItems, 0, len);
        newItems[len] = image;
        images = newItems;
    }

    public final void drawImage(Graphics g, int _id, int x, int y){
        g.drawImage(images[_id], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawRegion(Graphics g, int _id, int x, int y, int w, int h, int transform, int anchor){
        Gfx.drawInRectAnchored(g, images[_id], x, y, w, h, transform, anchor);
    }
}
