/*
 * Loads a palette-indexed image resource into a packed 16-bit pixel array, then draws it scaled by
 * depth into FloorRenderer's frame buffer, whose rows are 128 entries apart. loadSprite must run
 * first to fill pixels, and setClip sets the window that drawColumns clips against. Drawing skips
 * pixels equal to the transparent color and lowers FloorRenderer.drawnRows to the topmost row the
 * sprite reaches.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class PerspectiveSprite {
    int spriteWidth;
    int spriteHeight;
    int clipMinY;
    int clipMaxY;
    int clipMinX;
    int clipMaxX;
    short[] pixels;
    short transparentColor;

    /**
     * Reads a color count, two bytes per color, two little-endian 16-bit sizes, then one palette
     * index per byte until end of stream; it then copies the width by height window at (x, y),
     * mirrored horizontally when flip is nonzero. Any exception is swallowed, leaving pixels as
     * far as they were filled.
     */
    public void loadSprite(Graphics gg, String s, int x, int y, int width, int height, int unused, int flip) {
        short lut[] = new short[128];
        int red_idx = 0, green_idx = 0,
        blue_idx = 0, idx = 0;
        transparentColor = 0;
        spriteWidth = width;
        spriteHeight = height;
        int pix = DirectUtils.getDirectGraphics(gg).getNativePixelFormat();
        pixels = new short[width * height];
        try {
            InputStream is = getClass().getResourceAsStream(s);
            int colors = is.read();
            for (int i = 0; i < colors; i++) {
                red_idx = is.read();
                green_idx = is.read();
                // The second byte's low nibble moves to the high nibble as blue; its high nibble
                // stays as green.
                blue_idx = ((green_idx & 0x0f) << 4);
                green_idx &= 0xf0;
                lut[i] = FloorRenderer.packColor444(pix, red_idx, green_idx, blue_idx);
            }
            int lo = is.read();
            int hi = is.read();
            // Little-endian: for example, bytes 0x40 then 0x01 give 64 + 256 = 320.
            int iLine = lo + 256 * hi;
            lo = is.read();
            hi = is.read();
            int iColumn = lo + 256 * hi;

            short ii_buffer[] = new short[iColumn * iLine];
            int r;
            idx = 0;
            do {
                r = is.read();
                if (r != -1) {
                    ii_buffer[idx++] = lut[r];
                }
            } while (r != -1);
            is.close();
            // Packed in the same native format as the palette, so pixels are compared in packed
            // form at draw time.
            transparentColor = FloorRenderer.packColor444(pix, 224, 0, 224);
            if (flip == 0) {
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    pixels[i * width + j] = ii_buffer[(i + y) * iColumn + (j + x)];
                }
            }
            } else {
                for (int i = 0; i < height; i++) {
                    for (int j = 0; j < width; j++) {
                // Mirrored read: with iColumn 64 and x 0, screen column j = 0 takes source column
                // 63.
                pixels[i * width + j] = ii_buffer[(i + y) * iColumn + (iColumn - 1 - (j + x))];
            }
            }
            }
        } catch (Exception e) {}
    }


    public void setClip(int minX, int minY, int maxX, int maxY) {
        clipMinY = minY;
        clipMaxY = maxY;
        // The bottom clip edge never goes past row 96.
        if (clipMaxY > 96) {
            clipMaxY = 96;
        }
        clipMinX = minX;
        clipMaxX = maxX;
    }


    /**
     * Scales the sprite by depth z and copies its non-transparent pixels into the frame buffer.
     */
    public void drawColumns(int screenX, int buttOnGround, int lean, int z) {
        int baseY = lean + buttOnGround;

        // Scale is 95 / -(z / 10), so z must be at most -10 or this divides by zero; for example,
        // spriteWidth 32 at z = -380 gives 95 * 32 / 38 = 80 pixels.
        int widthToDraw = 95 * spriteWidth / -(z / 10);
        int heightToDraw = 95 * spriteHeight / -(z / 10);

        if (widthToDraw < 1 || heightToDraw < 1) {
            return;
        }

        // Source step per screen pixel in 10-bit fixed point: 32 * 1024 / 80 = 409.
        int xMov = (spriteWidth * 1024) / widthToDraw;
        int yMov = (spriteHeight * 1024) / heightToDraw;


        // Nothing is drawn when the sprite lies wholly left or right of the clip window.
        if (screenX + (widthToDraw >> 1) < clipMinX || screenX - (widthToDraw >> 1) > clipMaxX) {
            return;
        }

        int hi = heightToDraw;
        int i = 0;
        // Rows below clipMaxY are dropped; i skips rows above clipMinY.
        if (baseY > clipMaxY) {
            hi = heightToDraw - (baseY - clipMaxY);
        }

        if (baseY - heightToDraw < clipMinY) {
            i = clipMinY - (baseY - heightToDraw);
        }

        // Records the highest screen row this sprite covers.
        if (baseY - heightToDraw + i < FloorRenderer.drawnRows) {
            FloorRenderer.drawnRows = baseY - heightToDraw + i;
        }

        int y = yMov * i;
        int lo = 0;
        int lox = widthToDraw;

        if (screenX - (widthToDraw >> 1) < clipMinX) {
            lo = clipMinX - (screenX - (widthToDraw >> 1));
        }

        if (screenX + (widthToDraw >> 1) >= clipMaxX - 1) {
            lox = widthToDraw - (screenX + (widthToDraw >> 1) - (clipMaxX - 1));
        }

        // Frame buffer index of the first drawn pixel, after skipping clipped rows above and lo
        // clipped columns on the left.
        int o = (baseY - heightToDraw + i) * 128 + screenX - (widthToDraw >> 1) + lo;

        int x = xMov * lo;

        for (; i < hi; i++) {
            int p2 = o;
            // The high bits of the fixed-point y select the source row.
            int ii = y >> 10;
            int x2 = x;
            ii = spriteWidth * ii;

            for (int j = lo; j < lox; j++) {
                short pi = pixels[ii + (x2 >> 10)];
                if (pi != transparentColor) {
                    FloorRenderer.frameBuffer[p2] = pi;
                }
                o++;
                p2++;
                x2 += xMov;
            }
            // The inner loop already moved o by lox - lo, so this lands it one row down at the
            // same start column.
            o += 128 - (lox - lo);
            y += yMov;
        }
    }
}
