/*
 * TileSheet loads a sheet of 4-bit packed pixels, its cell rectangles and its colour palettes from
 * one indexed entry of /res/t.bin. To draw a cell, draw expands it row by row into the static
 * scratch buffer as 16-bit 4444 ARGB values. It then blits the buffer with Nokia DirectGraphics,
 * applying the flip bits from the cell id and the rotation given. All sheets share the scratch
 * buffer and each draw overwrites it, so a cell's width times height must fit in BUFFER_SIZE.
 */
package app.game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileSheet {
   /**
    * These flip bits sit in the top byte of a cell id; the low 24 bits pick the cell.
    */
   public static int FLIP_X = Integer.MIN_VALUE;
   public static int FLIP_Y = 1073741824;
   public  static int BUFFER_SIZE = 5456;

   private int height;
   private int rowBytes;

   private byte[] pixels;

   private short cellCount;
   private short[] cellX;
   private short[] cellRow;
   private short[] cellWidth;
   private short[] cellHeight;
   private byte[] cellPalette;

   private short[][] palettes;
   public int paletteCount;
   static short[] scratch = new short[BUFFER_SIZE];

   private TileSheet() {
   }

   public final void draw(Graphics g, int x, int y, int cellId, int paletteIndex, int rotation)
   {
      int flipFlags = cellId & 0xFF000000;
      int cell = cellId & 0xFFFFFF;
      int  transform = 0;
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      int i=0;

      if( (flipFlags & FLIP_X)!=0 )
      {
          transform |= DirectGraphics.FLIP_HORIZONTAL;
      }
      if( (flipFlags & FLIP_Y)!=0)
      {
          transform |= DirectGraphics.FLIP_VERTICAL;
      }
      transform |= rotation;

      // pixels are packed two per byte, high nibble first
      int palOffset = cellPalette[cell]<<4,px1 ;
      // An odd cellX means the first pixel is the low nibble of its byte. oddEnd tells whether one
      // high nibble is left over after whole bytes. For cellX 3 and width 4: pixel 3 comes from
      // byte 1, pixels 4–5 from byte 2, and pixel 6 from the high nibble of byte 3.
      boolean oddStart = cellX[cell]%2==1;
      boolean oddEnd = ((cellWidth[cell]-cellX[cell]%2)%2)==1;
      int colBytes = cellWidth[cell]/2;
      int startByte = cellX[cell]/2;
      // For cellX 3 and width 5 the cell ends on a whole byte, so colBytes rises from 2 to 3 to
      // cover pixels 4–7.
      if(oddStart && !oddEnd)
          colBytes++;
      for(int row=cellRow[cell]; row<cellRow[cell]+cellHeight[cell]; row++)
      {
          int col = 0;
          if(oddStart)
          {

              px1 = pixels[row*rowBytes + startByte];
              int palIdx = (px1) & 0x0f;
              scratch[i++] = palettes[paletteIndex][palOffset + palIdx];

              // Starting col at 1 skips the byte just used: later bytes are read at col+startByte.
              col = 1;
          }

          for(;col < colBytes; col++)
          {
              int px = pixels[row*rowBytes + col + startByte];
              scratch[i++] = palettes[paletteIndex][palOffset + ((px>>4) & 0x0f)] ;
              scratch[i++] = palettes[paletteIndex][palOffset +  ((px) & 0x0f)];
          }

          if(oddEnd)
          {
              px1 = pixels[row*rowBytes + col + startByte];

              int palIdx = (px1>>4) & 0x0f;
              scratch[i++] = palettes[paletteIndex][palOffset + palIdx] ;

          }
      }
      // When the cell is mirrored, the draw origin moves left by the cell width, and up by the
      // height for a vertical flip.
      if((flipFlags & FLIP_X)!=0)
          x-=cellWidth[cell];
      if((flipFlags & FLIP_Y)!=0)
          y-=cellHeight[cell];
      // The scan length equals the cell width because scratch holds the rows with no gaps; the
      // true flag keeps the alpha channel.
      dg.drawPixels(scratch, true, 0, cellWidth[cell],x,y, cellWidth[cell],cellHeight[cell],transform, DirectGraphics.TYPE_USHORT_4444_ARGB);

   }

   public static final TileSheet load(int sheetIndex) {
      TileSheet sheet = new TileSheet();
int i,j;
      DataInputStream stream = null;
      try {
         // The first byte of the entry is read and discarded.
         GameMIDlet.readByte(stream = GameMIDlet.openResourceAt("/res/t.bin", sheetIndex));

         sheet.cellCount = GameMIDlet.readShort(stream);
         sheet.cellX = new short[sheet.cellCount];
         sheet.cellRow = new short[sheet.cellCount];
         sheet.cellWidth = new short[sheet.cellCount];
         sheet.cellHeight = new short[sheet.cellCount];
         sheet.cellPalette = new byte[sheet.cellCount];

         for (i = 0; i < sheet.cellCount; ++i) {
            sheet.cellPalette[i] = GameMIDlet.readByte(stream);
            sheet.cellX[i] = GameMIDlet.readShort(stream);
            sheet.cellRow[i] = GameMIDlet.readShort(stream);
            // Widths and heights are stored as unsigned bytes, so negative values are moved back
            // into 0–255.
            sheet.cellWidth[i] = (short) (GameMIDlet.readByte(stream));
            if (sheet.cellWidth[i] < 0) {
               sheet.cellWidth[i] += 256;
            }

            sheet.cellHeight[i] = (short) (GameMIDlet.readByte(stream));
            if (sheet.cellHeight[i] < 0) {
               sheet.cellHeight[i] += 256;
            }
         }

         sheet.paletteCount = GameMIDlet.readByte(stream);
         byte blockCount = GameMIDlet.readByte(stream);
         // Each palette holds blockCount blocks of 16 colours, which matches the offset of
         // cellPalette times 16 used in draw.
         sheet.palettes = new short[sheet.paletteCount][blockCount << 4];

         for (i = 0; i < sheet.paletteCount; ++i) {
            for (j = 0; j < blockCount << 4; ++j) {
               sheet.palettes[i][j] = GameMIDlet.readShort(stream);
            }
         }

         // The stored width is in pixels and is halved to give bytes per row: a 256-pixel row
         // holds 128 bytes.
         sheet.rowBytes = GameMIDlet.readShort(stream);
         sheet.height = GameMIDlet.readShort(stream);
         sheet.rowBytes /= 2; //2 pixels

         sheet.pixels = new byte[sheet.rowBytes * sheet.height];
         stream.readFully(sheet.pixels);

         stream.close();
        
      } catch (Exception e) {
         // On any failure the stream is closed if it was opened, and the partly filled sheet is
         // still returned.
         try { stream.close(); } catch (Exception e2) {}
      }
      return sheet;
   }

}
