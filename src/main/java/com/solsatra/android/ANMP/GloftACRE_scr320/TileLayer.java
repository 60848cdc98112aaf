package com.solsatra.android.ANMP.GloftACRE_scr320;

/**
 * Tile layers of the level map: grids of tiles drawn from a tile-set sprite, seen through a
 * viewport of the screen's size.
 *
 * Layer data, two entries of the level pack (entries 4 and 2 for layer 0):
 * - cells (entry 4): LE u16 width, LE u16 height (in tiles), then width*height cells, row by row
 *   from the top left; each cell is the frame of the tile-set sprite drawn there, an unsigned
 *   little-endian number of indexBits/8 bytes (indexBits is 16 in every call: LE u16).
 * - flags (entry 2): width*height bytes in the same order; each is the flags value the tile-set
 *   sprite's drawFrame gets for that cell (its flip bits), 0 for a plain tile.
 * Cell (column c, row r) covers world pixels from (originX + c*tileWidth, originY + r*tileHeight).
 */
final class TileLayer {

    private static final int LAYERS = 2;

    private static int viewWidth;
    private static int viewHeight;
    private static int tileWidth;
    private static int tileHeight;

    private static final Font[] tileSets = new Font[LAYERS];
    private static final int[][] cells = new int[LAYERS][];
    private static final byte[][] cellFlags = new byte[LAYERS][];
    private static final int[] widths = new int[LAYERS];
    private static final int[] heights = new int[LAYERS];
    private static final int[] originX = new int[LAYERS];
    private static final int[] originY = new int[LAYERS];

    // World position of each layer's view, its top left corner.
    private static final int[] viewX = new int[LAYERS];
    private static final int[] viewY = new int[LAYERS];

    static void setViewport(int width, int height, int tileW, int tileH) {
        viewWidth = width;
        viewHeight = height;
        tileWidth = tileW;
        tileHeight = tileH;
    }

    /**
     * Loads a layer from its cells and flags data (format above), drawn with tileSet. The level
     * loader also passes null and false (extra, flag): neither changes anything.
     */
    static void loadLayer(int layer, byte[] cellData, byte[] flagData, byte[] extra, Font tileSet, boolean flag,
            int indexBits, int x, int y) {
        int width = (cellData[0] & 0xff) | (cellData[1] & 0xff) << 8;
        int height = (cellData[2] & 0xff) | (cellData[3] & 0xff) << 8;
        int size = indexBits >> 3;
        int[] grid = new int[width * height];
        int pos = 4;
        for (int i = 0; i < grid.length; i++) {
            int value = 0;
            for (int b = 0; b < size; b++) {
                value |= (cellData[pos++] & 0xff) << (b << 3);
            }
            grid[i] = value;
        }
        tileSets[layer] = tileSet;
        cells[layer] = grid;
        cellFlags[layer] = flagData;
        widths[layer] = width;
        heights[layer] = height;
        originX[layer] = x;
        originY[layer] = y;
        viewX[layer] = x;
        viewY[layer] = y;
    }

    // Places the view so that world point x, y is at its centre, kept inside the layer.
    static void centerOn(int layer, int x, int y) {
        viewX[layer] = clamp(x - (viewWidth >> 1), originX[layer], originX[layer] + widths[layer] * tileWidth - viewWidth);
        viewY[layer] = clamp(y - (viewHeight >> 1), originY[layer], originY[layer] + heights[layer] * tileHeight - viewHeight);
    }

    // Drops a layer's data and tile set.
    static void releaseType(int layer) {
        tileSets[layer] = null;
        cells[layer] = null;
        cellFlags[layer] = null;
        widths[layer] = 0;
        heights[layer] = 0;
    }

    // Draws the tiles of a layer that fall in the viewport, at the layer's view.
    static void draw(Graphics g, int layer) {
        int left = viewX[layer] - originX[layer];
        int top = viewY[layer] - originY[layer];
        int firstCol = Math.max(0, Math.floorDiv(left, tileWidth));
        int firstRow = Math.max(0, Math.floorDiv(top, tileHeight));
        int lastCol = Math.min(widths[layer] - 1, Math.floorDiv(left + viewWidth - 1, tileWidth));
        int lastRow = Math.min(heights[layer] - 1, Math.floorDiv(top + viewHeight - 1, tileHeight));
        Font tileSet = tileSets[layer];
        int[] grid = cells[layer];
        byte[] flags = cellFlags[layer];
        int width = widths[layer];
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                int cell = row * width + col;
                tileSet.drawFrame(g, grid[cell], col * tileWidth - left, row * tileHeight - top, flags[cell], 0, 0);
            }
        }
    }

    // Keeps value within min .. max; a layer smaller than the view stays at min.
    private static int clamp(int value, int min, int max) {
        if (value > max) {
            value = max;
        }
        return value < min ? min : value;
    }
}
