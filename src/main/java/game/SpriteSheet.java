/*
 * Holds one image divided into a grid of equal frames. loadFrames or loadImage fill the image and
 * the frame size, and drawFrame then clips to one cell and shifts the whole image so that only
 * that cell shows.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSheet {
    byte frameCols = 1;
    byte frameRows = 1;
    short frameWidth;
    short frameHeight;
    public Image image = null;

    public final void release() {
        this.image = null;
    }

    /**
     * Drops the old image before loading. When creation fails, it returns false and leaves the
     * image null.
     */
    public final boolean loadFrames(String path, int cols, int rows) {
        if (this.image != null) {
            this.image = null;
            System.gc();
        }

        try {
            this.image = Image.createImage(path);
        } catch (Exception e) {
            return false;
        }

        this.setFrameGrid((byte)cols, (byte)rows);
        return true;
    }

    public final boolean loadImage(String path) {
        if (this.image != null) {
            this.image = null;
            System.gc();
        }

        try {
            // Resource data from saveManager takes precedence over the bundled image path. Only an
            // IOException is caught.
            byte[] data = GameManager.saveManager.readResource(path);
            if (data != null && data.length > 0) {
                this.image = Image.createImage(GameManager.saveManager.openResource(path));
            } else {
                this.image = Image.createImage(path);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // Images wider than 255 px are cut into 32 px columns, so a 320 px strip gives 10 frames.
        // Narrower images form a single frame.
        if (this.image.getWidth() > 255) {
            this.frameWidth = 32;
        } else {
            this.frameWidth = (short)this.image.getWidth();
        }

        this.frameCols = (byte)(this.image.getWidth() / this.frameWidth);
        this.frameHeight = (short)this.image.getHeight();
        return true;
    }

    /**
     * Does nothing without an image. Integer division drops leftover pixels; for example, a 120 px
     * image with 12 columns gives 10 px frames.
     */
    public final void setFrameGrid(byte cols, byte rows) {
        if (this.image != null) {
            this.frameCols = cols;
            this.frameRows = rows;
            this.frameWidth = (short)(this.image.getWidth() / this.frameCols);
            this.frameHeight = (short)(this.image.getHeight() / this.frameRows);
        }
    }

    public final boolean drawFrame(Graphics g, int x, int y, int col, int row, boolean anchorBottom) {
        // anchor at bottom centre instead of top-left
        if (anchorBottom) {
            x -= this.frameWidth / 2;
            y -= this.frameHeight;
        }

        // The clip replaces any earlier clip on g and is left in place after drawing.
        g.setClip(x, y, this.frameWidth, this.frameHeight);
        // Shifts the image left by col frame widths so that the chosen cell lands at x. For
        // example, col 3 with 20 px frames draws the image at x minus 60.
        int drawX = -1 * (col * this.frameWidth) + x;
        int drawY = -1 * (row * this.frameHeight) + y;
        g.drawImage(this.image, drawX, drawY, 0);
        return true;
    }

    public final boolean drawImage(Graphics g, int x, int y) {
        g.drawImage(this.image, x, y, 0);
        return true;
    }
}
