/*
 * Drives GameCanvas.tick directly against the real game, loaded once through the Game helper,
 * holding chosen keyStates entries for each tick. The static game, canvas and MIDlet are shared by
 * every test, so each test sets its own level and position through level and put, and clearKeys
 * releases all keys before it. The tile positions the tests use rest on the level data the game
 * loads, and the last test runs a breadth-first search over positions to prove that each of the 16
 * levels can be finished.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The play rules, one tick at a time: the game is loaded, then its own timer is stopped
public class CanvasRulesTest
{
   static Game game;
   static TombRaiderMIDlet m;
   static GameCanvas c;

   @BeforeClass
   public static void load()
   {
      game = Game.mainMenu(true);
      m = game.m;
      c = game.canvas;
      // With the timer cancelled, only the tests' own tick calls move the game.
      m.timer.cancel();
      Game.sleep(200);
   }

   @AfterClass
   public static void close()
   {
      game.close();
   }

   @Before
   public void clearKeys()
   {
      // Every test begins with no key down.
      Arrays.fill(m.keyStates, false);
   }

   static void level(int index)
   {
      c.levelIndex = index;
      c.loadLevel();
   }

   static void put(int col, int row)
   {
      // The same placement loadLevel uses for a level's start.
      c.playerX = col * 24 + 6;
      c.playerY = row * 24 + 2;
      c.velocityY = 0;
   }

   // ticks with the keys (indices into keyStates) held
   static void tick(int ticks, int... keys)
   {
      // The keys are held for every tick of the run, then all released.
      for (int key : keys)
         m.keyStates[key] = true;
      for (int i = 0; i < ticks; ++i)
         c.tick();
      Arrays.fill(m.keyStates, false);
   }

   @Test
   public void keysMapToTheirIndicesAndAReleaseWaitsForTheNextFlush()
   {
      // The soft keys have no Canvas constant, so their raw codes are given.
      int[] codes = { Canvas.KEY_NUM7, Canvas.KEY_POUND, Canvas.KEY_STAR, c.getKeyCode(Canvas.UP),
                      c.getKeyCode(Canvas.DOWN), c.getKeyCode(Canvas.LEFT), c.getKeyCode(Canvas.RIGHT),
                      c.getKeyCode(Canvas.FIRE), -7, -6 };
      int[] indices = { 7, 10, 11, 12, 13, 14, 15, 16, 17, 18 };
      for (int i = 0; i < codes.length; ++i)
      {
         c.keyPressed(codes[i]);
         c.keyReleased(codes[i]);
         assertTrue("a tap counts until the flush: key " + indices[i], m.keyStates[indices[i]]);
         c.flushKeys();
         assertFalse(m.keyStates[indices[i]]);
      }
      c.keyPressed(Canvas.KEY_NUM5);
      c.keyReleased(Canvas.KEY_NUM5);
      // The second press cancels the waiting release, so the flush keeps the key down.
      c.keyPressed(Canvas.KEY_NUM5);
      c.flushKeys();
      assertTrue("pressed again before the flush", m.keyStates[5]);
   }

   @Test
   public void timerDigitsShowMinutesSecondsAndTenths()
   {
      c.updateTimerDigits(0);
      assertEquals("0:00.0", new String(c.timerDigits));
      c.updateTimerDigits(653);
      assertEquals("1:05.3", new String(c.timerDigits));
      c.updateTimerDigits(7200);
      assertEquals("12:00.0", new String(c.timerDigits));
   }

   @Test
   public void gravityLandsOnTheFloorAndWallsStopTheRun()
   {
      level(0);
      put(3, 2);
      tick(10);
      assertTrue(c.onGround);
      // The floor of level 0 is row 6, so the box stands at 144 - 22 = 122.
      assertEquals(6 * 24 - 22, c.playerY);
      tick(10, 14);
      assertEquals("against the left wall", 24, c.playerX);
      put(9, 5);
      tick(2, 15);
      // The block's left edge is at 240, so the 12-pixel box stops at 228.
      assertEquals("against the block", 10 * 24 - 12, c.playerX);
   }

   static int highestJump(int powerup)
   {
      level(0);
      c.powerupType = powerup;
      c.powerupTimer = powerup == 0 ? 0 : 50;
      put(3, 5);
      // Two ticks settle the box on the floor so onGround is set before the jump.
      tick(2);
      int top = c.playerY;
      tick(1, 12);
      for (int i = 0; i < 12; ++i)
      {
         tick(1);
         top = Math.min(top, c.playerY);
      }
      // An unhindered normal jump rises 16 + 12 + 8 + 4 = 40 pixels, and power-up 2 gives 24 + 20
      // + 16 + 12 + 8 + 4 = 84.
      return 6 * 24 - 22 - top;
   }

   @Test
   public void aJumpClearsOneTileAndSpringBootsThree()
   {
      int height = highestJump(0);
      assertTrue("" + height, height > 24 && height < 48);
      assertTrue(highestJump(2) > 72);
   }

   @Test
   public void laddersClimbUpToStandOnTheirTopAndBackDown()
   {
      level(0);
      put(23, 5);
      tick(2);
      tick(20, 12);
      // Once the feet leave the ladder, the landing rule holds the box on its top.
      assertEquals("standing on the ladder top", 3 * 24 - 22, c.playerY);
      tick(5);
      assertEquals(3 * 24 - 22, c.playerY);
      // Down from the top starts a climb because a ladder lies below the feet.
      tick(1, 13);
      assertTrue(c.climbing && c.playerY > 3 * 24 - 22);
      tick(20, 13);
      assertEquals(6 * 24 - 22, c.playerY);
      tick(3, 15);
      assertFalse(c.climbing);
   }

   @Test
   public void spikesHurtOnceAWhileAndTheWardingCharmKeepsThemOff()
   {
      level(0);
      put(16, 5);
      // Set to -1 so the reset to 0 can be seen.
      m.vibrateCount = -1;
      tick(1);
      assertEquals(75, c.health);
      assertEquals(0, m.vibrateCount);
      put(16, 5);
      tick(1);
      assertEquals("no second hurt at once", 75, c.health);
      put(13, 5);
      // Ten ticks away from the spikes let hurtTimer run out.
      tick(10);
      c.powerupType = 1;
      c.powerupTimer = 20;
      put(16, 5);
      tick(1);
      assertEquals(75, c.health);
      // One more hurt takes health to 0.
      c.health = 25;
      c.powerupType = 0;
      put(16, 5);
      tick(1);
      assertEquals("the end of health ends the level", 1, c.exitPhase);
   }

   @Test
   public void fallingOutEndsHealthAndTheExitPhaseCountsToTwenty()
   {
      level(0);
      put(7, 5);
      for (int i = 0; i < 20 && c.exitPhase == 0; ++i)
         tick(1);
      assertEquals(0, c.health);
      int time = c.levelTime;
      // 1 plus 19 ticks is 20, and levelTime stays put during the phase.
      tick(19);
      assertEquals(20, c.exitPhase);
      assertEquals("time stops", time, c.levelTime);
   }

   @Test
   public void anItemTakesTheFirstFreeSlotSetsItsBitAndShowsItsName()
   {
      level(1);
      Arrays.fill(c.inventory, (byte) -1);
      c.inventory[0] = 0;
      c.inventory[2] = 1;
      // Bits 0 and 1 already set, so taking item 2 gives 7.
      c.pickupFlags[0] = 3;
      put(11, 4);
      tick(1);
      assertEquals(2, c.inventory[1]);
      assertEquals(7, c.pickupFlags[0]);
      assertEquals("Jade idol", new String(c.message.chars));
      put(11, 4);
      tick(1);
      assertEquals("taken once", -1, c.inventory[3]);
      level(1);
      // A new start reloads the map, so the object's type byte is back.
      assertEquals("a new start puts it back", 0, c.levelMap[c.objectStart]);
      tick(80);
      assertNull("the message goes", c.message);
   }

   @Test
   public void useSpendsOneMedipackOnlyWhenHurt()
   {
      level(1);
      // After level 1's start, slots 0 and 1 hold items 0 and 1; a medipack (id 1) goes in slot 2.
      c.inventory[2] = 1;
      c.health = 30;
      tick(1, 0);
      assertEquals(100, c.health);
      // The first medipack found, in slot 1, is used and slot 2 shifts into its place.
      assertArrayEquals(new byte[] { 0, 1, -1 }, Arrays.copyOf(c.inventory, 3));
      tick(1, 0);
      // Health is already 100, so the second press uses nothing.
      assertEquals(1, c.inventory[1]);
      c.inventory[1] = -1;
      c.health = 30;
      tick(1, 0);
      assertEquals(30, c.health);
   }

   @Test
   public void aPowerUpLastsItsTimeThenEnds()
   {
      level(3);
      put(6, 5);
      tick(1);
      assertEquals(1, c.powerupType);
      // The pickup sets 120 after that tick's countdown, so the full time remains.
      assertTrue(c.powerupTimer < 128);
      tick(c.powerupTimer - 1);
      assertEquals(1, c.powerupType);
      tick(1);
      assertEquals(0, c.powerupType);
   }

   @Test
   public void theExitCountsWhenEnteredSoAResumeNeedsSteppingOffAndOn()
   {
      level(0);
      put(30, 2);
      tick(1);
      assertEquals(1, c.exitPhase);
      // onExit stays true, so standing on the exit does not count again.
      c.exitPhase = 0;
      tick(3);
      assertEquals(0, c.exitPhase);
      // Stepping off clears onExit.
      put(28, 2);
      tick(1);
      put(30, 2);
      tick(1);
      assertEquals(1, c.exitPhase);
   }

   @Test
   public void onlyTheTrainingCourseAndTheFirstRuinStartAfresh()
   {
      level(0);
      c.health = 50;
      c.inventory[5] = 7;
      level(2);
      assertEquals(50, c.health);
      assertEquals(7, c.inventory[5]);
      level(1);
      assertEquals(100, c.health);
      assertEquals(-1, c.inventory[5]);
   }

   // every level is searched through all key presses: its exit, and its relic on the way, can be reached
   // without touching spikes
   @Test
   public void everyLevelCanBeFinished()
   {
      for (int index = 0; index < 16; ++index)
      {
         level(index);
         // A copy of the untouched objects, put back before every trial step.
         byte[] objects = Arrays.copyOfRange(c.levelMap, c.objectStart, c.objectStart + c.objectCount * 4);
         HashSet<Long> seen = new HashSet<Long>();
         ArrayDeque<long[]> queue = new ArrayDeque<long[]>();
         // The second value records whether the relic is held; a level with no required relic
         // starts with it.
         queue.add(new long[] { state(), c.requiredItem == -1 ? 1 : 0 });
         boolean finished = false;
         while (!queue.isEmpty() && !finished)
         {
            long[] from = queue.poll();
            for (int input = 0; input < 12 && !finished; ++input)
            {
               // Each of the 12 inputs is tried from the same state.
               restore(from[0], objects);
               // no key, Left or Right, with no key, Up, Down or Fire (17 is a soft key that play ignores)
               tick(1, new int[] { 17, 14, 15 }[input % 3], new int[] { 17, 12, 13, 16 }[input / 3]);
               boolean relic = from[1] == 1 || c.levelMap[c.objectStart + relicObject(objects)] == -1;
               // Health still at 100 means no spike was touched on the way.
               finished = relic && c.exitPhase > 0 && c.health == 100;
               // States are told apart by their relic flag too; states that ended the level or
               // lost health are not explored further.
               if (c.health == 100 && c.exitPhase == 0 && seen.add(state() * 2 + (relic ? 1 : 0)))
                  queue.add(new long[] { state(), relic ? 1 : 0 });
            }
         }
         assertTrue("level " + index, finished);
      }
   }

   static int relicObject(byte[] objects)
   {
      for (int i = 0; i < objects.length; i += 4)
         if (objects[i] == 0 && objects[i + 3] == c.requiredItem)
            return i;
      return 0;
   }

   static long state()
   {
      // playerX from bit 24 up, playerY in 12 bits, velocityY + 64 in 10 bits, then the climbing
      // and onGround bits.
      return (long) c.playerX << 24 | c.playerY << 12 | c.velocityY + 64 << 2 | (c.climbing ? 2 : 0) | (c.onGround ? 1 : 0);
   }

   static void restore(long state, byte[] objects)
   {
      c.playerX = (int) (state >> 24);
      c.playerY = (int) (state >> 12 & 4095);
      c.velocityY = (int) (state >> 2 & 1023) - 64;
      c.climbing = (state & 2) != 0;
      c.onGround = (state & 1) != 0;
      // Every restored state starts unhurt, outside the exit phase, off the exit and with no
      // power-up.
      c.health = 100;
      c.hurtTimer = 0;
      c.exitPhase = 0;
      c.onExit = false;
      c.powerupType = 0;
      System.arraycopy(objects, 0, c.levelMap, c.objectStart, objects.length);
   }
}
