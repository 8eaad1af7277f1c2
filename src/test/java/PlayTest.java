/*
 * Plays ruins through the Game helper, which walks the player to tile coordinates, picks up items
 * and holds keys, and checks how the canvas and MIDlet state move between play, maps, pause, game
 * over and the ending. Direct writes to canvas or MIDlet fields go through game.act so a situation
 * such as low health or an unlocked level can be set up before an action. Some tests close and
 * reopen with Game.mainMenu(false) to check what stays stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class PlayTest
{
   Game game;

   @After
   public void close()
   {
      game.close();
   }

   String message()
   {
      // Returns an empty string while no message exists, so waitFor conditions can compare text
      // before the first hint appears.
      return game.canvas.message == null ? "" : new String(game.canvas.message.chars);
   }

   @Test
   public void trainingShowsHintsAndItsExitMakesAdventureSelectableForGood()
   {
      game = Game.mainMenu(true);
      game.choose(0, 7);
      game.choose(1, 18);
      game.hold(Canvas.RIGHT, 600);
      game.waitFor("the first hint", () -> message().equals("Run with 4 and 6."));
      // Reaching the exit of training is what unlocks Adventure; the check after the restart
      // relies on that being stored.
      game.exitFrom(29, 2);
      game.waitScreen(8);
      game.close();
      game = Game.mainMenu(false);
      // Mode 5 is the selectable mode, against 6 for greyed in the menu test.
      assertEquals("Adventure is selectable", 5, game.m.screenElements[3].mode);
   }

   @Test
   public void dyingInTrainingReturnsToTheMainMenu()
   {
      game = Game.mainMenu(true);
      game.choose(0, 7);
      game.choose(1, 18);
      // The key is pressed and never released, so the player keeps running right until health
      // reaches 0.
      game.canvas.keyPressed(game.canvas.getKeyCode(Canvas.RIGHT));
      game.waitScreen(6);
      assertEquals(0, game.canvas.health);
   }

   @Test
   public void finishingRuinOneOpensRuinTwoWithWhatThePlayerCarried()
   {
      game = Game.mainMenu(true);
      game.playRuin(1);
      assertEquals(1, game.canvas.levelIndex);
      game.pickUp(11, 4, 2);
      // Health, power-up and its timer are set just before the exit so the next ruin can be
      // checked for carrying them over.
      game.act(() -> {
         game.canvas.health = 60;
         game.canvas.powerupType = 2;
         game.canvas.powerupTimer = 100;
      });
      game.exitFrom(20, 4);
      game.waitScreen(9);
      assertEquals(1, game.m.maxLevel);
      game.waitMap();
      // Ruins sit 256 apart on the map scroll, ruin n at (n - 1) * 256: ruin 1 at 0, ruin 2 at
      // 256, ruin 3 at 512.
      assertEquals("ruin 2 is chosen next", 256, game.m.scrollPos);
      game.press(Canvas.FIRE);
      game.waitScreen(18);
      assertEquals(2, game.canvas.levelIndex);
      assertEquals(60, game.canvas.health);
      assertEquals(2, game.canvas.powerupType);
      // The power-up type is kept, but its timer must be positive and no larger than
      // levelPowerupTimers[0].
      assertTrue(game.canvas.powerupTimer > 0 && game.canvas.powerupTimer <= game.m.levelPowerupTimers[0]);
      assertTrue(game.carries(2));
   }

   @Test
   public void anEarlierRuinAsksFirstNoReturnsYesResetsTheJourney()
   {
      game = Game.mainMenu(true);
      game.act(() -> {
         game.m.maxLevel = 3;
         game.m.setScreen(9);
      });
      game.waitMap();
      game.waitFor("the name of ruin 4", () -> game.m.screenElements[2] != null && game.label(2).equals("Dust Library"));
      game.press(Canvas.LEFT);
      game.waitFor("ruin 3", () -> game.m.scrollPos == 512);
      game.press(Canvas.FIRE);
      game.waitScreen(25);
      // Answering entry 1 goes back to the map; entry 2 below starts ruin 3 and drops maxLevel
      // from 3 to 2.
      game.choose(1, 9);
      game.waitMap();
      game.press(Canvas.FIRE);
      game.waitScreen(25);
      game.choose(2, 18);
      assertEquals(3, game.canvas.levelIndex);
      assertEquals(2, game.m.maxLevel);
   }

   @Test
   public void replayPlaysAFinishedRuinWithoutChangingProgress()
   {
      game = Game.mainMenu(true);
      game.act(() -> {
         game.m.options |= 8;
         game.m.maxLevel = 2;
         game.m.setScreen(8);
      });
      game.waitMenu();
      game.choose(1, 10);
      game.waitMap();
      game.press(Canvas.UP);
      game.waitMap();
      game.press(Canvas.UP);
      // Both position and target must be 0, so the scroll has settled before FIRE picks the ruin.
      game.waitFor("ruin 1", () -> game.m.scrollPos == 0 && game.m.scrollTarget == 0);
      game.press(Canvas.FIRE);
      game.waitScreen(18);
      assertEquals(1, game.canvas.levelIndex);
      game.exitFrom(20, 4);
      game.waitScreen(10);
      // Replaying ruin 1 leaves maxLevel at 2.
      assertEquals(2, game.m.maxLevel);
   }

   @Test
   public void aMissingRelicStopsAtTheExitUntilSteppedOffAndOnAgain()
   {
      game = Game.mainMenu(true);
      game.playRuin(4);
      game.exitFrom(27, 5);
      game.waitScreen(26);
      // After entry 1 the player still stands on the exit, and the 500 ms wait shows the exit
      // check does not fire again until the player steps off with LEFT and back on.
      game.choose(1);
      game.waitFor("play again", () -> game.m.screenState == 18);
      Game.sleep(500);
      assertEquals("standing on the exit", 18, game.m.screenState);
      game.hold(Canvas.LEFT, 300);
      game.exitFrom(27, 5);
      game.waitScreen(26);
      game.choose(2);
      // Entry 2 restarts the ruin, which puts the player back at x 30.
      game.waitFor("the restart", () -> game.m.screenState == 18 && game.canvas.playerX == 30);
      game.pickUp(7, 1, 4);
      game.exitFrom(27, 5);
      game.waitScreen(9);
   }

   @Test
   public void pitsAndSpikesEndInGameOverAndTryAgainRestoresTheStart()
   {
      game = Game.mainMenu(true);
      game.playRuin(1);
      game.pickUp(11, 4, 2);
      game.place(5, 4);
      game.waitScreen(28);
      game.choose(0, 18);
      // Try again restores full health and drops the item picked up before falling.
      assertEquals(100, game.canvas.health);
      assertFalse(game.carries(2));
      // With health at 25, the spikes at tile 14,5 are lethal as well.
      game.act(() -> game.canvas.health = 25);
      game.place(14, 5);
      game.waitScreen(28);
      game.choose(1, 8);
   }

   @Test
   public void menuPausesContinueResumesQuitLeaves()
   {
      game = Game.mainMenu(true);
      game.playRuin(1);
      game.tap(Canvas.KEY_POUND);
      game.waitScreen(19);
      game.choose(0);
      game.waitScreen(18);
      // The level time must grow again after continuing, so the pause had stopped it.
      int time = game.canvas.levelTime;
      game.waitFor("the time to run", () -> game.canvas.levelTime > time);
      game.tap(Canvas.KEY_POUND);
      game.waitScreen(19);
      game.choose(1, 6);
   }

   @Test
   public void useSpendsAMedipack()
   {
      game = Game.mainMenu(true);
      game.playRuin(1);
      game.act(() -> game.canvas.health = 40);
      game.tap(Canvas.KEY_NUM0);
      // KEY_NUM0 spends the medipack, raising health from 40 to 100 and removing item 1.
      game.waitFor("full health", () -> game.canvas.health == 100);
      assertFalse(game.carries(1));
   }

   @Test
   public void aPowerUpIsPickedUpAndRunsOut()
   {
      game = Game.mainMenu(true);
      game.playRuin(3);
      game.place(6, 5);
      game.waitFor("the warding charm", () -> game.canvas.powerupType == 1);
      assertTrue(message().startsWith("Warding charm"));
      // A timer of 5 makes the charm run out within the wait.
      game.act(() -> game.canvas.powerupTimer = 5);
      game.waitFor("the charm to run out", () -> game.canvas.powerupType == 0);
   }

   @Test
   public void theTimeTrialKeepsTheBestTime()
   {
      game = Game.mainMenu(true);
      game.act(() -> {
         game.m.options |= 8;
         game.m.setScreen(8);
      });
      game.waitMenu();
      game.choose(2, 11);
      assertEquals("No best time yet", game.label(3));
      game.choose(2, 18);
      game.exitFrom(29, 2);
      game.waitScreen(23);
      int best = game.m.bestScore;
      assertTrue(best > 0);
      assertTrue(game.label(3).matches("0:\\d\\d\\.\\d"));
      game.choose(2, 11);
      // The best time is kept in tenths of a second: best / 600 gives minutes, best / 10 % 60
      // seconds and best % 10 tenths, e.g. 754 shows as 1:15.4.
      assertEquals("the best time", String.format("%d:%02d.%d", best / 600, best / 10 % 60, best % 10), game.label(3));
      game.choose(2, 18);
      // best * 100 ms equals the best time itself, and the extra 500 ms makes this run slower, so
      // it ends on screen 24 and leaves bestScore unchanged.
      Game.sleep(best * 100 + 500);
      game.exitFrom(29, 2);
      game.waitScreen(24);
      assertEquals(best, game.m.bestScore);
   }

   @Test
   public void afterTheLastRuinTheEndingLeadsBackToTheMainMenu()
   {
      game = Game.mainMenu(true);
      game.playRuin(15);
      game.pickUp(4, 3, 10);
      game.exitFrom(33, 3);
      // Leaving ruin 15 passes through screen 29 before screen 27.
      game.waitScreen(29);
      game.waitScreen(27);
      game.choose(3, 6);
   }
}
