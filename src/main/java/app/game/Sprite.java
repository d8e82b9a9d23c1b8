/*
 * Sprite keeps one game object's animation frame, its position and motion in 22.10 fixed point,
 * and the boxes used for collision tests. A level record places the sprite through loadFromBytes.
 * After that, update moves it once per tick, and paint skips it when it is off screen and
 * otherwise hands drawing to its SpriteSet. Sprites share state through the static Level.slots,
 * Level.slotUsed and Level.activeActors arrays. release clears a sprite's slot, and for static
 * slots it also blocks the sprite from being loaded again. The collision boxes only get values in
 * setFrame, so a frame must be set before overlaps or collidesWith give useful results.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public class Sprite {
   public boolean active;
   protected int type;
   protected SpriteSet data;
   protected boolean looping;
   protected int frameCode;
   protected int cellIndex;
   protected int flipFlags;
   protected boolean animDone;
   protected int frameTick;
   protected short frameDuration;
   protected int boxLeft;
   protected int boxRight;
   protected int boxTop;
   protected int boxBottom;
   protected int hitLeft;
   protected int hitRight;
   protected int hitTop;
   protected int hitBottom;
   public int slot;
   public int posX;
   public int posY;
   public int deltaX;
   public int deltaY;
   public int velX;
   public int velY;
   public int accelX;
   public int accelY;
   public int maxVelX;
   public int maxVelY;
   public int rotation;
   public   int paletteIndex;
   protected int homeY;
   protected int flags;
   public boolean ready;
   protected int gravity;
   protected int maxHeightDiff;
   protected int comboCount;
   protected int hideTimer;
   // Each sprite gets its own range of stamp values; the stamp changes on every frame switch
   private static int idCounter = 0;
   /**
    * Starts at this sprite's block base (0, 1000000, 2000000, …) and is raised by one on each
    * accepted setFrame.
    */
   private int stamp;
   /**
    * Remembers only the most recent stamp seen by isFreshFor, whichever sprite it came from.
    */
   private int lastStamp;

   public Sprite(int type, SpriteSet data) {
      this.type = type;
      this.data = data;
      this.active = false;
      this.gravity = 8192;
      this.stamp = idCounter;
      // Leaves a block of one million stamp values per instance, so two sprites never share a
      // stamp unless one of them changes frame a million times.
      idCounter += 1000000;
   }

   public boolean loadFromBytes(byte[] record) {
      // A static slot that release has already marked as used is not loaded again, so a destroyed
      // object does not come back when the level data is read again.
      if (this.slot < Level.firstDynamicSlot && Level.slotUsed[this.slot]) {
         return false;
      } else {
         // Record layout as read here: byte 5 is the frame, bytes 1–2 are X, bytes 3–4 are Y and
         // byte 6 is the palette; setFrame runs first so the boxes match the new frame.
         this.setFrame(record[5]);
         int pixelX = GameMIDlet.bytesToInt(record, 1, 2);
         int pixelY = GameMIDlet.bytesToInt(record, 3, 2);
         // positions are kept in 22.10 fixed point
         this.posX = pixelX << 10;
         this.posY = pixelY << 10;
         // homeY is the resting height that settleOnBase returns to and that clampTop and
         // clampBottom measure from.
         this.homeY = this.posY;
         this.paletteIndex = record[6];
         this.rotation = 0;
         this.deltaY = 0;
         this.deltaX = 0;
         this.velY = 0;
         this.velX = 0;
         this.accelX = 0;
         this.accelY = 0;
         // In 22.10 these caps are 15.5 and 20 pixels per tick (15872/1024 and 20480/1024).
         this.maxVelX = 15872;
         this.maxVelY = 20480;
         this.hideTimer = 0;
         this.ready = true;
         this.looping = true;
         return true;
      }
   }

   public final void release() {
      this.active = false;
      // clearOwner must run before this sprite's slot is cleared, because it frees companion or
      // effect slots through the casted object.
      this.clearOwner();
      Level.slots[this.slot] = null;
      if (this.slot < Level.firstDynamicSlot) {
         Level.slotUsed[this.slot] = true;
      }

   }

   protected final void clearOwner() {
      // Type 0 is a PlayerShip, whose companion slot is freed with it. Bosses and fighters
      // free their effect sprite the same way.
      if (this.type == 0) {
         PlayerShip ship;
         if ((ship = (PlayerShip)this).companion != null) {
            ship.companion.active = false;
            Level.slots[ship.companion.slot] = null;
            ship.companion = null;
         }
      } else {
         Enemy2 enemy;
         if ((Enemy2.isBoss(this.type) || Enemy2.isFighter(this.type)) && (enemy = (Enemy2)this).effect != null) {
            enemy.effect.active = false;
            Level.slots[enemy.effect.slot] = null;
            enemy.effect = null;
         }
      }

   }

   public final void setFrame(int frame) {
      this.frameCode = frame;
      int cell;
      // low 24 bits select the cell, the top bits carry the flip flags
      if ((cell = frame & 0xffffff) >= 0 && cell <= this.data.cellCount) {
         // A horizontal flip mirrors the box about the origin, so each edge is negated and left
         // and right trade places: a box of -4..10 becomes -10..4.
         if ((this.frameCode & Integer.MIN_VALUE) == 0) {
            this.boxLeft = this.data.cellBoxLeft[cell];
            this.boxRight = this.data.cellBoxRight[cell];
            this.hitLeft = this.data.cellHitLeft[cell];
            this.hitRight = this.data.cellHitRight[cell];
         } else {
            this.boxLeft = -this.data.cellBoxRight[cell];
            this.boxRight = -this.data.cellBoxLeft[cell];
            this.hitLeft = -this.data.cellHitRight[cell];
            this.hitRight = -this.data.cellHitLeft[cell];
         }

         if ((this.frameCode & TileSheet.FLIP_Y) == 0) {
            this.boxTop = this.data.cellBoxTop[cell];
            this.boxBottom = this.data.cellBoxBottom[cell];
            this.hitTop = this.data.cellHitTop[cell];
            this.hitBottom = this.data.cellHitBottom[cell];
         } else {
            this.boxTop = -this.data.cellBoxBottom[cell];
            this.boxBottom = -this.data.cellBoxTop[cell];
            this.hitTop = -this.data.cellHitBottom[cell];
            this.hitBottom = -this.data.cellHitTop[cell];
         }

         // The frame's tick length is the cell's part count; frameTick restarts from zero on every
         // frame change.
         this.frameDuration = this.data.getCellPartCount(cell);
         this.frameTick = 0;
         this.animDone = false;
         this.cellIndex = cell;
         // Keeps only the top byte of the frame code (0xFF000000), which holds the flip bits.
         this.flipFlags = this.frameCode & -16777216;
         // The new stamp lets isFreshFor on another sprite count this frame once.
         ++this.stamp;
      }
   }

   public final void advanceFrame() {
      ++this.frameTick;
      // A looping frame wraps to tick 0. A non-looping one stays on its last tick, duration-1.
      // animDone becomes true at the end either way and is only cleared by setFrame.
      if (this.frameTick >= this.frameDuration) {
         if (this.looping) {
            this.frameTick = 0;
         } else {
            --this.frameTick;
         }

         this.animDone = true;
      }

   }

   public final boolean isAnimDone() {
      return this.animDone;
   }

   public void update() {
      this.advanceFrame();
      // This tick moves the sprite by the velocity from before acceleration is added, so new
      // acceleration first shows in the position on the next tick.
      this.deltaX = this.velX;
      this.deltaY = this.velY;
      this.velX += this.accelX;
      // A velocity cap only applies in the direction of the current acceleration; with zero
      // acceleration a velocity above the cap is left as it is.
      if (this.accelX > 0 && this.velX > this.maxVelX) {
         this.velX = this.maxVelX;
      }

      if (this.accelX < 0 && this.velX < -this.maxVelX) {
         this.velX = -this.maxVelX;
      }

      this.velY += this.accelY;
      if (this.accelY > 0 && this.velY > this.maxVelY) {
         this.velY = this.maxVelY;
      }

      if (this.accelY < 0 && this.velY < -this.maxVelY) {
         this.velY = -this.maxVelY;
      }

      this.posX += this.deltaX;
      this.posY += this.deltaY;
   }

   public void onTick() {
   }

   public final void paint(Graphics g, int cameraX, int cameraY) {
      // while hideTimer counts down the sprite blinks
      if (this.hideTimer == 0 || --this.hideTimer > 0 && (this.hideTimer & 1) != 0) {
         int screenX = (this.posX >> 10) - cameraX;
         int screenY = (this.posY >> 10) - cameraY;
         int flipX = this.frameCode & Integer.MIN_VALUE;
         int flipY = this.frameCode & TileSheet.FLIP_Y;
         int minX;
         int maxX;
         // The cull test uses the bounds of the whole SpriteSet, not of the current cell, and
         // mirrors them when the frame is flipped.
         if (flipX != 0) {
            minX = -this.data.boundMaxX;
            maxX = -this.data.boundMinX;
         } else {
            minX = this.data.boundMinX;
            maxX = this.data.boundMaxX;
         }

         if (screenX + maxX < 0 || screenX + minX > MainCanvas.screenWidth) {
            return;
         }

         int minY;
         int maxY;
         if (flipY != 0) {
            minY = -this.data.boundMaxY;
            maxY = -this.data.boundMinY;
         } else {
            minY = this.data.boundMinY;
            maxY = this.data.boundMaxY;
         }

         if (screenY + maxY >= 0 && screenY + minY <= MainCanvas.screenHeight) {
            this.data.draw(g, screenX, screenY, this.frameCode, this.frameTick, this.paletteIndex, this.rotation);
            return;
         }

      }
   }

   public final boolean overlaps(int left, int top, int right, int bottom) {
      // Edges are inclusive and in whole pixels, so boxes that only touch along an edge still
      // count as overlapping.
      int myLeft = (this.posX >> 10) + this.boxLeft;
      int myRight = (this.posX >> 10) + this.boxRight;
      int myTop = (this.posY >> 10) + this.boxTop;
      int myBottom = (this.posY >> 10) + this.boxBottom;
      return myRight >= left && myLeft <= right && myBottom >= top && myTop <= bottom;
   }

   public final boolean collidesWith(Sprite other) {
      // A zero-width or zero-height hit box on this sprite, or a zero-size box on the other, means
      // no collision. This sprite's hit box is tested against the other sprite's box.
      if (this.hitLeft != this.hitRight && this.hitTop != this.hitBottom && other.boxLeft != other.boxRight && other.boxTop != other.boxBottom) {
         int left = (this.posX >> 10) + this.hitLeft;
         int right = (this.posX >> 10) + this.hitRight;
         int top = (this.posY >> 10) + this.hitTop;
         int bottom = (this.posY >> 10) + this.hitBottom;
         // Subtraction binds tighter than the shift, so the difference between the two homeY
         // values is turned into pixels and must be no more than this sprite's maxHeightDiff.
         int heightDiff = Math.abs(this.homeY - other.homeY >> 10);
         return other.overlaps(left, top, right, bottom) && heightDiff <= this.maxHeightDiff;
      } else {
         return false;
      }
   }

   protected boolean canHit(Sprite other) {
      return false;
   }

   protected final boolean hasFlag(int mask) {
      if ((this.flags & mask) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public int getDamage() {
      return 0;
   }

   protected final void checkHits() {
      for(int i = 0; i < Level.activeActors.length; ++i) {
         Sprite other;
         // A contact needs a collision from this side and agreement from other.canHit; only a type
         // 0 sprite then reports it, passing the other sprite's comboCount.
         if ((other = Level.activeActors[i]) != null && other != this && other.active && this.collidesWith(other) && other.canHit(this) && this.type == 0) {
            ((PlayerShip)this).onHitLanded(other.comboCount);
         }
      }

   }

   protected final boolean isFreshFor(Sprite other) {
      // Returns true once for each frame change of the other sprite. Because only one stamp is
      // remembered, switching between two other sprites makes each of them fresh again.
      if (other.stamp != this.lastStamp) {
         this.lastStamp = other.stamp;
         return true;
      } else {
         return false;
      }
   }

   protected final boolean isLeftOf(Sprite other) {
      // True when this sprite is unflipped and strictly left of the other. It is also true when it
      // is flipped, strictly right of the other, and the other has different flip flags.
      if ((this.flipFlags != 0 || this.posX >= other.posX) && (this.flipFlags == 0 || this.posX <= other.posX || this.flipFlags == other.flipFlags)) {
         return false;
      } else {
         return true;
      }
   }

   protected final boolean inView() {
      int left = MainCanvas.cameraX;
      int right = MainCanvas.cameraX + MainCanvas.viewWidth;
      // The camera position is in fixed point, so it is shifted into pixels to match the pixel box
      // used by overlaps.
      return this.overlaps(left >> 10, MainCanvas.cameraY >> 10, right >> 10, MainCanvas.cameraY + MainCanvas.viewHeight >> 10);
   }

   public final boolean settleOnBase() {
      // This acts only on a sprite that is falling or at rest and is not yet ready, that is, one
      // still returning to homeY.
      if (this.deltaY < 0 || this.ready) {
         return false;
      } else if (Math.abs(this.posY - this.homeY) > Math.abs(this.deltaY) && this.posY < this.homeY) {
         this.accelY = this.gravity;
         return false;
      } else {
         this.deltaY = this.accelY = this.velY = 0;
         this.posY = this.homeY;
         this.ready = true;
         return true;
      }
   }

   public final boolean clampTop(TileMap map) {
      if (this.deltaY >= 0 || !this.ready) {
         return false;
      } else {
         // The limit is tested from homeY, not posY. With minY 10, homeY 11264 and deltaY -2048,
         // the target pixel is 9, so deltaY is cut to 10240-11264 = -1024.
         if ((this.homeY + this.deltaY >> 10) < map.minY) {
            this.deltaY = (map.minY << 10) - this.homeY;
            this.velY = 0;
            return true;
         } else {
            return false;
         }
      }
   }

   public final boolean clampBottom(TileMap map) {
      if (this.deltaY <= 0 || !this.ready) {
         return false;
      } else {
         // The same as clampTop but for downward moves: deltaY is cut so that homeY+deltaY lands
         // exactly on map.maxY in fixed point.
         if ((this.homeY + this.deltaY >> 10) > map.maxY) {
            this.deltaY = (map.maxY << 10) - this.homeY;
            this.velY = 0;
            return true;
         } else {
            return false;
         }
      }
   }

      public final void setPalette(int i)
      {
         int paletteCount = data.sheet.paletteCount;
         // -1 picks a random palette
         if(i == -1)
         {
            // With one palette or none, -1 leaves the current palette unchanged; values of
            // paletteCount or more are ignored.
            if(paletteCount > 1)
            {
               paletteIndex = GameMIDlet.randomInt(paletteCount);
            }
         } else
         if(i < paletteCount)
            paletteIndex = i;
      }


}
