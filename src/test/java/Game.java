import static org.junit.Assert.fail;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the real MIDlet in MicroEmulator's headless host and plays it through the canvas's key events
public class Game
{
   public TombRaiderMIDlet m;
   public GameCanvas canvas;

   // a new start of the game; a fresh one first throws the saved game away
   public static Game start(boolean fresh)
   {
      if (fresh)
         delete(new File(System.getProperty("user.home"), ".microemulator"));
      // The system class loader makes the cast below see the same MIDlet class.
      Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "TombRaiderMIDlet" });
      Game game = new Game();
      game.m = (TombRaiderMIDlet) MIDletBridge.getCurrentMIDlet();
      game.canvas = game.m.gameCanvas;
      return game;
   }

   // loading screen, the three splashes and the title, each passed by a key
   public static Game mainMenu(boolean fresh)
   {
      Game game = start(fresh);
      game.waitFor("the first splash", () -> game.m.screenState == 2);
      while (game.m.screenState != 6)
         game.press(Canvas.FIRE);
      game.waitMenu();
      return game;
   }

   static void delete(File file)
   {
      File[] files = file.listFiles();
      for (int i = 0; files != null && i < files.length; ++i)
         delete(files[i]);
      file.delete();
   }

   public void waitFor(String what, BooleanSupplier done)
   {
      // Gives up after 90 seconds.
      long end = System.currentTimeMillis() + 90000;
      while (!done.getAsBoolean())
      {
         if (System.currentTimeMillis() > end)
            fail("timed out waiting for " + what + " on screen " + m.screenState);
         sleep(10);
      }
   }

   public static void sleep(int millis)
   {
      try
      {
         Thread.sleep(millis);
      }
      catch (InterruptedException e) {}
   }

   // a game action tapped
   public void press(int action)
   {
      tap(canvas.getKeyCode(action));
   }

   // a phone key (Canvas.KEY_NUM0.., KEY_POUND) tapped between two runs of ticks: the next run sees it and
   // flushKeys lets it go after that run; a run without a tick, as after a new screen, lets it go unseen
   public void tap(int keyCode)
   {
      int index = canvas.keyIndex(keyCode);
      int[] lastTick = new int[1];
      do
      {
         // Sends the tap again if it was flushed before any tick ran.
         act(() -> {
            // Read inside act so the time is sampled between two ticks.
            lastTick[0] = m.tickTask.lastTickTime;
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
         });
         waitFor("a run of ticks", () -> !m.keyStates[index] && !m.isUpdating());
      }
      while (m.tickTask.lastTickTime == lastTick[0]);
   }

   public void hold(int action, int millis)
   {
      int keyCode = canvas.getKeyCode(action);
      canvas.keyPressed(keyCode);
      sleep(millis);
      canvas.keyReleased(keyCode);
      // Gives the host time to run a flush after the release.
      sleep(150);
   }

   public void waitScreen(int screen)
   {
      waitFor("screen " + screen, () -> m.screenState == screen);
   }

   // waits until the menu has slid in and stopped, and a paint after that has worked out the selection
   public int waitMenu()
   {
      int[] selected = new int[1];
      waitFor("the menu", () -> {
         if (!menuStopped())
            return false;
         // Paints at once, then reads the selection between ticks.
         canvas.repaint();
         canvas.serviceRepaints();
         act(() -> selected[0] = menuStopped() ? m.selectedIndex : -1);
         return selected[0] != -1;
      });
      return selected[0];
   }

   boolean menuStopped()
   {
      return m.slideLeft == 0 && m.slideRight == 0 && m.scrollPos == m.scrollTarget;
   }

   // moves the menu selection to an entry and picks it
   public void choose(int index)
   {
      // Gives up after 12 moves.
      for (int tries = 0, selected; (selected = waitMenu()) != index && tries < 12; ++tries)
         press(selected < index ? Canvas.DOWN : Canvas.UP);
      press(Canvas.FIRE);
   }

   public void choose(int index, int screen)
   {
      choose(index);
      waitScreen(screen);
      // the journey map, play, the texts, the treasures and the ending have no menu
      if (screen != 9 && screen != 10 && screen != 18 && (screen < 20 || screen > 22) && screen != 29)
         waitMenu();
   }

   public String label(int slot)
   {
      return new String(m.screenElements[slot].chars);
   }

   // changes the game between two ticks, as GameLoopTask runs them
   public void act(Runnable change)
   {
      synchronized (m.tickTask)
      {
         // Waits for a paint to end. setUpdating is what tap waits on.
         while (m.isPainting())
            Thread.yield();
         m.setUpdating(true);
         change.run();
         m.setUpdating(false);
      }
   }

   // puts the explorer on a tile
   public void place(int col, int row)
   {
      act(() -> {
         canvas.playerX = col * 24 + 6;
         canvas.playerY = row * 24 + 2;
         canvas.velocityY = 0;
      });
   }

   public boolean carries(int item)
   {
      for (int i = 0; i < 32; ++i)
         if (canvas.inventory[i] == item)
            return true;
      return false;
   }

   // puts the explorer on an item's tile and waits until it is in the inventory
   public void pickUp(int col, int row, int item)
   {
      place(col, row);
      waitFor("item " + item, () -> carries(item));
   }

   // a saved journey that has reached a ruin, with the starting health and items: the map, then the ruin
   public void playRuin(int ruin)
   {
      act(() -> {
         m.options |= 8;
         // The ruin before this one is marked as reached. Ruin 1 needs no stored health or items.
         m.maxLevel = (byte) (ruin - 1);
         if (ruin > 1)
         {
            m.levelHealth[ruin - 2] = 100;
            for (int i = 0; i < 32; ++i)
               m.levelInventories[(ruin - 2) * 32 + i] = (byte) (i < 2 ? i : -1);
         }
         m.setScreen(9);
      });
      waitMap();
      press(Canvas.FIRE);
      waitScreen(18);
   }

   public void waitMap()
   {
      waitFor("the map", () -> m.slideLeft == 0 && m.scrollPos == m.scrollTarget);
   }

   // runs into the exit from the tile before it
   public void exitFrom(int col, int row)
   {
      place(col, row);
      // Right stays held until play leaves screen 18.
      canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
      waitFor("the exit", () -> m.screenState != 18);
      canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
   }

   // what the host does when its window closes: the game saves and ends
   public void close()
   {
      // Only the MIDlet this game started is destroyed.
      if (MIDletBridge.getCurrentMIDlet() == m)
         m.destroyApp(true);
   }
}
