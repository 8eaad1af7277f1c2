// Writes the game's binary resources into the folder given as the first argument:
// /r0, /r1, /r2 (one address space, read by TombRaiderMIDlet.readBytes), /text, /start1 and tune.mid.
// All art is a blank placeholder (each image or tile one flat colour), all text our own wording.
// Run by the build: java src/build/ResourceGenerator.java target/classes
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Builds every resource in memory as a byte array and then writes it to disk. block0, block1 and
 * block2 each refill the shared stream out and end with finish, which pads the bytes to a fixed
 * size and lays a header table over the start. Images are PNGs painted one flat colour per tile.
 * Nothing is read from disk, so the output depends only on the constants here.
 */
public class ResourceGenerator
{
   /**
    * Entry i becomes string i of /text, so inserting or moving an entry shifts every later number.
    * Those numbers are also used as raw values in LEVELS and in the menu bytes of block1: for
    * example, hint 102 in the first level is "Walk into the doorway to finish.". Markers such as
    * %N and %K0 are stored as written.
    */
   static final String[] TEXTS = {
      "Loading...", "Training", "Adventure", "Treasures", "Options", "Help", "Exit", "Back", "Start", "Time trial",
      "Sound: %N", "Vibration: %N", "Controls", "Up: %N", "Down: %N", "Left: %N", "Right: %N", "Action: %N",
      "Use: %N", "Menu: %N", "Reset keys", "Choose an action, then press the key you want for it.", "On", "Off",
      "Journey map", "Replay a ruin", "Learn to run, jump and climb on a short practice course.",
      "Cross the practice course as fast as you can.", "New record!", "Course finished", "Try again", "Quit",
      "Continue", "Thank you for playing. See you on the next expedition!", "How to play", "Next",
      "Practice Course", "Every relic you find is kept in your collection.", "First page", "No best time yet",
      // 40..42 help pages
      "Guide the explorer through fifteen lost ruins. Reach the doorway at the end of each ruin to travel on.",
      "Run with %K2 and %K3. Jump with %K0 or %K4. Climb ladders with %K0 and %K1.",
      "Spikes cost health and pits are deadly. %K5 uses a medipack, %K6 pauses. Some doorways want a relic.",
      "Playing this ruin again ends the journey beyond it. Go on?", "No", "Yes",
      "Something is still to be found in this ruin.", "Keep searching", "Restart the ruin",
      "Congratulations!", "You have crossed all fifteen ruins.",
      // 51..61 item names
      "Field journal", "Medipack", "Jade idol", "Sun disc", "Bronze key", "Obsidian mask", "Silver chalice",
      "Serpent ring", "Star chart", "Moon stone", "Golden scarab",
      // 62..66 ending
      "The last doorway opens onto daylight.", "Behind the explorer the old halls fall quiet.",
      "Every relic is packed away safely.", "The long road home begins.", "Perhaps another map is waiting...",
      // 67, 68 power-ups
      "Warding charm: spikes cannot hurt you for a while", "Spring boots: you jump higher for a while",
      // 69..83 ruin names
      "Sunken Gate", "Hall of Echoes", "Serpent Stair", "Dust Library", "Broken Aqueduct", "Jaguar Court",
      "Forgotten Well", "Moon Terrace", "Bone Gallery", "Flooded Crypt", "Sky Bridge", "Ash Temple",
      "Mirror Vault", "Storm Tower", "Heart of the Mountain",
      // 84..94 item descriptions
      "Notes and sketches from every ruin.", "Brings health back to full.", "A small green figure, cool to touch.",
      "A bright disc engraved with rays.", "Heavy, old, and made for one door.", "A black mask polished like glass.",
      "A cup that never tarnishes.", "A ring shaped like a coiled snake.", "A map of stars above the ruins.",
      "A pale stone that glows at night.", "A golden beetle with open wings.",
      // 95..102 training hints
      "Run with %K2 and %K3.", "Jump with %K0 or %K4. Jump over the gap!", "Spikes hurt. Jump over them.",
      "Climb ladders with %K0 and %K1.", "Walk into things to pick them up.", "%K5 uses a medipack.",
      "%K6 pauses the game.", "Walk into the doorway to finish.",
      // 103.. ruin hints
      "Mind the gaps in the floor.", "Ladders lead to the upper halls.", "A blue charm keeps spikes from hurting you.",
      "This doorway opens only for the bronze key.", "Spring boots let you leap much higher.",
      "The silver chalice opens the way out.", "The star chart is the key to this vault.",
      "Only the golden scarab opens the last door."
   };

   // Level maps: # solid, H ladder, ^ spikes, E exit, @ start, 0-9 a items, + warding charm,
   // * spring boots, ? message (the level's next hint text). The required relic follows the rows.
   static final Object[][] LEVELS = {
      { new String[] {
         "####################################",
         "#                                  #",
         "#                          ?  E    #",
         "#                      H############",
         "#                      H           #",
         "#@ ?  ?   #  ?  ^  ?   H ?1 ? ?    #",
         "#######  ###########################" }, new int[] { -1, 102, 95, 96, 97, 98, 99, 100, 101 } },
      { new String[] {
         "########################",
         "#                      #",
         "#                      #",
         "#                      #",
         "#          2     #   E #",
         "#@  ?   #  #  ^ ##   ###",
         "#####  ###########  ####" }, new int[] { -1, 103 } },
      { new String[] {
         "##########################",
         "#                        #",
         "#    3              E    #",
         "#  #########H#############",
         "#           H            #",
         "#@  ?       H            #",
         "##########################" }, new int[] { -1, 104 } },
      { new String[] {
         "############################",
         "#                          #",
         "#                     1  E #",
         "#                 ##########",
         "#             ##  ##########",
         "#@ ?  +  ^   ###############",
         "############################" }, new int[] { -1, 105 } },
      { new String[] {
         "##############################",
         "#      4     #               #",
         "#  ######H####               #",
         "#        H                   #",
         "#        H     ##            #",
         "#@  ?    H    ####    ^     E#",
         "##############################" }, new int[] { 4, 106 } },
      { new String[] {
         "################################",
         "#                              #",
         "#           5                  #",
         "#          ###                 #",
         "#                          E   #",
         "#@  ?  *        ##    ##  ###  #",
         "######  ####  ######  ##########" }, new int[] { -1, 107 } },
      { new String[] {
         "##############################",
         "#             #              #",
         "#@            #          E   #",
         "######H###############H#######",
         "#     H               H      #",
         "#     H    1          H      #",
         "#     H   ###   ^     H      #",
         "##############################" }, new int[] { -1 } },
      { new String[] {
         "##########################",
         "#                        #",
         "#                        #",
         "#                    E   #",
         "#@    #    ^    #   ######",
         "####  ###########  #######",
         "####  ###########  #######" }, new int[] { -1 } },
      { new String[] {
         "################################",
         "#                              #",
         "#  6                       E   #",
         "######H###              ########",
         "#     H             ############",
         "#@ ?  H    ^    ################",
         "#######  #######################" }, new int[] { 6, 108 } },
      { new String[] {
         "##################################",
         "#                                #",
         "#                            E   #",
         "#                  +     H########",
         "#@                 #     H       #",
         "#####  ^   ##  ^  ###  ^ H       #",
         "##################################" }, new int[] { -1 } },
      { new String[] {
         "####################################",
         "#                                  #",
         "#                                  #",
         "#          7                    E  #",
         "#@        ###     1         ########",
         "####  ##       ####   ^   ##########",
         "####  ######  ######################" }, new int[] { -1 } },
      { new String[] {
         "##############################",
         "#                            #",
         "#                            #",
         "#          1                 #",
         "#@ *      ###  ##           E#",
         "#####  ##          ##  #######",
         "#####  ##          ##  #######" }, new int[] { -1 } },
      { new String[] {
         "######################################",
         "#                                    #",
         "#   8                           E    #",
         "############H               H#########",
         "#           H   ###         H        #",
         "#@ ?   #    H       ^    #  H        #",
         "#########  ###########################" }, new int[] { 8, 109 } },
      { new String[] {
         "#################################",
         "#                               #",
         "#                    9          #",
         "#                   ###    E    #",
         "#@    #                  ########",
         "###  ###  ###  ^  ###  ##########",
         "###  ###  #######################" }, new int[] { -1 } },
      { new String[] {
         "##############################",
         "#                            #",
         "#                            #",
         "#   1          ^       E     #",
         "###H##########################",
         "#  H                         #",
         "#  H                         #",
         "#  H    ^           ^     @  #",
         "##########  ##################" }, new int[] { -1 } },
      { new String[] {
         "########################################",
         "#                                      #",
         "#                                      #",
         "#   a             ^               E    #",
         "##############################H#########",
         "#                             H        #",
         "#                   +         H        #",
         "#@ ?    ^      ###     ^      H   ^    #",
         "###########  ###########################" }, new int[] { 10, 110 } }
   };

   /**
    * Shared by the three block methods and by slot and finish. Each block method replaces it with
    * a fresh stream before writing, and slot and finish measure positions with out.size(), so the
    * calls for one block must finish before the next block begins.
    */
   static ByteArrayOutputStream out;

   /**
    * The output folder must be given as args[0]; with no argument the array access throws before
    * anything is written. mkdirs only returns false when the folder already exists, and the writes
    * go ahead either way, replacing any existing files.
    */
   public static void main(String[] args) throws IOException
   {
      File dir = new File(args[0]);
      dir.mkdirs();
      write(new File(dir, "r0"), block0());
      write(new File(dir, "r1"), block1());
      write(new File(dir, "r2"), block2());
      // At 120x14 no full 24-pixel tile fits, so sheet only paints the background colour.
      write(new File(dir, "start1"), png(120, 14, 0xc09040));
      // a silent MIDI file: format 0, one track holding only its end
      write(new File(dir, "tune.mid"), new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                                                    'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0 });
      // /text holds exactly 144 entries, each written by writeUTF as a two-byte length followed by
      // the string's bytes. TEXTS has 111 entries, so entries 111 to 143 are zero-length strings.
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(text);
      for (int i = 0; i < 144; ++i)
         data.writeUTF(i < TEXTS.length ? TEXTS[i] : "");
      write(new File(dir, "text"), text.toByteArray());
   }

   // /r0: 28 animations of 6 bytes (frame count, ticks a frame, data offset, width, height),
   // a table of the canvas's 10 images (offset, length), the images, then the animations' data
   static byte[] block0() throws IOException
   {
      // These 208 zero bytes reserve room for the table that finish lays over them: 28 animations
      // of 6 bytes fill bytes 0 to 167, and 10 image entries of 4 bytes fill bytes 168 to 207. The
      // first image therefore starts at offset 208.
      out = new ByteArrayOutputStream();
      out.write(new byte[208], 0, 208);
      // Each row becomes a 96x96 PNG of 16 tiles. A row with fewer than 16 colours repeats its
      // last colour, so the second sheet has tile 0 in 0x7a6448 and tiles 1 to 15 in 0x6a5438.
      int[][] sheets = {
         { 0x2a2a2a, 0x9a6a2a, 0xc03030, 0x2a2a2a, 0x2a2a2a, 0x40c0a0 },
         { 0x7a6448, 0x6a5438 },
         { 0xd8c8a0, 0xcbb991, 0xd0c098, 0xd0c098, 0xd0c098, 0xd0c098, 0xd0c098, 0xd0c098, 0xd0c098,
           0xb8a27a, 0xc2ad85 },
         { 0x705040, 0xf0f0f0, 0x30a060, 0xf0c020, 0xb07030, 0x202020, 0xc0c0d0, 0x50a050, 0x4060c0,
           0xe0e0f0, 0xe0b030, 0x60a0ff, 0xffd040, 0xffffff } };
      byte[][] images = new byte[10][];
      for (int i = 0; i < 4; ++i)
         images[i] = sheet(sheets[i]);
      images[4] = png(176, 20, 0x3a2e22);
      // Images 5 to 8 are four identical 6x6 images.
      for (int i = 5; i < 9; ++i)
         images[i] = png(6, 6, 0x807060);
      images[9] = png(106, 8, 0x807060);
      byte[] table = new byte[208];
      for (int i = 0; i < 10; ++i)
      {
         // Each image entry is the image's 16-bit big-endian offset within /r0 followed by its
         // 16-bit length, both taken before the image is appended.
         put(table, 168 + i * 4, out.size());
         put(table, 170 + i * 4, images[i].length);
         out.write(images[i], 0, images[i].length);
      }
      // animations 0..4 are the explorer, the rest the creatures and scenery that the menus and the ending draw
      int[] colours = { 0xd08040, 0x8090a0, 0xa0a0a0, 0x907050 };
      // Remembers where each colour's record starts, so the animation table below can point at it.
      int[] offsets = new int[colours.length];
      for (int i = 0; i < colours.length; ++i)
      {
         offsets[i] = out.size();
         // Each record is the byte 1, then red, green and blue, then 528 zero bytes (two frames of
         // 12x22, one byte a pixel), then a 66-byte mask with one bit a pixel, high bit first.
         // That makes 4 + 528 + 66 = 598 bytes a record.
         out.write(1);
         out.write(colours[i] >> 16);
         out.write(colours[i] >> 8);
         out.write(colours[i]);
         // two frames of a 12x22 block, the second one a pixel lower: a small bob
         out.write(new byte[12 * 22 * 2], 0, 12 * 22 * 2);
         byte[] mask = new byte[12 * 22 * 2 / 8];
         // Bits are set for all of frame 0 (pixels 0 to 263) and for frame 1 from pixel 276 on.
         // The 12 clear bits, 264 to 275, are frame 1's top row. For example, pixel 270 falls in
         // mask byte 33 at bit value 128 >> 6 = 2, which stays clear.
         for (int pixel = 0; pixel < 12 * 22 * 2; ++pixel)
            if (pixel < 12 * 22 || pixel >= 12 * 22 + 12)
               mask[pixel >> 3] |= 128 >> (pixel & 7);
         out.write(mask, 0, mask.length);
      }
      // All 28 entries get 2 frames, 2 ticks a frame and a 12x22 size. Animations 0 to 4 share
      // record 0, and later ones cycle by i % 4: 5 uses record 1, 6 uses 2, 7 uses 3, 8 uses 0,
      // and 27 uses 3.
      for (int i = 0; i < 28; ++i)
      {
         table[i * 6] = 2;
         table[i * 6 + 1] = 2;
         put(table, i * 6 + 2, offsets[i < 5 ? 0 : i % 4]);
         table[i * 6 + 4] = 12;
         table[i * 6 + 5] = 22;
      }
      // 20842 is the base that slot subtracts in block1, and /r0 is padded to exactly that length.
      return finish(table, 20842);
   }

   // /r1, from 20842: the MIDlet's images, key map, journey map and menus at the offsets that it reads
   static byte[] block1() throws IOException
   {
      out = new ByteArrayOutputStream();
      // Offsets are addresses in the shared space and must rise from call to call; each length is
      // the room reserved. The first image fills 20842 to 21415, and the next starts at 21416 with
      // no gap, while 22773 + 1221 = 23994 leaves 349 zero bytes before 24343.
      slot(20842, 574, png(120, 60, 0xe0c080));
      slot(21416, 937, png(140, 80, 0x806040));
      slot(22353, 420, png(100, 40, 0x4080c0));
      slot(22773, 1221, png(150, 30, 0xc09040));
      slot(24343, 272, png(24, 10, 0x705030));
      slot(24615, 193, png(10, 12, 0xe0d0a0));
      slot(24808, 272, png(30, 14, 0x506070));
      slot(25080, 226, png(20, 10, 0x605040));
      slot(42508, 171, png(20, 4, 0x8a7050));
      slot(42679, 6955, png(120, 80, 0x9a8060));
      slot(50510, 7, bytes(2, 8, 4, 6, 5, 0, 10));
      // journey map: x, y, two free bytes, path bend dx, dy for each of the 15 ruins
      int[] map = { 40, 20, 110, 34, 190, 26, 224, 64, 150, 84, 70, 78, 30, 112, 96, 140, 172, 128, 222, 164,
                    160, 192, 84, 186, 40, 220, 120, 240, 204, 232 };
      int[] bend = { 1, 1, 1, -1, 1, 1, -1, 1, -1, 0, -1, 0, 0, 1, 1, 1, 1, -1, 0, 1, -1, 0, -1, 0, 0, 1, 1, 0, 1, 0 };
      // Each ruin gets six bytes: x, y, two zero bytes, then the bend's dx and dy. Ruin 0 gives
      // 40, 20, 0, 0, 1, 1, and ruin 14 gives 204, 232, 0, 0, 1, 0. A value above 127, such as
      // 150, keeps only its low eight bits.
      byte[] journey = new byte[90];
      for (int i = 0; i < 15; ++i)
      {
         journey[i * 6] = (byte) map[i * 2];
         journey[i * 6 + 1] = (byte) map[i * 2 + 1];
         journey[i * 6 + 4] = (byte) bend[i * 2];
         journey[i * 6 + 5] = (byte) bend[i * 2 + 1];
      }
      slot(50517, 90, journey);
      // The 195 bytes are 65 groups of three, and each line's trailing comment names its group.
      // bytes() stores each -1 as 0xff. The reserved length equals the count, so nothing is
      // padded.
      slot(50679, 195, bytes(
         1, 7, 5, 2, 8, 6, 3, 21, 5, 4, 12, 5, 5, 14, 5, 6, 20, 5,       // 6 main
         26, -1, 4, 8, -1, 5, 7, 6, 5,                                   // 7 training
         4, -1, 4, -1, -1, 5, -1, -1, 5, 12, 13, 5, 7, 6, 5,             // 12 options
         34, 15, 5, 7, 6, 5,                                             // 14 help
         40, -1, 4, 35, 16, 5, 7, 14, 5,                                 // 15
         41, -1, 4, 35, 17, 5, 7, 14, 5,                                 // 16
         42, -1, 4, 38, 15, 5, 7, 14, 5,                                 // 17
         -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5,
         21, -1, 4, 20, -1, 5, 7, 12, 5,                                 // 13 controls
         24, 9, 5, 25, 10, 5, 9, 11, 5, 7, 6, 5,                         // 8 adventure
         32, -1, 5, 31, 6, 5,                                            // 19 pause
         27, -1, 4, -1, -1, 4, 8, -1, 5, 7, 8, 5,                        // 11 time trial
         29, -1, 4, -1, -1, 4, 30, 11, 5, 7, 8, 5,                       // 24 finished
         28, -1, 4, -1, -1, 4, 30, 11, 5, 7, 8, 5,                       // 23 new record
         43, -1, 4, 44, -1, 5, 45, -1, 5,                                // 25 replay?
         46, -1, 4, 47, -1, 5, 48, -1, 5,                                // 26 item missing
         30, -1, 5, 31, 8, 5,                                            // 28 game over
         -1, -1, 1, 49, -1, 4, 50, -1, 4, 32, 6, 5));                    // 27 the end
      // The last slot ends at 50679 + 195 = 50874, which is 30032 bytes past 20842. /r1 is
      // therefore filled exactly, and there is no table to lay over it.
      return finish(null, 30032);
   }

   // /r2: 16 level offsets, then each level: width, height, start column, start row, required relic
   // or -1, object count, the tiles row by row (-1 empty), the objects (type, column, row, value)
   static byte[] block2() throws IOException
   {
      out = new ByteArrayOutputStream();
      // The 32 zero bytes reserve the level table, 16 levels of a 2-byte offset, which finish lays
      // over them.
      out.write(new byte[32], 0, 32);
      byte[] table = new byte[32];
      for (int level = 0; level < 16; ++level)
      {
         // The first value of extra is the required relic or -1. The remaining values are text
         // numbers handed out one to each '?' cell.
         String[] rows = (String[]) LEVELS[level][0];
         int[] extra = (int[]) LEVELS[level][1];
         put(table, level * 2, out.size());
         ByteArrayOutputStream objects = new ByteArrayOutputStream();
         // The width comes from rows[0], so every row must be that long; a shorter later row makes
         // charAt throw.
         byte[] tiles = new byte[rows.length * rows[0].length()];
         // If a map has no '@', start stays 0, which puts the start at column 0, row 0.
         int start = 0;
         // hint steps through extra from index 1 as '?' cells are met row by row, left to right.
         // In the first level the '?' on the third row gets 102 before the six on the sixth row
         // get 95 to 100 and the one on the seventh row gets 101. More '?' cells than values makes
         // it throw ArrayIndexOutOfBoundsException.
         int hint = 1;
         for (int i = 0; i < tiles.length; ++i)
         {
            char c = rows[i / rows[0].length()].charAt(i % rows[0].length());
            int tile = "#H^E".indexOf(c);
            // '#', 'H', '^' and 'E' become tile values 16, 1, 2 and 5. Every other character, '@'
            // and object marks included, leaves the cell at -1.
            tiles[i] = (byte) (tile == -1 ? -1 : new int[] { 16, 1, 2, 5 }[tile]);
            // '0' to '9' give relic numbers 0 to 9 and 'a' gives 10, the same number the last
            // level stores as its required relic.
            int item = "0123456789a".indexOf(c);
            if (c == '@')
               start = i;
            else if (item != -1 || c == '+' || c == '*' || c == '?')
               objects.write(bytes(item != -1 ? 0 : c == '?' ? 2 : 1, i % rows[0].length(), i / rows[0].length(),
                                   item != -1 ? item : c == '+' ? 1 : c == '*' ? 2 : extra[hint++]), 0, 4);
         }
         // The header's last byte is the object count, found by dividing the stream's size by 4.
         // Level 0's header starts 36, 7, 1, 5, 0xff.
         out.write(bytes(rows[0].length(), rows.length, start % rows[0].length(), start / rows[0].length(),
                         extra[0], objects.size() / 4), 0, 6);
         out.write(tiles, 0, tiles.length);
         out.write(objects.toByteArray(), 0, objects.size());
      }
      // /r2 has a fixed size of 24532 bytes. The level offsets count from the start of /r2, so
      // level 0's offset is 32.
      return finish(table, 24532);
   }

   static void slot(int offset, int length, byte[] data)
   {
      // This check throws when the data is longer than its reserve, or when an earlier call has
      // already passed this offset, which is what keeps the calls in rising order.
      if (data.length > length || out.size() > offset - 20842)
         throw new IllegalStateException("resource does not fit at " + offset);
      // The zero padding brings the stream up to offset - 20842, and the padding after the data
      // fills the rest of the reserved length.
      out.write(new byte[offset - 20842 - out.size()], 0, offset - 20842 - out.size());
      out.write(data, 0, data.length);
      out.write(new byte[length - data.length], 0, length - data.length);
   }

   // the block padded to its exact size, with its header table laid over the start
   static byte[] finish(byte[] header, int size)
   {
      // Content under the size is kept, and the zero-filled tail of block makes up the rest.
      if (out.size() > size)
         throw new IllegalStateException("block too large: " + out.size());
      byte[] block = new byte[size];
      System.arraycopy(out.toByteArray(), 0, block, 0, out.size());
      // The header replaces the reserved zero bytes at the start and must not be longer than size.
      if (header != null)
         System.arraycopy(header, 0, block, 0, header.length);
      return block;
   }

   /**
    * Stores the high byte first and keeps only the low 16 bits. For example, 20842 = 0x516A is
    * stored as 0x51, 0x6A.
    */
   static void put(byte[] table, int at, int value)
   {
      table[at] = (byte) (value >> 8);
      table[at + 1] = (byte) value;
   }

   /**
    * Each value keeps its low eight bits, so -1 becomes 0xff and 204 gets the same bits as -52.
    */
   static byte[] bytes(int... values)
   {
      byte[] result = new byte[values.length];
      for (int i = 0; i < values.length; ++i)
         result[i] = (byte) values[i];
      return result;
   }

   static byte[] png(int width, int height, int rgb) throws IOException
   {
      // Tiles of 24 only set how many same-colour fills sheet makes; the image is one colour
      // throughout.
      return sheet(width, height, new int[] { rgb }, 24);
   }

   // a 96x96 sheet of 4x4 tiles of 24x24, each tile one flat colour
   static byte[] sheet(int[] colours) throws IOException
   {
      return sheet(96, 96, colours, 24);
   }

   static byte[] sheet(int width, int height, int[] colours, int tile) throws IOException
   {
      // TYPE_INT_RGB has no alpha, so the encoded PNG is fully opaque.
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics2D graphics = image.createGraphics();
      graphics.setColor(new Color(colours[0]));
      graphics.fillRect(0, 0, width, height);
      // This paints (width / 24) * (height / 24) whole tiles in row-major order, and any strip at
      // the right or bottom keeps colours[0]. For example, a 100x40 image gets 4 tiles in one row,
      // with the last 4 columns and the bottom 16 rows left in the background colour.
      for (int i = 0; i < width / tile * (height / tile); ++i)
      {
         graphics.setColor(new Color(colours[i < colours.length ? i : colours.length - 1]));
         graphics.fillRect(i % (width / tile) * tile, i / (width / tile) * tile, tile, tile);
      }
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(image, "png", png);
      return png.toByteArray();
   }

   static void write(File file, byte[] data) throws IOException
   {
      // An existing file at this path is truncated and replaced by the whole array.
      FileOutputStream stream = new FileOutputStream(file);
      stream.write(data);
      stream.close();
   }
}
