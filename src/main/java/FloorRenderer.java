/*
 * Draws a perspective-textured ground plane into a short frame buffer 128 pixels wide and blits it
 * to the screen, and loads the palette and 8x8 textures that drawing samples. Before the first
 * frame, initTextures must allocate the texture slots, loadTextures fills them and the shared
 * palette, and clearBuffer allocates the buffer. Each frame then runs renderFloor, drawPendingRows
 * and flushFrame. All state is static, so TrackLoader writes mapData, mapWidth, mapHeight and
 * defaultTile directly, and every instance shares one buffer.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class FloorRenderer {

    /**
     * Colors indexed by texel byte; loadBitmap fills them and every instance shares them.
     */
    private static short[] palette = new short[256];

    static int cameraDistance;
    static int viewX = 0;
    static int viewZ = 0;
    /**
     * 46 rows of 128 pixels; flushFrame and drawPendingRows show buffer row r at screen y 50 + r.
     */
    static short[] frameBuffer;
    static byte[][] textures;
    /**
     * One byte per map cell: the low 6 bits are a tile index, and TrackLoader ORs status flags
     * into the top two bits.
     */
    static byte[] mapData;
    static int mapWidth;
    static int mapHeight;
    static byte defaultTile;
    /**
     * First buffer row holding floor pixels for the current frame; flushFrame blits from this row
     * down.
     */
    static int drawnRows;
    static int horizonRows;
    static int camX;
    static int camY;
    static int viewAngle;
    static long viewScale;
    static long scale;
    static short fillColor;
    String[] trackNames = { "dock", "beach", "city", "showdown" };
    /**
     * Maps a track index 0-9 to an entry in trackNames, so tracks 0-2 share the first texture set.
     */
    static final int[] trackGroupIndex = { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3 };
    
    // each screen row samples the tile map along the line between the two view-edge rays
    public void renderFloor(Graphics graphics, int x, int y, int angle) {
        // Starts at slot 0 so the first sample has a texture before any tile lookup.
        byte[] texture = textures[0];
        int texSize = 128;
        // A row has 128 pixels but only 64 map samples, each written to two adjacent pixels, so
        // the per-sample step divides the row span by half.
        int half = texSize / 2;

        int lastCell = -1;
        int lastTile = -1;

        // The floor starts 6 rows below horizonRows and covers rows horizonRows..39, so the last
        // row ends at (6 + 39 + 1) * 128 = 5888, exactly the buffer length, for any horizonRows.
        int outPos = (6 + horizonRows) * 128;
        drawnRows = 6 + horizonRows;

        // Edge rays sit 64 steps either side of the view angle on the 512-step circle masked with
        // 0x1ff, scaled by scale and divided by 1024.
        int leftX = (int)(scale * GameCanvas.sin(angle - 64 & 0x1ff) / 1024L);
        int rightX = (int)(scale * GameCanvas.sin(angle + 64 & 0x1ff) / 1024L);
        int leftY = (int)(scale * GameCanvas.cos(angle - 64 & 0x1ff) / 1024L);
        int rightY = (int)(scale * GameCanvas.cos(angle + 64 & 0x1ff) / 1024L);

        // Places the camera cameraDistance behind (x, y) along angle.
        camX = x - cameraDistance * GameCanvas.sin(angle) / 1024;
        camY = y - cameraDistance * GameCanvas.cos(angle) / 1024;

        // Dividing by row gives perspective: rows near the horizon reach far and wide, and larger
        // row numbers land close to the camera. Row never drops below horizonRows, which
        // initTextures sets to 6.
        for (int row = horizonRows; row < 40; row++) {
            int startX = camX + leftX / row;
            int stepX = (camX + rightX / row - startX) / half;
            int sx = startX;
            int startY = camY + leftY / row;
            int stepY = (camY + rightY / row - startY) / half;
            int sy = startY;
            for (int col = 0; col < texSize; col += 2) {
                // Bits 15-22 of each coordinate give a map row and column from 0 to 255, so one
                // cell spans 32768 units. For example, sx = 0x18000 and sy = 0x10000 give cell 2 *
                // mapWidth + 3.
                int cell = ((sy & 0x7f8000) >> 15) * mapWidth + ((sx & 0x7fffff) >> 15);
                // Neighbouring samples usually share a cell, so the map and texture lookups rerun
                // only when the cell changes.
                if (cell != lastCell) {
                    int tile;
                    if (cell < mapWidth * mapHeight && cell >= 0) {
                        // The mask drops the status bits that TrackLoader ORs into bits 6 and 7.
                        tile = mapData[cell] & 0x3f;
                    } else {
                        tile = defaultTile;
                    }
                    if (tile != lastTile) {
                        texture = textures[tile];
                        lastTile = tile;
                    }
                    lastCell = cell;
                }
                // Bits 12-14 pick one of 8x8 texels. For example, sx = 0x5000 gives column 5, and
                // sy = 0x3000 gives 0x3000 >> 9 = 24 (row 3), so the index is 29.
                short color = palette[texture[((sy & 0x7000) >> 9) + ((sx & 0x7fff) >> 12)]];
                frameBuffer[outPos++] = color;
                frameBuffer[outPos++] = color;
                sx += stepX;
                sy += stepY;
            }
        }
    }

    /**
     * The native pixel format is passed on, and packColor444 fills palette entries only for format
     * 444.
     */
    public void loadTextures(Graphics graphics, int index) {
        int nativePixelFormat = DirectUtils.getDirectGraphics(graphics).getNativePixelFormat();
        loadBitmap(trackNames[trackGroupIndex[index]] + ".bbg", nativePixelFormat, 8, 8, 8, 8);
    }
    
    /**
     * Allocates the 50 texture slots only once, so later loads reuse them. It also sets
     * horizonRows, which renderFloor divides by.
     */
    public void initTextures() {
        if (textures == null) {
            textures = new byte[50][];
        }
        horizonRows = 6;
    }


    /**
     * Allocates the 46x128 buffer on first use and remembers color for drawPendingRows.
     */
    public static void clearBuffer(short color) {
        if (frameBuffer == null) {
            frameBuffer = new short[5888];
        }
        fillColor = color;
        for (int i = 0; i < 5888; i++) {
            frameBuffer[i] = color;
        }
    }

    /**
     * Acts only when drawnRows sits above the floor's first row (6 + horizonRows). Those buffer
     * rows get fillColor, and the matching screen strip at y 50 + drawnRows is painted RGB
     * 0,168,255.
     */
    void drawPendingRows(Graphics graphics) {
        if (drawnRows < 6 + horizonRows) {
            for (int i = drawnRows * 128; i < (6 + horizonRows) * 128; i++) {
                frameBuffer[i] = fillColor;
            }
            graphics.setColor(0, 168, 255);
            graphics.fillRect(0, 50 + drawnRows, 128, 6 + horizonRows - drawnRows);
        }
    }

    /**
     * Blits buffer rows drawnRows through 45 to screen y 50 + drawnRows with a scanline of 128
     * shorts.
     */
    public void flushFrame(Graphics graphics) {
        int nativePixelFormat = DirectUtils.getDirectGraphics(graphics).getNativePixelFormat();
        DirectUtils.getDirectGraphics(graphics).drawPixels(frameBuffer, false, drawnRows * 128, 128, 0,
                50 + drawnRows, 128, 46 - drawnRows, 0, nativePixelFormat);
    }

    /**
     * Stream layout: one palette-count byte, then two bytes per entry (red, then green in the high
     * nibble and blue in the low), then pixel bytes. Every srcWidth*srcHeight bytes fill the next
     * texture slot, resampled by nearest neighbour to dstWidth x dstHeight. A trailing partial
     * block is dropped, and exceptions end each stage without rethrowing.
     */
    void loadBitmap(String path, int format, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        byte[] pixels = new byte[srcWidth * srcHeight];
        int lastRead = -1;
        int textureIndex = 0;
        int bufPos = 0;
        try {
            InputStream in = getClass().getResourceAsStream(path);
            try {
                int count = in.read();
                for (int i = 0; i < count; i++) {
                    int red = in.read();
                    int packed = in.read();
                    palette[i] = packColor444(format, red, packed & 0xf0, (packed & 0xf) << 4);
                }
            } catch (Exception exceptionE) {}
            do {
                try {
                    lastRead = in.read();
                    if (lastRead != -1) {
                        pixels[bufPos++] = (byte)(lastRead & 0xff);
                        if (bufPos != srcWidth * srcHeight) {
                            continue;
                        }
                        if (textures[textureIndex] == null) {
                            textures[textureIndex] = new byte[dstWidth * dstHeight];
                        }
                        for (int y = 0; y < dstHeight; y++) {
                            for (int x = 0; x < dstWidth; x++) {
                                // Nearest-neighbour source index; with equal sizes, as
                                // loadTextures passes, it copies pixel for pixel.
                                textures[textureIndex][y * dstWidth + x] = pixels[y * srcHeight / dstHeight
                                        * srcWidth + x * srcWidth / dstWidth];
                            }
                        }
                        textureIndex++;
                        bufPos = 0;
                    }
                } catch (Exception exception) {
                }
            } while (lastRead != -1);
            in.close();
        } catch (Exception exceptionA) {}
    }

    /**
     * Keeps the top nibble of each 8-bit channel as 0x0RGB, so r=0xA5, g=0x30, b=0xC0 gives
     * 0x0A3C. Any format other than 444 yields 0.
     */
    static short packColor444(int format, int r, int g, int b) {
        short color = 0;
        switch (format) {
        case 444:
            color = (short)((r >> 4 & 0xf) << 8 | (g >> 4 & 0xf) << 4 | (b >> 4 & 0xf));
            break;
        }
        return color;
    }

}
