/*
 * Drives the whole application as a numbered-screen state machine. setScreen builds a screen's
 * labels and menu data, tick advances its logic, and paintScreen draws it; both tick and
 * paintScreen switch on screenState and share this object's fields. paintScreen spins until
 * neither the paint nor the update flag is set, and showLoading clears the update flag so that a
 * loading frame can be painted partway through work. Content comes from three resource blocks that
 * readBytes addresses through one offset space, and from a string table in the text resource.
 * Progress, options and key bindings are kept in a single record-store record that saveGame writes
 * and the loading screen reads back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TombRaiderMIDlet extends MIDlet
{
   public GameCanvas gameCanvas;
   /**
    * Run by the timer that the constructor schedules. setScreen, saveGame and the loading step
    * each zero its lastTickTime.
    */
   public GameLoopTask tickTask;
   public Timer timer;
   public Display display;
   /**
    * Starts true, and only startApp clears it. tick and paintScreen return at once while it is
    * set.
    */
   public boolean paused;
   /**
    * One flag per key. Entries 0 to 11 are the keys that keyMap values and keyChars positions
    * refer to; entries 12 to 18 are tested by fixed index. consumeKeys clears all of them.
    */
   public boolean[] keyStates;
   /**
    * Current screen number, -1 until the constructor's setScreen(0). Both tick and paintScreen
    * switch on it.
    */
   public byte screenState;
   public Font font;
   public int frameCount;
   /**
    * Ticks since the last setScreen, which resets it to 0. Drives the screen timeouts and the
    * ending animation.
    */
   public int stateTicks;
   /**
    * Per-screen labels. On menu screens, slots 0 and 1 hold the scrollbar track and thumb (only
    * when the menu is too tall), and menu entry n sits in slot n + 2.
    */
   public Label[] screenElements;
   /**
    * Triples of text index, target screen and flags. The low flag nibble is the layout mode, where
    * 5 marks a selectable entry. A high nibble of 16 or 32 places an entry in the left or right
    * half of a shared row.
    */
   public byte[] menuData;
   /**
    * Total height of the menu column in pixels. It starts at 4 and adds each row's height plus a
    * 4-pixel gap.
    */
   public int menuHeight;
   /**
    * 1 while the key configuration screen waits for a new key for the highlighted binding.
    */
   public int editMode;
   /**
    * Menu slide-in counter, set to 16 and lowered by 2 on each pollInput call. On the level map it
    * is a flag that stays non-zero until the first scroll reaches its target.
    */
   public int slideLeft;
   /**
    * Menu slide-out counter, started at 2 and raised by 2 on each pollInput call. When it reaches
    * 16, the screen in the highlighted entry's target field opens.
    */
   public int slideRight;
   /**
    * Chooses the column in two-column rows. After keyMap[2] or key 14 it is 1 and left halves win;
    * after keyMap[3] or key 15 it is 0 and right halves win.
    */
   public int cursorDir;
   /**
    * On menus, a vertical probe position in list pixels that decides the highlighted entry. On the
    * level map, the node index times 256.
    */
   public int scrollPos;
   /**
    * Slot offset (counted from slot 2) of the highlighted entry, or -1 when there is none.
    * Recomputed on every menu paint.
    */
   public int selectedIndex;
   /**
    * Position that scrollPos moves toward. pollInput moves menus by at most 12 per call; tick
    * moves the map by 64 per tick.
    */
   public int scrollTarget;
   /**
    * List-relative y of the highlighted entry, recorded by paintScreen for pollInput's neighbour
    * search.
    */
   public int selectedY;
   /**
    * Phase of the menu background scroll; its value modulo 24 is the tile strip's pixel offset.
    */
   public int animTick;
   /**
    * Background strip of 6 rows by 9 columns, stored row-major. A code shifted right by 4 picks a
    * gameCanvas.tileImages entry, bits 0-1 give the 24-pixel column and bits 2-3 the row inside
    * that image.
    */
   public byte[] tileFg;
   /**
    * Second layer drawn over tileFg in the same cells; -1 means nothing is drawn.
    */
   public byte[] tileBg;
   /**
    * Steps since the current background runner started; it positions the runner and its animation
    * frame.
    */
   public int runnerTimer;
   /**
    * -1 when no runner crosses the menu background, otherwise 0 to 3. Bit 0 picks the pace and
    * sheet family, and values above 1 pick the other sheet of that family.
    */
   public int runnerType;
   /**
    * -1 when idle. paintScreen starts a vibration when it finds 0 and stops it on the fifth paint
    * after that.
    */
   public int vibrateCount;
   public Image titleImage;
   public Image panelSideImage;
   /**
    * Three blocks read from resources /r0, /r1 and /r2. readBytes treats them as one contiguous
    * offset space of 20842 + 30032 + 24532 bytes.
    */
   public byte[][] resourceBlocks;
   /**
    * Strings packed one byte per character; string i spans textOffsets[i] up to textOffsets[i +
    * 1].
    */
   public byte[] textData;
   public short[] textOffsets;
   /**
    * Fifteen map nodes of 6 bytes each. Bytes 0 and 1 scale to map x and y, bytes 2-3 bend the
    * path arriving at the node, and bytes 4-5 bend the path leaving it.
    */
   public byte[] levelData;
   /**
    * Guard flags, read and written only through the synchronized accessors below. paintScreen
    * waits while either one is set.
    */
   public boolean updateLocked;
   public boolean paintLocked;
   /**
    * Set when key bindings change. setScreen saves when it leaves screen 13 with this flag set.
    */
   public boolean saveNeeded;
   /**
    * Bit flags. Bit 2 silences music, bit 4 disables vibration, and bit 8 turns the second entry
    * of screen 6 into a selectable one.
    */
   public byte options;
   /**
    * Seven key bindings, each 0 to 11, indexing keyStates and keyChars. Bindings 0 and 1 move up
    * and down, 2 and 3 pick a column, 4 selects, and 6 leaves the map or pauses play.
    */
   public byte[] keyMap;
   /**
    * Number of levels completed. The map lets the player start any level up to maxLevel + 1, and
    * the value becomes 15 when the final level is finished.
    */
   public byte maxLevel;
   /**
    * Carried state, one slot per completed level. Slot L - 1 holds what level L ended with, and
    * starting level L + 1 restores it.
    */
   public short[] levelHealth;
   public byte[] levelPowerupTypes;
   public byte[] levelPowerupTimers;
   /**
    * Fourteen 32-byte inventory slots, indexed the same way as levelHealth.
    */
   public byte[] levelInventories;
   /**
    * Best levelTime from the level-0 timed run, with 0 meaning no result yet. saveGame stores only
    * its low 16 bits.
    */
   public int bestScore;
   public Player music;
   /**
    * Percentage drawn as the loading bar.
    */
   public int loadProgress;
   /**
    * Non-null argument that makes playMusic start the tune; its content is not read.
    */
   public int[] musicGate;
   /**
    * Characters shown for key numbers 0 to 11, indexed by keyMap values.
    */
   public String keyChars;

   /**
    * The four flag accessors are synchronized so that a change made on one thread is seen by
    * another; they never wait themselves.
    */
   public final synchronized void setPainting(boolean locked)
   {
      paintLocked = locked;
   }

   public final synchronized void setUpdating(boolean locked)
   {
      updateLocked = locked;
   }

   public final synchronized boolean isPainting()
   {
      return paintLocked;
   }

   public final synchronized boolean isUpdating()
   {
      return updateLocked;
   }

   /**
    * Initialises in a fixed order: resource block 0, then the canvas and tick task, then only the
    * first text string, which the screen-0 loading label shows. The timer starts last.
    */
   public TombRaiderMIDlet()
   {
      timer = null;
      vibrateCount = -1;
      resourceBlocks = new byte[3][];
      saveNeeded = false;
      options = 0;
      keyMap = new byte[7];
      levelHealth = new short[14];
      levelPowerupTypes = new byte[14];
      levelPowerupTimers = new byte[14];
      // 14 slots of 32 bytes.
      levelInventories = new byte[448];
      music = null;
      musicGate = new int[] { 0 };
      keyChars = "0123456789#*";

      System.gc();

      paused = true;

      // 19 key flags, matching the loop in consumeKeys.
      keyStates = new boolean[19];

      screenState = -1;

      screenElements = new Label[16];

      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

      // Only block 0 is loaded here. readBytes at offsets from 20842 upward needs block 1 or 2 to
      // have been loaded first.
      loadResource(0);

      gameCanvas = new GameCanvas(this);
      display = Display.getDisplay(this);
      tickTask = new GameLoopTask(this);

      // Allocates fresh buffers and reads only string 0; the full table is read on the loading
      // screen.
      loadText(false);

      setScreen(0);

      timer = new Timer();
      // Fixed-delay schedule: the task runs at once, then 100 ms after each previous run.
      timer.schedule(tickTask, 0L, 100L);
   }

   public final void startApp()
   {
      display.setCurrent(gameCanvas);
      paused = false;
      if (screenState >= 5 && screenState != 18 &&
            screenState != 19 && screenState != 26)
         playMusic(musicGate);
   }

   public final void pauseApp()
   {
      // Moving gameplay to the pause menu means a resumed app waits on that menu rather than
      // running the level.
      paused = true;
      if (screenState == 18)
         setScreen(19);
   }

   public final void destroyApp(boolean unconditional)
   {
      // Saves first, then pauses so tick and paintScreen stop working, before the timer is
      // cancelled.
      saveGame();
      pauseApp();
      timer.cancel();
      notifyDestroyed();
   }

   public final void setScreen(int screen)
   {
      // Drops every label of the previous screen, so the new screen starts with empty slots;
      // layoutMenu and the paint code test those slots for null.
      for (int i = 0; i < 16; ++i)
         screenElements[i] = null;
      System.gc();
      // Discards key presses made before the switch so they do not act on the new screen.
      consumeKeys();
      // Pending key bindings are saved only when leaving screen 13; rebuilding screen 13 itself
      // does not save.
      if (saveNeeded && screen != 13 && screenState == 13)
      {
         saveGame();
         saveNeeded = false;
      }
      stateTicks = 0;
      tickTask.lastTickTime = 0;
      switch (screen)
      {
         case 0:
            // Label for text 0, the loading message that showLoading and paintScreen case 0 draw.
            screenElements[0] = new Label(this);
            screenElements[0].layoutTextRange(0, 0, 176);
            screenElements[0].color = 0xffffff;
            break;
         case 2:
            screenElements[0] = new Label(this);
            // Splash screens 2 to 4 show images decoded from block 1.
            screenElements[0].setImage(loadImage(20842, 574));
            break;
         case 3:
            screenElements[0] = new Label(this);
            screenElements[0].setImage(loadImage(21416, 937));
            break;
         case 4:
            screenElements[0] = new Label(this);
            screenElements[0].setImage(loadImage(22353, 420));
            break;
         case 5:
            screenElements[0] = new Label(this);
            try
            {
               // Screen 5 loads its image from a separate resource; on failure the label is left
               // as constructed.
               screenElements[0].setImage(Image.createImage("/start1"));
            }
            catch (Exception e) {}
            break;
         case 6:
            menuData = readBytes(50679, 18);
            // menuData[5] is the flags byte of the second entry. 5 makes it selectable and 6 only
            // displays it, so options bit 8 unlocks that entry.
            if ((options & 8) != 0)
               menuData[5] = 5;
            else
               menuData[5] = 6;
            layoutMenu();
            break;
         case 7:
            gameCanvas.levelIndex = 0;
            menuData = readBytes(50697, 9);
            layoutMenu();
            // When the menu fits without a scrollbar, moving the probe below the first entry makes
            // the highlight start on a later entry instead of the first.
            if (screenElements[0] == null)
            {
               scrollPos += screenElements[2].getExtendedHeight();
               scrollTarget = scrollPos;
            }
            break;
         case 8:
            menuData = readBytes(50784, 12);
            layoutMenu();
            break;
         case 9:
         case 10:
         {
            screenElements[0] = new Label(this);
            screenElements[0].mode = 10;
            screenElements[0].width = 150;
            screenElements[0].height = 151;
            screenElements[0].scrollProgress = 16;
            scrollPos = 0;
            // Map positions are the node index times 256. The view scrolls from node 0 toward the
            // newest reached node, at most node 14.
            scrollTarget = (maxLevel == 15 ? 14 : maxLevel) << 8;
            // Stays non-zero until the first scroll reaches scrollTarget; during that time any key
            // skips the scroll.
            slideLeft = 1;
            // The view buffer is created once and reused; only its left 132 by 152 pixels are
            // painted here.
            if (gameCanvas.viewBuffer == null)
               gameCanvas.viewBuffer = createImage(200, 152);
            Image viewImage = gameCanvas.viewBuffer;
            Graphics graphics = viewImage.getGraphics();
            graphics.setColor(0xcccccc);
            graphics.fillRect(0, 0, 132, 152);
            int idx;
            int adx;
            int ady;
            int x0;
            int y0;
            int x1;
            int y1;
            int i;
            int j;
            for (idx = 0; idx < 15; ++idx)
            {
               // Node centres scale the stored bytes into x 4 to 127 and y 12 to 139. For example,
               // bytes 128 and 64 give x = 124 * 128 / 256 + 4 = 66 and y = 128 * 64 / 256 + 12 =
               // 44.
               x0 = (124 * (levelData[idx * 6] & 255) >> 8) + 4;
               y0 = (128 * (levelData[idx * 6 + 1] & 255) >> 8) + 12;
               // Speckles four square rings around each node, at half-sizes 5 to 8. Each dot is
               // kept or dropped by a random test whose range grows with the ring.
               for (i = 0; i < 4; ++i)
               {
                  // Top and bottom edges of ring i, running from -(i + 5) to i + 5.
                  for (j = -3 - i - 2; j <= 3 + i + 2; ++j)
                  {
                     x1 = x0 + j;
                     y1 = y0 - 3 - i - 2;
                     if (GameCanvas.randomBelow(i + 2) == 1)
                     {
                        graphics.setColor(GameCanvas.randomBelow(2) == 1 ?
                                          0xaaaaaa : 0xbbbbbb);
                        graphics.drawLine(x1, y1, x1, y1);
                     }
                     y1 = y0 + 3 + i + 2;
                     if (GameCanvas.randomBelow(i + 2) == 1)
                     {
                        graphics.setColor(GameCanvas.randomBelow(5) == 1 ?
                                          0xaaaaaa : 0xbbbbbb);
                        graphics.drawLine(x1, y1, x1, y1);
                     }
                  }
                  // Left and right edges of the same ring.
                  for (j = -3 - i - 2; j <= 3 + i + 2; ++j)
                  {
                     y1 = y0 + j;
                     x1 = x0 - 3 - i - 2;
                     if (GameCanvas.randomBelow(i + 2) == 1)
                     {
                        graphics.setColor(GameCanvas.randomBelow(3) == 1 ?
                                          0xaaaaaa : 0xbbbbbb);
                        graphics.drawLine(x1, y1, x1, y1);
                     }
                     x1 = x0 + 3 + i + 2;
                     if (GameCanvas.randomBelow(i + 2) == 1)
                     {
                        graphics.setColor(GameCanvas.randomBelow(4) == 1 ?
                                          0xaaaaaa : 0xbbbbbb);
                        graphics.drawLine(x1, y1, x1, y1);
                     }
                  }
               }
            }
            // Draws the 14 paths from node idx to node idx + 1 as dashed curves.
            for (idx = 0; idx < 14; ++idx)
            {
               // Each end is pushed 3 pixels per unit along its bend bytes: bytes 4-5 of this node
               // for the start, and bytes 2-3 of the next node for the end.
               x0 = (124 * (levelData[idx * 6] & 255) >> 8)
                    + 4 + 3 * levelData[idx * 6 + 4];
               y0 = (128 * (levelData[idx * 6 + 1] & 255) >> 8)
                    + 12 + 3 * levelData[idx * 6 + 5];
               x1 = (124 * (levelData[idx * 6 + 6] & 255) >> 8)
                    + 4 + 3 * levelData[idx * 6 + 8];
               y1 = (128 * (levelData[idx * 6 + 7] & 255) >> 8)
                    + 12 + 3 * levelData[idx * 6 + 9];
               adx = x0 > x1 ? x0 - x1 : x1 - x0;
               ady = y0 > y1 ? y0 - y1 : y1 - y0;
               // d is half of an octagonal distance estimate and serves as the step count. For adx
               // 40 and ady 10 it is (40 + 5) / 2 = 22.
               int d = adx > ady ?
                       adx + (ady >> 1) >> 1 :
                       ady + (adx >> 1) >> 1;
               // Paths ending at a node up to maxLevel are red; the others use a paler colour.
               graphics.setColor(idx < maxLevel ?
                                 0xff0000 : 0xee7755);
               int px = -1;
               int py = -1;
               for (i = 0; i < d; ++i)
               {
                  // The blend weight w stays 0 for the first quarter of the steps, rises by 2 per
                  // step through the middle half, and holds at d for the last quarter. With d =
                  // 20, w is 0 up to i = 5, then 2, 4, and so on, reaching 20 at i = 15.
                  int w = i < d >> 2 ? 0 :
                          (i > 3 * d >> 2 ? d : i - (d >> 2) << 1);
                  // Blends two straight rays. At w = 0 the point lies on a ray from the start
                  // along its bend; at w = d it lies on a ray that reaches the end point at i = d
                  // - 1 along the end bend.
                  int nx = x0 + (i * levelData[idx * 6 + 4] << 1) +
                           ((x1 - x0 + ((d - 1 - i) * levelData[idx * 6 + 8] -
                                        i * levelData[idx * 6 + 4] << 1)) * w) / d;
                  int ny = y0 + (i * levelData[idx * 6 + 5] << 1) +
                           ((y1 - y0 + ((d - 1 - i) * levelData[idx * 6 + 9] -
                                        i * levelData[idx * 6 + 5] << 1)) * w) / d;
                  // Odd steps draw a segment from the previous even step's point, so segments
                  // alternate with gaps and the path appears dashed.
                  if ((i & 1) == 1)
                     graphics.drawLine(px, py, nx, ny);
                  else
                  {
                     px = nx;
                     py = ny;
                  }
               }
               // Plots the last stored point, which a path with an odd step count would otherwise
               // leave undrawn.
               graphics.drawLine(px, py, px, py);
            }
            // Node markers are drawn after the paths so they cover the path ends.
            for (idx = 0; idx < 15; ++idx)
            {
               x0 = (124 * (levelData[idx * 6] & 255) >> 8) + 4;
               y0 = (128 * (levelData[idx * 6 + 1] & 255) >> 8) + 12;
               graphics.setColor(0xcccccc);
               graphics.fillRect(x0 - 3 - 1, y0 - 3 - 1, 8, 8);
               // Reached nodes, up to maxLevel, get a 2-pixel bevel lit top-left. The others get a
               // 1-pixel bevel lit bottom-right, so they look sunken.
               if (idx <= maxLevel)
                  for (i = 0; i < 2; ++i)
                  {
                     graphics.setColor(0xeeeeee);
                     graphics.drawLine(x0 - 3 - i, y0 - 3 - i,
                                       x0 + 3 + i, y0 - 3 - i);
                     graphics.drawLine(x0 - 3 - i, y0 - 3 - i,
                                       x0 - 3 - i, y0 + 3 + i);
                     graphics.setColor(0xaaaaaa);
                     graphics.drawLine(x0 - 3 - i, y0 + 3 + i,
                                       x0 + 3 + i, y0 + 3 + i);
                     graphics.drawLine(x0 + 3 + i, y0 - 3 - i,
                                       x0 + 3 + i, y0 + 3 + i);
                  }
               else
               {
                  graphics.setColor(0xeeeeee);
                  graphics.drawLine(x0 - 3 + 1, y0 + 3, x0 + 3 - 1, y0 + 3);
                  graphics.drawLine(x0 + 3, y0 - 3 + 1, x0 + 3, y0 + 3 - 1);
                  graphics.setColor(0xaaaaaa);
                  graphics.drawLine(x0 - 3 + 1, y0 - 3, x0 + 3 - 1, y0 - 3);
                  graphics.drawLine(x0 - 3, y0 - 3 + 1, x0 - 3, y0 + 3 - 1);
               }
            }
            screenElements[1] = new Label(this);
            screenElements[1].setImage(viewImage);
            break;
         }
         case 11:
            menuData = readBytes(50802, 12);
            // Slot 3 is filled before layoutMenu, which keeps existing labels. It shows the best
            // time, or text 39 when bestScore is 0.
            screenElements[3] = new Label(this);
            if (bestScore == 0)
               screenElements[3].layoutTextRange(39, 4, 160);
            else
            {
               gameCanvas.updateTimerDigits(bestScore);
               screenElements[3].layoutText(
                  new String(gameCanvas.timerDigits), 4, 160);
            }
            layoutMenu();
            if (screenElements[0] == null)
            {
               // Skips both the first entry and the score label.
               scrollPos += screenElements[2].getExtendedHeight() +
                            screenElements[3].getExtendedHeight();
               scrollTarget = scrollPos;
            }
            break;
         case 12:
         {
            menuData = readBytes(50706, 15);
            int idx = 1;
            // Picks text 23 when the music-off bit is set, else text 22, and inserts it at the %N
            // of template 10 into slot 3. The vibration line is built the same way from template
            // 11 into slot 4.
            int soundText = (options & 2) != 0 ? 23 : 22;
            byte[] soundValue = new byte[textOffsets[soundText + 1] - textOffsets[soundText]];
            System.arraycopy(textData, textOffsets[soundText], soundValue, 0, soundValue.length);
            byte[] soundLine = expandTemplate(textData, textOffsets[10], textOffsets[11], soundValue);
            screenElements[idx + 2] = new Label(this);
            screenElements[idx + 2].layoutText(new String(soundLine, 0, soundLine.length), 5, 156);
            ++idx;
            int vibrateText = (options & 4) != 0 ? 23 : 22;
            byte[] vibrateValue = new byte[textOffsets[vibrateText + 1] - textOffsets[vibrateText]];
            System.arraycopy(textData, textOffsets[vibrateText], vibrateValue, 0, vibrateValue.length);
            byte[] vibrateLine = expandTemplate(textData, textOffsets[11], textOffsets[12], vibrateValue);
            screenElements[idx + 2] = new Label(this);
            screenElements[idx + 2].layoutText(new String(vibrateLine, 0, vibrateLine.length), 5, 156);
            layoutMenu();
            break;
         }
         case 13:
            menuData = readBytes(50754, 30);
            // Slots 2 to 8 show the seven bindings. Entry index equals binding index, which tick
            // case 13 relies on when it uses selectedIndex as a keyMap index.
            for (int idx = 0; idx < 7; ++idx)
            {
               screenElements[idx + 2] = new Label(this);
               setMenuLabel(idx, false);
            }
            layoutMenu();
            break;
         case 14:
            menuData = readBytes(50721, 6);
            layoutMenu();
            break;
         case 15:
            menuData = readBytes(50727, 9);
            layoutMenu();
            break;
         case 16:
            menuData = readBytes(50736, 9);
            layoutMenu();
            break;
         case 17:
            menuData = readBytes(50745, 9);
            layoutMenu();
            break;
         case 18:
            runnerType = -1;
            // runnerType -1 stops the background runner. The level is then loaded and the camera
            // placed before the first gameplay tick.
            gameCanvas.loadLevel();
            gameCanvas.updateCamera();
            break;
         case 19:
            menuData = readBytes(50796, 6);
            layoutMenu();
            // The pause menu appears without a slide-in.
            slideLeft = 0;
            break;
         case 20:
            screenElements[0] = new Label(this);
            screenElements[0].layoutTextRange(33, 0, 176);
            screenElements[0].color = 0xffffff;
            break;
         case 21:
            screenElements[0] = new Label(this);
            screenElements[0].layoutTextRange(37, 0, 176);
            screenElements[0].color = 0xffffff;
            break;
         case 22:
         {
            // Lists items 0 to 10 whose bit is set in pickupFlags at the front of the 32-entry
            // inventory, and fills the rest with -1. Item idx is bit idx & 7 of byte idx >> 3;
            // item 9, for example, is bit 1 of byte 1.
            gameCanvas.selectedItem = 0;
            gameCanvas.itemLabel = null;
            gameCanvas.messageBox = new Label(this);
            gameCanvas.messageBox.mode = 10;
            gameCanvas.messageBox.width = 144;
            // Tall enough for three text lines plus 38 pixels.
            gameCanvas.messageBox.height = 38 + font.getHeight() * 3;
            gameCanvas.messageBox.scrollProgress = 16;
            int idx;
            int adx;
            for (idx = 0, adx = 0; idx < 11; ++idx)
               if ((gameCanvas.pickupFlags[idx >> 3] & 1 << (idx & 7)) != 0)
                  gameCanvas.inventory[adx++] = (byte) idx;
            for (; adx < 32; ++adx)
               gameCanvas.inventory[adx] = -1;
            break;
         }
         case 23:
         case 24:
            // Screens 23 and 24 share a layout and differ only in menu data. Both show the time of
            // the run just finished in slot 3.
            if (screen == 23)
               menuData = readBytes(50826, 12);
            else
               menuData = readBytes(50814, 12);
            screenElements[3] = new Label(this);
            gameCanvas.updateTimerDigits(gameCanvas.levelTime);
            screenElements[3].layoutText(
               new String(gameCanvas.timerDigits), 4, 160);
            layoutMenu();
            break;
         case 25:
            menuData = readBytes(50838, 9);
            layoutMenu();
            if (screenElements[0] == null)
            {
               scrollPos += screenElements[2].getExtendedHeight();
               scrollTarget = scrollPos;
            }
            break;
         case 26:
            menuData = readBytes(50847, 9);
            layoutMenu();
            if (screenElements[0] == null)
            {
               scrollPos += screenElements[2].getExtendedHeight();
               scrollTarget = scrollPos;
            }
            break;
         case 27:
            menuData = readBytes(50862, 12);
            screenElements[2] = new Label(this);
            screenElements[2].setImage(loadImage(42679, 6955));
            layoutMenu();
            break;
         case 28:
            menuData = readBytes(50856, 6);
            layoutMenu();
            break;
         case 29:
         {
            // Builds a 120 by 120 scene of 24-pixel tiles starting 12 pixels left of the image
            // edge. The top and bottom rows, the last column and cell (4, 1) use tile 16; the
            // other cells alternate tiles 32 and 33 in a checkerboard, since + binds before &.
            Image image = createImage(120, 120);
            Graphics graphics = image.getGraphics();
            for (int idx = 0; idx < 6; ++idx)
               for (int i = 0; i < 5; ++i)
               {
                  int tile = i == 0 || i == 4 || idx == 5 ||
                             idx == 4 && i == 1 ? 16 : 32 + (idx + i & 1);
                  graphics.setClip(idx * 24 - 12, i * 24, 24, 24);
                  graphics.drawImage(gameCanvas.tileImages[tile >> 4],
                                     idx * 24 - 12 - (tile & 3) * 24,
                                     i * 24 - ((tile & 12) >> 2) * 24, Graphics.TOP | Graphics.LEFT);
               }
            // Copies the cell at column 1, row 1 of tile image 0 into the scene at (60, 72).
            graphics.setClip(60, 72, 24, 24);
            graphics.drawImage(gameCanvas.tileImages[0], 36, 48, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 120, 120);
            // Outline along the edge of the tiled area.
            graphics.setColor(0x112233);
            graphics.drawLine(0, 23, 84, 23);
            graphics.drawLine(84, 23, 84, 47);
            graphics.drawLine(84, 47, 108, 47);
            graphics.drawLine(108, 48, 108, 96);
            graphics.drawLine(108, 96, 0, 96);
            screenElements[0] = new Label(this);
            screenElements[0].setImage(image);
            screenElements[1] = new Label(this);
            screenElements[1].setImage(loadImage(24343, 272));
            screenElements[2] = new Label(this);
            screenElements[2].setImage(loadImage(24615, 193));
            screenElements[4] = new Label(this);
            screenElements[4].setImage(loadImage(24808, 272));
            screenElements[5] = new Label(this);
            screenElements[5].setImage(loadImage(25080, 226));
            break;
         }
      }
      // Stored only after set-up, because the save check above reads the previous value.
      screenState = (byte) screen;
      // Music plays on screen 5 and later, except gameplay, the pause menu and screen 26; every
      // other screen stops it.
      if (screenState >= 5 && screenState != 18 &&
            screenState != 19 && screenState != 26)
         playMusic(musicGate);
      else
         playMusic(null);
   }

   /**
    * Builds the line for binding index from template 13 + index into slot index + 2. The %N is
    * replaced by the bound key's character, or by '_' while waiting for a new key.
    */
   public final void setMenuLabel(int index, boolean editing)
   {
      byte[] keyText = new byte[1];
      if (editing)
         keyText[0] = '_';
      else
         keyText[0] = (byte) keyChars.charAt(keyMap[index]);
      byte[] line = expandTemplate(textData, textOffsets[13 + index],
                                   textOffsets[13 + index + 1], keyText);
      screenElements[index + 2].layoutText(new String(line, 0, line.length), 5, 160);
   }

   // menuData holds triples: text index, target screen, layout flags
   public final void layoutMenu()
   {
      int slot = 0;
      for (int idx = 0; idx < menuData.length; idx += 3)
      {
         // Labels already placed by setScreen are reused, and an entry with text index -1 keeps
         // whatever its label already shows.
         if (screenElements[slot + 2] == null)
            screenElements[slot + 2] = new Label(this);
         switch (menuData[idx + 2] & 15)
         {
            case 4:
               if (menuData[idx] != -1)
                  screenElements[slot + 2].layoutTextRange(menuData[idx],
                        menuData[idx + 2] & 15, 160);
               break;
            case 5:
               // Half-row entries (any high-nibble flag) get 74 pixels; full entries get 156.
               if (menuData[idx] != -1)
                  screenElements[slot + 2].layoutTextRange(menuData[idx],
                        menuData[idx + 2] & 15,
                        ((menuData[idx + 2] & 240) == 0 ? 160 : 78) - 4);
               break;
            case 6:
               if (menuData[idx] != -1)
                  screenElements[slot + 2].layoutTextRange(menuData[idx],
                        menuData[idx + 2] & 15, 156);
               break;
            default:
               break;
         }
         ++slot;
      }
      // Second pass sums the row heights. Left-half entries (flag 16) add nothing, because their
      // row is counted with its right half.
      menuHeight = 4;
      slot = 0;
      for (int idx = 0; idx < menuData.length; idx += 3)
      {
         if ((menuData[idx + 2] & 240) != 16)
            menuHeight += screenElements[slot + 2].getExtendedHeight() + 4;
         ++slot;
      }
      // A column taller than the 134-pixel view adds a scrollbar in slots 0 and 1, and the thumb
      // shrinks as the menu grows. menuHeight 200 gives 16214 / 200 = 81, * 3 = 243, >> 2 = 60, +
      // 5 = 65 pixels.
      if (menuHeight > 134)
      {
         screenElements[0] = new Label(this);
         screenElements[0].mode = 7;
         screenElements[0].height = 134;
         screenElements[1] = new Label(this);
         screenElements[1].mode = 8;
         screenElements[1].height = (16214 / menuHeight * 3 >> 2) + 5;
      }
      // Every layout starts at the top with no selection, the right-column preference and a
      // 16-step slide-in.
      scrollPos = 0;
      scrollTarget = 0;
      selectedIndex = -1;
      cursorDir = 0;
      editMode = 0;
      slideLeft = 16;
      slideRight = 0;
   }

   /**
    * With full false, allocates fresh 10240-byte and 145-offset buffers and reads only string 0.
    * With full true, reads all 144 strings into the existing buffers, rewriting from string 0.
    */
   public final void loadText(boolean full)
   {
      System.gc();
      if (!full)
      {
         textData = new byte[10240];
         textOffsets = new short[145];
      }
      int count = !full ? 1 : 144;
      // Any read error ends loading silently, leaving the later strings unset.
      try
      {
         InputStream resourceAsStream = getClass().getResourceAsStream("/text");
         DataInputStream stream = new DataInputStream(resourceAsStream);
         int idx;
         for (idx = 0; idx < count; ++idx)
         {
            // Each character is narrowed to its low 8 bits, and string idx + 1 starts where string
            // idx ends.
            char[] chars = stream.readUTF().toCharArray();
            int i;
            for (i = 0; i < chars.length; ++i)
               textData[textOffsets[idx] + i] = (byte)chars[i];
            textOffsets[idx + 1] = (short)
                                   (textOffsets[idx] + chars.length);
            // Reports progress from 80 to 93 at strings 1, 17, 33 and so on. String 129 gives 80 +
            // 15 * 129 / 144 = 93.
            if (full && (idx & 15) == 1)
               showLoading(80 + 15 * idx / count);
         }
         resourceAsStream.close();
      }
      catch (Exception e) {}
      System.gc();
   }

   /**
    * Clears the update flag so paintScreen's wait loop can pass, forces screen 0 and a fresh
    * loading label, then spins until paint case 0 has drawn and cleared that label. Afterwards it
    * sets the update flag again and restores the previous screen.
    */
   public final void showLoading(int progress)
   {
      byte prevState = screenState;
      screenState = 0;
      setUpdating(false);
      screenElements[0] = new Label(this);
      screenElements[0].layoutTextRange(0, 0, 176);
      screenElements[0].color = 0xffffff;
      loadProgress = progress;
      gameCanvas.repaint();
      // the paint clears the label once the loading screen is drawn
      while (screenElements[0] != null) Thread.yield();
      setUpdating(true);
      screenState = prevState;
   }

   /**
    * Shifts both layers one column left and fills the right column with random codes 32 or 33, now
    * and then 41 or 42, with an empty top layer. The loader calls it nine times to fill the strip,
    * and pollInput calls it whenever the strip's offset wraps.
    */
   public final void scrollTileRow()
   {
      int cols = 9;
      int rows = 6;
      int row;
      int col;
      for (row = 0; row < rows; ++row)
         for (col = 0; col < cols - 1; ++col)
         {
            tileFg[row * cols + col] = tileFg[row * cols + col + 1];
            tileBg[row * cols + col] = tileBg[row * cols + col + 1];
         }
      for (row = 0; row < rows; ++row)
      {
         tileFg[(row + 1) * cols - 1] = GameCanvas.randomBelow(2) == 0 ?
                                        (byte) 32 : (byte) 33;
         tileBg[(row + 1) * cols - 1] = -1;
         if (GameCanvas.randomBelow(16) == 0)
            tileFg[(row + 1) * cols - 1] = (byte)(41 + GameCanvas.randomBelow(2));
      }
   }

   /**
    * Allocates block index at its fixed size and fills it from resource /r followed by the index.
    * Errors are ignored, so any unread bytes stay zero.
    */
   public final void loadResource(int index)
   {
      if (index == 0)
         resourceBlocks[0] = new byte[20842];
      else if (index == 1)
         resourceBlocks[1] = new byte[30032];
      else
         resourceBlocks[2] = new byte[24532];
      try
      {
         System.gc();
         InputStream resourceAsStream = getClass().getResourceAsStream(
                                           new StringBuffer().append("/r").append(index).toString());
         new DataInputStream(resourceAsStream).readFully(resourceBlocks[index]);
         resourceAsStream.close();
         System.gc();
      }
      catch (Exception e) {}
   }

   /**
    * A non-null argument starts the looping tune unless options bit 2 is set. A null argument, or
    * bit 2 set, stops the player and releases its resources but keeps the object for the next
    * start.
    */
   public final void playMusic(int[] tune)
   {
      if (tune != null && (options & 2) == 0)
         try
         {
            if (music == null)
            {
               // The player is created and realized once, from resource tune.mid resolved relative
               // to this class.
               music = Manager.createPlayer(getClass().getResourceAsStream("tune.mid"), "audio/midi");
               music.realize();
            }
            // A player that is already started is left running; a stopped one is prefetched and
            // restarted, and loop count -1 repeats without end.
            if (music.getState() != Player.STARTED)
            {
               music.prefetch();
               music.setLoopCount(-1);
               music.start();
            }
         }
         catch (Exception e) {}
      else
         try
         {
            if (music != null)
            {
               music.stop();
               music.deallocate();
            }
         }
         catch (Exception e) {}
   }

   /**
    * Writes one record: a 0 marker, options, 7 bindings, maxLevel, 14 big-endian two-byte healths,
    * 14 powerup types, 14 timers, 448 inventory bytes, the low 16 bits of bestScore, then the
    * pickup flags. That is 516 bytes before the flags, in the same order the tick loader reads
    * them.
    */
   public final void saveGame()
   {
      // Returns without writing while the first two bindings are equal, as they are in the
      // constructor's new keyMap before bindings are loaded or defaulted.
      if (gameCanvas == null || keyMap[0] == keyMap[1])
         return;
      try
      {
         // The store is deleted and recreated so the new record is its first one, record ID 1,
         // which the loader reads.
         RecordStore.deleteRecordStore("TombRaider3");
      }
      catch (Exception e) {}
      System.gc();
      try
      {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         stream.write(0);
         stream.write(options);
         stream.write(keyMap, 0, 7);
         stream.write(maxLevel);
         for (int idx = 0; idx < 14; ++idx)
         {
            // write keeps only the low 8 bits of its argument, so the high byte is written first.
            stream.write(levelHealth[idx] >> 8);
            stream.write(levelHealth[idx]);
         }
         stream.write(levelPowerupTypes, 0, 14);
         stream.write(levelPowerupTimers, 0, 14);
         stream.write(levelInventories, 0, 448);
         stream.write(bestScore >> 8);
         stream.write(bestScore);
         stream.write(gameCanvas.pickupFlags);
         stream.close();
         byte[] data = stream.toByteArray();
         RecordStore store = RecordStore.openRecordStore("TombRaider3", true);
         store.addRecord(data, 0, data.length);
         store.closeRecordStore();
      }
      catch (Exception e) {}
      tickTask.lastTickTime = 0;
   }

   public final void paintScreen(Graphics graphics)
   {
      if (paused)
         return;
      // Busy-waits until no update or other paint holds a flag, then holds the paint flag until
      // the end of the method.
      for (; isUpdating() || isPainting();) {}
      setPainting(true);
      setClipRect(graphics, 0, 0, 176, 183);
      GameCanvas.randomBelow(2);
      switch (screenState)
      {
         case 0:
            // Draws the loading message and a bar 77 * loadProgress / 100 pixels wide, 57 pixels
            // at 75 percent. It then clears the label, which is how showLoading learns the frame
            // is done.
            if (screenElements[0] != null)
            {
               graphics.setColor(0);
               graphics.fillRect(0, 0, 176, 183);
               screenElements[0].draw(graphics, 176 - screenElements[0].width >> 1,
                                      183 - screenElements[0].getExtendedHeight() - 20 >> 1);
               graphics.drawRect(48, 183 + screenElements[0].getExtendedHeight() - 16 >> 1,
                                 80, 16);
               graphics.fillRect(50, (183 + screenElements[0].getExtendedHeight() - 16 >> 1)
                                 + 2, 77 * loadProgress / 100, 13);
               screenElements[0] = null;
            }
            break;
         case 1:
         case 2:
         case 3:
         case 4:
         case 20:
         case 21:
            // Screen 1 uses a white background, screen 2 the colour 6697864 and the others black,
            // with the label centred.
            graphics.setColor(screenState == 1 ? 16777215 :
                              screenState == 2 ? 6697864 : 0);
            graphics.fillRect(0, 0, 176, 183);
            screenElements[0].draw(graphics, 176 - screenElements[0].width >> 1,
                                   183 - screenElements[0].getExtendedHeight() >> 1);
            break;
         case 5:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 183);
            // Stacks the title image above the label and centres the pair vertically.
            graphics.drawImage(titleImage,
                               176 - titleImage.getWidth() >> 1,
                               183 - titleImage.getHeight() -
                               screenElements[0].getExtendedHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            screenElements[0].draw(graphics, 176 - screenElements[0].width >> 1,
                                   183 + titleImage.getHeight() -
                                   screenElements[0].getExtendedHeight()  >> 1);
            break;
         default:
         {
            int x1;
            int y1;
            int listHeight = 134;
            // The list moves 4 pixels right when no scrollbar is shown.
            int listX = 4 + (screenElements[0] == null ? 4 : 0);
            int listY = 37;
            // Clamps the probe to the list height.
            if (scrollPos < 0)
               scrollPos = 0;
            else if (scrollPos >= menuHeight)
               scrollPos = menuHeight - 1;
            // A tall list scrolls in proportion, mapping scrollPos over menuHeight minus the last
            // row and 11 pixels onto the hidden range. For menuHeight 200, a last row of 20 and
            // scrollPos 100, the offset is 100 * 66 / 169 = 39, so the list starts at y -2. A
            // short list is centred in the 134-pixel view.
            if (menuHeight > listHeight)
            {
               int range = menuHeight - listHeight;
               int scrollOff = scrollPos * range / (menuHeight - screenElements[
                     menuData.length / 3 + 1].getExtendedHeight() - 11);
               if (scrollOff > range)
                  scrollOff = range;
               y1 = listY - scrollOff;
            }
            else
               y1 = listY + (listHeight - menuHeight >> 1);
            int idx = 0;
            int row = 0;
            int tileY = 27;
            // Draws 9 columns by 6 rows of 24-pixel cells from y 27, shifted left by animTick
            // modulo 24. Each cell is clipped and its tile image offset by the code's column and
            // row; code 33, for example, draws image 2 shifted 24 pixels left.
            for (; row < 6; ++row)
            {
               int col = 0;
               x1 = -(animTick % 24);
               for (; col < 9; ++col)
               {
                  setClipRect(graphics, x1, tileY, 24, 24);
                  graphics.drawImage(gameCanvas.tileImages[tileFg[idx] >> 4],
                                     x1 - (tileFg[idx] & 3) * 24,
                                     tileY - ((tileFg[idx] & 12) >> 2) * 24, Graphics.TOP | Graphics.LEFT);
                  if (tileBg[idx] != -1)
                     graphics.drawImage(gameCanvas.tileImages[tileBg[idx] >> 4],
                                        x1 - (tileBg[idx] & 3) * 24,
                                        tileY - ((tileBg[idx] & 12) >> 2) * 24, Graphics.TOP | Graphics.LEFT);
                  ++idx;
                  x1 += 24;
               }
               tileY += 24;
            }
            // Ground row of tile image 1 along y 171, scrolled by the same offset.
            for (x1 = -(animTick % 24); x1 < 176; x1 += 24)
            {
               setClipRect(graphics, x1, 171, 24, 12);
               graphics.drawImage(gameCanvas.tileImages[1], x1, 171, Graphics.TOP | Graphics.LEFT);
            }
            setClipRect(graphics, 0, 0, 176, 183);
            graphics.setColor(0x112233);
            graphics.drawLine(0, 171, 176, 171);
            setClipRect(graphics, 0, 37, 176, listHeight);
            int side = -1;
            selectedIndex = -1;
            int slot = 0;
            int listY1 = 4;
            // Entries slide on alternating sides, each displaced according to its y so rows enter
            // and leave one after another. At slideLeft 16 an entry at the top of the view is 176
            // pixels out; at slideLeft 8, one 67 pixels down is still 67 * 176 / 134 = 88 pixels
            // out.
            for (int i = 0; i < menuData.length; i += 3)
            {
               int slide = 0;
               if (slideLeft != 0)
                  slide = (listY1 + y1 - 37) * 176 /
                          listHeight - ((8 - slideLeft) * 176 >> 3);
               else if (slideRight != 0)
                  slide = (171 - listY1 - y1) * 176 /
                          listHeight - ((8 - slideRight) * 176 >> 3);
               if (slide < 0)
                  slide = 0;
               int offsetX = slide * side;
               // Left halves do not flip the side, so both halves of a row slide together.
               if ((menuData[i + 2] & 240) != 16)
                  side = -side;
               // Right halves sit 86 pixels further right.
               if ((menuData[i + 2] & 240) == 32)
                  offsetX += 86;
               // Labels in mode 1 are centred in the 156-pixel column.
               screenElements[slot + 2].draw(graphics,
                                             listX + offsetX + (screenElements[slot + 2].mode == 1 ? 156 - screenElements[slot + 2].width >> 1 : 0),
                                             listY1 + y1);
               // Picks the last selectable entry whose top is at or above the probe, falling back
               // to the first selectable one. cursorDir 1 excludes right halves, and 0 excludes
               // left halves.
               if ((scrollPos >= listY1 ||
                     selectedIndex == -1) &&
                     (menuData[i + 2] & 15) == 5)
               {
                  int kind = menuData[i + 2] & 240;
                  if (cursorDir == 1 && kind != 32 ||
                        cursorDir == 0 && kind != 16)
                  {
                     selectedIndex = slot;
                     selectedY = listY1;
                  }
               }
               if ((menuData[i + 2] & 240) != 16)
                  listY1 += screenElements[slot + 2].
                            getExtendedHeight() + 4;
               ++slot;
            }
            slot = 0;
            for (int i = 0; i < menuData.length; i += 3)
            {
               // Only the highlighted entry is animated.
               screenElements[slot + 2].animated =
                  selectedIndex == slot;
               ++slot;
            }
            // The scrollbar sits at x 168 and is pushed right by half the slide counters during
            // slides. The thumb uses the same kind of proportional mapping as the list scroll.
            if (screenElements[0] != null)
            {
               int barX = ((slideLeft + slideRight) * 8) >> 4;
               screenElements[0].draw(graphics, 168 + barX, 37);
               int trackH = listHeight - 4 - 4 -
                            screenElements[1].getExtendedHeight();
               int thumbY = scrollPos * trackH /
                            (menuHeight - screenElements[
                                                       menuData.length / 3 + 1].getExtendedHeight() - 8 - 3);
               if (thumbY > trackH)
                  thumbY = trackH;
               screenElements[1].draw(graphics, 168 + barX, 41 + thumbY);
            }
            setClipRect(graphics, 0, 0, 176, 183);
            graphics.setColor(0);
            // The black band behind the title is redrawn last, so it covers entries scrolled above
            // the view.
            graphics.fillRect(0, 0, 176, titleImage.getHeight());
            graphics.drawImage(titleImage,
                               176 - titleImage.getWidth() >> 1, 3, Graphics.TOP | Graphics.LEFT);
            // Even runner types move at a pace based on 128 and odd types on 256. At runnerTimer
            // 10, type 0 is at x = 176 - 20 - 120 / 5 = 132 and type 1 at 176 - 20 - 240 / 5 =
            // 108. The runner is removed once it is fully past the left edge.
            if (runnerType != -1)
            {
               int sheet;
               int frameW;
               if ((runnerType & 1) == 0)
               {
                  sheet = (runnerType > 1 ? 12 : 10) + 1;
                  frameW = 128;
               }
               else
               {
                  sheet = (runnerType > 1 ? 16 : 14) + 1;
                  frameW = 256;
               }
               int fx = 176 - (runnerTimer << 1) - (frameW * 24 *
                                                   runnerTimer >> 8) / 5;
               byte cw = gameCanvas.stateFrames[(sheet >> 1) * 6 + 4];
               byte ch = gameCanvas.stateFrames[(sheet >> 1) * 6 + 5];
               setClipRect(graphics, fx, 171 - ch, cw, ch);
               gameCanvas.drawCharacterFrame(
                  graphics, sheet, runnerTimer, fx, 171 - ch, cw, ch);
               if (fx < -cw)
                  runnerType = -1;
            }
            break;
         }
         case 9:
         case 10:
         {
            int tileX;
            int tileY;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 183);
            screenElements[0].draw(graphics, 0, 0);
            // Nearest node to the position, rounding at halfway because 128 is half a step.
            int col = scrollPos + 128 >> 8;
            tileX = (124 * (levelData[col * 6] & 255) >> 8) + 4;
            tileY = (128 * (levelData[col * 6 + 1] & 255) >> 8) + 12;
            int camY;
            // At rest, the camera places the node 73 pixels below the view top. While moving, it
            // interpolates between the y of the two nodes by the fraction scrollPos & 255.
            if (scrollPos == scrollTarget)
               camY = tileY - 73;
            else
            {
               int curCol = scrollPos >> 8;
               int nextY = (128 * (levelData[curCol * 6 + 1] & 255) >> 8) + 12;
               camY = nextY + (((128 * (levelData[curCol * 6 + 7] & 255) >> 8) + 12
                                - nextY) * (scrollPos & 255) >> 8) - 73;
            }
            // The view height allows for two text lines, and the camera is kept inside the
            // 152-pixel map. A 14-pixel font gives panelH 115 and a camY of at most 37.
            int panelH = 143 - (font.getHeight() << 1);
            if (camY < 0)
               camY = 0;
            else if (camY > 152 - panelH)
               camY = 152 - panelH;
            setClipRect(graphics, 22, 18, 132, panelH);
            screenElements[1].draw(graphics, 22, 18 - camY);
            // The blink level counts 0, 1, 2, 3, 4, 3, 2, 1 over eight ticks and scales grey
            // 4144959 (0x3F3F3F) by that level.
            int blink = stateTicks & 7;
            if (blink > 4)
               blink = 8 - blink;
            graphics.setColor(4144959 * blink);
            graphics.drawRect(22 + tileX - 3 - 1, 17 - camY + tileY - 3, 8, 8);
            // The caption is rebuilt only after tick clears slot 2. Completed nodes alternate
            // every 20 animation ticks between text 69 + col and a code built from col. For col 0,
            // num = 1 * 39 * 5152 / 100 = 2009 and the string is (MP0902).
            if (screenElements[2] == null)
            {
               screenElements[2] = new Label(this);
               if (animTick % 40 < 20 || col >= maxLevel)
                  screenElements[2].layoutTextRange(69 + col, 0, 132);
               else
               {
                  int num = (col + 1) * (col + 39) * 5152 / 100;
                  screenElements[2].layoutText(new StringBuffer().append("(MP").append(num / 100 % 10).append(num % 10)
                                               .append(num / 10 % 10).append(num / 1000 % 10).append(")").toString(), 0, 132);
               }
               // Nodes beyond maxLevel are greyed.
               screenElements[2].color = col > maxLevel ? 11184810 : 0;
            }
            setClipRect(graphics, 0, 0, 176, 183);
            graphics.setColor(12303291);
            graphics.drawLine(12, 22 + panelH, 164, 22 + panelH);
            screenElements[2].draw(graphics, 22, 20 + panelH +
                                   (151 - panelH - screenElements[2].
                                    getExtendedHeight() >> 1));
            break;
         }
         case 18:
            gameCanvas.renderLevel(graphics);
            break;
         case 22:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 183);
            gameCanvas.drawInventoryScreen(graphics, false);
            break;
         case 29:
         {
            int tileX;
            int tileY;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 183);
            screenElements[0].draw(graphics, 28, 31);
            int fx;
            int fi;
            int fo;
            // The character walks in from x -21 over the first 30 ticks at 2.5 pixels per tick,
            // stands at 54, then steps to 66 between ticks 390 and 397 and stands again. From tick
            // 640 it walks back out, showing frame set 3 at ticks 648 and 656.
            if (stateTicks < 30)
            {
               fx = (stateTicks * 10 >> 2) - 21;
               fi = 10;
               fo = stateTicks;
            }
            else if (stateTicks < 390)
            {
               fx = 54;
               fi = 0;
               fo = 0;
            }
            else if (stateTicks < 394)
            {
               fx = (stateTicks - 390) * 3 + 54;
               fi = 10;
               fo = stateTicks - 390;
            }
            else if (stateTicks < 398)
            {
               fx = 66;
               fi = 54;
               fo = stateTicks - 394;
            }
            else if (stateTicks < 640)
            {
               fx = 66;
               fi = 0;
               fo = 0;
            }
            else
            {
               fx = 66 - ((stateTicks - 640) * 10 >> 2);
               if (stateTicks != 648 && stateTicks != 656)
               {
                  fi = 11;
                  fo = stateTicks;
               }
               else
               {
                  fi = 3;
                  fo = 0;
               }
            }
            // Frame width and height come from bytes 4 and 5 of the frame-table entry selected by
            // fi >> 1.
            int cw = gameCanvas.stateFrames[(fi >> 1) * 6 + 4];
            int ch = gameCanvas.stateFrames[(fi >> 1) * 6 + 5];
            setClipRect(graphics, 28 - (cw >> 1) + fx, 127 - ch, cw, ch);
            gameCanvas.drawCharacterFrame(
               graphics, fi, fo, 28 - (cw >> 1) + fx, 127 - ch, cw, ch);
            graphics.setClip(0, 0, 176, 183);
            // Fills the strip left of the scene, then draws nested frame lines at insets 6, 3 and
            // 1.
            graphics.fillRect(0, 0, 28, 183);
            for (int i2 = 0; i2 < 3; ++i2)
            {
               graphics.drawLine(28, 31 + (6 >> i2), 148, 31 + (6 >> i2));
               graphics.drawLine(28 + (6 >> i2), 31, 28 + (6 >> i2), 151);
               graphics.drawLine(28, 150 - (6 >> i2), 148, 150 - (6 >> i2));
               graphics.drawLine(147 - (6 >> i2), 31, 147 - (6 >> i2), 151);
            }
            int shade;
            // shade switches at ticks 640 and 680, and barH grows from 0 to 20 between ticks 680
            // and 700.
            if (stateTicks < 640)
               shade = 5614216;
            else if (stateTicks < 680)
               shade = 5609864;
            else
               shade = 5605495;
            int barH;
            if (stateTicks < 680)
               barH = 0;
            else if (stateTicks < 700)
               barH = stateTicks - 680;
            else
               barH = 20;
            if (barH > 1)
            {
               graphics.setColor(6719641);
               graphics.fillRect(114, 89, 20, barH - 1);
               graphics.setColor(5601160);
               graphics.drawLine(114, 89 + 5, 133, 89 + 5);
               graphics.drawLine(114, 89 + 5 + 8, 133, 89 + 5 + 8);
               graphics.drawLine(121, 89 + 5, 121, 89 + 5 + 8);
            }
            graphics.setColor(2245683);
            graphics.drawLine(113, 88 + barH, 134, 88 + barH);
            graphics.drawLine(113, 88 + 2, 113, 88 + 2 + 20);
            graphics.drawLine(134, 88 + 2, 134, 88 + 2 + 20);
            // + binds before >>, so the constant and the scaled colour are shifted together. The
            // mask keeps each channel a multiple of 8, so the division by 8 is exact.
            graphics.setColor(4227168 + (shade & 16316664) * 6 >> 3);
            graphics.fillRect(114, 89 + barH, 20, 23 - barH);
            graphics.setColor(2113584 + (shade & 16316664) * 7 >> 3);
            graphics.fillRect(116, 89 + barH, 16, 23 - barH);
            graphics.setColor(shade);
            graphics.fillRect(119, 89 + barH + 1, 10, 21 - barH);
            if (stateTicks < 680)
            {
               graphics.setColor((shade & 16579836) * 10 >> 3);
               for (int i4 = 0; i4 < 4; ++i4)
               {
                  tileX = 119 + (i4 & 1) * 4;
                  tileY = 88 + 23 - (stateTicks % 6 + (i4 >> 1) * 6 - (i4 & 1) * 2) * 2;
                  graphics.drawLine(tileX, tileY, tileX, tileY);
               }
            }
            // The icon jiggles by one pixel every other tick until tick 398, then sinks as the bar
            // grows, by 13/20 of its height.
            tileX = 119 + (stateTicks < 398 ? stateTicks >> 1 & 1 : 0);
            tileY = 94 + barH * 13 / 20;
            screenElements[2].draw(graphics, tileX, tileY);
            if (stateTicks < 680)
            {
               graphics.setColor(4227168 + (shade & 16579836) * 6 >> 3);
               for (int i6 = 0; i6 < 4; ++i6)
               {
                  int dotX = 121 + (i6 & 1) * 6;
                  int dotY = 88 + 25 - (stateTicks % 6 + (i6 >> 1) * 6 + (i6 & 1) * 2) * 2;
                  graphics.drawLine(dotX - 1, dotY, dotX - 1, dotY);
                  graphics.drawLine(dotX + 1, dotY, dotX + 1, dotY);
                  graphics.drawLine(dotX, dotY - 1, dotX, dotY - 1);
                  graphics.drawLine(dotX, dotY + 1, dotX, dotY + 1);
               }
            }
            screenElements[1].draw(graphics, 112, 79);
            // Until tick 680, red dots blink across six positions, the lit pattern shifting every
            // two ticks.
            if (stateTicks < 680)
               for (int i6 = 0; i6 < 6; ++i6)
                  if ((i6 + (stateTicks >> 1)) % 3 == 0)
                  {
                     graphics.setColor(16711680);
                     graphics.drawLine(116 + i6 * 3, 116, 116 + i6 * 3, 116);
                  }
            if (stateTicks > 648)
               screenElements[4].draw(graphics, 64, 107);
            if (stateTicks > 656)
               screenElements[5].draw(graphics, 47, 111);
            // Caption label that tick sets and clears at fixed ticks.
            if (screenElements[3] != null)
               screenElements[3].draw(graphics, 0, 0);
            break;
         }
      }
      // The counter advances once per paint: a 400 ms vibration starts at 0 and stops on the fifth
      // paint after that. Nothing happens while options bit 4 is set.
      setPainting(false);
      if ((options & 4) == 0 && vibrateCount != -1)
      {
         if (vibrateCount++ == 0)
            display.vibrate(400);
         else if (vibrateCount > 4)
         {
            display.vibrate(0);
            vibrateCount = -1;
         }
      }
   }

   public final void tick()
   {
      if (paused)
         return;
      // Re-requests 7500 ms of backlight on every 64th call.
      if ((++frameCount & 63) == 0)
         display.flashBacklight(7500);
      ++stateTicks;
      switch (screenState)
      {
         case 0:
         {
            int idx;
            // Loading runs in one go on the second tick: images, saved data or defaults, the full
            // text table, the title image, the background strip and the map data. The bar shows 2,
            // 75, 80 to 93 and 100 percent, and then splash screen 2 opens.
            if (stateTicks >= 2)
            {
               showLoading(2);
               gameCanvas.loadImages();
               showLoading(75);
               int loaded = 0;
               try
               {
                  RecordStore store = RecordStore.openRecordStore("TombRaider3", false);
                  ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
                  store.closeRecordStore();
                  // A leading byte other than 0 leaves every default in place.
                  if (stream.read() == 0)
                  {
                     options = (byte) stream.read();
                     // Fields are read in saveGame's order.
                     stream.read(keyMap);
                     maxLevel = (byte) stream.read();
                     for (idx = 0; idx < 14; ++idx)
                        levelHealth[idx] = (short)
                                          (((stream.read() & 255) << 8) | (stream.read() & 255));
                     stream.read(levelPowerupTypes);
                     stream.read(levelPowerupTimers);
                     stream.read(levelInventories);
                     bestScore = ((stream.read() & 255) << 8) | (stream.read() & 255);
                     stream.read(gameCanvas.pickupFlags);
                     loaded = 1;
                  }
                  stream.close();
               }
               catch (Exception e) {}
               tickTask.lastTickTime = 0;
               // Without a valid save, default bindings come from the resource, and pickup byte 0
               // is set to 3. That marks items 0 and 1, which then appear in screen 22's list.
               if (loaded == 0)
               {
                  keyMap = readBytes(50510, 7);
                  gameCanvas.pickupFlags[0] = 3;
               }
               loadText(true);
               titleImage = loadImage(22773, 1221);
               tileFg = new byte[54];
               tileBg = new byte[54];
               // Nine shifts fill all nine columns of the new strip.
               for (idx = 0; idx < 9; ++idx)
                  scrollTileRow();
               panelSideImage = loadImage(42508, 171);
               levelData = readBytes(50517, 90);
               showLoading(100);
               setScreen(2);
            }
            break;
         }
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
            // Splash screens move on after 30 ticks or any key; screen 5 leads to 6.
            if (stateTicks > 30 || consumeKeys() != -1)
               setScreen(screenState + 1);
            break;
         case 7:
         {
            int sel;
            // Entry 1 has target -1, so pollInput returns it. Setting its target to 18 and
            // starting the slide-out opens gameplay on training level 0 once the slide ends.
            if ((sel = pollInput()) == 1)
            {
               gameCanvas.levelIndex = 0;
               gameCanvas.training = true;
               menuData[sel * 3 + 1] = 18;
               slideRight = 2;
            }
            break;
         }
         case 9:
         case 10:
         {
            // Keys act only after the intro scroll is over and no move is in progress; 3584 is
            // node 14, the last one.
            if (slideLeft == 0 && scrollTarget == scrollPos)
            {
               if (scrollPos != 0 &&
                     (keyStates[14] || keyStates[12] ||
                      keyStates[keyMap[2]] ||
                      keyStates[keyMap[0]]))
                  scrollTarget -= 256;
               else if (scrollPos != 3584 &&
                        (keyStates[15] || keyStates[13] ||
                         keyStates[keyMap[3]] ||
                         keyStates[keyMap[1]]))
                  scrollTarget += 256;
               else if (scrollPos <= maxLevel << 8 &&
                        (keyStates[16] || keyStates[keyMap[4]]))
               {
                  // Selecting node n starts level n + 1, allowed only while n is at most maxLevel.
                  // Level 1 takes no carried state; any later level copies back the state saved
                  // when the previous level was finished.
                  gameCanvas.levelIndex = (scrollPos >> 8) + 1;
                  if (gameCanvas.levelIndex != 1)
                  {
                     System.arraycopy(levelInventories, (gameCanvas.levelIndex - 2) *
                                      32, gameCanvas.inventory, 0, 32);
                     gameCanvas.health = levelHealth[gameCanvas.levelIndex - 2];
                     gameCanvas.powerupTimer =
                        levelPowerupTimers[gameCanvas.levelIndex - 2];
                     gameCanvas.powerupType =
                        levelPowerupTypes[gameCanvas.levelIndex - 2];
                  }
                  gameCanvas.training = false;
                  gameCanvas.replaying = screenState == 10;
                  // Starting an older level outside replay mode first asks on screen 25, because
                  // accepting there lowers maxLevel to that level.
                  setScreen(!gameCanvas.replaying &&
                            gameCanvas.levelIndex != maxLevel + 1 ? 25 : 18);
               }
            }
            else if (slideLeft != 0)
               if (consumeKeys() != -1)
               {
                  // During the intro scroll, any key jumps straight to the target and rebuilds the
                  // caption.
                  scrollPos = scrollTarget;
                  screenElements[2] = null;
               }
            // setScreen above may already have left the map.
            if (screenState != 9 && screenState != 10)
               break;
            // Moves 64 units per tick, so 4 ticks per node. The caption is rebuilt whenever the
            // rounded node changes, and at rest every 20 ticks so that it alternates.
            if (scrollTarget != scrollPos)
            {
               int prevScroll = scrollPos;
               scrollPos += scrollTarget > scrollPos ? 64 : -64;
               if (scrollPos + 128 >> 8 != prevScroll + 128 >> 8)
               {
                  screenElements[2] = null;
                  animTick = 0;
               }
            }
            else
            {
               slideLeft = 0;
               if (++animTick % 20 == 0)
                  screenElements[2] = null;
            }
            if (keyStates[keyMap[6]])
               setScreen(8);
            break;
         }
         case 11:
            // An activated entry with target -1 starts the timed run on level 0, not training.
            if (pollInput() != -1)
            {
               gameCanvas.levelIndex = 0;
               gameCanvas.training = false;
               setScreen(18);
            }
            break;
         case 12:
         {
            int sel;
            int slot = 1;
            if ((sel = pollInput()) != -1)
            {
               // Entry 1 toggles options bit 2 and entry 2 toggles bit 4. Each saves and reopens
               // screen 12 through the slide-out, so the labels show the new value and setScreen
               // reapplies the music rule.
               if (sel == slot)
               {
                  if ((options & 2) != 0)
                     options &= -3;
                  else
                     options |= 2;
                  menuData[sel * 3 + 1] = 12;
                  slideRight = 2;
                  saveGame();
               }
               if (sel == ++slot)
               {
                  if ((options & 4) != 0)
                     options &= -5;
                  else
                     options |= 4;
                  menuData[sel * 3 + 1] = 12;
                  slideRight = 2;
                  saveGame();
               }
            }
            break;
         }
         case 13:
         {
            int sel;
            // While waiting, the highest-numbered pressed key from 0 to 11 becomes the binding.
            // Any other binding already using that key takes over the old key of the binding being
            // edited.
            if (editMode == 1)
            {
               sel = -1;
               for (int k = 0; k < 12; ++k)
                  if (keyStates[k])
                     sel = k;
               if (sel != -1)
               {
                  for (int slot = 0; slot < 7; ++slot)
                     if (slot != selectedIndex &&
                           keyMap[slot] == sel)
                     {
                        keyMap[slot] = keyMap[selectedIndex];
                        setMenuLabel(slot, false);
                     }
                  keyMap[selectedIndex] = (byte) sel;
                  setMenuLabel(selectedIndex, false);
                  editMode = 0;
                  consumeKeys();
                  saveNeeded = true;
               }
            }
            else if ((sel = pollInput()) != -1)
               if (sel == 8)
               {
                  // Entry 8 restores the default bindings and rebuilds the screen at the same
                  // scroll position.
                  int prevScroll = scrollPos;
                  int prevTarget = scrollTarget;
                  keyMap = readBytes(50510, 7);
                  saveNeeded = true;
                  setScreen(screenState);
                  scrollPos = prevScroll;
                  scrollTarget = prevTarget;
               }
               else
               {
                  // Any other entry enters edit mode, showing '_' in place of the key.
                  setMenuLabel(selectedIndex, true);
                  editMode = 1;
                  consumeKeys();
               }
            break;
         }
         case 18:
            // Once gameCanvas.exitPhase reaches 20 the level is over and the next screen is chosen
            // from the result; until then, binding 6 pauses.
            gameCanvas.tick();
            if (gameCanvas.exitPhase >= 20)
            {
               // Positive health counts as a finish. Otherwise a lost training run returns to
               // screen 6 and any other loss goes to screen 28.
               if (gameCanvas.health > 0)
               {
                  // Level 0 is either training, which sets options bit 8, or the timed run, whose
                  // time is kept when it beats bestScore or no result exists yet.
                  if (gameCanvas.levelIndex == 0)
                  {
                     if (gameCanvas.training)
                     {
                        options |= 8;
                        setScreen(8);
                     }
                     else if (bestScore == 0 ||
                              gameCanvas.levelTime < bestScore)
                     {
                        bestScore = gameCanvas.levelTime;
                        saveGame();
                        setScreen(23);
                     }
                     else
                        setScreen(24);
                  }
                  else
                  {
                     // A numbered level counts as won only when gameCanvas.requiredItem is -1 or
                     // appears in the 32 inventory entries; otherwise screen 26 opens.
                     boolean found = true;
                     if (gameCanvas.requiredItem != -1)
                     {
                        found = false;
                        for (int slot = 0; slot < 32; ++slot)
                           if (gameCanvas.inventory[slot] ==
                                 gameCanvas.requiredItem)
                              found = true;
                     }
                     // A replay returns to the replay map at the same node without changing
                     // progress. Otherwise maxLevel rises, and reaching 15 opens the ending. Any
                     // other count stores the level's final state in slot levelIndex - 1, and the
                     // map scrolls from the previous node to the new one.
                     if (found)
                        if (gameCanvas.replaying)
                        {
                           setScreen(10);
                           scrollPos = gameCanvas.levelIndex - 1 << 8;
                           scrollTarget = scrollPos;
                        }
                        else if (++maxLevel == 15)
                           setScreen(29);
                        else
                        {
                           System.arraycopy(gameCanvas.inventory, 0, levelInventories,
                                            (gameCanvas.levelIndex - 1) * 32, 32);
                           levelHealth[gameCanvas.levelIndex - 1] = (short)
                                 gameCanvas.health;
                           levelPowerupTimers[gameCanvas.levelIndex - 1] = (byte)
                                                                  gameCanvas.powerupTimer;
                           levelPowerupTypes[gameCanvas.levelIndex - 1] = (byte)
                                                                   gameCanvas.powerupType;
                           setScreen(9);
                           scrollPos = maxLevel - 1 << 8;
                        }
                     else
                        setScreen(26);
                  }
               }
               else
                  setScreen(gameCanvas.training &&
                            gameCanvas.levelIndex == 0 ? 6 : 28);
               // Every finish saves, whatever the outcome.
               saveGame();
            }
            else if (keyStates[keyMap[6]])
               setScreen(19);
            break;
         case 19:
            // Entry 0 resumes by restoring the state directly, so the level is not reloaded; other
            // entries follow their targets.
            if (pollInput() == 0)
            {
               screenState = 18;
               consumeKeys();
            }
            break;
         case 20:
         case 21:
            // Progress reaches 256 after height * width / 64 ticks; a 176-wide, 100-high label
            // takes 17600 >> 6 = 275 ticks. A key press ends it early. Screen 20 then exits the
            // application and screen 21 opens 22.
            screenElements[0].scrollProgress = (++screenElements[0].scrollTicks << 8) /
                                            (screenElements[0].getExtendedHeight() * screenElements[0].width >> 6);
            if (screenElements[0].scrollProgress >= 256 || consumeKeys() != -1)
               if (screenState == 20)
               {
                  destroyApp(true);
                  return;
               }
               else
                  setScreen(screenState + 1);
            break;
         case 22:
            if (gameCanvas.checkSelectInput())
               setScreen(6);
            break;
         case 25:
         {
            int sel;
            // Entry 2 accepts restarting an older level: maxLevel drops to the levels before it
            // and is saved before play. Entry 1 returns to the map at that node.
            if ((sel = pollInput()) == 2)
            {
               maxLevel = (byte)(gameCanvas.levelIndex - 1);
               saveGame();
               setScreen(18);
            }
            else if (sel == 1)
            {
               setScreen(9);
               scrollPos = gameCanvas.levelIndex - 1 << 8;
               scrollTarget = scrollPos;
            }
            break;
         }
         case 26:
         case 28:
         {
            int sel = pollInput();
            // On screen 26, entry 1 resumes the unfinished level in place by resetting its exit
            // state. Any other entry reloads the level through screen 18, restoring carried state
            // only for levels above 1.
            if (screenState == 26 && sel == 1)
            {
               gameCanvas.exitPhase = 0;
               gameCanvas.transitionTimer = 0;
               screenState = 18;
            }
            else if (sel != -1)
            {
               if (gameCanvas.levelIndex > 1)
               {
                  System.arraycopy(
                     levelInventories, (gameCanvas.levelIndex - 2) * 32,
                     gameCanvas.inventory, 0, 32);
                  gameCanvas.health =
                     levelHealth[gameCanvas.levelIndex - 2];
                  gameCanvas.powerupTimer =
                     levelPowerupTimers[gameCanvas.levelIndex - 2];
                  gameCanvas.powerupType =
                     levelPowerupTypes[gameCanvas.levelIndex - 2];
               }
               menuData[sel * 3 + 1] = 18;
               slideRight = 2;
            }
            break;
         }
         case 29:
            // Captions appear at ticks 30, 150, 270, 400 and 520 and are removed at 145, 265, 385,
            // 515 and 635. While one is shown, its scroll advances by 1/120 per tick and the exit
            // check is skipped. After tick 720 the ending moves to screen 27.
            if (stateTicks == 30)
            {
               screenElements[3] = new Label(this);
               screenElements[3].layoutTextRange(62, 3, 144);
            }
            else if (stateTicks == 150)
            {
               screenElements[3] = new Label(this);
               screenElements[3].layoutTextRange(63, 2, 144);
            }
            else if (stateTicks == 270)
            {
               screenElements[3] = new Label(this);
               screenElements[3].layoutTextRange(64, 2, 144);
            }
            else if (stateTicks == 400)
            {
               screenElements[3] = new Label(this);
               screenElements[3].layoutTextRange(65, 3, 144);
            }
            else if (stateTicks == 520)
            {
               screenElements[3] = new Label(this);
               screenElements[3].layoutTextRange(66, 2, 144);
            }
            else if (stateTicks == 145 || stateTicks == 265 ||
                     stateTicks == 385 || stateTicks == 515 ||
                     stateTicks == 635)
               screenElements[3] = null;
            else
            {
               if (screenElements[3] != null)
               {
                  screenElements[3].scrollProgress = (++screenElements[3].scrollTicks << 8) / 120;
                  break;
               }
               if (stateTicks > 720)
                  setScreen(27);
            }
            break;
         default:
            // Screens whose entries only navigate just run the menu input.
            pollInput();
            break;
      }
   }

   /**
    * Advances the animated menu by one step. It returns the entry index when an entry with target
    * -1 is activated, and -1 otherwise. Along the way it runs the background runner and strip,
    * steps the slide counters, and moves the probe.
    */
   public final int pollInput()
   {
      int result = -1;
      if (runnerType != -1)
         ++runnerTimer;
      else if (GameCanvas.randomBelow(64) == 32)
      {
         runnerTimer = 0;
         runnerType = GameCanvas.randomBelow(4);
      }
      animTick += 2;
      // animTick rises by 2, so this is true on one call in twelve, when the strip's pixel offset
      // wraps. The strip therefore gains a new column just as it has moved a full tile.
      if (animTick % 24 < 2)
         scrollTileRow();
      // Input is ignored while a slide runs; the slide-out opens the highlighted entry's target
      // after 7 steps.
      if (slideLeft != 0)
         slideLeft -= 2;
      else if (slideRight != 0)
      {
         if ((slideRight += 2) == 16)
            setScreen(menuData[selectedIndex * 3 + 1]);
      }
      else
      {
         // Select keys act on the highlighted entry. An entry with a target starts the slide-out;
         // one with target -1 is returned to the caller.
         if ((keyStates[keyMap[4]] || keyStates[16] ||
               keyStates[18]) && selectedIndex != -1)
         {
            if (menuData[selectedIndex * 3 + 1] != -1)
               slideRight = 2;
            else
               result = selectedIndex;
            return result;
         }
         // dir is -1 for up, +1 for down, and 0 when both or neither are pressed.
         int dir = (keyStates[keyMap[0]] || keyStates[12] ? -1 : 0) +
                   (keyStates[keyMap[1]] || keyStates[13] ? 1 : 0);
         if (dir != 0)
         {
            boolean hit = false;
            // When the highlight is near the probe, walks the entries in the pressed direction,
            // adding row heights, until it finds a selectable entry at a different y within 91
            // pixels, and aims the probe at it. Otherwise the probe target just moves 12 pixels.
            if (selectedIndex != -1 && scrollPos >= selectedY - 16 &&
                  scrollPos <= selectedY +
                  screenElements[selectedIndex + 2].getExtendedHeight() + 20)
            {
               int hitY = selectedY;
               int idx = selectedIndex;
               while (idx >= 0 && idx < menuData.length / 3 && !hit &&
                      hitY > selectedY - 91 && hitY < selectedY + 91)
               {
                  if (dir == -1)
                  {
                     if ((menuData[idx * 3 + 2] & 240) != 32)
                        hitY -= screenElements[idx + 2].getExtendedHeight() + 4;
                  }
                  else if ((menuData[idx * 3 + 2] & 240) != 16)
                     hitY += screenElements[idx + 2].getExtendedHeight() + 4;
                  idx += dir;
                  if (idx < 0 || idx >= menuData.length / 3 || hit ||
                        !(hitY > selectedY - 91) || !(hitY < selectedY + 91))
                     continue;
                  hit = (menuData[idx * 3 + 2] & 15) == 5 && hitY != selectedY;
               }
               if (hit)
                  scrollTarget = hitY;
            }
            if (!hit)
               scrollTarget = scrollPos + dir * 12;
         }
         // The probe moves at most 12 pixels per call toward its target.
         if (scrollTarget > scrollPos)
         {
            if (scrollTarget > scrollPos + 12)
               scrollPos += 12;
            else
               scrollPos = scrollTarget;
         }
         else if (scrollTarget < scrollPos)
         {
            if (scrollTarget < scrollPos - 12)
               scrollPos -= 12;
            else
               scrollPos = scrollTarget;
         }
         if (keyStates[keyMap[2]] || keyStates[14])
            cursorDir = 1;
         if (keyStates[keyMap[3]] || keyStates[15])
            cursorDir = 0;
      }
      return result;
   }

   /**
    * Returns the highest pressed key index, or -1 if none, and clears every flag, so a press is
    * seen only once.
    */
   public final int consumeKeys()
   {
      int pressed = -1;
      for (int k = 0; k < 19; ++k)
      {
         if (keyStates[k])
            pressed = k;
         keyStates[k] = false;
      }
      return pressed;
   }

   /**
    * Decodes encoded image data taken from the resource offset space.
    */
   public final Image loadImage(int offset, int length)
   {
      return Image.createImage(readBytes(offset, length), 0, length);
   }

   /**
    * Maps a global offset onto the three blocks: from 50874 on it is block 2, from 20842 on block
    * 1, and below that block 0. Offset 50679, for example, is byte 29837 of block 1. A span must
    * lie inside one block.
    */
   public final byte[] readBytes(int offset, int length)
   {
      byte[] bytes = new byte[length];
      if (offset >= 50874)
         System.arraycopy(resourceBlocks[2], offset - 50874, bytes, 0, length);
      else if (offset >= 20842)
         System.arraycopy(resourceBlocks[1], offset - 20842, bytes, 0, length);
      else
         System.arraycopy(resourceBlocks[0], offset, bytes, 0, length);
      return bytes;
   }

   /**
    * Big-endian 16-bit values, where bytes 0x01 and 0x02 give 258. length counts bytes and is
    * expected to be even.
    */
   public final short[] readShorts(int offset, int length)
   {
      byte[] bytes = readBytes(offset, length);
      short[] shorts = new short[length >> 1];
      for (int idx = 0; idx < length; idx += 2)
         shorts[idx >> 1] = (short)(((bytes[idx] & 255) << 8) +
                                    (bytes[idx + 1] & 255));
      return shorts;
   }

   /**
    * Big-endian 32-bit values of four bytes each; length is a byte count.
    */
   public final int[] readInts(int offset, int length)
   {
      byte[] bytes = readBytes(offset, length);
      int[] ints = new int[length >> 2];
      for (int idx = 0; idx < length; idx += 4)
         ints[idx >> 2] = ((bytes[idx] & 255) << 24) +
                          ((bytes[idx + 1] & 255) << 16) + ((bytes[idx + 2] & 255) << 8) +
                          (bytes[idx + 3] & 255);
      return ints;
   }

   public final Image createImage(int width, int height)
   {
      Image image = Image.createImage(width, height);
      System.gc();
      return image;
   }

   /**
    * Clamps the clip to the 176 by 183 screen before setting it. x -10 with width 24 becomes x 0
    * with width 14.
    */
   public final void setClipRect(Graphics graphics, int x, int y, int w, int h)
   {
      if (x < 0)
      {
         w += x;
         x = 0;
      }
      else if (x + w > 176)
         w = 176 - x;
      if (y < 0)
      {
         h += y;
         y = 0;
      }
      else if (y + h > 183)
         h = 183 - y;
      graphics.setClip(x, y, w, h);
   }

   /**
    * Copies bytes start to end of src, replacing %N with insert. The output is sized for exactly
    * one %N, so a 10-byte template with a 3-byte insert gives 11 bytes.
    */
   public final byte[] expandTemplate(byte[] src, int start, int end, byte[] insert)
   {
      int span = end - start;
      byte[] dst = new byte[span - 2 + insert.length];
      int outIdx = 0;
      for (int idx = 0; idx < span; ++idx)
         if (idx != span - 1 && src[start + idx] == '%' &&
               src[start + idx + 1] == 'N')
         {
            System.arraycopy(insert, 0, dst, outIdx, insert.length);
            outIdx += insert.length;
            ++idx;
         }
         else
            dst[outIdx++] = src[start + idx];
      return dst;
   }

   /**
    * Replaces each %K followed by a digit d with the character bound to keyMap[d], shrinking the
    * array by two each time. The check i < length - 2 makes sure the digit exists. %K4 with
    * keyMap[4] = 5 becomes the single character '5'.
    */
   public final char[] expandKeyCodes(char[] chars)
   {
      for (int i = 0; i < chars.length; ++i)
         if (i < chars.length - 2 && chars[i] == '%' && chars[i + 1] == 'K')
         {
            char[] expanded = new char[chars.length - 2];
            if (i != 0)
               System.arraycopy(chars, 0, expanded, 0, i);
            expanded[i] = keyChars.charAt(keyMap[chars[i + 2] - '0']);
            if (i != chars.length - 3)
               System.arraycopy(chars, i + 3, expanded, i + 1, chars.length - i - 3);
            chars = expanded;
         }
      return chars;
   }
}
