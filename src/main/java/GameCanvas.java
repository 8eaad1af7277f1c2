/*
 * Turns phone key codes into the MIDlet's shared key-state array, loads tile sheets and
 * palette-indexed character animations, and runs one level of a side-view platform game. loadLevel
 * reads a level's size, start, tiles and objects from levelMap into fields. tick then advances
 * input, ladders, jumping, gravity, spikes, pickups and the exit by one step from those fields,
 * and renderLevel draws the view, the explorer, the HUD and the curtain from the same state.
 * loadImages must run before any drawing, and loadLevel before tick or renderLevel. Two inventory
 * methods draw and move a selection over the filled slots.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
{
   public static Random random = new Random();
   public TombRaiderMIDlet m;
   /**
    * Indexed by keyIndex's result, 0 to 18; a true entry is a release that keeps its key down in
    * m.keyStates until flushKeys.
    */
   public boolean[] keyReleased;
   public Image[] tileImages;
   public Image hudPanelImage;
   public Image cornerTopLeftImage;
   public Image cornerTopRightImage;
   public Image cornerBottomLeftImage;
   public Image cornerBottomRightImage;
   public Image tabImage;
   /**
    * The 168 header bytes, 6 for each animation; renderLevel reads sprite width and height from
    * entries 4 and 5.
    */
   public byte[] stateFrames;
   public SpriteFrame[] spriteFrames;
   public char[] timerDigits;
   public Image viewBuffer;
   public int levelIndex;
   public boolean training;
   public boolean replaying;
   /**
    * Kept in 0..100 by its uses: a medipack sets 100, spikes take 25, and the HUD bar is health >>
    * 1 pixels wide, so 50 at most.
    */
   public int health;
   public int powerupType;
   /**
    * Counts ticks down; the tick it reaches zero, powerupType goes back to 0.
    */
   public int powerupTimer;
   /**
    * 32 item ids packed from slot 0, with -1 for empty; the medipack use and the selection screens
    * rely on no gaps before the first -1.
    */
   public byte[] inventory;
   /**
    * One bit for each item id: id v sets bit v & 7 of byte v >> 3, so id 2 sets 0x04 in byte 0 and
    * the two bytes cover ids 0 to 15.
    */
   public byte[] pickupFlags;
   public int levelTime;
   /**
    * 0 while playing; set to 1 when the exit is entered or health runs out, then raised each tick,
    * which freezes play and closes the curtain.
    */
   public int exitPhase;
   /**
    * Counts from 0 up to 10 after loadLevel and opens the curtain as it goes.
    */
   public int transitionTimer;
   public int requiredItem;
   public int selectedItem;
   public Label itemLabel;
   public Label messageBox;
   public Label message;
   /**
    * The whole resource block, not a copy; taken objects are marked by writing -1 into their type
    * byte here.
    */
   public byte[] levelMap;
   public int levelStart;
   public int levelWidth;
   public int levelHeight;
   public int objectStart;
   public int objectCount;
   /**
    * Top-left of the explorer's 12 by 22 box, in level pixels.
    */
   public int playerX;
   public int playerY;
   /**
    * Pixels moved each tick, positive downward.
    */
   public int velocityY;
   public boolean facingLeft;
   public boolean running;
   public boolean onGround;
   public boolean climbing;
   /**
    * Whether the previous tick touched the exit, so that standing on it does not count again.
    */
   public boolean onExit;
   public int hurtTimer;
   /**
    * Top-left of the visible area in level pixels, set by updateCamera.
    */
   public int cameraX;
   public int cameraY;

   public GameCanvas(TombRaiderMIDlet m)
   {
      this.m = m;
      setFullScreenMode(true);
      // Two bytes give the 16 pickup bits, and 19 release flags match the range keyIndex returns.
      pickupFlags = new byte[2];
      inventory = new byte[32];
      keyReleased = new boolean[19];
   }

   public final void paint(Graphics graphics)
   {
      m.paintScreen(graphics);
   }

   // keys 0..9, # and * first, then the game actions UP, DOWN, LEFT, RIGHT, FIRE, then the soft keys
   public final int keyIndex(int keyCode)
   {
      // The digit codes are contiguous, so subtracting KEY_NUM0 gives 0 to 9; the two soft-key
      // codes are tested before getGameAction so they never map to a game action.
      if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
         return keyCode - KEY_NUM0;
      if (keyCode == KEY_POUND)
         return 10;
      if (keyCode == KEY_STAR)
         return 11;
      if (keyCode == -7)
         return 17;
      if (keyCode == -6)
         return 18;
      switch (getGameAction(keyCode))
      {
         case UP:
            return 12;
         case DOWN:
            return 13;
         case LEFT:
            return 14;
         case RIGHT:
            return 15;
         case FIRE:
            return 16;
      }
      // Any other code; keyPressed and keyReleased ignore it.
      return -1;
   }

   public final void keyPressed(int keyCode)
   {
      int key = keyIndex(keyCode);
      if (key != -1)
      {
         m.keyStates[key] = true;
         // Clears a release still waiting for the flush, so a press, release and press between two
         // flushes leaves the key down.
         keyReleased[key] = false;
      }
   }

   public final void keyReleased(int keyCode)
   {
      int key = keyIndex(keyCode);
      // Only marks the release: the key stays set in m.keyStates so the next run of ticks still
      // sees a short tap.
      if (key != -1)
         keyReleased[key] = true;
   }

   // called after each run of ticks: a key tapped between two ticks has been seen by then
   public final void flushKeys()
   {
      for (int key = 0; key < 19; ++key)
         if (keyReleased[key])
         {
            m.keyStates[key] = false;
            keyReleased[key] = false;
         }
      repaint();
   }

   public static int randomBelow(int n)
   {
      // nextInt throws IllegalArgumentException when n is not positive.
      return random.nextInt(n);
   }

   // /r0 starts with 28 animations of 6 bytes (frame count, ticks a frame, data offset, width, height)
   // and a table of 10 images (offset, length): 4 tile sheets, the HUD panel, 4 panel corners, the tab
   public final void loadImages()
   {
      m.loadResource(1);
      m.loadResource(2);
      stateFrames = m.readBytes(0, 168);
      short[] table = m.readShorts(168, 40);
      tileImages = new Image[4];
      for (int i = 0; i < 4; ++i)
         tileImages[i] = m.loadImage(table[i * 2], table[i * 2 + 1]);
      hudPanelImage = m.loadImage(table[8], table[9]);
      cornerTopLeftImage = m.loadImage(table[10], table[11]);
      cornerTopRightImage = m.loadImage(table[12], table[13]);
      cornerBottomLeftImage = m.loadImage(table[14], table[15]);
      cornerBottomRightImage = m.loadImage(table[16], table[17]);
      tabImage = m.loadImage(table[18], table[19]);
      // each animation's data: palette size, RGB triples, a palette index a pixel, a mask bit a pixel
      spriteFrames = new SpriteFrame[28];
      for (int i = 0; i < 28; ++i)
      {
         // Big-endian unsigned offset from bytes 2 and 3 of the entry: bytes 0x01 and 0x20 give
         // 288.
         int offset = (stateFrames[i * 6 + 2] & 255) << 8 | stateFrames[i * 6 + 3] & 255;
         // Palette bytes, three for each colour.
         int colours = m.readBytes(offset, 1)[0] * 3;
         // Width times height times frame count: all frames lie back to back, so a 12 by 22 sprite
         // of 4 frames has 1056 palette indices and (1056 + 7) >> 3 = 132 mask bytes.
         int pixels = stateFrames[i * 6 + 4] * stateFrames[i * 6 + 5] * stateFrames[i * 6];
         // Data order in the resource: one count byte, the palette, the pixel indices, then the
         // mask bits.
         spriteFrames[i] = new SpriteFrame(0, 0, stateFrames[i * 6 + 4], stateFrames[i * 6 + 5],
                                           m.readBytes(offset + 1 + colours, pixels),
                                           m.readBytes(offset + 1 + colours + pixels, pixels + 7 >> 3),
                                           m.readBytes(offset + 1, colours));
         spriteFrames[i].frameCount = stateFrames[i * 6];
         spriteFrames[i].frameDelay = stateFrames[i * 6 + 1];
      }
   }

   public final void drawCharacterFrame(Graphics graphics, int sheet, int ticks, int x, int y, int w, int h)
   {
      // The sheet number holds the animation in its upper bits and mirroring in bit 0.
      SpriteFrame sprite = spriteFrames[sheet >> 1];
      // Frame chosen from the tick count: with frameDelay 2 and frameCount 4, ticks 13 gives 13 /
      // 2 % 4 = 2, so pixels start at 2 * w * h.
      int first = ticks / sprite.frameDelay % sprite.frameCount * w * h;
      // A new pixel array on every call; entries the mask leaves out stay 0, fully transparent
      // because drawRGB is called with alpha processing on.
      int[] rgb = new int[w * h];
      for (int i = 0; i < w * h; ++i)
      {
         // Row start is i - i % w and the column is mirrored when bit 0 is set: with w 12 and i 14
         // the row starts at 12 and column 2 becomes 9, so pixel first + 21.
         int pixel = first + i - i % w + ((sheet & 1) != 0 ? w - 1 - i % w : i % w);
         int colour = (sprite.pixelData[pixel] & 255) * 3;
         // Mask bits run from the high bit of each byte: pixel 10 is bit 128 >> 2 of byte 1.
         if ((sprite.maskData[pixel >> 3] & 128 >> (pixel & 7)) != 0)
            rgb[i] = 0xff000000 | (sprite.paletteData[colour] & 255) << 16 |
                     (sprite.paletteData[colour + 1] & 255) << 8 | sprite.paletteData[colour + 2] & 255;
      }
      // the host's drawRGB does not clip: draw only the part inside the clip
      int left = Math.max(x, graphics.getClipX());
      int top = Math.max(y, graphics.getClipY());
      int right = Math.min(x + w, graphics.getClipX() + graphics.getClipWidth());
      int bottom = Math.min(y + h, graphics.getClipY() + graphics.getClipHeight());
      if (left < right && top < bottom)
         graphics.drawRGB(rgb, (top - y) * w + left - x, w, left, top, right - left, bottom - top, true);
   }

   // tile code t: sheet t >> 4, column t & 3, row (t & 12) >> 2
   public final void drawTile(Graphics graphics, int tile, int x, int y, int size)
   {
      // -1 marks an empty cell.
      if (tile == -1)
         return;
      // The clip shows a single cell of the sheet, since the whole sheet is drawn shifted.
      m.setClipRect(graphics, x, y, size, size);
      // Tile 22 is sheet 1, column 2 and row 1, so the sheet is drawn 48 pixels left and 24 up;
      // cells are 24 apart whatever size is, so size 16 shows the cell's top-left 16 pixels.
      graphics.drawImage(tileImages[tile >> 4], x - (tile & 3) * 24, y - ((tile & 12) >> 2) * 24, Graphics.TOP | Graphics.LEFT);
      // Back to the full 176 by 183 area that the other drawing code expects.
      m.setClipRect(graphics, 0, 0, 176, 183);
   }

   // ticks of 100 ms as m:ss.t
   public final void updateTimerDigits(int ticks)
   {
      // Minutes, tens of seconds (ticks / 100 % 6), seconds and tenths: 7259 ticks gives 12:05.9,
      // and minutes have no upper limit.
      timerDigits = new StringBuffer().append(ticks / 600).append(':').append(ticks / 100 % 6)
                    .append(ticks / 10 % 10).append('.').append(ticks % 10).toString().toCharArray();
   }

   public final String text(int index)
   {
      // Each text ends where the next begins, so textOffsets needs one more entry than there are
      // texts; bytes are decoded with the platform's default charset.
      return new String(m.textData, m.textOffsets[index], m.textOffsets[index + 1] - m.textOffsets[index]);
   }

   public final void showMessage(int text)
   {
      // Replaces any message on show; tick scrolls it and then drops it.
      message = new Label(m);
      message.layoutTextRange(text, 2, 150);
   }

   // /r2 starts with 16 level offsets; a level is width, height, start column and row, the relic
   // that its exit needs or -1, the object count, the tiles, then objects (type, column, row, value)
   public final void loadLevel()
   {
      m.loadResource(2);
      levelMap = m.resourceBlocks[2];
      // Two bytes a level in the offset table.
      int start = m.readShorts(50874 + levelIndex * 2, 2)[0];
      levelWidth = levelMap[start];
      levelHeight = levelMap[start + 1];
      // Centres the 12-pixel box in its 24-pixel column (24 - 12 = 12, half is 6), and 2 + 21 puts
      // the box's last row on the tile's last pixel row.
      playerX = levelMap[start + 2] * 24 + 6;
      playerY = levelMap[start + 3] * 24 + 2;
      requiredItem = levelMap[start + 4];
      objectCount = levelMap[start + 5];
      levelStart = start + 6;
      // Objects follow the width × height tile bytes, four bytes each.
      objectStart = levelStart + levelWidth * levelHeight;
      // Levels 0 and 1 restore full health, no power-up and items 0 and 1 in the first two slots;
      // later levels keep what the player brought.
      if (levelIndex < 2)
      {
         health = 100;
         powerupType = 0;
         powerupTimer = 0;
         for (int i = 0; i < 32; ++i)
            inventory[i] = (byte) (i < 2 ? i : -1);
      }
      velocityY = 0;
      climbing = false;
      onExit = false;
      facingLeft = false;
      hurtTimer = 0;
      levelTime = 0;
      exitPhase = 0;
      transitionTimer = 0;
      showMessage(levelIndex == 0 ? 36 : 68 + levelIndex);
   }

   public final void updateCamera()
   {
      // The view ends where the HUD panel starts.
      int viewHeight = 183 - hudPanelImage.getHeight();
      // Centres the box (playerX + 6 is its middle, 88 is half the width) and clamps to the level:
      // a 32-column level allows at most 768 - 176 = 592, and playerX 300 gives 218; levels
      // narrower than the screen stay at 0.
      cameraX = Math.max(0, Math.min(playerX + 6 - 88, levelWidth * 24 - 176));
      cameraY = Math.max(0, Math.min(playerY + 11 - (viewHeight >> 1), levelHeight * 24 - viewHeight));
   }

   public final int tileAt(int x, int y)
   {
      // Off the sides, 16 is returned, which blocked treats as solid, so the level's side edges
      // act as walls.
      if (x < 0 || x >= levelWidth * 24)
         return 16;
      // Above or below the level counts as empty, so the explorer can fall out.
      if (y < 0 || y >= levelHeight * 24)
         return -1;
      return levelMap[levelStart + y / 24 * levelWidth + x / 24];
   }

   // a corner of the explorer's 12x22 box on the tile
   public final boolean touches(int tile)
   {
      // Corners at offsets 0 and 11 across, 0 and 21 down, which are the box's outermost pixels.
      for (int corner = 0; corner < 4; ++corner)
         if (tileAt(playerX + (corner & 1) * 11, playerY + (corner >> 1) * 21) == tile)
            return true;
      return false;
   }

   // solid tiles stop the box; one landing from above also stands on the top of a ladder
   public final boolean blocked(int x, int y, boolean landing)
   {
      // Codes 16 to 31 are solid, since code >> 4 equals 1.
      for (int corner = 0; corner < 4; ++corner)
         if (tileAt(x + (corner & 1) * 11, y + (corner >> 1) * 21) >> 4 == 1)
            return true;
      // True when the box's bottom row is the first pixel row of a ladder tile under its middle
      // and the tile 24 pixels higher is not a ladder: with y 51, y + 21 is 72 (row 3 a ladder)
      // and y - 3 is 48 (row 2 not), so a fall stops at playerY 50.
      return landing && (y + 21) % 24 == 0 && tileAt(x + 6, y + 21) == 1 && tileAt(x + 6, y - 3) != 1;
   }

   public final boolean isKeyDown(int action, int gameKey)
   {
      // Either the key the MIDlet maps to this action or the fixed game-action index counts.
      return m.keyStates[m.keyMap[action]] || m.keyStates[gameKey];
   }

   public final void tick()
   {
      // While the exit phase runs, only its counter moves: time, movement and the timers all stop.
      if (exitPhase > 0)
      {
         ++exitPhase;
         return;
      }
      ++levelTime;
      if (transitionTimer < 10)
         ++transitionTimer;
      if (hurtTimer > 0)
         --hurtTimer;
      if (powerupTimer > 0 && --powerupTimer == 0)
         powerupType = 0;
      // Progress runs 0 to 256 over 30 + height / 2 ticks: a 40-pixel label ends after 50 ticks
      // and is then dropped.
      if (message != null && (message.scrollProgress = (++message.scrollTicks << 8) / (30 + message.height / 2)) >= 256)
         message = null;
      boolean up = isKeyDown(0, 12);
      boolean down = isKeyDown(1, 13);
      // Left and Right together cancel to 0.
      int dx = (isKeyDown(2, 14) ? -8 : 0) + (isKeyDown(3, 15) ? 8 : 0);
      if (m.keyStates[m.keyMap[5]])
      {
         // Cleared here, so a held key uses at most one medipack until pressed again.
         m.keyStates[m.keyMap[5]] = false;
         for (int i = 0; i < 32; ++i)
            if (inventory[i] == 1 && health < 100)
            {
               // Removes the medipack by shifting the later slots left; health is then 100, so no
               // later slot in this loop qualifies.
               System.arraycopy(inventory, i + 1, inventory, i, 31 - i);
               inventory[31] = -1;
               health = 100;
            }
      }
      running = dx != 0;
      if (running)
         facingLeft = dx < 0;
      // Up and Down climb while the feet are on a ladder; Down also climbs down from a ladder's top
      boolean ladderBelow = tileAt(playerX + 6, playerY + 22) == 1;
      boolean wasClimbing = climbing;
      // Climbing goes on while the feet's tile is a ladder and starts there with Up or Down; Down
      // also starts it from a ladder below.
      climbing = tileAt(playerX + 6, playerY + 21) == 1 && (climbing || up || down) || ladderBelow && down;
      if (climbing)
      {
         if (!wasClimbing)
            playerX = (playerX + 6) / 24 * 24 + 6;
         velocityY = up ? -6 : down ? 6 : 0;
      }
      else if (onGround && (up && !ladderBelow || isKeyDown(4, 16)))
         velocityY = powerupType == 2 ? -24 : -16;
      // dx >> 3 is one pixel either way; up to 8 single-pixel steps, stopping at the first blocked
      // one so the box ends flush against a wall.
      for (int step = dx; step != 0 && !blocked(playerX + (dx >> 3), playerY, false); step -= dx >> 3)
         playerX += dx >> 3;
      // Set again only by a downward move that meets the floor.
      onGround = false;
      for (int step = velocityY; step != 0; step -= velocityY > 0 ? 1 : -1)
      {
         // The ladder-top rule applies only while falling, not climbing and not holding Down, so
         // Down drops through a ladder's top.
         if (blocked(playerX, playerY + (velocityY > 0 ? 1 : -1), velocityY > 0 && !climbing && !down))
         {
            onGround = velocityY > 0;
            velocityY = 0;
            break;
         }
         playerY += velocityY > 0 ? 1 : -1;
      }
      // Gravity of 4 a tick, off ladders only, applied while the speed is below 20.
      if (!climbing && velocityY < 20)
         velocityY += 4;
      // Tile 2 costs 25 health and knocks the box up, then 10 ticks pass before it can hurt again;
      // power-up 1 blocks it.
      if (touches(2) && hurtTimer == 0 && powerupType != 1)
      {
         health -= 25;
         hurtTimer = 10;
         velocityY = -12;
         m.vibrateCount = 0;
      }
      // Falling below the last row ends health, which starts the exit phase below.
      if (playerY >= levelHeight * 24)
         health = 0;
      for (int i = objectStart; i < objectStart + objectCount * 4; i += 4)
      {
         int x = levelMap[i + 1] * 24;
         int y = levelMap[i + 2] * 24;
         int value = levelMap[i + 3] & 255;
         // Overlap of the 12 by 22 box with the object's 24 by 24 cell.
         if (levelMap[i] != -1 && playerX < x + 24 && playerX + 12 > x && playerY < y + 24 && playerY + 22 > y)
         {
            if (levelMap[i] == 0)
            {
               // The first free slot takes the item; with all 32 full it is not stored, but its
               // bit and message still follow.
               for (int slot = 0; slot < 32; ++slot)
                  if (inventory[slot] == -1)
                  {
                     inventory[slot] = (byte) value;
                     break;
                  }
               pickupFlags[value >> 3] |= 1 << (value & 7);
               showMessage(51 + value);
            }
            else if (levelMap[i] == 1)
            {
               powerupType = value;
               powerupTimer = 120;
               showMessage(66 + value);
            }
            else
               showMessage(value);
            // Marking the type -1 stops it from triggering again or being drawn.
            levelMap[i] = -1;
         }
      }
      // the exit counts when it is entered: after a resume from screen 26 it needs stepping off and on
      boolean exit = touches(5);
      // Only the tick that enters the exit counts, or any tick with no health left.
      if (exit && !onExit || health <= 0)
         exitPhase = 1;
      onExit = exit;
      // Last, so the frame drawn next follows this tick's position.
      updateCamera();
   }

   public final void renderLevel(Graphics graphics)
   {
      int viewHeight = 183 - hudPanelImage.getHeight();
      graphics.setColor(0x1c1610);
      graphics.fillRect(0, 0, 176, viewHeight);
      // Rows stop at the level's height; columns run to the one holding the view's last pixel.
      for (int row = cameraY / 24; row <= (cameraY + viewHeight) / 24 && row < levelHeight; ++row)
         for (int col = cameraX / 24; col <= (cameraX + 175) / 24; ++col)
            drawTile(graphics, levelMap[levelStart + row * levelWidth + col], col * 24 - cameraX,
                     row * 24 - cameraY, 24);
      // objects: items show their icon (48 + id), power-ups 59 and 60, messages 61
      for (int i = objectStart; i < objectStart + objectCount * 4; i += 4)
         if (levelMap[i] != -1)
            drawTile(graphics, levelMap[i] == 2 ? 61 : 48 + levelMap[i + 3] + levelMap[i] * 10,
                     levelMap[i + 1] * 24 - cameraX, levelMap[i + 2] * 24 - cameraY, 24);
      // Climbing comes first, then in the air, then running, then standing.
      int anim = climbing ? 3 : !onGround ? 2 : running ? 1 : 0;
      int w = stateFrames[anim * 6 + 4];
      int h = stateFrames[anim * 6 + 5];
      // Centres the sprite on the box and lines up their bottoms: a 16-pixel-wide sprite starts 2
      // pixels left of the box.
      int x = playerX - cameraX + (12 - w >> 1);
      int y = playerY - cameraY + 22 - h;
      // drawCharacterFrame draws only the part inside the clip, so the clip is set to the sprite's
      // own rectangle first.
      m.setClipRect(graphics, x, y, w, h);
      drawCharacterFrame(graphics, anim * 2 + (facingLeft ? 1 : 0), levelTime, x, y, w, h);
      m.setClipRect(graphics, 0, 0, 176, 183);
      graphics.drawImage(hudPanelImage, 0, viewHeight, Graphics.TOP | Graphics.LEFT);
      if (message != null)
         message.draw(graphics, 0, 0);
      // HUD: health bar, time, power-up icon and the time it has left
      graphics.setColor(0x402020);
      graphics.fillRect(4, viewHeight + 6, 50, 8);
      graphics.setColor(0xd03030);
      // 100 health fills the full 50-pixel background bar.
      graphics.fillRect(4, viewHeight + 6, health >> 1, 8);
      updateTimerDigits(levelTime);
      graphics.setColor(0xffffff);
      graphics.setFont(m.font);
      // Anchor 17 is Graphics.TOP | Graphics.HCENTER, centring the time on x 96.
      graphics.drawChars(timerDigits, 0, timerDigits.length, 96, viewHeight + 2, 17);
      if (powerupType != 0)
      {
         drawTile(graphics, 58 + powerupType, 136, viewHeight + 2, 16);
         // The full 120 ticks give a 18-pixel bar.
         graphics.fillRect(154, viewHeight + 14, powerupTimer * 20 / 128, 3);
      }
      // Exit phase 10 gives 46-pixel bands and phase 20 gives 92, which together cover all 183
      // rows; at a level's start the bands shrink from 92 to 0 over 10 ticks.
      int curtain = exitPhase > 0 ? exitPhase * 92 / 20 : (10 - transitionTimer) * 92 / 10;
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, curtain);
      graphics.fillRect(0, 183 - curtain, 176, curtain);
   }

   // screen 22: the known items in rows of six, the selected item's row shown, its name and
   // description in the frame below
   public final void drawInventoryScreen(Graphics graphics, boolean inGame)
   {
      messageBox.draw(graphics, 0, 0);
      // Vertically centres the frame's content.
      int y = (183 - messageBox.height >> 1) + 7;
      // Start of the selected item's row of six: item 8 is in the row from 6.
      int first = selectedItem / 6 * 6;
      // Stops at the first empty slot, since items are packed from slot 0.
      for (int i = first; i < first + 6 && inventory[i] != -1; ++i)
         drawTile(graphics, 48 + inventory[i], 16 + (i - first) * 24, y, 24);
      graphics.setColor(0xffffff);
      graphics.drawRect(16 + (selectedItem - first) * 24, y, 23, 23);
      graphics.drawRect(17 + (selectedItem - first) * 24, y + 1, 21, 21);
      // Built once per selection; checkSelectInput sets it to null when the selection moves.
      if (itemLabel == null)
      {
         itemLabel = new Label(m);
         // Text 51 + id is the name and 84 + id the description.
         itemLabel.layoutText(text(51 + inventory[selectedItem]) + ". " + text(84 + inventory[selectedItem]), 0, 144);
      }
      itemLabel.draw(graphics, 16, y + 31);
   }

   // moves the selection over the filled slots; true on Menu or Select
   public final boolean checkSelectInput()
   {
      // Counts the packed slots up to the first -1.
      int count = 0;
      while (count < 32 && inventory[count] != -1)
         ++count;
      // Left and Right move one, Up and Down a row of six, checked in that order; a move outside 0
      // to count - 1 is ignored, so with 8 items, Down from 3 stays put.
      int move = isKeyDown(2, 14) ? -1 : isKeyDown(3, 15) ? 1 : isKeyDown(0, 12) ? -6 : isKeyDown(1, 13) ? 6 : 0;
      if (move != 0 && selectedItem + move >= 0 && selectedItem + move < count)
      {
         selectedItem += move;
         itemLabel = null;
      }
      // The Menu action, Fire, or the soft key at index 18 finish the choice.
      boolean done = m.keyStates[m.keyMap[6]] || isKeyDown(4, 16) || m.keyStates[18];
      m.consumeKeys();
      return done;
   }
}
