import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Renderable, SpriteNames, Updatable, Runnable {

    public EventQueue effects;
    public Sprite player;
    public static int originX;
    public static int originY;
    public static int screenWidth;
    public static int screenHeight;
    public ImageBank counterSprites;
    public ImageBank deadNumImages;
    public ImageBank buttonSprites;
    private DialogBox dialogBox;
    public ImageBank barSprites;
    public int barWidth;
    public int barHeight;
    private DialogBox cursor;
    private byte animFlags;
    private int count;
    private int blinkCount;
    private static String[] stringTable;
    private static byte[] data;
    private int measurementPhase = 0;
    private int frameMillis;
    private long seedHigh;
    private static long clockBase;
    private static MIDlet midlet;
    private Image backBuffer;
    private byte colorMode = 2;
    private final byte[] paletteBuffer = new byte[256];
    private int pixelOffset;
    private int pixelStride;
    private int lineWidth;
    private int lineHeight;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private long rngState;
    private int rngCount;
    private byte[] decodeBuffer;
    private int[] decodeTable;
    private static int decodeIndex;
    private static int checkSum0 = 987902690;
    private static long checkSum1 = 3173054;
    private static int checkSum2 = -1814324598;

    private final void paintPanel(Graphics gfx) {
        // Draw rounded-corner panel frame
        if (dialogBox != null && buttonSprites != null) {
            int cornerW = buttonSprites.getImageWidth(0);
            int cornerH = buttonSprites.getImageHeight(0);
            buttonSprites.getImageWidth(1);
            int borderH = buttonSprites.getImageHeight(1);

            // Fill panel interior
            Gfx.fillBox(gfx, originX + borderH, originY + borderH,
                    screenWidth - (borderH << 1), cornerH * 3 - (borderH << 1), -10007528);

            // Draw four corner pieces
            buttonSprites.drawRegion(gfx, 0, originX, originY,
                    screenWidth, screenHeight, 0, Graphics.TOP | Graphics.LEFT);
            buttonSprites.drawRegion(gfx, 0, originX, originY + (cornerH << 1),
                    screenWidth, screenHeight, 1, Graphics.TOP | Graphics.LEFT);
            buttonSprites.drawRegion(gfx, 0, originX + screenWidth - cornerW, originY,
                    screenWidth, screenHeight, 2, Graphics.TOP | Graphics.LEFT);
            buttonSprites.drawRegion(gfx, 0, originX + screenWidth - cornerW, originY + (cornerH << 1),
                    screenWidth, screenHeight, 3, Graphics.TOP | Graphics.LEFT);

            // Draw horizontal borders
            Gfx.drawInRect(gfx, buttonSprites.images[1],
                    originX + cornerW, originY + borderH,
                    screenWidth - (cornerW << 1), borderH, 0);
            Gfx.drawInRect(gfx, buttonSprites.images[1],
                    originX + cornerW, (originY + (cornerH * 3 - (borderH << 1))) + 1,
                    screenWidth - (cornerW << 1), borderH, 0);

            // Draw vertical borders
            Gfx.drawInRect(gfx, buttonSprites.images[1],
                    originX + borderH, originY + cornerH,
                    borderH, cornerH, 6);
            Gfx.drawInRect(gfx, buttonSprites.images[1],
                    originX + screenWidth - (borderH << 1), originY + cornerH,
                    borderH, cornerH, 6);

            // Draw dialog box
            dialogBox.drawBox(gfx, originX + borderH + 4, originY + borderH + 4,
                    screenWidth - (borderH << 1), cornerH * 3 - (borderH << 1),
                    3);
        }
    }

    private final void paintBar(Graphics gfx) {
        // The bar grows 12 px wide and 8 px high per frame until it reaches the image size; bits 2
        // and 4 mark each axis as finished.
        barWidth += 12;
        if (barWidth >= barSprites.getImageWidth(0)) {
            barWidth = barSprites.getImageWidth(0);
            animFlags |= 2;
        }

        barHeight += 8;
        if (barHeight >= barSprites.getImageHeight(0)) {
            barHeight = barSprites.getImageHeight(0);
            animFlags |= 4;
        }

        // Drawn 100 px above the player's screen position.
        Gfx.drawInRect(gfx, barSprites.images[0],
                player.x - TileMap.cameraX,
                (player.y - TileMap.cameraY) - 100,
                barWidth, barHeight, 0);

        // The cursor appears only once both axes have finished growing.
        if ((animFlags & 2) != 0 && (animFlags & 4) != 0) {
            cursor.drawAt(gfx,
                    (player.x - TileMap.cameraX) + 8,
                    ((player.y - TileMap.cameraY) - 100) + 9);
        }
    }

    private final void paintCounter(Graphics gfx) {
        if (counterSprites != null) {
            Gfx.drawInRect(gfx, counterSprites.images[0 + blinkCount],
                    originX, originY,
                    screenWidth, screenHeight, 0);
            Gfx.drawInRectAnchored(gfx, deadNumImages.images[10],
                    originX, originY + 50,
                    screenWidth, screenHeight, 0,
                    Graphics.TOP | Graphics.HCENTER);
            // Negative counts show as 0; digits go 4 px below image 10 of deadNumImages, which
            // must be loaded whenever counterSprites is.
            Gfx.drawNumber(gfx, deadNumImages, '0', 2,
                    new StringBuffer().append(Math.max(count, 0)).toString(),
                    originX,
                    originY + 50 + deadNumImages.getImageHeight(10) + 4,
                    screenWidth, screenHeight,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void layoutButtons() {
        int w1 = deadNumImages.getImageWidth(11);
        int h1 = deadNumImages.getImageHeight(11);
        int w2 = deadNumImages.getImageWidth(12);
        int h2 = deadNumImages.getImageHeight(12);
        int maxW = Game.width - 2;
        int maxH = Game.height - 2;
        SoftKey item1;
        Game.placeSoftKey((item1 = new SoftKey(SoftKey.LEFT,
                deadNumImages.images[11])),
                w1, h1, 1, 1, maxW, maxH, 36);
        SoftKey item2;
        Game.placeSoftKey((item2 = new SoftKey(SoftKey.RIGHT,
                deadNumImages.images[12])),
                w2, h2, 1, 1, maxW, maxH, 40);
    }

    /**
     * RC4 key schedule into paletteBuffer; a zero-length key throws on the modulo.
     */
    private void initRc4Key(byte[] key) {
        for (int i = 0; i < 256; i++) {
            paletteBuffer[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // The & 0xff keeps j in 0..255 even though paletteBuffer and key hold signed bytes.
            j = (j + paletteBuffer[i] + key[i % key.length]) & 0xff;
            byte tmp = paletteBuffer[i];
            paletteBuffer[i] = paletteBuffer[j];
            paletteBuffer[j] = tmp;
        }
        pixelOffset = 0;
        pixelStride = 0;
    }

    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            // Walks the bytes from last to first; the multiply binds before the XOR, and each byte
            // is sign-extended before mixing.
            for (int i = bytes.length; i > 0; ) {
                hash = hash * 147 ^ bytes[--i];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    public static long timeMillis() {
        return decodeIndex >= 1 ?
                System.currentTimeMillis() : 0;
    }

    public static InputStream getResourceStream(Class cls, String name) {
        if (decodeIndex >= 1) {
            if (cls != null) {
                return cls.getResourceAsStream(name);
            } else {
                // Class-less lookups go through String's class, which needs an absolute path.
                if (!name.startsWith("/")) {
                    name = new StringBuffer().append("/").append(name).toString();
                }
                return "".getClass().getResourceAsStream(name);
            }
        } else {
            return null;
        }
    }

    private String decodeString(String s) {
        char[] cs = new char[s.length()];
        s.getChars(0, s.length(), cs, 0);
        int shift = (char) 0;
        for (int i = 0; i < cs.length; i++) {
            // Subtraction binds before XOR: each char becomes (c - 1) ^ index, e.g. code 100 at
            // index 2 gives 99 ^ 2 = 97.
            cs[i] = (char) (cs[i] - 1 ^ shift++);
        }
        return new String(cs);
    }

    /**
     * Keystream indices are saved back after the loop, so consecutive calls continue one stream
     * rather than restarting it.
     */
    private void rc4Process(byte[] input, int inOff, byte[] output, int outOff, int len) {
        int offset = pixelOffset;
        int stride = pixelStride;
        for (int n = 0; n < len; n++) {
            offset = (offset + 1) & 0xff;
            stride = (stride + paletteBuffer[offset]) & 0xff;
            byte tmp = paletteBuffer[offset];
            paletteBuffer[offset] = paletteBuffer[stride];
            paletteBuffer[stride] = tmp;
            output[outOff + n] = (byte) (input[inOff + n] ^
                    paletteBuffer[(paletteBuffer[offset] + paletteBuffer[stride]) & 0xff]);
        }
        pixelOffset = offset;
        pixelStride = stride;
    }

    /**
     * Loads the SHA-1 starting state; it must run before every new hash because sha1Finish drops
     * the buffers.
     */
    private final void sha1Init() {
        lineWidth = 1732584193;
        lineHeight = -271733879;
        clipX = -1732584194;
        clipY = 271733878;
        clipWidth = 0;
        rngState = 0L;
        rngCount = 0;
        clipWidth = -1009589776;
        decodeBuffer = new byte[64];
        decodeTable = new int[80];
    }

    private static void writeIntBE(byte[] out, int off, int value) {
        out[off] = (byte) (value >>> 24);
        out[off + 1] = (byte) (value >>> 16);
        out[off + 2] = (byte) (value >>> 8);
        out[off + 3] = (byte) value;
    }

    private void sha1Transform(byte[] block, int off) {
        int[] w = decodeTable;
        int t = 0;
        while (t < 16) {
            // The sign of block[off] is shifted out by << 24, so no mask is needed on the top
            // byte.
            w[t] = block[off] << 24 |
                    (block[off + 1] & 0xff) << 16 |
                    (block[off + 2] & 0xff) << 8 |
                    block[off + 3] & 0xff;
            t++;
            off += 4;
        }
        for (int i = 16; i < 80; i++) {
            int x = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = x << 1 | x >>> 31;
        }
        int ha = lineWidth;
        int hb = lineHeight;
        int hc = clipX;
        int hd = clipY;
        int he = clipWidth;
        int temp;
        for (t = 0; t < 20; t++) {
            temp = (ha << 5 | ha >>> 27) + (hb & hc | ~hb & hd) + he + w[t] + 1518500249;
            he = hd;
            hd = hc;
            hc = hb << 30 | hb >>> 2;
            hb = ha;
            ha = temp;
        }
        for (; t < 40; t++) {
            temp = (ha << 5 | ha >>> 27) + (hb ^ hc ^ hd) + he + w[t] + 1859775393;
            he = hd;
            hd = hc;
            hc = hb << 30 | hb >>> 2;
            hb = ha;
            ha = temp;
        }
        for (; t < 60; t++) {
            temp = (ha << 5 | ha >>> 27) + (hb & hc | hb & hd | hc & hd) + he + w[t] - 1894007588;
            he = hd;
            hd = hc;
            hc = hb << 30 | hb >>> 2;
            hb = ha;
            ha = temp;
        }
        for (; t < 80; t++) {
            temp = (ha << 5 | ha >>> 27) + (hb ^ hc ^ hd) + he + w[t] - 899497514;
            he = hd;
            hd = hc;
            hc = hb << 30 | hb >>> 2;
            hb = ha;
            ha = temp;
        }
        lineWidth += ha;
        lineHeight += hb;
        clipX += hc;
        clipY += hd;
        clipWidth += he;
        // rngState counts hashed bits in whole 64-byte blocks.
        rngState += 512L;
    }

    private final void sha1Finish(byte[] out, int off) {
        byte[] buffer = decodeBuffer;
        if (buffer != null) {
            int pos = rngCount;
            // Total message length in bits, including the pos bytes still buffered.
            long bitLen = rngState + (pos << 3);
            buffer[pos++] = (byte) -128;
            // After the 0x80 byte, more than 56 bytes left no room for the 8-byte length, so one
            // extra padded block is hashed first.
            if (pos > 56) {
                while (pos < 64) {
                    buffer[pos++] = 0;
                }
                sha1Transform(buffer, 0);
                pos = 0;
            }
            while (pos < 56) {
                buffer[pos++] = 0;
            }
            writeIntBE(buffer, 56, (int) (bitLen >> 32));
            writeIntBE(buffer, 60, (int) bitLen);
            sha1Transform(buffer, 0);
            // Dropping the buffers makes later calls return the same stored digest; sha1Update
            // after this would throw.
            decodeBuffer = null;
            decodeTable = null;
        }
        writeIntBE(out, off, lineWidth);
        writeIntBE(out, off + 4, lineHeight);
        writeIntBE(out, off + 8, clipX);
        writeIntBE(out, off + 12, clipY);
        writeIntBE(out, off + 16, clipWidth);
    }

    private final byte[] sha1Digest() {
        byte[] digest = new byte[20];
        sha1Finish(digest, 0);
        return digest;
    }

    private final void sha1Update(byte[] input, int off, int len) {
        // Tops up a partly filled block first; if len is too small for that, the bytes are only
        // appended below.
        if (rngCount > 0) {
            int fill = 64 - rngCount;
            if (len >= fill) {
                System.arraycopy(input, off, decodeBuffer, rngCount, fill);
                sha1Transform(decodeBuffer, 0);
                rngCount = 0;
                off += fill;
                len -= fill;
            }
        }
        for (; len >= 64; len -= 64) {
            sha1Transform(input, off);
            off += 64;
        }
        System.arraycopy(input, off, decodeBuffer, rngCount, len);
        rngCount += len;
    }

    public static Displayable getCurrentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null :
                decodeIndex < 1 ? null :
                        Display.getDisplay(midlet).getCurrent();
    }

    private void advanceStage() {
        decodeIndex++;
    }

    private static int readIntBE(byte[] bytes, int off) {
        return (bytes[off] & 0xff) << 24 |
                (bytes[off + 1] & 0xff) << 16 |
                (bytes[off + 2] & 0xff) << 8 |
                bytes[off + 3] & 0xff;
    }

    // Layout: version byte, 7-byte nonce, RC4 payload (length, marker, body) and a trailing SHA-1
    private byte[] decryptData(byte[] key, byte[] encrypted) {
        int encLength = encrypted.length;
        if (encLength >= 36 && encrypted[0] == colorMode) {
            sha1Init();
            // The RC4 key is SHA-1 over the 7 nonce bytes followed by the caller's key, so each
            // nonce gives a different keystream.
            sha1Update(encrypted, 1, 7);
            sha1Update(key, 0, key.length);
            initRc4Key(sha1Digest());
            byte[] plain = new byte[encLength - 8];
            rc4Process(encrypted, 8, plain, 0, encLength - 8);
            // The check hashes the 8 unencrypted header bytes plus the decrypted length, marker
            // and body, and any differing digest byte rejects the input.
            sha1Init();
            sha1Update(encrypted, 0, 8);
            sha1Update(plain, 0, encLength - 28);
            byte[] digest = sha1Digest();
            for (int i = 0; i < 20; i++) {
                if (digest[i] != plain[encLength - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            int plainLen = readIntBE(plain, 0);
            int marker = readIntBE(plain, 4);
            // plainLen comes from the payload: a negative value throws, and a value below
            // encLength - 36 makes the copy throw.
            byte[] result = new byte[plainLen];
            if (marker == -1) {
                System.arraycopy(plain, 8, result, 0, encLength - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    private byte[] loadData() {
        try {
            byte[] key = new byte[16];
            // The 16-byte key is two 8-byte halves; a decoded half shorter than 8 bytes makes the
            // copy throw, and loadData then returns null.
            System.arraycopy(decodeString("4f17ghf@").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("56484baf").getBytes(), 0, key, 8, 8);
            return decryptData(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadResources() {
        try {
            data = loadData();
            int offset = 0;
            // Each table entry becomes the decimal text of a 4-byte big-endian int taken in order
            // from offset 0; the image bytes are read from offset 80.
            for (int i = 0; i < stringTable.length; i++) {
                stringTable[i] = new StringBuffer().append("").append(
                        (data[offset] & 0xff) << 24 |
                                (data[offset + 1] & 0xff) << 16 |
                                (data[offset + 2] & 0xff) << 8 |
                                data[offset + 3] & 0xff).toString();
                offset += 4;
            }
            backBuffer = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (backBuffer == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * The four black copies offset by one pixel are drawn first so the white text on top gets an
     * outline.
     */
    private static final void DrawEffect(Graphics gfx, String text, int x, int y) {
        gfx.setColor(0);
        gfx.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        gfx.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        gfx.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        gfx.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        gfx.setColor(0xffffff);
        gfx.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void startMidlet() throws Exception {
        ((GameMIDlet) midlet).initGame();
        ((GameMIDlet) midlet).startGame();
    }

    private void tick() {
    }

    /**
     * loadResources runs before the canvas is shown and may already have asked the MIDlet to
     * close.
     */
    public GameCanvas(MIDlet midlet) {
        frameMillis = 64;
        seedHigh = 2048L;
        // clockBase is static and is reset here so the splash always starts from zero.
        clockBase = 0L;
        GameCanvas.midlet = midlet;
        loadResources();
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
    }

    public void run() {
        // The splash runs until clockBase reaches seedHigh, and clockBase only advances on frames
        // where the canvas is shown: 2048 / 64 gives 32 frames of about 64 ms each.
        for (; clockBase < seedHigh; ) {
            if (isShown()) {
                long startTime = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                int elapsed = (int) (System.currentTimeMillis() - startTime);
                if (elapsed < frameMillis) {
                    try {
                        Thread.sleep(frameMillis - elapsed);
                    } catch (Exception e) {
                    }
                    clockBase += frameMillis;
                    continue;
                }
                clockBase += frameMillis;
            }
        }
        // advanceStage must run before startMidlet, because timeMillis, getResourceStream and
        // getCurrentDisplayable return 0 or null until decodeIndex reaches 1.
        advanceStage();
        try {
            startMidlet();
        } catch (Exception e) {
        }
    }

    public void startThread() {
        new Thread(this).start();
    }

    /**
     * After the splash stage this paints nothing.
     */
    public void paint(Graphics graphics) {
        if (decodeIndex < 1) {
            if (measurementPhase < 20) {
                // Converts one table entry per paint, at most 20, so the conversion is spread over
                // the splash frames.
                stringTable[measurementPhase] = decodeString(stringTable[measurementPhase]);
                measurementPhase++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xffffff);
            if (backBuffer != null) {
                graphics.drawImage(backBuffer,
                        getWidth() / 2, getHeight() / 2,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
            return;
        }
    }

    public static boolean checkIntegrity0() {
        // Returns true on mismatch; clockBase is subtracted, so the result depends on how far the
        // splash loop ran (2048 once it has finished).
        return checkSum0 != hashString(stringTable[6]) - clockBase;
    }

    public static boolean checkIntegrity1() {
        return checkSum1 != hashString(stringTable[11]) - clockBase;
    }

    public static boolean checkIntegrity2() {
        return checkSum2 != hashString(stringTable[18]) - clockBase;
    }
}
