/*
 * Drives the game from a cold start through the loading, splash and title screens into the main
 * menu, then checks the menu's entries, navigation, sub-pages, persistent options and exit. Each
 * test builds a Game through Game.start or Game.mainMenu and polls the MIDlet's public fields
 * (screenState, screenElements, selectedIndex), and the After method closes it. A test that closes
 * the game and reopens it with Game.mainMenu(false) checks only what the first run left stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
   Game game;

   @After
   public void close()
   {
      game.close();
   }

   @Test
   public void startPassesLoadingSplashesAndTitleToTheMainMenu()
   {
      game = Game.start(true);
      StringBuffer screens = new StringBuffer();
      while (game.m.screenState != 6)
      {
         // Appends a digit only when the state differs from the last one recorded, so each run of
         // polls in one state adds one character, e.g. polled states 0, 0, 2, 2, 3 give "023"; the
         // '0' + state trick holds only for states 0 to 9.
         if (screens.length() == 0 || screens.charAt(screens.length() - 1) != '0' + game.m.screenState)
            screens.append((char) ('0' + game.m.screenState));
         // States below 2 are left to advance on their own; from state 2 on, FIRE is pressed on
         // every 5 ms poll to move past each screen.
         if (game.m.screenState >= 2)
            game.press(Canvas.FIRE);
         Game.sleep(5);
      }
      assertEquals("02345", screens.toString());
      // Loading must have reached exactly 100 by the time the menu state is entered.
      assertEquals(100, game.m.loadProgress);
      game.waitMenu();
      String[] entries = { "Training", "Adventure", "Treasures", "Options", "Help", "Exit" };
      for (int i = 0; i < 6; ++i)
         assertEquals(entries[i], game.label(i + 2));
      assertEquals("Adventure is greyed before training", 6, game.m.screenElements[3].mode);
      // The background is shown to animate by animTick growing within 300 ms.
      int tick = game.m.animTick;
      Game.sleep(300);
      assertTrue("the tile background moves", game.m.animTick > tick);
   }

   @Test
   public void upAndDownMoveTheSelectionOverSelectableEntries()
   {
      game = Game.mainMenu(true);
      assertEquals(0, game.waitMenu());
      // One DOWN from Training lands on index 2, so the greyed Adventure entry at index 1 is
      // skipped.
      game.press(Canvas.DOWN);
      game.waitFor("Treasures selected", () -> game.m.selectedIndex == 2);
      game.press(Canvas.UP);
      game.waitFor("Training selected", () -> game.m.selectedIndex == 0);
      // the selected entry's moving highlight also draws a line of a single character
      Label entry = new Label(game.m);
      entry.layoutText("A", 5, 156);
      entry.animated = true;
      entry.draw(Image.createImage(176, 208).getGraphics(), 8, 40);
   }

   @Test
   public void trainingAndTheThreeHelpPagesOpenAndGoBack()
   {
      game = Game.mainMenu(true);
      game.choose(0, 7);
      assertTrue(game.label(2).startsWith("Learn to run"));
      game.choose(2, 6);
      game.choose(4, 14);
      game.choose(0, 15);
      game.choose(1, 16);
      game.choose(1, 17);
      assertTrue(game.label(2).contains("relic"));
      game.choose(1, 15);
      game.choose(2, 14);
      game.choose(1, 6);
   }

   @Test
   public void soundAndVibrationTogglesStayAfterARestart()
   {
      game = Game.mainMenu(true);
      game.choose(3, 12);
      assertEquals("Sound: On", game.label(3));
      // Each choose toggles the option and the label is rebuilt, so the wait also guards against
      // the element being briefly null.
      game.choose(1);
      game.waitFor("sound off", () -> game.m.screenElements[3] != null && game.label(3).equals("Sound: Off"));
      game.choose(2);
      game.waitFor("vibration off", () -> game.m.screenElements[4] != null && game.label(4).equals("Vibration: Off"));
      game.close();
      // Reopening with false keeps the stored options, so the labels must still read Off.
      game = Game.mainMenu(false);
      game.choose(3, 12);
      assertEquals("Sound: Off", game.label(3));
      assertEquals("Vibration: Off", game.label(4));
   }

   @Test
   public void aNewKeySwapsWithTheActionThatHadItStaysAfterARestartAndResets()
   {
      game = Game.mainMenu(true);
      game.choose(3, 12);
      game.choose(3, 13);
      assertEquals("Up: 2", game.label(2));
      assertEquals("Left: 4", game.label(4));
      game.choose(0);
      game.waitFor("a key to be asked for", () -> game.label(2).equals("Up: _"));
      // Up had 2 and Left had 4; giving Up key 4 hands Left the old 2 instead of leaving two
      // actions on one key.
      game.tap(Canvas.KEY_NUM4);
      game.waitFor("the new key", () -> game.label(2).equals("Up: 4"));
      assertEquals("Left: 2", game.label(4));
      game.choose(9, 12);
      game.close();
      game = Game.mainMenu(false);
      game.choose(3, 12);
      game.choose(3, 13);
      assertEquals("Up: 4", game.label(2));
      assertEquals("Left: 2", game.label(4));
      // Entry 8 restores the defaults, putting 2 back on Up and 4 back on Left.
      game.choose(8);
      game.waitFor("the default keys", () -> game.label(2).equals("Up: 2") && game.label(4).equals("Left: 4"));
   }

   @Test
   public void exitShowsTheGoodbyeTextAndClosesTheGame()
   {
      game = Game.mainMenu(true);
      game.choose(5, 20);
      assertTrue(game.label(0).startsWith("Thank you for playing"));
      game.press(Canvas.FIRE);
      // The game has closed once the bridge no longer reports this MIDlet as current.
      game.waitFor("the game to close", () -> MIDletBridge.getCurrentMIDlet() != game.m);
   }
}
