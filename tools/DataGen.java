import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the game's data files into src/main/resources, the root of the jar: placeholder images,
 * the three fonts, texts, menus, music, sprite banks and the six levels. Every file except
 * /logo.png starts with its payload length as a little-endian 32-bit value. Run from the
 * repository root: java tools/DataGen.java
 */
public class DataGen
{
  static final String OUT = "src/main/resources/";

  /**
   * The 68 glyphs in the order of GameState's charIndex; glyph 66 stands for character code 156.
   */
  static final String GLYPHS = "0123456789abcdefghijklmnopqrstuvwxyz/!:?.-'\u00ea\u00e9\u00e8\u00e7\u00f6\"\u00e0,"
                               + "\u00fa\u00f1\u00e2\u00f3\u00aa\u00a1\u00ed\u00f2\u00e4\u00fc\u00ec\u00f9\u00bf\u00f4\u00df\u0153\u00e1";

  /**
   * Map size in 11-pixel cells; square, so object positions are valid whichever axis is horizontal.
   */
  static final int W = 32;

  /**
   * Little-endian byte writer; be writes big-endian, as PNG and MIDI need.
   */
  static class Buf extends ByteArrayOutputStream
  {
    Buf b (int... v) { for (int x : v) write(x); return this; }
    Buf s (int... v) { for (int x : v) { write(x); write(x >> 8); } return this; }
    Buf i (int v) { return s(v, v >> 16); }
    Buf be (int bytes, int v) { for (int k = bytes - 1; k >= 0; k--) write(v >> 8 * k); return this; }
    Buf add (byte[] a) { write(a, 0, a.length); return this; }
  }

  public static void main (String[] args) throws IOException
  {
    System.setProperty("java.awt.headless", "true");
    Files.createDirectories(Paths.get(OUT));
    images();
    fonts();
    texts();
    menus();
    music();
    banks();
    levels();
  }

  /**
   * Writes a resource as its length followed by the payload.
   */
  static void res (String name, byte[] payload) throws IOException
  {
    Files.write(Paths.get(OUT + name), new Buf().i(payload.length).add(payload).toByteArray());
  }

  // ---------------------------------------------------------------------------------------------
  // Images

  static byte[] chunk (String type, byte[] data)
  {
    byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
    CRC32 crc = new CRC32();
    crc.update(t);
    crc.update(data);
    return new Buf().be(4, data.length).add(t).add(data).be(4, (int)crc.getValue()).toByteArray();
  }

  static byte[] pngFile (int w, int h, int depth, int colourType, byte[] chunks, byte[] raw) throws IOException
  {
    ByteArrayOutputStream z = new ByteArrayOutputStream();
    try (DeflaterOutputStream d = new DeflaterOutputStream(z))
    {
      d.write(raw);
    }
    return new Buf().b(0x89, 'P', 'N', 'G', 13, 10, 26, 10)
           .add(chunk("IHDR", new Buf().be(4, w).be(4, h).b(depth, colourType, 0, 0, 0).toByteArray()))
           .add(chunks).add(chunk("IDAT", z.toByteArray())).add(chunk("IEND", new byte[0])).toByteArray();
  }

  /**
   * An RGBA PNG of w by h ARGB pixels.
   */
  static byte[] png (int w, int h, int[] argb) throws IOException
  {
    Buf raw = new Buf();
    for (int y = 0; y < h; y++)
    {
      raw.b(0);
      for (int x = 0; x < w; x++)
      {
        int p = argb[y * w + x];
        raw.b(p >> 16, p >> 8, p, p >>> 24);
      }
    }
    return pngFile(w, h, 8, 6, new byte[0], raw.toByteArray());
  }

  static void image (int slot, int w, int h, int[] argb) throws IOException
  {
    res("i" + (slot + 1), png(w, h, argb));
  }

  static byte[] solid (int w, int h, int rgb) throws IOException
  {
    int[] px = new int[w * h];
    Arrays.fill(px, 0xFF000000 | rgb);
    return png(w, h, px);
  }

  /**
   * Eight 11x11 cells in a 44x22 sheet, each a square of its colour inset by the given margin
   * (0 for tiles, 2 for the transparent-edged map decorations).
   */
  static void cells (int slot, int inset, int... colours) throws IOException
  {
    int[] px = new int[44 * 22];
    for (int i = 0; i < px.length; i++)
    {
      int x = i % 44 % 11;
      int y = i / 44 % 11;
      if (x >= inset && y >= inset && x < 11 - inset && y < 11 - inset)
      {
        px[i] = 0xFF000000 | colours[i % 44 / 11 + i / 44 / 11 * 4];
      }
    }
    image(slot, 44, 22, px);
  }

  /**
   * Slot 11 (/i12): a 16-colour indexed PNG filled with colour 1. Stages 6-11 make loadImage copy
   * 52 bytes from payload offset 101 over the palette at 41, so a private chunk right after PLTE
   * holds the alternate palette followed by the CRC the PLTE chunk needs with it.
   */
  static void paletteImage (int w, int h) throws IOException
  {
    Buf pal = new Buf();
    Buf alt = new Buf();
    for (int i = 0; i < 16; i++)
    {
      pal.be(3, i == 1 ? 0xD02020 : i * 0x111111);
      alt.be(3, i == 1 ? 0x9030D0 : i * 0x111111);
    }
    byte[] plteCrc = Arrays.copyOfRange(chunk("PLTE", alt.toByteArray()), 56, 60);
    byte[] chunks = new Buf().add(chunk("PLTE", pal.toByteArray()))
                    .add(chunk("alPt", alt.add(plteCrc).toByteArray())).toByteArray();
    Buf raw = new Buf();
    for (int y = 0; y < h; y++)
    {
      raw.b(0);
      for (int x = 0; x < w; x++)
      {
        raw.b(1);
      }
    }
    res("i12", pngFile(w, h, 8, 3, chunks, raw.toByteArray()));
  }

  /**
   * Plain placeholders, one colour each. Map objects choose their image slot in the level data:
   * party 12, gunship 19, guards 11, mines 13, vehicles 14, bombs 15, shields 16, flag objects 18,
   * prisoners 6.
   */
  static final int[][] IMAGES =
  {
    // slot, width, height, colour
    {  0, 160, 100, 0xC03030 },   // splash, on white
    {  2, 208, 104, 0x305070 },   // backdrop top
    { 32, 208,  26, 0x283C58 },   // backdrop, four strips below it
    { 33, 208,  26, 0x223248 },
    { 34, 208,  26, 0x1C2838 },
    { 35, 208,  26, 0x161E2C },
    {  6,  10,  10, 0xF0F0F0 },   // prisoner
    {  7,   9,   9, 0xFFFF00 },   // pointer and target markers
    {  8,  16,  16, 0x808040 },   // gunship stages, unused by GameState
    {  9,  12,  12, 0x404040 },   // gunship HUD corner
    { 12,  12,  12, 0x30C030 },   // party
    { 13,   8,   8, 0xC0A000 },   // mine
    { 14,  16,  16, 0x4060A0 },   // vehicle
    { 15,  14,  14, 0xE040E0 },   // bomb
    { 16,  14,  14, 0xFF8000 },   // shield
    { 17,  14,  14, 0xFF5000 },   // effects, stages 0-5
    { 18,  14,  14, 0x00C0E0 },   // flag object
    { 19,  16,  16, 0x008060 },   // gunship
    { 20,  16,  16, 0x808080 },   // unused
    { 21,   5,   7, 0xFFFFFF },   // arrow "more below"
    { 22,   5,   7, 0xC0C0C0 },   // arrow "more above"
    { 23,   8,   8, 0xC8C8C8 },   // small effects
    { 26,  10,  10, 0x101010 },   // falling strike
    { 27,  24,  24, 0xE8E8F0 },   // clouds over the gunship stages
    { 28,  16,  16, 0x808080 },   // unused
    { 31,  14,  14, 0xFF9060 },   // effects, stages 6-11
    { 36,  14,  14, 0x800000 },   // party member lost
    { 37,  10,  10, 0xFFD700 },   // star
  };

  static void images () throws IOException
  {
    for (int[] im : IMAGES)
    {
      res("i" + (im[0] + 1), solid(im[1], im[2], im[3]));
    }
    // tiles: floor, wall, floor, two wall ends, three floors
    cells(3, 0, 0xC8B078, 0x505050, 0x60A040, 0x606060, 0x606060, 0x907050, 0x98A068, 0xB0B0B0);
    cells(29, 0, 0x686048, 0x282828, 0x305028, 0x343434, 0x343434, 0x504030, 0x485030, 0x585868);
    // decorations of the object layer
    cells(10, 2, 0x208020, 0x806040, 0xA0A0A0, 0x4040C0, 0xC04040, 0x40C0C0, 0xC0C040, 0xFFFFFF);
    cells(30, 2, 0x104010, 0x403020, 0x606060, 0x202080, 0x802020, 0x208080, 0x808020, 0xC0C0C0);
    paletteImage(12, 12);
    // HUD portraits, and right of them the empty slot in the HUD's colour, which covers the panel
    // of a unit lost
    int[] hud = new int[43 * 11];
    for (int i = 0; i < hud.length; i++)
    {
      hud[i] = i % 43 < 10 && i / 43 < 10 ? 0xFF80A0FF : 0xFF201000;
    }
    image(24, 43, 11, hud);
    // the second splash is read with Image.createImage(String): a plain PNG without length
    Files.write(Paths.get(OUT + "logo.png"), solid(120, 40, 0x3050C0));
  }

  // ---------------------------------------------------------------------------------------------
  // Fonts: glyph strips drawn in white from the JDK's SansSerif font; a-z as capitals, which read
  // better at 8 and 10 pixels (the game folds A-Z onto the same glyphs)

  static void fonts () throws IOException
  {
    String sub = GLYPHS.substring(0, 10) + "/".repeat(GLYPHS.length() - 10);
    res("fs", font(4, GLYPHS, 8, new Font("SansSerif", Font.PLAIN, 8), 6));
    res("fss", font(25, sub, 6, new Font("SansSerif", Font.PLAIN, 8), 6));
    res("fb", font(5, GLYPHS, 10, new Font("SansSerif", Font.BOLD, 11), 8));
  }

  /**
   * Draws each glyph with its baseline at row base, crops it to its ink and adds one pixel of
   * spacing; writes the strip to the slot and returns the widths.
   */
  static byte[] font (int slot, String glyphs, int height, Font f, int base) throws IOException
  {
    int n = glyphs.length();
    int[][] cols = new int[n][];
    byte[] widths = new byte[n];
    int total = 0;
    for (int i = 0; i < n; i++)
    {
      BufferedImage g = new BufferedImage(40, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D gr = g.createGraphics();
      gr.setFont(f);
      gr.setColor(Color.WHITE);
      char c = glyphs.charAt(i);
      gr.drawString(String.valueOf(c >= 'a' && c <= 'z' ? Character.toUpperCase(c) : c), 10, base);
      int left = 40;
      int right = 0;
      for (int x = 0; x < 40; x++)
      {
        for (int y = 0; y < height; y++)
        {
          if (g.getRGB(x, y) >>> 24 != 0)
          {
            left = Math.min(left, x);
            right = Math.max(right, x);
          }
        }
      }
      widths[i] = (byte)(right - left + 2);
      cols[i] = g.getRGB(left, 0, widths[i], height, null, 0, widths[i]);
      total += widths[i];
    }
    int[] px = new int[total * height];
    int x0 = 0;
    for (int i = 0; i < n; i++)
    {
      for (int k = 0; k < cols[i].length; k++)
      {
        px[k / widths[i] * total + x0 + k % widths[i]] = cols[i][k];
      }
      x0 += widths[i];
    }
    image(slot, total, height, px);
    return widths;
  }

  // ---------------------------------------------------------------------------------------------
  // Texts: two languages, English and German, 152 texts each; ids the code does not use hold "-"

  static void texts () throws IOException
  {
    String[] t = new String[152];
    Arrays.fill(t, "-");
    t[0] = "select";
    t[1] = "back";
    t[2] = "language";
    t[3] = "english";
    t[4] = "sound";
    t[5] = "on";
    t[6] = "off";
    t[7] = "enable sound?";
    t[8] = "yes";
    t[9] = "no";
    t[10] = "main menu";
    t[11] = "new game";
    t[12] = "continue";
    t[13] = "select stage";
    t[14] = "options";
    t[15] = "help";
    t[16] = "high scores";
    t[17] = "hints";
    t[18] = "about";
    t[19] = "exit";
    String[] stages = { "air cover", "the camp", "river patrol", "the bridge", "night flight",
                        "supply depot", "mountain pass", "the fortress", "dust road", "radio tower",
                        "last convoy", "the final raid" };
    for (int i = 0; i < 12; i++)
    {
      t[20 + i] = "stage " + (i + 1) + ": " + stages[i];
    }
    t[32] = "paused";
    t[33] = "resume";
    t[34] = "end mission";
    t[36] = "quit mission";
    t[37] = "quit the mission and go back to the main menu?";
    t[38] = "mission failed";
    t[39] = "try again";
    t[40] = "enter your name";
    t[41] = "briefing";
    t[42] = "start";
    t[43] = "mission complete";
    t[44] = "well done! all twelve missions are complete. your score is in the high score table.";
    t[45] = "start a new game? the saved game will be lost.";
    t[46] = "move the pointer with the arrow keys or 2, 4, 6 and 8. fire or 5 gives an order.";
    t[47] = "the pointer shows what fire will do: walk, fight, shoot, strike, clear a mine, heal or free a prisoner.";
    t[48] = "a tactical action game for 208x208 screens.";
    t[49] = "the game was interrupted.";
    t[50] = "ok";
    t[51] = "exit the game?";
    t[52] = "nothing here.";
    t[53] = "quit";
    t[54] = "key 0 selects the next member of the team.";
    t[55] = "the soldier fights at close range. the scout shoots far and can look past the edge of the screen.";
    t[56] = "the engineer calls air strikes, clears mines and heals the team.";
    t[57] = "in a gunship mission you fly alone. find and destroy every marked target.";
    t[58] = "either soft key pauses the game.";
    t[59] = "all art is placeholder.";
    t[63] = "back";
    t[64] = "mission failed";
    t[70] = "version";
    String[] brief =
    {
      "stage 1, air cover: enemy patrols have moved into the valley where our team lands tomorrow.",
      "take the gunship and clear the area. every marked target must go.",
      "watch your armour: if the gunship is lost, the mission fails.",
      "stage 2, the camp: your team is on the ground. a soldier, a scout and an engineer.",
      "clear the guards and the mine, free the prisoner, wreck the truck and shoot down the defences.",
      "the engineer has four air strikes. save one for the bunker, and keep them away from the prisoner and the fuel store.",
      "stage 3, river patrol: boats and trucks use the river road at night.",
      "fly low along the river and destroy the convoy.",
      "the guards on the banks shoot back. keep moving.",
      "stage 4, the bridge: the bridge guards must not raise the alarm.",
      "take them out one by one. the scout sees them first.",
      "bring the whole team home for a bonus star.",
      "stage 5, night flight: a supply column moves under cover of darkness.",
      "find the trucks before they reach the hills.",
      "the marked vehicles are the ones that count.",
      "stage 6, supply depot: the depot feeds the whole front.",
      "clear its guards so that our trucks can take it over.",
      "you have an extra air strike for this mission.",
      "stage 7, mountain pass: the enemy holds the only road through the mountains.",
      "clear the pass from the air.",
      "the gunship is alone up here. no help will come.",
      "stage 8, the fortress: the old fortress guards the pass from the north.",
      "get inside and clear it of guards.",
      "the waiting guards only move when they see you.",
      "stage 9, dust road: armoured cars patrol the road south.",
      "stop every one of them.",
      "dust hides the targets. look for the markers.",
      "stage 10, radio tower: the tower calls in help whenever we attack.",
      "silence its guards before they send word.",
      "the scout can spot them from far away.",
      "stage 11, last convoy: the enemy tries to save what it has left.",
      "destroy the convoy before it escapes.",
      "this is the last flight of the campaign.",
      "stage 12, the final raid: the enemy headquarters lies ahead.",
      "clear the guards and end the war.",
      "you have an extra air strike. good luck.",
    };
    System.arraycopy(brief, 0, t, 79, brief.length);
    t[117] = "enemies";
    t[118] = "vehicles";
    t[119] = "mines";
    t[120] = "buildings";
    t[121] = "mission complete";
    t[122] = "mission score";
    t[123] = "total score";
    t[124] = "all targets are down, but some defences still stand. destroy them for a full win.";
    t[126] = "targets down: c0 of t0";
    t[127] = "objectives done: c0 of t0";
    t[128] = "sites cleared: c0 of t0";
    t[129] = "goals reached: c0 of t0";
    t[130] = "targets destroyed: c0 of t0";
    t[131] = "the pointer shows where the unit can walk. press fire to move there.";
    t[132] = "a crossed pointer means the unit cannot go there.";
    t[133] = "press 0 to switch to the next member of the team.";
    t[134] = "a mine is close. only the engineer sees mines and can clear them. others set them off.";
    t[135] = "point at the mine and press fire to clear it.";
    t[136] = "the engineer walks to the mine and clears it.";
    t[137] = "the scout can move the pointer past the edge of the screen to look ahead.";
    t[138] = "you are looking ahead. press 0 to come back to the scout.";
    t[139] = "the target is in range. press fire to shoot.";
    t[140] = "press fire to free the prisoner. keep air strikes away from him.";
    t[141] = "markers above some objects show the targets of the mission.";
    t[142] = "this target can be shot. get in range and press fire.";
    t[143] = "a team member is hurt. point at him with the engineer and press fire to heal him.";
    t[144] = "only an air strike can destroy this. point at it and press fire.";
    t[145] = "steer the gunship and destroy every marked target.";
    t[146] = "press fire to go on.";
    t[147] = "press 0 to end the mission now.";
    t[148] = "bonus star: all units home!";
    t[149] = "no defences stand. now take out the targets.";
    t[150] = "no air strikes are left to destroy the bunkers.";
    String[] both = Arrays.copyOf(t, 2 * t.length);
    System.arraycopy(german(), 0, both, t.length, t.length);
    Buf b = new Buf().s(both.length);
    for (String s : both)
    {
      for (char c : s.toCharArray())
      {
        if (c != ' ' && GLYPHS.indexOf(Character.toLowerCase(c)) < 0)
        {
          throw new IllegalArgumentException("no glyph for '" + c + "' in: " + s);
        }
      }
      byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
      b.s(bytes.length).add(bytes);
    }
    res("texts.bin", b.toByteArray());
  }

  /**
   * The second language: the same ids as texts(), in German.
   */
  static String[] german ()
  {
    String[] t = new String[152];
    Arrays.fill(t, "-");
    t[0] = "w\u00e4hlen";
    t[1] = "zur\u00fcck";
    t[2] = "sprache";
    t[3] = "deutsch";
    t[4] = "ton";
    t[5] = "an";
    t[6] = "aus";
    t[7] = "ton einschalten?";
    t[8] = "ja";
    t[9] = "nein";
    t[10] = "hauptmen\u00fc";
    t[11] = "neues spiel";
    t[12] = "weiter";
    t[13] = "einsatz w\u00e4hlen";
    t[14] = "optionen";
    t[15] = "hilfe";
    t[16] = "bestenliste";
    t[17] = "tipps";
    t[18] = "info";
    t[19] = "beenden";
    String[] stages = { "luftdeckung", "das lager", "flussstreife", "die br\u00fccke", "nachtflug",
                        "nachschublager", "der pass", "die festung", "staubstra\u00dfe", "funkturm",
                        "letzter konvoi", "schlussangriff" };
    for (int i = 0; i < 12; i++)
    {
      t[20 + i] = "einsatz " + (i + 1) + ": " + stages[i];
    }
    t[32] = "pause";
    t[33] = "weiter";
    t[34] = "einsatz beenden";
    t[36] = "einsatz abbrechen";
    t[37] = "den einsatz abbrechen und zur\u00fcck zum hauptmen\u00fc?";
    t[38] = "gescheitert";
    t[39] = "noch einmal";
    t[40] = "gib deinen namen ein";
    t[41] = "einsatzbefehl";
    t[42] = "start";
    t[43] = "einsatz erf\u00fcllt";
    t[44] = "gut gemacht! alle zw\u00f6lf eins\u00e4tze sind erf\u00fcllt. deine punkte stehen in der bestenliste.";
    t[45] = "ein neues spiel starten? das gespeicherte spiel geht verloren.";
    t[46] = "bewege den zeiger mit den pfeiltasten oder 2, 4, 6 und 8. feuer oder 5 gibt einen befehl.";
    t[47] = "der zeiger zeigt, was feuer tut: gehen, k\u00e4mpfen, schie\u00dfen, luftschlag, mine r\u00e4umen, heilen oder einen gefangenen befreien.";
    t[48] = "ein taktisches actionspiel f\u00fcr 208x208 bildschirme.";
    t[49] = "das spiel wurde unterbrochen.";
    t[50] = "ok";
    t[51] = "das spiel beenden?";
    t[52] = "hier ist nichts.";
    t[53] = "abbrechen";
    t[54] = "taste 0 w\u00e4hlt das n\u00e4chste mitglied des teams.";
    t[55] = "der soldat k\u00e4mpft aus der n\u00e4he. der sp\u00e4her schie\u00dft weit und kann \u00fcber den bildschirmrand hinaus sehen.";
    t[56] = "der pionier ruft luftschl\u00e4ge, r\u00e4umt minen und heilt das team.";
    t[57] = "im hubschraubereinsatz fliegst du allein. finde und zerst\u00f6re jedes markierte ziel.";
    t[58] = "jede softtaste h\u00e4lt das spiel an.";
    t[59] = "alle grafiken sind platzhalter.";
    t[63] = "zur\u00fcck";
    t[64] = "einsatz gescheitert";
    t[70] = "version";
    String[] brief =
    {
      "einsatz 1, luftdeckung: feindliche streifen sind in das tal gezogen, in dem unser team morgen landet.",
      "nimm den hubschrauber und s\u00e4ubere das gebiet. jedes markierte ziel muss weg.",
      "achte auf die panzerung: geht der hubschrauber verloren, ist der einsatz gescheitert.",
      "einsatz 2, das lager: dein team ist am boden. ein soldat, ein sp\u00e4her und ein pionier.",
      "schalte die wachen und die mine aus, befreie den gefangenen, zerst\u00f6re den lastwagen und schie\u00df die abwehr nieder.",
      "der pionier hat vier luftschl\u00e4ge. spar einen f\u00fcr den bunker auf und halte sie vom gefangenen und vom treibstofflager fern.",
      "einsatz 3, flussstreife: boote und lastwagen nutzen nachts die stra\u00dfe am fluss.",
      "flieg tief am fluss entlang und zerst\u00f6re den konvoi.",
      "die wachen an den ufern schie\u00dfen zur\u00fcck. bleib in bewegung.",
      "einsatz 4, die br\u00fccke: die wachen der br\u00fccke d\u00fcrfen keinen alarm schlagen.",
      "schalte sie einzeln aus. der sp\u00e4her sieht sie zuerst.",
      "bring das ganze team zur\u00fcck, dann gibt es einen bonusstern.",
      "einsatz 5, nachtflug: eine nachschubkolonne f\u00e4hrt im schutz der dunkelheit.",
      "finde die lastwagen, bevor sie die h\u00fcgel erreichen.",
      "nur die markierten fahrzeuge z\u00e4hlen.",
      "einsatz 6, nachschublager: das lager versorgt die ganze front.",
      "schalte seine wachen aus, damit unsere lastwagen es \u00fcbernehmen k\u00f6nnen.",
      "f\u00fcr diesen einsatz hast du einen zus\u00e4tzlichen luftschlag.",
      "einsatz 7, der pass: der feind h\u00e4lt die einzige stra\u00dfe durch die berge.",
      "s\u00e4ubere den pass aus der luft.",
      "der hubschrauber ist hier oben allein. hilfe kommt keine.",
      "einsatz 8, die festung: die alte festung bewacht den pass von norden.",
      "dring ein und s\u00e4ubere sie von den wachen.",
      "die wartenden wachen bewegen sich erst, wenn sie dich sehen.",
      "einsatz 9, staubstra\u00dfe: panzerwagen bewachen die stra\u00dfe nach s\u00fcden.",
      "halte jeden von ihnen auf.",
      "der staub verbirgt die ziele. achte auf die markierungen.",
      "einsatz 10, funkturm: der turm ruft hilfe, sobald wir angreifen.",
      "bring seine wachen zum schweigen, bevor sie meldung machen.",
      "der sp\u00e4her kann sie von weitem entdecken.",
      "einsatz 11, letzter konvoi: der feind will retten, was ihm geblieben ist.",
      "zerst\u00f6re den konvoi, bevor er entkommt.",
      "dies ist der letzte flug des feldzugs.",
      "einsatz 12, schlussangriff: vor uns liegt das feindliche hauptquartier.",
      "schalte die wachen aus und beende den krieg.",
      "du hast einen zus\u00e4tzlichen luftschlag. viel gl\u00fcck.",
    };
    System.arraycopy(brief, 0, t, 79, brief.length);
    t[117] = "gegner";
    t[118] = "fahrzeuge";
    t[119] = "minen";
    t[120] = "geb\u00e4ude";
    t[121] = "einsatz erf\u00fcllt";
    t[122] = "einsatzpunkte";
    t[123] = "gesamtpunkte";
    t[124] = "alle ziele sind zerst\u00f6rt, aber ein teil der abwehr steht noch. zerst\u00f6re sie f\u00fcr einen vollen sieg.";
    t[126] = "ziele zerst\u00f6rt: c0 von t0";
    t[127] = "aufgaben erledigt: c0 von t0";
    t[128] = "stellungen ger\u00e4umt: c0 von t0";
    t[129] = "ziele erreicht: c0 von t0";
    t[130] = "ziele vernichtet: c0 von t0";
    t[131] = "der zeiger zeigt, wohin die einheit gehen kann. dr\u00fccke feuer, um dorthin zu gehen.";
    t[132] = "ein gekreuzter zeiger hei\u00dft: die einheit kann nicht dorthin.";
    t[133] = "dr\u00fccke 0, um zum n\u00e4chsten mitglied des teams zu wechseln.";
    t[134] = "eine mine ist in der n\u00e4he. nur der pionier sieht minen und kann sie r\u00e4umen. andere l\u00f6sen sie aus.";
    t[135] = "zeige auf die mine und dr\u00fccke feuer, um sie zu r\u00e4umen.";
    t[136] = "der pionier geht zur mine und r\u00e4umt sie.";
    t[137] = "der sp\u00e4her kann den zeiger \u00fcber den bildschirmrand schieben, um vorauszusehen.";
    t[138] = "du siehst voraus. dr\u00fccke 0, um zum sp\u00e4her zur\u00fcckzukehren.";
    t[139] = "das ziel ist in reichweite. dr\u00fccke feuer, um zu schie\u00dfen.";
    t[140] = "dr\u00fccke feuer, um den gefangenen zu befreien. halte luftschl\u00e4ge von ihm fern.";
    t[141] = "markierungen \u00fcber manchen objekten zeigen die ziele des einsatzes.";
    t[142] = "auf dieses ziel kann man schie\u00dfen. geh in reichweite und dr\u00fccke feuer.";
    t[143] = "ein teammitglied ist verletzt. zeige mit dem pionier auf ihn und dr\u00fccke feuer, um ihn zu heilen.";
    t[144] = "nur ein luftschlag kann das zerst\u00f6ren. zeige darauf und dr\u00fccke feuer.";
    t[145] = "steuere den hubschrauber und zerst\u00f6re jedes markierte ziel.";
    t[146] = "dr\u00fccke feuer, um weiterzumachen.";
    t[147] = "dr\u00fccke 0, um den einsatz jetzt zu beenden.";
    t[148] = "bonusstern: alle einheiten zur\u00fcck!";
    t[149] = "keine abwehr steht. jetzt die ziele ausschalten.";
    t[150] = "es sind keine luftschl\u00e4ge mehr \u00fcbrig, um die bunker zu zerst\u00f6ren.";
    return t;
  }

  // ---------------------------------------------------------------------------------------------
  // Menus

  /**
   * One row per screen id: kind, title text, left and right soft key texts (-1 hides the key and
   * disables select or back), back target, first cursor, then per entry text, flags (1 shown,
   * 16 hidden, 4 with on/off, 17 blank line before), target screen and action.
   */
  static final int[][] MENUS =
  {
    { 0,  2,  0, -1,  5, 0,   3, 1, 1, 2 },                                  //  0 language
    { 0,  7,  0, -1, -1, 0,   8, 1, 2, 3,   9, 1, 2, 3 },                    //  1 sound?
    { 0, 10,  0, -1, -1, 0,  11, 1, 16, 12,  12, 1, 17, 6,  13, 1, 3, 0,     //  2 main menu
                             14, 1, 5, 0,  15, 1, 6, 0,  16, 1, 9, 0,  18, 1, 7, 0,  19, 1, 11, 0 },
    null,                                                                    //  3 stage select, below
    { 2, -1, -1, 63,  2, 0,  52, 1, -1, 0 },                                 //  4 unused
    { 0, 14,  0, 63,  2, 0,   4, 4, -1, 3,  17, 4, -1, 4,   2, 1, 0, 0 },    //  5 options
    { 1, 15, -1, 63,  2, 0,  46, 1, -1, 0,  47, 17, -1, 0,  54, 17, -1, 0,   //  6 help
                             55, 17, -1, 0,  56, 17, -1, 0,  57, 17, -1, 0,  58, 17, -1, 0 },
    { 1, 18, -1, 63,  2, 0,  48, 1, -1, 0,  59, 17, -1, 0,  70, 17, -1, 0 }, //  7 about
    { 0, 32,  0, -1, -1, 0,  33, 1, -1, 10,  34, 16, -1, 14,  14, 1, 5, 0,   //  8 pause
                             15, 1, 6, 0,  36, 1, 10, 0,  19, 1, 11, 0 },
    { 5, 16, -1, 63,  2, 0,  16, 1, -1, 0 },                                 //  9 high scores
    { 2, -1,  8,  9,  8, 0,  37, 1, 2, 13 },                                 // 10 quit mission?
    { 2, -1,  8,  9,  2, 0,  51, 1, -1, 1 },                                 // 11 exit game?
    { 2, -1, -1, 63,  2, 0,  52, 1, -1, 0 },                                 // 12 unused
    { 2, -1, -1, 63,  2, 0,  52, 1, -1, 0 },                                 // 13 unused
    { 0, 38,  0, -1, -1, 0,  39, 1, -1, 8,  53, 1, 10, 0 },                  // 14 failed
    { 6, 43, 12, -1, -1, 0,  12, 1, -1, 7 },                                 // 15 results
    { 3, -1, 50, 63,  2, 0,  40, 1, 17, 5 },                                 // 16 name entry
    { 1, 41, 42, 63,  2, 0,  42, 1, -1, 11 },                                // 17 briefing
    { 2, -1, 50, -1, -1, 0,  44, 1, 9, 0 },                                  // 18 campaign done
    { 2, -1,  8,  9,  2, 0,  45, 1, 16, 0 },                                 // 19 overwrite save?
    { 2, -1, -1, 12,  2, 0,  49, 1, -1, 0 },                                 // 20 resume
  };

  static void menus () throws IOException
  {
    // stage select: twelve hidden entries; openScreen shows the unlocked ones
    int[] stageMenu = new int[6 + 12 * 4];
    System.arraycopy(new int[] { 0, 13, 0, 63, 2, 0 }, 0, stageMenu, 0, 6);
    for (int i = 0; i < 12; i++)
    {
      System.arraycopy(new int[] { 20 + i, 16, 17, 9 }, 0, stageMenu, 6 + i * 4, 4);
    }
    MENUS[3] = stageMenu;
    Buf b = new Buf().b(MENUS.length);
    for (int[] m : MENUS)
    {
      b.b(m[0]).s(m[1], m[2], m[3]).b(m[4], m[5], (m.length - 6) / 4);
      for (int e = 6; e < m.length; e += 4)
      {
        b.s(m[e]).b(m[e + 1], m[e + 2], m[e + 3]);
      }
    }
    res("menu.bin", b.toByteArray());
  }

  // ---------------------------------------------------------------------------------------------
  // Music: six one-track MIDI files of equal-length notes

  static byte[] midi (int channel, int program, int ticks, int... notes)
  {
    Buf t = new Buf().b(0, 0xC0 | channel, program);
    for (int n : notes)
    {
      t.b(0, 0x90 | channel, n, 100);
      if (ticks > 127)
      {
        t.b(0x80 | ticks >> 7);
      }
      t.b(ticks & 127, 0x80 | channel, n, 0);
    }
    t.b(0, 0xFF, 0x2F, 0);
    return new Buf().add("MThd".getBytes(StandardCharsets.ISO_8859_1)).be(4, 6).be(2, 0).be(2, 1).be(2, 96)
           .add("MTrk".getBytes(StandardCharsets.ISO_8859_1)).be(4, t.size()).add(t.toByteArray()).toByteArray();
  }

  static void music () throws IOException
  {
    byte[][] tracks =
    {
      midi(0, 80, 48, 72, 76, 79, 76, 77, 81, 79, 76),   // 0 menus
      midi(0, 48, 96, 57, 60, 64, 62, 60, 59),           // 1 briefing
      midi(0, 56, 48, 60, 64, 67, 72, 72),               // 2 results
      midi(0, 0, 96, 67, 65, 64, 62, 60),                // 3 failure
      midi(0, 13, 24, 84, 79),                           // 4 units
      midi(9, 0, 24, 38),                                // 5 shot (percussion channel)
    };
    Buf head = new Buf().s(tracks.length + 1);
    Buf body = new Buf();
    for (byte[] t : tracks)
    {
      head.i(body.size());
      body.add(t);
    }
    res("m", head.i(body.size()).add(body.toByteArray()).toByteArray());
  }

  // ---------------------------------------------------------------------------------------------
  // Sprite banks: one square tile at the image's top left corner, one cell anchored at
  // (anchor, anchor), and sequences of frames that all show that cell (but the HUD's empty slot)

  static final int[][] BANKS =
  {
    // size, anchor, frames per sequence, ticks per frame, sequences
    { 12,  6, 2, 4, 127 },   //  0 party: kind base + state * 8 + direction, bursts 64-67, blows 68-91
    { 12,  6, 2, 4, 127 },   //  1 guards: base 0 or 40 plus up to 39
    {  9,  4, 2, 4,  11 },   //  2 pointer modes 0-8, target markers 9 and 10
    { 14,  7, 2, 3,  82 },   //  3 effects of stages 0-5, enemy deaths 80 and 81
    { 16,  8, 8, 4, 127 },   //  4 vehicles: frame = direction while aiming
    {  8,  4, 2, 4, 127 },   //  5 mines
    { 14,  7, 2, 4, 127 },   //  6 buildings (hit: sequence 1 or 3)
    { 10,  5, 2, 8, 127 },   //  7 prisoner (freed: one sequence back, played once)
    { 16,  8, 2, 4, 127 },   //  8 gunship (aim 0-14)
    { 16,  8, 2, 4,   1 },   //  9 unused
    { 16,  8, 2, 4,   1 },   // 10 unused
    { 16,  8, 2, 4,   1 },   // 11 unused
    {  8,  4, 4, 3,   6 },   // 12 small effects 0-5; frame 0's ticks time the strike's blasts
    { 10,  5, 5, 1,   1 },   // 13 falling strike: five frames, -104 then +26 four times
    { 24, 12, 2, 8,   1 },   // 14 clouds
    { 16,  8, 2, 4,   1 },   // 15 unused
    { 14,  7, 2, 3,  82 },   // 16 effects of stages 6-11
    { 16,  8, 2, 4,   1 },   // 17 unused
    { 14,  7, 2, 6,   4 },   // 18 party member lost, by kind
    { 10,  0, 2, 8,  14 },   // 19 stars: 7 + stars on the results, stars in the score table
    { 10,  0, 2, 8,   4 },   // 20 HUD portraits 0-2, 3 empty
  };

  static void banks () throws IOException
  {
    Buf head = new Buf().s(BANKS.length);
    Buf body = new Buf();
    for (int[] k : BANKS)
    {
      head.i(body.size());
      // the HUD's bank has a second tile and cell, the empty slot, for its last sequence
      boolean hud = k == BANKS[20];
      body.b(0, hud ? 2 : 1, 0, 0, k[0], k[0]);                 // flags, tiles (x, y, w, h)
      if (hud)
      {
        body.b(10, 0, 33, 11);
      }
      body.b(hud ? 2 : 1, k[0], k[0], k[1], k[1], 1, 0, 0, 0); // cells (w, h, anchors, part tile 0 at 0, 0)
      if (hud)
      {
        body.b(33, 11, 0, 0, 1, 1, 0, 0);
      }
      body.b(k[4]);
      for (int s = 0; s < k[4]; s++)
      {
        body.b(k[2]);
        for (int f = 0; f < k[2]; f++)
        {
          body.b(hud && s == 3 ? 1 : 0, k[3]);
        }
      }
    }
    res("a.bin", head.add(body.toByteArray()).toByteArray());
  }

  // ---------------------------------------------------------------------------------------------
  // Levels: 32x32 cells with a border wall and two inner walls that split the map into three
  // rooms joined by gaps (wall A in column 12 open below row 21, wall B in column 22 open above
  // row 10). Stages 2N (gunship) and 2N+1 (team) share level N.

  static int tile (int r, int c, int floor)
  {
    if (r == 0 || c == 0 || r == W - 1 || c == W - 1)
    {
      return 1;
    }
    if (c == 12 && r <= 21)
    {
      return r == 21 ? 3 : 1;
    }
    if (c == 22 && r >= 10)
    {
      return r == 10 ? 4 : 1;
    }
    return floor;
  }

  /**
   * One object record: position, first sequence, type, kind, bank, image, the wait time of a
   * waiting guard (type 2 kind 2), flags, then patrol points.
   */
  static void obj (Buf b, int x, int y, int seq, int type, int kind, int bank, int image, int flags, int... path)
  {
    b.s(x, y).b(seq, type, kind, bank, image);
    if (type == 2 && kind == 2)
    {
      b.b(60);
    }
    b.b(flags, path.length / 2).s(path);
  }

  /**
   * Team stage: soldier, scout and engineer first, then three guards (patrolling, plain, waiting).
   * Level 0 adds one of each other sort an order or a guard acts on.
   */
  static byte[] team (boolean full)
  {
    Buf b = new Buf();
    obj(b, 30, 35, 0, 0, 0, 0, 12, 0);
    obj(b, 52, 35, 0, 0, 1, 0, 12, 0);
    obj(b, 30, 57, 0, 0, 2, 0, 12, 0);
    obj(b, 175, 45, 0, 2, 0, 1, 11, 1, 175, 45, 215, 300);
    obj(b, 95, 225, 40, 2, 1, 1, 11, 2);
    obj(b, 300, 130, 0, 2, 2, 1, 11, 3);
    int count = 6;
    if (full)
    {
      obj(b, 45, 300, 0, 2, 3, 5, 13, 4);        // mine: the engineer clears it
      obj(b, 300, 305, 1, 4, 1, 7, 6, 5);        // prisoner: use order
      obj(b, 195, 235, 0, 1, 0, 4, 14, 6);       // vehicle: air strike
      obj(b, 170, 110, 0, 5, 2, 6, 16, 0x10);    // shield: shoot it
      obj(b, 305, 45, 0, 3, 7, 6, 15, 0x40);     // bunker (bomb flag): needs an air strike
      obj(b, 95, 140, 0, 3, 6, 6, 18, 0x20);     // fuel store: losing it ends the stage
      count += 6;
    }
    return new Buf().b(count).add(b.toByteArray()).toByteArray();
  }

  /**
   * Gunship stage: the gunship (type 0 kind 3), which flies round its waypoints over the walls
   * from the second one on, two guards and two vehicles. The probe keeps 31 pixels off the course
   * on the outer side and the camera stops at the map's edges, so it reaches y 91-174 along the top
   * side, x 144-258 along the right, y 177-258 along the bottom and x 91-207 along the left: each
   * target lies where two sides reach it.
   */
  static byte[] hel ()
  {
    Buf b = new Buf();
    obj(b, 60, 60, 0, 0, 3, 8, 19, 0, 60, 60, 290, 60, 290, 290, 60, 290);
    obj(b, 230, 110, 0, 2, 0, 1, 11, 1);
    obj(b, 110, 240, 40, 2, 1, 1, 11, 1);
    obj(b, 180, 180, 0, 1, 1, 4, 14, 2);
    obj(b, 160, 130, 0, 1, 0, 4, 14, 2);
    return new Buf().b(5).add(b.toByteArray()).toByteArray();
  }

  /**
   * Routing graph of the three rooms. Each room is a node with a centre point and the door points
   * in the wall gaps; the points of a room see each other, so every point leads straight to any
   * other, and a door is the exit point of one room and the entry point of the next.
   */
  static byte[] path ()
  {
    int[][] bounds = { { 11, 142, 11, 340 }, { 132, 252, 11, 340 }, { 242, 340, 11, 340 } };
    int[][] points = { { 70, 150, 137, 291 }, { 137, 291, 247, 50, 192, 176 }, { 247, 50, 296, 200 } };
    Buf b = new Buf().b(3);
    // exit point in the first node and entry point in the second, for each node pair
    b.b(-1, -1, 1, 0, -1, -1,   0, 1, -1, -1, 1, 0,   -1, -1, 0, 1, -1, -1);
    // next node on the way from each node to each goal
    b.b(-1, 1, 1,   0, -1, 2,   1, 1, -1);
    for (int n = 0; n < 3; n++)
    {
      int k = points[n].length / 2;
      b.b(k).s(bounds[n]).s(points[n]);
      for (int p = 0; p < k * k; p++)
      {
        b.b(p / k == p % k ? -1 : p % k);
      }
    }
    return b.toByteArray();
  }

  static void levels () throws IOException
  {
    int[] floors = { 0, 2, 5, 7, 0, 2 };
    for (int n = 0; n < 6; n++)
    {
      Buf b = new Buf().b(2, W, W, 11, 11);
      for (int i = 0; i < W * W; i++)
      {
        // a few decorations from the object sheet
        int deco = Arrays.asList(28 * W + 3, 5 * W + 8, 16 * W + 17, 25 * W + 27).indexOf(i);
        b.b(deco < 0 ? 255 : deco);
      }
      b.b(W, W, 11, 11);
      for (int i = 0; i < W * W; i++)
      {
        b.b(tile(i / W, i % W, floors[n]));
      }
      res("l" + n + ".bin", b.toByteArray());
      res("l" + n + "_hel_objs.bin", hel());
      res("l" + n + "_team_objs.bin", team(n == 0));
      res("l" + n + "path.bin", path());
    }
    // Two mask shapes of 11 rows (2 bytes each, bit 7 = left pixel): 2 = top half solid (the
    // lower end of wall A), 3 = bottom half solid (the upper end of wall B).
    Buf mask = new Buf().b(2);
    for (int r = 0; r < 22; r++)
    {
      boolean solid = r < 11 ? r <= 5 : r >= 16;
      mask.b(solid ? 0xFF : 0, solid ? 0xE0 : 0);
    }
    // per tile: type in bits 5-7 (1 blocks walking and sight), shape in bits 0-4 (1 solid)
    byte[] col = new Buf().b(0, 0x21, 0, 0x22, 0x23, 0, 0, 0).toByteArray();
    for (int h = 0; h < 2; h++)
    {
      res("l" + h + "mask.bin", mask.toByteArray());
      res("l" + h + "col.bin", col);
    }
  }
}
