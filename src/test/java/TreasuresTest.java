/*
 * Opens the treasures view from the main menu and checks which items it lists, how the selection
 * moves over them and that a relic found in a ruin remains listed after a restart. The tests read
 * the canvas fields inventory, selectedItem and itemLabel; the description text is read only after
 * itemLabel exists.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class TreasuresTest
{
   Game game;

   @After
   public void close()
   {
      game.close();
   }

   /**
    * Entry 2 leads to screen 21, and FIRE then moves on to the treasures view at screen 22.
    */
   void openTreasures()
   {
      game.choose(2, 21);
      game.press(Canvas.FIRE);
      game.waitScreen(22);
   }

   String itemText()
   {
      // The label can be rebuilt after a move, so the text is read only once it is non-null.
      game.waitFor("the item's text", () -> game.canvas.itemLabel != null);
      return new String(game.canvas.itemLabel.chars);
   }

   @Test
   public void aNewGameShowsTheTwoStartingItemsAndTheSelectionStaysOnThem()
   {
      game = Game.mainMenu(true);
      openTreasures();
      // A new game holds items 0 and 1, and -1 ends the list of known items.
      assertArrayEquals(new byte[] { 0, 1, -1 }, Arrays.copyOf(game.canvas.inventory, 3));
      assertEquals("Field journal. Notes and sketches from every ruin.", itemText());
      game.press(Canvas.RIGHT);
      game.waitFor("the medipack", () -> game.canvas.selectedItem == 1);
      assertTrue(itemText().startsWith("Medipack."));
      game.press(Canvas.RIGHT);
      // Neither RIGHT nor DOWN moves past the last known item, so the selection stays at 1.
      game.press(Canvas.DOWN);
      assertEquals("no item beyond the known ones", 1, game.canvas.selectedItem);
      game.press(Canvas.LEFT);
      game.waitFor("the journal", () -> game.canvas.selectedItem == 0);
      game.press(Canvas.FIRE);
      game.waitScreen(6);
   }

   @Test
   public void aRelicFoundInARuinIsShownAlsoAfterARestart()
   {
      game = Game.mainMenu(true);
      game.playRuin(1);
      game.place(11, 4);
      game.waitFor("the jade idol", () -> game.canvas.pickupFlags[0] == 7);
      game.close();
      game = Game.mainMenu(false);
      openTreasures();
      // The jade idol is item 2, so it now fills the third inventory slot.
      assertEquals(2, game.canvas.inventory[2]);
      game.press(Canvas.RIGHT);
      game.press(Canvas.RIGHT);
      game.waitFor("the jade idol", () -> game.canvas.selectedItem == 2);
      assertTrue(itemText().startsWith("Jade idol."));
      // KEY_POUND leaves the treasures view straight back to the main menu.
      game.tap(Canvas.KEY_POUND);
      game.waitScreen(6);
   }
}
