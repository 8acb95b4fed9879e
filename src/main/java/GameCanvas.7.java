/*
 * Renders a scrolling tile map into an off-screen buffer and shows a screen-sized window of it.
 * The negated camera offset cameraX2/cameraY2 picks the top-left map tile. redraw keeps the buffer
 * (hudImage, painted through currentGraphics) holding the tiles from that origin onward. It either
 * repaints everything when fullRedraw is set, or, when the top-left tile changes, shifts the old
 * pixels one tile and paints only the newly exposed column and/or row. drawView then draws the
 * buffer shifted by the leftover sub-tile offset, so redraw has to run before drawView for the
 * picture to match the camera.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private String channelId;

    private int cursorFrame;
    private int selectedIndex = 20;

    private Image arrowImage;

    /**
     * Off-screen tile buffer: redraw sizes its clears and clips to this image and shifts its
     * pixels when scrolling, and drawView draws it to the given graphics.
     */
    private Image hudImage;

    /**
     * Scratch strip for redraw's scroll shifts: one row of the buffer is copied into it through
     * bufferGraphics, then drawn back one tile away.
     */
    private Image iconImage;

    /**
     * Graphics that redraw paints tiles through; its clears and clips are sized to hudImage, and
     * the shifted strips from iconImage are drawn back onto it.
     */
    private Graphics currentGraphics;

    /**
     * Graphics for the scratch strip; each use first blanks the whole of iconImage with fillRect,
     * so pixels from the previous strip never show through.
     */
    private Graphics bufferGraphics;

    /**
     * Screen size, shared by all instances: the clip for drawView and the clip restored after a
     * full redraw.
     */
    public static int screenWidth;

    public static int screenHeight;

    /**
     * Base tile layer indexed [column][row]. The absolute value of a cell is a 1-based index into
     * tileSheet, and 0 draws nothing, leaving the black fill.
     */
    private byte[][] baseTiles;

    /**
     * Second layer with the same indexing and encoding, drawn over the base tile of the same cell.
     */
    private byte[][] overlayTiles;

    /**
     * Tile atlas read in 16-pixel cells, left to right then top to bottom; its width divided by 16
     * gives the number of cells per sheet row.
     */
    private Image tileSheet;

    /**
     * Camera offset in pixels, stored negated: -37 puts the view 37 pixels into the map, giving
     * first column 37>>4 = 2, with 5 pixels left over for drawView.
     */
    private static int cameraX2;

    private static int cameraY2;

    /**
     * Map size in tiles; columns and rows outside 0..mapCols-1 and 0..mapRows-1 are skipped, so
     * areas beyond the map stay black.
     */
    private int mapCols;

    private int mapRows;

    /**
     * Cell size for clips, cleared cells and shift distances, while grid positions are always
     * computed with shifts of 4 (16 pixels); both must agree for cells to line up with what is
     * drawn.
     */
    private int tileWidth;

    private int tileHeight;

    /**
     * Tiles the view spans; redraw paints one more column and row than this, so a partly scrolled
     * edge tile is still covered.
     */
    private int viewColumns;

    private int viewRows;

    /**
     * Map tile at the buffer's top-left corner as of the last redraw; compared with the camera's
     * current tile to decide whether, and which way, to shift.
     */
    private int lastTileX;

    private int lastTileY;

    /**
     * When set, the next redraw repaints the whole buffer and clears the flag. The incremental
     * path only shifts by one tile and repaints exposed edges, so a larger camera jump or a map
     * change needs this.
     */
    private boolean fullRedraw;

    /**
     * Brings the buffer up to date with the camera's tile origin. Full mode clears and repaints
     * every visible cell. Otherwise nothing happens unless the top-left tile changed; each of the
     * eight direction cases then moves existing pixels one tile and paints the exposed edge cells
     * one by one, clearing each to black first. lastTileX/lastTileY are updated so the next call
     * compares against the buffer's new origin.
     */
    private void redraw() {
        if (this.fullRedraw) {
            this.currentGraphics.setColor(0);
            // Clear the whole buffer to black, so cells off the map, or with 0 in both layers,
            // stay black.
            this.currentGraphics.fillRect(0, 0, this.hudImage.getWidth(), this.hudImage.getHeight());
            // Arithmetic shift floors, so a positive camera value gives a negative first column:
            // cameraX2 = 5 gives -5>>4 = -1.
            int firstCol = -cameraX2 >> 4;
            int firstRow = -cameraY2 >> 4;
            // Exclusive bound, so viewColumns+1 columns and viewRows+1 rows are painted.
            int endCol = firstCol + this.viewColumns + 1;
            int endRow = firstRow + this.viewRows + 1;
            int sheetCols = this.tileSheet.getWidth() >> 4;
            for (int row = firstRow; row < endRow; row++) {
                int y = row - firstRow << 4;
                if (row >= 0 && row < this.mapRows) {
                    for (int col = firstCol; col < endCol; col++) {
                        if (col >= 0 && col < this.mapCols) {
                            int base = Math.abs(this.baseTiles[col][row]);
                            int x = col - firstCol << 4;
                            // Clip to this cell, so drawing the whole sheet shows only the chosen
                            // 16x16 cell.
                            this.currentGraphics.setClip(x, y, this.tileWidth, this.tileHeight);
                            if (base != 0) {
                                // Shift the sheet so the chosen cell lands on (x, y). With 8 cells
                                // per sheet row, tile 11 is cell 10, at sheet column 2 and row 1,
                                // so the sheet is drawn at (x-32, y-16).
                                this.currentGraphics.drawImage(this.tileSheet, x - ((base - 1) % sheetCols << 4), y - ((base - 1) / sheetCols << 4), 0);
                            }

                            // Drawn after the base, so the overlay's opaque pixels cover it.
                            int overlay = Math.abs(this.overlayTiles[col][row]);
                            if (overlay != 0) {
                                this.currentGraphics.drawImage(this.tileSheet, x - ((overlay - 1) % sheetCols << 4), y - ((overlay - 1) / sheetCols << 4), 0);
                            }
                        }
                    }
                }
            }

            // Record the origin the buffer now holds, and widen the clip back from the last
            // painted cell.
            this.lastTileX = firstCol;
            this.lastTileY = firstRow;
            this.currentGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.fullRedraw = false;
            return;
        }
        int firstCol = -cameraX2 >> 4;
        int firstRow = -cameraY2 >> 4;
        int visibleCols = this.viewColumns + 1;
        int visibleRows = this.viewRows + 1;
        // Nothing to do if the top-left tile is unchanged; movement within a tile is handled by
        // drawView's offset alone.
        if (this.lastTileX != firstCol || this.lastTileY != firstRow) {
            // Tile coordinates of the buffer's bottom row and right column, the edges exposed when
            // the origin moves right or down.
            int lastRow = firstRow + visibleRows - 1;
            int lastCol = firstCol + visibleCols - 1;
            int sheetCols = this.tileSheet.getWidth() >> 4;
            // Open the clip to the whole buffer, so the shift draws are not cut down to a cell
            // clip left from an earlier call.
            this.currentGraphics.setClip(0, 0, this.hudImage.getWidth(), this.hudImage.getHeight());
            if (this.lastTileX != firstCol && this.lastTileY != firstRow) {
                // Diagonal scroll: shift the buffer by one tile both ways, then fill the exposed column and row.
                this.currentGraphics.setColor(0);
                // Black is used both for clearing exposed cells and for blanking the scratch
                // strip.
                this.bufferGraphics.setColor(0);
                // Origin moved up and left: existing pixels move one tile right and one tile down.
                if (this.lastTileX > firstCol && this.lastTileY > firstRow) {
                    // Strips go bottom-first, so each row is copied out before the row above is
                    // drawn onto it. Rows 0..viewRows-1 land on rows 1..viewRows, and the old last
                    // row drops off.
                    for (int strip = this.viewRows - 1; strip >= 0; strip--) {
                        this.bufferGraphics.fillRect(0, 0, this.iconImage.getWidth(), this.iconImage.getHeight());
                        this.bufferGraphics.drawImage(this.hudImage, 0, -strip * this.tileHeight, 0);
                        this.currentGraphics.drawImage(this.iconImage, this.tileWidth, (strip + 1) * this.tileHeight, 0);
                    }

                    // Exposed left column, all visible rows, at x = 0.
                    if (firstCol >= 0 && firstCol < this.mapCols) {
                        for (int row = firstRow; row < firstRow + visibleRows; row++) {
                            if (row >= 0 && row < this.mapRows) {
                                int y = row - firstRow << 4;
                                this.currentGraphics.setClip(0, y, this.tileWidth, this.tileHeight);
                                this.currentGraphics.fillRect(0, y, this.tileWidth, this.tileHeight);
                                int base = Math.abs(this.baseTiles[firstCol][row]);
                                if (base != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, -((base - 1) % sheetCols << 4), y - ((base - 1) / sheetCols << 4), 0);
                                }

                                int overlay = Math.abs(this.overlayTiles[firstCol][row]);
                                if (overlay != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, -((overlay - 1) % sheetCols << 4), y - ((overlay - 1) / sheetCols << 4), 0);
                                }
                            }
                        }
                    }

                    // Exposed top row; the firstCol cell was painted by the column loop above, so
                    // this starts one column later.
                    if (firstRow >= 0 && firstRow < this.mapRows) {
                        for (int col = firstCol + 1; col < firstCol + visibleCols; col++) {
                            if (col >= 0 && col < this.mapCols) {
                                int x = col - firstCol << 4;
                                this.currentGraphics.setClip(x, 0, this.tileWidth, this.tileHeight);
                                this.currentGraphics.fillRect(x, 0, this.tileWidth, this.tileHeight);
                                int base = Math.abs(this.baseTiles[col][firstRow]);
                                if (base != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, x - ((base - 1) % sheetCols << 4), -((base - 1) / sheetCols << 4), 0);
                                }

                                int overlay = Math.abs(this.overlayTiles[col][firstRow]);
                                if (overlay != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, x - ((overlay - 1) % sheetCols << 4), -((overlay - 1) / sheetCols << 4), 0);
                                }
                            }
                        }
                    }
                } else if (this.lastTileX < firstCol && this.lastTileY > firstRow) {
                    // Origin moved up and right: pixels move one tile left and one tile down,
                    // again bottom-first.
                    for (int strip = this.viewRows - 1; strip >= 0; strip--) {
                        this.bufferGraphics.fillRect(0, 0, this.iconImage.getWidth(), this.iconImage.getHeight());
                        // Reading the buffer at -tileWidth drops its first column, so the strip
                        // drawn at x = 0 comes out shifted left.
                        this.bufferGraphics.drawImage(this.hudImage, -this.tileWidth, -strip * this.tileHeight, 0);
                        this.currentGraphics.drawImage(this.iconImage, 0, (strip + 1) * this.tileHeight, 0);
                    }

                    // Exposed right column, starting below the top row, which the next loop paints
                    // in full.
                    if (lastCol >= 0 && lastCol < this.mapCols) {
                        for (int row = firstRow + 1; row < firstRow + visibleRows; row++) {
                            if (row >= 0 && row < this.mapRows) {
                                int x = lastCol - firstCol << 4;
                                int y = row - firstRow << 4;
                                this.currentGraphics.setClip(x, y, this.tileWidth, this.tileHeight);
                                this.currentGraphics.fillRect(x, y, this.tileWidth, this.tileHeight);
                                int base = Math.abs(this.baseTiles[lastCol][row]);
                                if (base != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, x - ((base - 1) % sheetCols << 4), y - ((base - 1) / sheetCols << 4), 0);
                                }

                                int overlay = Math.abs(this.overlayTiles[lastCol][row]);
                                if (overlay != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, x - ((overlay - 1) % sheetCols << 4), y - ((overlay - 1) / sheetCols << 4), 0);
                                }
                            }
                        }
                    }

                    // Exposed top row across every visible column.
                    if (firstRow >= 0 && firstRow < this.mapRows) {
                        for (int col = firstCol; col < firstCol + visibleCols; col++) {
                            if (col >= 0 && col < this.mapCols) {
                                int x = col - firstCol << 4;
                                this.currentGraphics.setClip(x, 0, this.tileWidth, this.tileHeight);
                                this.currentGraphics.fillRect(x, 0, this.tileWidth, this.tileHeight);
                                int base = Math.abs(this.baseTiles[col][firstRow]);
                                if (base != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, x - ((base - 1) % sheetCols << 4), -((base - 1) / sheetCols << 4), 0);
                                }

                                int overlay = Math.abs(this.overlayTiles[col][firstRow]);
                                if (overlay != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, x - ((overlay - 1) % sheetCols << 4), -((overlay - 1) / sheetCols << 4), 0);
                                }
                            }
                        }
                    }
                } else if (this.lastTileX > firstCol && this.lastTileY < firstRow) {
                    // Origin moved down and left: the whole buffer is drawn onto itself one tile
                    // right and one tile up in a single call.
                    this.currentGraphics.drawImage(this.hudImage, this.tileWidth, -this.tileHeight, 0);
                    // Exposed left column, all visible rows.
                    if (firstCol >= 0 && firstCol < this.mapCols) {
                        for (int row = firstRow; row < firstRow + visibleRows; row++) {
                            if (row >= 0 && row < this.mapRows) {
                                int y = row - firstRow << 4;
                                this.currentGraphics.setClip(0, y, this.tileWidth, this.tileHeight);
                                this.currentGraphics.fillRect(0, y, this.tileWidth, this.tileHeight);
                                int base = Math.abs(this.baseTiles[firstCol][row]);
                                if (base != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, -((base - 1) % sheetCols << 4), y - ((base - 1) / sheetCols << 4), 0);
                                }

                                int overlay = Math.abs(this.overlayTiles[firstCol][row]);
                                if (overlay != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, -((overlay - 1) % sheetCols << 4), y - ((overlay - 1) / sheetCols << 4), 0);
                                }
                            }
                        }
                    }

                    // Exposed bottom row from the second column on, since the left-column loop
                    // already covered its first cell.
                    if (lastRow >= 0 && lastRow < this.mapRows) {
                        for (int col = firstCol + 1; col < firstCol + visibleCols; col++) {
                            if (col >= 0 && col < this.mapCols) {
                                int x = col - firstCol << 4;
                                int y = lastRow - firstRow << 4;
                                this.currentGraphics.setClip(x, y, this.tileWidth, this.tileHeight);
                                this.currentGraphics.fillRect(x, y, this.tileWidth, this.tileHeight);
                                int base = Math.abs(this.baseTiles[col][lastRow]);
                                if (base != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, x - ((base - 1) % sheetCols << 4), y - ((base - 1) / sheetCols << 4), 0);
                                }

                                int overlay = Math.abs(this.overlayTiles[col][lastRow]);
                                if (overlay != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, x - ((overlay - 1) % sheetCols << 4), y - ((overlay - 1) / sheetCols << 4), 0);
                                }
                            }
                        }
                    }
                } else if (this.lastTileX < firstCol && this.lastTileY < firstRow) {
                    // Origin moved down and right: the buffer is drawn onto itself one tile left
                    // and one tile up.
                    this.currentGraphics.drawImage(this.hudImage, -this.tileWidth, -this.tileHeight, 0);
                    // Exposed right column, all visible rows.
                    if (lastCol >= 0 && lastCol < this.mapCols) {
                        for (int row = firstRow; row < firstRow + visibleRows; row++) {
                            if (row >= 0 && row < this.mapRows) {
                                int x = lastCol - firstCol << 4;
                                int y = row - firstRow << 4;
                                this.currentGraphics.setClip(x, y, this.tileWidth, this.tileHeight);
                                this.currentGraphics.fillRect(x, y, this.tileWidth, this.tileHeight);
                                int base = Math.abs(this.baseTiles[lastCol][row]);
                                if (base != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, x - ((base - 1) % sheetCols << 4), y - ((base - 1) / sheetCols << 4), 0);
                                }

                                int overlay = Math.abs(this.overlayTiles[lastCol][row]);
                                if (overlay != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, x - ((overlay - 1) % sheetCols << 4), y - ((overlay - 1) / sheetCols << 4), 0);
                                }
                            }
                        }
                    }

                    if (lastRow >= 0 && lastRow < this.mapRows) {
                        // Stops before lastCol, whose bottom cell the right-column loop already
                        // painted.
                        for (int col = firstCol; col < lastCol; col++) {
                            if (col >= 0 && col < this.mapCols) {
                                int x = col - firstCol << 4;
                                int y = lastRow - firstRow << 4;
                                this.currentGraphics.setClip(x, y, this.tileWidth, this.tileHeight);
                                this.currentGraphics.fillRect(x, y, this.tileWidth, this.tileHeight);
                                int base = Math.abs(this.baseTiles[col][lastRow]);
                                if (base != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, x - ((base - 1) % sheetCols << 4), y - ((base - 1) / sheetCols << 4), 0);
                                }

                                int overlay = Math.abs(this.overlayTiles[col][lastRow]);
                                if (overlay != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, x - ((overlay - 1) % sheetCols << 4), y - ((overlay - 1) / sheetCols << 4), 0);
                                }
                            }
                        }
                    }
                }

                // Only X is recorded here; lastTileY is set after the if/else, a step shared with
                // the upward straight case.
                this.lastTileX = firstCol;
            } else {
                // Straight scroll: shift the buffer one tile and fill only the exposed column or row.
                if (this.lastTileX < firstCol) {
                    // Origin moved right: all viewRows+1 buffer rows are copied shifted left by
                    // one tile. Their vertical position is unchanged, so row order does not matter
                    // here.
                    for (int strip = this.viewRows; strip >= 0; strip--) {
                        int y = strip * this.tileWidth;
                        this.bufferGraphics.fillRect(0, 0, this.iconImage.getWidth(), this.iconImage.getHeight());
                        this.bufferGraphics.drawImage(this.hudImage, -this.tileWidth, -y, 0);
                        this.currentGraphics.drawImage(this.iconImage, 0, y, 0);
                    }

                    // Exposed right column, all visible rows.
                    if (lastCol >= 0 && lastCol < this.mapCols) {
                        for (int row = firstRow; row < firstRow + visibleRows; row++) {
                            if (row >= 0 && row < this.mapRows) {
                                int base = Math.abs(this.baseTiles[lastCol][row]);
                                int y = row - firstRow << 4;
                                this.currentGraphics.setClip(lastCol - firstCol << 4, y, this.tileWidth, this.tileHeight);
                                this.currentGraphics.fillRect(lastCol - firstCol << 4, y, this.tileWidth, this.tileHeight);
                                if (base != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, (lastCol - firstCol << 4) - ((base - 1) % sheetCols << 4), y - ((base - 1) / sheetCols << 4), 0);
                                }

                                int overlay = Math.abs(this.overlayTiles[lastCol][row]);
                                if (overlay != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, (lastCol - firstCol << 4) - ((overlay - 1) % sheetCols << 4), y - ((overlay - 1) / sheetCols << 4), 0);
                                }
                            }
                        }
                    }

                    // Y is unchanged in this branch, so returning before the lastTileY update
                    // leaves it matching the buffer.
                    this.lastTileX = firstCol;
                    return;
                }

                // Origin moved left: rows are copied unshifted and drawn back one tile to the
                // right, exposing the column at x = 0.
                if (this.lastTileX > firstCol) {
                    for (int strip = this.viewRows; strip >= 0; strip--) {
                        this.bufferGraphics.fillRect(0, 0, this.iconImage.getWidth(), this.iconImage.getHeight());
                        this.bufferGraphics.drawImage(this.hudImage, 0, -(strip << 4), 0);
                        this.currentGraphics.drawImage(this.iconImage, this.tileWidth, strip << 4, 0);
                    }

                    // Exposed left column, all visible rows.
                    if (firstCol >= 0 && firstCol < this.mapCols) {
                        for (int row = firstRow; row < firstRow + visibleRows; row++) {
                            if (row >= 0 && row < this.mapRows) {
                                int base = Math.abs(this.baseTiles[firstCol][row]);
                                int y = row - firstRow << 4;
                                this.currentGraphics.setClip(0, y, this.tileWidth, this.tileHeight);
                                this.currentGraphics.fillRect(0, y, this.tileWidth, this.tileHeight);
                                if (base != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, -((base - 1) % sheetCols << 4), y - ((base - 1) / sheetCols << 4), 0);
                                }

                                int overlay = Math.abs(this.overlayTiles[firstCol][row]);
                                if (overlay != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, -((overlay - 1) % sheetCols << 4), y - ((overlay - 1) / sheetCols << 4), 0);
                                }
                            }
                        }
                    }

                    this.lastTileX = firstCol;
                    return;
                }

                // Origin moved down: strips go top-first, each read from row strip and drawn at
                // row strip-1. Rows 1..viewRows move up one, and row 0 is discarded.
                if (this.lastTileY < firstRow) {
                    for (int strip = 1; strip <= this.viewRows; strip++) {
                        this.bufferGraphics.fillRect(0, 0, this.iconImage.getWidth(), this.iconImage.getHeight());
                        this.bufferGraphics.drawImage(this.hudImage, 0, -strip * this.tileHeight, 0);
                        this.currentGraphics.drawImage(this.iconImage, 0, (strip - 1) * this.tileHeight, 0);
                    }

                    // Exposed bottom row across every visible column.
                    if (lastRow >= 0 && lastRow < this.mapRows) {
                        for (int col = firstCol; col < firstCol + visibleCols; col++) {
                            if (col >= 0 && col < this.mapCols) {
                                int base = Math.abs(this.baseTiles[col][lastRow]);
                                int y = lastRow - firstRow << 4;
                                this.currentGraphics.setClip(col - firstCol << 4, y, this.tileWidth, this.tileHeight);
                                this.currentGraphics.fillRect(col - firstCol << 4, y, this.tileWidth, this.tileHeight);
                                if (base != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, (col - firstCol << 4) - ((base - 1) % sheetCols << 4), y - ((base - 1) / sheetCols << 4), 0);
                                }

                                int overlay = Math.abs(this.overlayTiles[col][lastRow]);
                                if (overlay != 0) {
                                    this.currentGraphics.drawImage(this.tileSheet, (col - firstCol << 4) - ((overlay - 1) % sheetCols << 4), y - ((overlay - 1) / sheetCols << 4), 0);
                                }
                            }
                        }
                    }

                    this.lastTileY = firstRow;
                    return;
                }

                // Here X is unchanged and Y differs without having increased, so only the upward
                // move remains; this guard returns in any other case.
                if (this.lastTileY <= firstRow) {
                    return;
                }

                // Origin moved up: bottom-first copies move each row down one tile.
                for (int strip = this.viewRows; strip >= 0; strip--) {
                    this.bufferGraphics.fillRect(0, 0, this.iconImage.getWidth(), this.iconImage.getHeight());
                    this.bufferGraphics.drawImage(this.hudImage, 0, -(strip << 4), 0);
                    // Precedence makes this (strip + 1) << 4, the top of the next row down.
                    this.currentGraphics.drawImage(this.iconImage, 0, strip + 1 << 4, 0);
                }

                // Exposed top row across every visible column.
                if (firstRow >= 0 && firstRow < this.mapRows) {
                    for (int col = firstCol; col < firstCol + visibleCols; col++) {
                        if (col >= 0 && col < this.mapCols) {
                            int base = Math.abs(this.baseTiles[col][firstRow]);
                            this.currentGraphics.setClip(col - firstCol << 4, 0, this.tileWidth, this.tileHeight);
                            this.currentGraphics.fillRect(col - firstCol << 4, 0, this.tileWidth, this.tileHeight);
                            if (base != 0) {
                                this.currentGraphics.drawImage(this.tileSheet, (col - firstCol << 4) - ((base - 1) % sheetCols << 4), -((base - 1) / sheetCols << 4), 0);
                            }

                            int overlay = Math.abs(this.overlayTiles[col][firstRow]);
                            if (overlay != 0) {
                                this.currentGraphics.drawImage(this.tileSheet, (col - firstCol << 4) - ((overlay - 1) % sheetCols << 4), -((overlay - 1) / sheetCols << 4), 0);
                            }
                        }
                    }
                }
            }

            // Reached by the diagonal cases and the upward case, all of which changed Y.
            this.lastTileY = firstRow;
        }
    }

    /**
     * Shows the buffer through a screen-sized clip, offset by how far the camera sits inside its
     * top-left tile, so movement smaller than a tile scrolls smoothly without redraw shifting
     * anything.
     */
    private void drawView(Graphics graphics) {
        // Sub-tile part of the camera offset
        int offsetX = cameraX2 + (-cameraX2 >> 4 << 4);
        // Each offset falls in -15..0. With cameraX2 = -37 the first column is 2, so offsetX = -37
        // + 32 = -5, and the buffer is drawn 5 pixels left; with cameraX2 = 5, offsetX = 5 - 16 =
        // -11.
        int offsetY = cameraY2 + (-cameraY2 >> 4 << 4);
        // Clip to the screen, so the part of the extra buffer column and row that overhangs the
        // view is cut off.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(this.hudImage, offsetX, offsetY, 0);
    }
}
