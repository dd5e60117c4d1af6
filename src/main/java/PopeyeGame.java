/*
 * Runs the front-end screens of a small racing game on a 128x128 display: splash, main menu,
 * portrait and stage selection, help and about text, sound option, exit prompt, pause menu,
 * scoreboard, loading bar and logo banner. The caller invokes render once per frame, and render
 * switches on the static screen state. Setup states load ImageBank images and hand over to their
 * draw state. Each draw state reads key bits from GameCanvas.input, clears them once a press is
 * handled, and moves screen or GameCanvas.screen onward. Stage unlocks and the sound flag persist
 * as one bit-packed byte in a RecordStore; the pause menu, scoreboard, loading bar and banner are
 * not reached through render.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class PopeyeGame {

    /**
     * Two Nokia Sound objects built in the constructor; playSound indexes this array directly.
     */
    static Sound[] sounds;

    /**
     * Animation counter for the glow behind the chosen portrait, cycling 0..9 so frame*2 stays
     * inside the 20 entries of arcData.
     */
    private int frame;

    /**
     * Portrait index 0..3 on a 2x2 grid: 0 and 1 on the top row, 2 and 3 below, matching slotX and
     * slotY.
     */
    static int selectedSlot = 0;

    private int level = 0;

    /**
     * Race counter: set to stage*3 when a stage is picked and raised after each scoreboard, so
     * progress/3 gives the stage in getLevel.
     */
    private int progress;

    /**
     * Step of drawScoreboard: 0 tallies points, 1 sorts, 2 draws and waits for a key; only
     * resetState returns it to 0.
     */
    private byte phase;

    /**
     * Vertical shift of help or about text, zero or negative; each down press subtracts one line
     * pitch of lineHeight + 2.
     */
    private int scrollOffset;

    /**
     * Font height cached by drawWrappedText; the scroll handlers read it, so text must be drawn
     * once before scrolling moves by the right amount.
     */
    private int lineHeight;

    /**
     * 1 when a stage is playable. Slots 0..3 mirror save bits 0..3. Slot 4 stays 0, so
     * drawCardSelect can read unlocked[cursor + 1] at cursor 3 without leaving the array, and the
     * move is refused.
     */
    static byte[] unlocked = new byte[5];

    /**
     * Points per character index, added up across races by drawScoreboard; clearScores zeroes
     * them.
     */
    int[] scores = new int[4];

    /**
     * Shared highlight index reused by the main menu, stage cards, pause menu and sound screen;
     * each setup state resets it.
     */
    static int cursor = 0;

    String[] helpFiles = { "help01.txt", "help02.txt", "help03.txt" };

    byte[] textBuffer = new byte[600];

    String text;

    int textLength;

    /**
     * Two-bit blink counter for the highlighted stage card, wrapping 0..3.
     */
    static byte tick = 0;

    /**
     * Front-end state read by render. States 0, 4, 6, 8 and 10 each run for one frame: they load
     * images and switch to the draw state one higher.
     */
    static byte screen;

    /**
     * 1 when sound is enabled; stored as bit 7 of the save byte and checked by playSound.
     */
    static int soundOn;

    private static RecordStore recordStore = null;

    private static String storeName = "popeyesave";

    static byte[] defaultSave = { (byte) 0x81 };

    /**
     * Number of keys of the help-screen sequence matched so far; reset by loadHelp and by any
     * wrong digit.
     */
    private static int cheatIndex;

    /**
     * Once 1, all four stages are unlocked and both loadProgress and saveProgress return early, so
     * storage neither overwrites nor records the unlocks.
     */
    static int cheatEnabled = 0;

    static final String[] characterNames = { "Popeye", "Olive Oyl", "Brutus", "Wimpy" };

    /**
     * Y of each main menu row, 16 pixels apart; the x values are not read.
     */
    int[][] menuPositions = { { 0, 40 }, { 0, 56 }, { 0, 72 }, { 0, 88 }, { 0, 104 } };

    int[][] altPositions = {};

    /**
     * Top-left corner of each 46x28 stage card on a 2x2 grid, indexed like cursor on the card
     * screen.
     */
    int[][] cardPositions = { { 12, 24 }, { 70, 24 }, { 12, 70 }, { 70, 70 } };

    static final int[] iOffsets = {};

    static final char[] iOffsets2 = {};

    /**
     * Top-left of each 24x24 portrait; indexes 0..3 match selectedSlot.
     */
    static final int[] slotX = { 32, 72, 32, 72 };

    static final int[] slotY = { 34, 34, 74, 74 };

    // Play, Options, Help, About and Exit lead to character select, sound options, help, about
    // and the exit prompt.
    byte[] nextScreens = { 3, 8, 6, 10, 12 };

    private static byte[] soundData0 = {

    };

    private static byte[] soundData1 = {

    };

    /**
     * Ribbon y, stepped 8 pixels a frame toward targetY; rows are 16 apart, so a move takes two
     * frames.
     */
    static int currentY;

    static int targetY;

    /**
     * Ribbon x for each frame as it slides in from the left after a wrap; slideIndex stops at the
     * final 0.
     */
    static final int[] slideOffsets = { -160, -80, -40, -20, -10, -5, 0 };

    static int slideIndex = 0;

    /**
     * Horizontal spread once an item is chosen: the chosen row moves right and the rest move left
     * until 160 pushes them off screen.
     */
    static final int[] shakeOffsets = { 0, 5, 10, 20, 40, 80, 160 };

    static int shakeIndex = 0;

    static boolean isShaking = false;

    /**
     * Splash start time in milliseconds, or -1 when no splash is timing.
     */
    long startTime = -1;

    int arcSize = 0;

    // Size and colour of the circle behind the chosen portrait, one pair a frame.
    int[] arcData = { 28, 0xFFD040, 30, 0xFFC030, 32, 0xFFB020, 34, 0xFFA010, 36, 0xFF9000,
            36, 0xFF9000, 34, 0xFFA010, 32, 0xFFB020, 30, 0xFFC030, 28, 0xFFD040 };

    // points for first, second, third and fourth place
    int[] scoreDeltas = { 10, 6, 3, 1 };

    /**
     * Character indexes sorted by score, best first; kept between races and re-sorted each time.
     */
    int[] rankOrder = { 0, 1, 2, 3 };

    /**
     * 1 when a screen must repaint. drawHelp and drawAbout clear it after drawing; updateMenu
     * never clears it, so the menu repaints every frame, which its slide and shake animations rely
     * on.
     */
    byte needsRedraw;

    /**
     * Y just below the last line drawn by drawWrappedText; a value above 102, the bottom of the
     * text box at 23 + 79, means more text lies below.
     */
    int textHeight;

    byte helpIndex;

    /**
     * Height of banner image 1 below its 22-pixel top strip.
     */
    private static int bannerHeight;

    Image[] bannerImages = new Image[2];

    String siteUrl = null;

    /**
     * Banner animation position: starts at 128 and moves 5 left per frame until it drops below
     * -64. Integer.MIN_VALUE marks the final static state set by the exit prompt.
     */
    int bannerX = 128;

    // Load progress from RecordStore
    private static void loadProgress() {
        // With the cheat on, the forced unlocks stay in memory and storage is not read.
        if (cheatEnabled == 1) {
            return;
        }
        // Used when nothing is stored or storage fails. Under the bit layout below it sets bit 0
        // (first stage) and bit 7 (sound on).
        byte[] data = { (byte) 0x81 };

        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            // On first run the store is seeded so getRecord(1) has a record; the first record
            // added to a RecordStore gets id 1.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, 1);
            }
            data = recordStore.getRecord(1);
            recordStore.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
        }
        unlocked[0] = (byte) ((data[0] & 0x01) == 0x01 ? 1 : 1);
        // Bits 1..3 unlock stages 2..4 and bit 7 is the sound flag. For example, 0x83 gives stages
        // 1 and 2 with sound on.
        unlocked[1] = (byte) ((data[0] & 0x02) == 0x02 ? 1 : 0);
        unlocked[2] = (byte) ((data[0] & 0x04) == 0x04 ? 1 : 0);
        unlocked[3] = (byte) ((data[0] & 0x08) == 0x08 ? 1 : 0);
        soundOn = (data[0] & 0x80) == 0x80 ? 1 : 0;
    }

    // Save progress to RecordStore
    static void saveProgress() {
        // Skips writing, so cheat unlocks never reach storage.
        if (cheatEnabled == 1) {
            return;
        }
        try {
            // Packs the same layout loadProgress reads: bits 0..3 for stages and bit 7 for sound.
            // Stages 1 to 3 unlocked with sound off gives 0x07.
            byte[] data = new byte[1];
            data[0] = 0x00;
            data[0] |= unlocked[0] == 1 ? 0x01 : 0x00;
            data[0] |= unlocked[1] == 1 ? 0x02 : 0x00;
            data[0] |= unlocked[2] == 1 ? 0x04 : 0x00;
            data[0] |= unlocked[3] == 1 ? 0x08 : 0x00;
            data[0] |= soundOn == 1 ? 0x80 : 0x00;
            recordStore = RecordStore.openRecordStore(storeName, true);
            // Overwrites record 1 when one exists, otherwise creates it.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, 1);
            } else {
                recordStore.setRecord(1, data, 0, 1);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Read text from resource file into textBuffer
    int readResource(Graphics g, String filename, int paddingY, int lineHeight, int color) {
        // Copies the resource byte by byte into textBuffer and returns the count. Each CR becomes
        // '\n' and each LF is dropped, so CRLF and CR-only line ends both give one newline.
        InputStream in = null;
        int totalBytes = 0;
        int ch;

        try {
            in = this.getClass().getResourceAsStream(filename);
            do {
                ch = in.read();
                // At end of stream, continue jumps to the loop test, which then exits.
                if (ch == -1)
                    continue;

                if (ch == '\n')
                    continue;
                else if (ch == '\r') {
                    textBuffer[totalBytes++] = '\n';
                } else {
                    textBuffer[totalBytes++] = (byte) ch;
                }
            } while (ch != -1);
            in.close();
        } catch (Exception e) {
        }
        return totalBytes;
    }

    // Word-wrap and draw wrapped text. Returns Y offset for next line.
    int drawWrappedText(Graphics g, String text, int startY, int maxWidth, int color) {
        // Measures the text from lineStart through scanPos one character at a time. A line ends at
        // a newline, at the last character, or once it grows wider than maxWidth, in which case
        // the scan backs up to a space. Lines are centred at x 64 every lineHeight + 2 pixels and
        // drawn only when their top lies in 0..127, so a negative startY scrolls early lines off
        // the top.
        int y = startY;
        int lineStart = 0;
        int scanPos = 0;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);

        int totalLen = text.length();
        // Stored in the field for the scroll handlers in drawHelp and drawAbout.
        lineHeight = font.getHeight();
        g.setColor(color);

        for (;;) {
            int segWidth = font.stringWidth(text.substring(lineStart, scanPos + 1));

            if (text.charAt(scanPos) == '\n' || scanPos + 1 == totalLen || segWidth > maxWidth) {
                if (segWidth > maxWidth) {
                    // Breaks at a space so the overflowing word starts the next line. If "the cat"
                    // only fits up to "the c", scanPos returns to the space after "the" and "the "
                    // is drawn.
                    while (text.charAt(scanPos) != ' ') {
                        scanPos--;
                    }
                }

                int len;
                String segment;

                // A newline is left out of the drawn segment; any other break character, including
                // the space, is kept.
                if (text.charAt(scanPos) == '\n') {
                    len = scanPos - lineStart;
                    segment = text.substring(lineStart, lineStart + len);
                } else {
                    len = scanPos + 1 - lineStart;
                    segment = text.substring(lineStart, lineStart + len);
                }

                if (y >= 0 && y < 128) {
                    g.drawString(segment, 64, y, Graphics.HCENTER | Graphics.TOP);
                }

                y += lineHeight + 2;

                // Stops once past the 128-pixel screen; the returned y then exceeds 102, which
                // shows the more-text pointer.
                if (y > 128) {
                    return y;
                }

                // The next line starts after the break character.
                lineStart = scanPos + 1;
            }

            scanPos++;

            if (scanPos >= totalLen) {
                return y;
            }
        }
    }

    // Main menu initialization (screen 0)
    public void startMainMenu(Graphics g) {
        // Setup state 0: highlights the first item with the ribbon already in place, resets the
        // slide and shake, then moves to state 1. Images 9 and 7 are drawn by updateMenu and
        // drawRibbon.
        cursor = 0;
        slideIndex = 0;
        targetY = menuPositions[0][1];
        currentY = targetY;
        shakeIndex = 0;
        screen = 1;
        needsRedraw = 1;
        ImageBank.load(9);
        ImageBank.load(7);
    }

    // Main menu update and render (screen 1)
    public void updateMenu(Graphics g) {
        if (needsRedraw == 1) {
            drawHeader(g, 0);
            g.drawImage(ImageBank.images[9], 14, 4, 0);
            // The ribbon x combines the slide-in offset with the shake offset, so it leaves with
            // the chosen row.
            drawRibbon(g, slideOffsets[slideIndex] + shakeOffsets[shakeIndex], currentY + 1);

            for (int i = 0; i < 5; i++) {
                // Each row is drawn twice, first a dark copy one pixel up and left as a shadow,
                // then the colour.
                if (cursor == i) {
                    GameCanvas.resetClip(g);
                    g.setColor(0x110C29);
                    g.drawString(MenuText.mainMenuItems[i], 63 + shakeOffsets[shakeIndex],
                            menuPositions[i][1] + 2 - 1, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(0x4B6FC);
                    g.drawString(MenuText.mainMenuItems[i], 64 + shakeOffsets[shakeIndex],
                            menuPositions[i][1] + 2, Graphics.HCENTER | Graphics.TOP);
                } else {
                    GameCanvas.resetClip(g);
                    g.setColor(0x110C29);
                    g.drawString(MenuText.mainMenuItems[i], 63 - shakeOffsets[shakeIndex],
                            menuPositions[i][1] + 2 - 1, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(0xBC970F);
                    g.drawString(MenuText.mainMenuItems[i], 64 - shakeOffsets[shakeIndex],
                            menuPositions[i][1] + 2, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }

        // Input is ignored during the shake, so the cursor cannot change before the hand-off.
        if (!isShaking) {
            if (isKeyDown(4)) {
                if (cursor != 0) {
                    cursor--;
                } else {
                    slideIndex = 0;
                    targetY = menuPositions[4][1];
                    currentY = targetY;
                    cursor = 4;
                }
                needsRedraw = 1;
                // Clearing input consumes the press, so a held key does not step again on the next
                // frame.
                GameCanvas.input = 0;
            }

            if (isKeyDown(8)) {
                if (cursor != 4) {
                    cursor++;
                } else {
                    cursor = 0;
                    slideIndex = 0;
                    targetY = menuPositions[0][1];
                    currentY = targetY;
                }
                GameCanvas.input = 0;
                needsRedraw = 1;
            }

            // Keeps targetY tied to the cursor so currentY glides there below.
            targetY = menuPositions[cursor][1];

            if (isKeyDown(128)) {
                screen = 12;
                GameCanvas.input = 0;
                ImageBank.unloadAll();
            }

            if (isKeyDown(16)) {
                GameCanvas.input = 0;
                isShaking = true;
            }
        } else {
            // The end test runs before the increment, so the fully spread frame at offset 160 is
            // drawn before nextScreens takes over; cursor 2, for example, leads to state 6, the
            // help loader. shakeIndex stays at 6 until startMainMenu resets it, so returns to the
            // menu go through state 0.
            if (shakeIndex == shakeOffsets.length - 1) {
                isShaking = false;
                screen = nextScreens[cursor];
            }
            if (shakeIndex < shakeOffsets.length - 1) {
                shakeIndex++;
            }
        }

        if (slideIndex < slideOffsets.length - 1) {
            slideIndex++;
        }
        // Steps of 8 pixels land exactly on a target 16 pixels away.
        if (currentY < targetY) {
            currentY += 8;
        } else if (currentY > targetY) {
            currentY -= 8;
        }
    }

    // Constructor: initializes game state and sound system
    PopeyeGame() {
        // Loads saved unlocks and the sound flag first, then clears the extra unlocked slot and
        // builds the two Sound objects. A failure while building leaves the remaining array
        // entries null.
        level = 0;
        progress = 0;
        loadProgress();
        unlocked[4] = 0;
        sounds = new Sound[2];
        try {
            sounds[0] = new Sound(soundData0, 1);
            sounds[0].init(soundData0, 1);
            sounds[1] = new Sound(soundData1, 1);
            sounds[1].init(soundData1, 1);
        } catch (Exception e) {
        }
    }

    // Play a sound if sound is enabled
    static void playSound(int index, int loops) {
        // A sound that is already playing is not restarted; gain is set to full before each play.
        if (soundOn == 1 && sounds[index].getState() != Sound.SOUND_PLAYING) {
            sounds[index].setGain(255);
            sounds[index].play(loops);
        }
    }

    // Reset all scores to zero
    public void clearScores() {
        for (int i = 0; i < 4; i++) {
            scores[i] = 0;
        }
    }

    // Draw splash/intro screen
    public void drawSplash(Graphics g) {
        // The first call stamps the start time; both exits reset it to -1 so the next splash times
        // again.
        if (startTime == -1) {
            startTime = System.currentTimeMillis();
        }

        ImageBank.load(6);
        GameCanvas.resetClip(g);
        g.setColor(0x70084);
        g.fillRect(0, 0, 128, 128);
        g.drawImage(ImageBank.images[6], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        // Drops any banner images on every frame; releaseImages calls System.gc only when they
        // were loaded.
        releaseImages();

        // The 128 key goes straight to the exit prompt. Any other key, or 2000 ms passing, goes to
        // the menu setup. Both set GameCanvas.screen to 5.
        if (isKeyDown(128)) {
            GameCanvas.screen = 5;
            screen = 12;
            GameCanvas.input = 0;
            ImageBank.unloadAll();
            startTime = -1;
        } else if (GameCanvas.input != 0 || System.currentTimeMillis() - startTime > 2000) {
            GameCanvas.screen = 5;
            GameCanvas.input = 0;
            screen = 0;
            ImageBank.unloadAll();
            startTime = -1;
        }
    }

    // Master screen dispatcher: calls the appropriate draw/update method
    public void render(Graphics g) {
        // Called once per frame; each screen method sets screen to move on, and the new state runs
        // on the next call.
        switch (screen) {
            case 0:
                startMainMenu(g);
                break;
            case 1:
                updateMenu(g);
                break;
            case 3:
                drawSlots(g);
                break;
            case 4:
                prepareCards(g);
                break;
            case 5:
                drawCardSelect(g);
                break;
            case 6:
                loadHelp(g);
                break;
            case 7:
                drawHelp(g);
                break;
            case 8:
                prepareSoundToggle(g);
                break;
            case 9:
                drawSoundToggle(g);
                break;
            case 10:
                loadAbout(g);
                break;
            case 11:
                drawAbout(g);
                break;
            case 12:
                drawExitPrompt(g);
                break;
        }
    }

    // Character slot selection (screen 3)
    public void drawSlots(Graphics g) {
        ImageBank.load(8);
        ImageBank.load(17);
        drawHeader(g, 1);
        g.drawImage(ImageBank.images[8], 33, 4, 0);
        drawFooter(g, MenuText.selectLabel, MenuText.menuTitle);

        // frame runs 0..9, so arcData index frame*2 + 1 stays within its 20 entries. Frame 3 gives
        // a 34-pixel circle in 0xFFA010 centred on the portrait; for slot 0 it starts at 32 + 12 -
        // 17 = 27.
        frame++;
        if (frame == 10) {
            frame = 0;
        }

        arcSize = arcData[frame * 2];
        g.setColor(arcData[1 + frame * 2]);
        GameCanvas.resetClip(g);
        g.fillArc(slotX[selectedSlot] + 12 - arcSize / 2,
                slotY[selectedSlot] + 12 - arcSize / 2, arcSize, arcSize, 0, 360);

        for (int i = 0; i < 4; i++) {
            // Each clip shows one 24-pixel column of image 17; shifting the image left by i*24
            // puts portrait i in slot i.
            GameCanvas.setClipRect(g, slotX[i], slotY[i], 24, 24);
            g.drawImage(ImageBank.images[17], slotX[i] - i * 24, slotY[i], 0);
        }

        if (isKeyDown(4)) {
            selectedSlot -= 2;
            GameCanvas.input = 0;
        }
        if (isKeyDown(8)) {
            selectedSlot += 2;
            GameCanvas.input = 0;
        }
        if (isKeyDown(1)) {
            selectedSlot--;
            GameCanvas.input = 0;
        }
        if (isKeyDown(2)) {
            selectedSlot++;
            GameCanvas.input = 0;
        }

        // The mask wraps the 2x2 grid. From slot 1, up gives -1 & 3 = 3; from slot 3, down gives 5
        // & 3 = 1; left from 0 gives 3.
        selectedSlot &= 3;

        if (isKeyDown(16)) {
            screen = 4;
            GameCanvas.input = 0;
            ImageBank.unloadAll();
        }
        if (isKeyDown(128)) {
            screen = 0;
            GameCanvas.input = 0;
            ImageBank.unloadAll();
        }
    }

    // Reset state to initial
    public void resetState() {
        // Must run before each scoreboard. Otherwise phase stays at 2 and drawScoreboard draws
        // without adding the new race.
        phase = 0;
        cursor = 0;
    }

    // Scoreboard: accumulate race results, rank and draw them
    public void drawScoreboard(Graphics g) {
        switch (phase) {
            case 0:
                // Karts that did not finish are placed in their running order, so all four finish
                // places are filled.
                if (GameCanvas.kartTable.finishedCount != 4) {
                    for (int i = GameCanvas.kartTable.finishedCount; i < 4; i++) {
                        GameCanvas.kartTable.finishOrder[i] = GameCanvas.kartTable.runningOrder[i];
                    }
                }
                GameCanvas.kartTable.finishedCount = 4;
                for (int i = 0; i < 4; i++) {
                    // Place i earns scoreDeltas[i]. A finishOrder of 2,0,3,1 gives character 2 ten
                    // points, 0 six, 3 three and 1 one.
                    scores[GameCanvas.kartTable.finishOrder[i]] += scoreDeltas[i];
                }
                phase = 1;
                ImageBank.load(4);
                break;

            case 1:
                phase = 2;
                GameCanvas.input = 0;
                // Descending exchange sort of rankOrder by score; equal scores are not swapped.
                // With scores 6,10,1,3 and rankOrder 0,1,2,3, the result is 1,0,3,2.
                for (int i = 0; i < 3; i++) {
                    for (int j = i + 1; j < 4; j++) {
                        if (scores[rankOrder[i]] < scores[rankOrder[j]]) {
                            int temp = rankOrder[i];
                            rankOrder[i] = rankOrder[j];
                            rankOrder[j] = temp;
                        }
                    }
                }
                break;

            case 2:
                drawHeader(g, 0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(255, 239, 146);
                g.drawRect(11, 23, 106, 80);
                g.setColor(0, 0, 0);
                g.drawRect(13, 25, 102, 76);
                g.setColor(255, 189, 33);
                g.drawRect(15, 27, 97, 72);
                g.setColor(0, 123, 173);
                g.fillRect(16, 28, 96, 70);

                for (int i = 0; i < 3; i++) {
                    g.setColor(0, 0, 0);
                    // Three separator lines at y 45, 63 and 81 divide the four 18-pixel rows,
                    // whose text starts at y 31, 49, 67 and 85.
                    g.drawLine(16, 129 + i * 18 - 84, 112, 129 + i * 18 - 84);
                    g.setColor(255, 189, 33);
                    g.drawLine(17, 129 + i * 18 - 84, 111, 129 + i * 18 - 84);
                }

                g.setColor(255, 241, 157);
                for (int i = 0; i < 4; i++) {
                    GameCanvas.drawText(g, characterNames[rankOrder[i]], 21, 115 + i * 18 - 84,
                            0xFFFF80);
                    GameCanvas.drawText(g, scores[rankOrder[i]] + "", 75, 115 + i * 18 - 84,
                            0xFFFF80);
                }
                drawFooter(g, MenuText.continueLabel, MenuText.menuTitle);

                if (isKeyDown(16)) {
                    GameCanvas.screen = 6;
                    GameCanvas.input = 0;
                    // Progress values 3, 6, 9 and 10 send GameCanvas.screen to 11 instead of 6; 3,
                    // 6 and 9 are where getLevel moves to the next stage.
                    progress++;
                    if (progress == 3 || progress == 6 || progress == 9 || progress == 10) {
                        GameCanvas.screen = 11;
                    }
                    ImageBank.unloadAll();
                }
                if (isKeyDown(128)) {
                    GameCanvas.screen = 5;
                    ImageBank.unloadAll();
                    screen = 0;
                    GameCanvas.input = 0;
                }
                break;
        }
    }

    // Get current progress
    public int getProgress() {
        return progress;
    }

    // Get current level, computed as progress / 3
    public int getLevel() {
        // Integer division: progress 0..2 is stage 0 and 3..5 is stage 1, so progress 10 gives 3.
        level = progress / 3;
        return level;
    }

    // Pause menu: continue the race or quit it
    public void drawPauseMenu(Graphics g) {
        // Image 10 is a strip of 56-pixel labels, and each clip window shows one label by shifting
        // the image. The title shows column 224. The first option shows column 0 when highlighted
        // and 56 otherwise; the second shows 112 or 168.
        ImageBank.load(10);
        drawHeader(g, 1);

        GameCanvas.setClipRect(g, 42, 4, 56, 12);
        g.drawImage(ImageBank.images[10], -182, 4, 0);

        GameCanvas.setClipRect(g, 0, 0, 128, 128);
        GameCanvas.setClipRect(g, 30, 50, 56, 12);
        g.drawImage(ImageBank.images[10], 30 - (cursor == 0 ? 0 : 56), 50, 0);

        GameCanvas.setClipRect(g, 30, 80, 56, 12);
        g.drawImage(ImageBank.images[10], 30 - (cursor == 1 ? 112 : 168), 80, 0);

        GameCanvas.setClipRect(g, 0, 0, 128, 128);

        // Confirm clears the screen to black, sets GameCanvas.screen to 7 for the first option or
        // 4 for the second, then resets cursor for the next visit.
        if (isKeyDown(16)) {
            fillBackground(g, 0);
            GameCanvas.input = 0;
            ImageBank.unloadAll();
            if (cursor == 0) {
                GameCanvas.screen = 7;
            } else if (cursor == 1) {
                GameCanvas.screen = 4;
            }
            cursor = 0;
        }

        if (isKeyDown(4) && cursor != 0) {
            cursor = 0;
        }

        if (isKeyDown(8) && cursor != 1) {
            cursor = 1;
        }
    }

    void loadHelp(Graphics g) {
        // Setup state 6: opens the first help page unscrolled, restarts the key sequence and loads
        // the title image before moving to state 7.
        screen = 7;
        cheatIndex = 0;
        scrollOffset = 0;
        needsRedraw = 1;
        helpIndex = 0;
        textLength = readResource(g, helpFiles[helpIndex], 25 + scrollOffset, 100, 0xFFFFFF);
        text = new String(textBuffer, 0, textLength);
        ImageBank.load(11);
    }

    void drawHelp(Graphics g) {
        // Repaints only when needsRedraw is set, so every key handler below sets it to show its
        // change.
        if (needsRedraw == 1) {
            needsRedraw = 0;
            drawHeader(g, 1);
            GameCanvas.resetClip(g);
            // drawHeader above loads image 5, which the side markers, drawArrow and drawPointer
            // cut from.
            g.drawImage(ImageBank.images[11], 48, 4, 0);
            GameCanvas.setClipRect(g, 12, 23, 105, 79);
            // The text box spans y 23..101; the returned height decides the more-below pointer and
            // gates scrolling down.
            textHeight = drawWrappedText(g, text, 25 + scrollOffset, 100, 0xFFFFFF);

            if (scrollOffset != 0) {
                drawArrow(g, 64, 14);
            }
            if (textHeight > 102) {
                drawPointer(g, 64, 107);
            }

            g.setClip(0, 64, 13, 7);
            g.drawImage(ImageBank.images[5], 0, -90, 0);
            g.setClip(117, 64, 13, 7);
            g.drawImage(ImageBank.images[5], 117, -84, 0);
            drawFooter(g, MenuText.menuTitle, MenuText.menuTitle);
        }

        // lastKey holds the raw key code; 48..57 are the ASCII digits '0'..'9'.
        int key = GameCanvas.lastKey;

        // Cheat code sequence: each key is compared against the secret string
        if (key >= 48 && key <= 57) {
            String hitCodeStr = "";
            // A matching digit consumes the key and advances; any wrong digit restarts from the
            // first character of the sequence.
            if (key == hitCodeStr.charAt(cheatIndex)) {
                GameCanvas.lastKey = 0;
                GameCanvas.input = 0;
                cheatIndex++;
                // The full sequence unlocks all four stages in memory only, because saveProgress
                // then skips writing.
                if (cheatIndex == hitCodeStr.length()) {
                    cheatEnabled = 1;
                    unlocked[0] = 1;
                    unlocked[1] = 1;
                    unlocked[2] = 1;
                    unlocked[3] = 1;
                }
            } else {
                cheatIndex = 0;
            }
        }

        if (cheatEnabled == 1) {
            GameCanvas.resetClip(g);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            GameCanvas.drawText(g, "Cheat ON !!!", 54, 0, 0xFFFFFF);
        }

        // Down scrolls by one line while text extends past the box; up scrolls back and clamps at
        // 0. With a 12-pixel font one press moves 14 pixels.
        if (textHeight > 102 && isKeyDown(8)) {
            needsRedraw = 1;
            scrollOffset -= 2 + lineHeight;
            GameCanvas.input = 0;
        }

        if (scrollOffset < 0 && isKeyDown(4)) {
            needsRedraw = 1;
            scrollOffset += 2 + lineHeight;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
            GameCanvas.input = 0;
        }

        if (isKeyDown(16) || isKeyDown(128)) {
            screen = 0;
            GameCanvas.input = 0;
            ImageBank.unloadAll();
        }

        // Left and right cycle pages 0..2. helpIndex is a byte, so 0 minus 1 is -1, which wraps to
        // 2. The new page is reread into textBuffer and shown from the top.
        if (isKeyDown(1)) {
            helpIndex--;
            if (helpIndex < 0) {
                helpIndex = 2;
            }
            scrollOffset = 0;
            textLength = readResource(g, helpFiles[helpIndex], 40 + scrollOffset, 140, 0xFFFFFF);
            text = new String(textBuffer, 0, textLength);
            needsRedraw = 1;
            GameCanvas.input = 0;
        }

        if (isKeyDown(2)) {
            helpIndex++;
            if (helpIndex == 3) {
                helpIndex = 0;
            }
            scrollOffset = 0;
            textLength = readResource(g, helpFiles[helpIndex], 40 + scrollOffset, 140, 0xFFFFFF);
            text = new String(textBuffer, 0, textLength);
            needsRedraw = 1;
            GameCanvas.input = 0;
        }
    }

    // Load about page
    void loadAbout(Graphics g) {
        // Setup state 10: reads about.txt into text and loads its title image, then hands over to
        // state 11.
        screen = 11;
        scrollOffset = 0;
        textLength = readResource(g, "about.txt", 25 + scrollOffset, 100, 0xFFFFFF);
        text = new String(textBuffer, 0, textLength);
        ImageBank.load(12);
        needsRedraw = 1;
    }

    // Draw about page
    void drawAbout(Graphics g) {
        if (needsRedraw == 1) {
            needsRedraw = 0;
            drawHeader(g, 1);
            GameCanvas.resetClip(g);
            g.drawImage(ImageBank.images[12], 40, 4, 0);
            GameCanvas.setClipRect(g, 12, 23, 105, 79);

            // Same box as help but 105 pixels wide; scrolling works as in drawHelp, with no page
            // switching or key sequence.
            textHeight = drawWrappedText(g, text, 25 + scrollOffset, 105, 0xFFFFFF);

            if (scrollOffset != 0) {
                drawArrow(g, 64, 14);
            }
            if (textHeight > 102) {
                drawPointer(g, 64, 107);
            }
            drawFooter(g, MenuText.menuTitle, MenuText.menuTitle);
        }

        if (textHeight > 102 && isKeyDown(8)) {
            needsRedraw = 1;
            scrollOffset -= 2 + lineHeight;
            GameCanvas.input = 0;
        }

        if (scrollOffset < 0 && isKeyDown(4)) {
            needsRedraw = 1;
            scrollOffset += 2 + lineHeight;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
            GameCanvas.input = 0;
        }

        // Either confirm or back returns to the menu setup.
        if (isKeyDown(16) || isKeyDown(128)) {
            screen = 0;
            GameCanvas.input = 0;
            ImageBank.unloadAll();
        }
    }

    // Prepare card selection screen
    void prepareCards(Graphics g) {
        // Setup state 4: starts on the first stage card and loads the header image and the card
        // sheet.
        cursor = 0;
        screen = 5;
        ImageBank.load(13);
        ImageBank.load(16);
    }

    // Card selection screen
    void drawCardSelect(Graphics g) {
        // tick cycles 0..3, and tick/2*2 gives 0,0,2,2, so the highlighted card switches between
        // sheet rows 0 and 2 every two frames.
        tick++;
        tick &= 3;

        drawHeader(g, 1);
        g.drawImage(ImageBank.images[13], 42, 4, 0);
        drawFooter(g, MenuText.selectLabel, MenuText.menuTitle);

        // In the card sheet, column i*45 selects the stage and row frame*28 the look. Unselected
        // cards use row 2; locked cards draw row 2, then row 1 over it.
        for (int i = 0; i < 4; i++) {
            int frame = 2;
            if (i == cursor) {
                frame = tick / 2 * 2;
            }
            if (unlocked[i] == 0) {
                frame = 1;
            }

            GameCanvas.setClipRect(g, cardPositions[i][0], cardPositions[i][1], 46, 28);
            if (frame == 1) {
                g.drawImage(ImageBank.images[16], cardPositions[i][0] - i * 45,
                        cardPositions[i][1] - 56, 0);
            }
            g.drawImage(ImageBank.images[16], cardPositions[i][0] - i * 45,
                    cardPositions[i][1] - frame * 28, 0);

            GameCanvas.resetClip(g);
            GameCanvas.drawText(g, MenuText.stageNames[i], cardPositions[i][0] + 4,
                    cardPositions[i][1] + 30, 0xFFFFFF);
        }

        GameCanvas.setClipRect(g, 0, 0, 128, 128);

        if (isKeyDown(16) && unlocked[cursor] == 1) {
            // Stage s begins at progress s*3, so getLevel returns s.
            progress = cursor * 3;
            GameCanvas.input = 0;
            GameCanvas.screen = 6;
            ImageBank.unloadAll();
        }
        if (isKeyDown(128)) {
            GameCanvas.screen = 5;
            GameCanvas.input = 0;
            screen = 0;
            ImageBank.unloadAll();
        }

        if (isKeyDown(1)) {
            if (cursor != 0)
                cursor--;
            GameCanvas.input = 0;
        }
        if (isKeyDown(2)) {
            // Moving right is refused onto a locked card; at cursor 3 it reads unlocked[4], which
            // stays 0.
            if (unlocked[cursor + 1] == 1)
                cursor++;
            GameCanvas.input = 0;
        }
        if (isKeyDown(4)) {
            // Up works only from the bottom row (2 or 3). Down works only from the top row and
            // only onto an unlocked card.
            if (cursor > 1)
                cursor -= 2;
            GameCanvas.input = 0;
        }
        if (isKeyDown(8)) {
            if (cursor < 2 && unlocked[cursor + 2] == 1)
                cursor += 2;
            GameCanvas.input = 0;
        }
    }

    // Draw header bar
    void drawHeader(Graphics g, int barHeight) {
        // Tiles image 5 ten times at 13-pixel steps, 130 pixels, across the 128-pixel width. A
        // nonzero barHeight also draws image 4 at the origin on top.
        GameCanvas.resetClip(g);
        ImageBank.load(5);

        for (int i = 0; i < 10; i++) {
            g.drawImage(ImageBank.images[5], i * 13, 0, 0);
        }

        if (barHeight != 0) {
            ImageBank.load(4);
            g.drawImage(ImageBank.images[4], 0, 0, 0);
        }
    }

    // Confirmation prompt with yes/no soft keys (screen 12)
    void drawExitPrompt(Graphics g) {
        ImageBank.load(10);
        drawHeader(g, 1);

        GameCanvas.setClipRect(g, 36, 58, 56, 12);
        g.drawImage(ImageBank.images[10], -76, 58, 0);

        drawFooter(g, MenuText.yesLabel, MenuText.noLabel);

        // Confirm sets bannerX to Integer.MIN_VALUE, which drawBanner shows as a static logo with
        // an extra line, and sets GameCanvas.screen to 12. Back returns to the menu setup.
        if (isKeyDown(16)) {
            bannerX = Integer.MIN_VALUE;
            GameCanvas.screen = 12;
            GameCanvas.input = 0;
            ImageBank.unloadAll();
        }
        if (isKeyDown(128)) {
            screen = 0;
            cursor = 0;
            GameCanvas.input = 0;
            ImageBank.unloadAll();
        }
    }

    // Release banner images to free memory
    void releaseImages() {
        // Clearing both entries makes drawBanner reload the images on its next call.
        if (bannerImages[0] != null) {
            bannerImages[0] = null;
            bannerImages[1] = null;
            System.gc();
        }
    }

    // Draw and scroll the logo banner
    public void drawBanner(Graphics g, boolean opening) {
        // The first call only loads the two banner images onto a black screen. Later calls draw
        // image 0 centred and animate image 1 in a 22-pixel strip at y 53 while bannerX moves 5
        // pixels left per call.
        fillBackground(g, 0);

        if (!opening) {
            siteUrl = "publisher.example/game";
        }

        // Lazy-load banner images on first draw
        if (bannerImages[0] == null) {
            for (int i = 0; i < 2; i++) {
                try {
                    // A load failure is ignored and leaves that entry null.
                    bannerImages[i] = Image.createImage(new StringBuffer("").append(i).toString());
                } catch (Exception e) {
                }
            }
        } else {
            // For a 100-pixel-wide image, centerX = 64 - 50 = 14 and endX = 14 + 100 - 10 = 104.
            bannerHeight = bannerImages[1].getHeight() - 22;
            int y = 53;
            int centerX = 64 - (bannerImages[1].getWidth() >> 1);
            int endX = centerX + bannerImages[1].getWidth() - 10;

            g.drawImage(bannerImages[0], 64, 64, Graphics.VCENTER | Graphics.HCENTER);

            if (siteUrl != null) {
                g.setColor(0xFFFFFF);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString(siteUrl, 64, 96, Graphics.BOTTOM | Graphics.HCENTER);
                if (bannerX == Integer.MIN_VALUE) {
                    g.drawString("\u00a92004 Example Company", 64, 16,
                            Graphics.TOP | Graphics.HCENTER);
                }
            }

            // Scroll and reveal the banner sprite
            g.setClip(0, y, 128, 22);
            // While bannerX is at or right of centerX, the span from 22 past the window to endX
            // shows the centred image. The 24-pixel window at bannerX shows the image's left edge,
            // so a sliding piece sweeps left across the strip.
            if (bannerX >= centerX) {
                g.clipRect(bannerX + 22, y, endX - (bannerX + 22), 22);
                g.drawImage(bannerImages[1], 64, y, Graphics.TOP | Graphics.HCENTER);

                g.setClip(0, y, 128, 22);
                g.clipRect(bannerX, y, 24, 22);
                g.drawImage(bannerImages[1], bannerX, y, Graphics.TOP | Graphics.LEFT);
            } else if (bannerX == Integer.MIN_VALUE) {
                g.drawImage(bannerImages[1], 64, y, Graphics.TOP | Graphics.HCENTER);
            } else if (centerX - bannerX < 64) {
                g.drawImage(bannerImages[1], 64, y, Graphics.TOP | Graphics.HCENTER);
                if (bannerHeight == 0) {
                    bannerX -= 64;
                    return;
                }
                g.setColor(0xFFFFFF);
                g.setClip(64 - (centerX - bannerX), y + 22, 1 + (centerX - bannerX << 1),
                        bannerHeight);
                g.fillRect(64 - (centerX - bannerX), y + 22, 1, bannerHeight);
                g.fillRect(64 + (centerX - bannerX), y + 22, 1, bannerHeight);
                g.drawImage(bannerImages[1], 64, y, Graphics.TOP | Graphics.HCENTER);
            } else {
                // Once the gap reaches 64, the whole image is shown, strip plus lower part.
                g.setClip(0, y, 128, 22 + bannerHeight);
                g.drawImage(bannerImages[1], 64, y, Graphics.TOP | Graphics.HCENTER);
            }

            // Movement stops once bannerX drops below -64; from 128 in steps of 5 it ends at -67.
            if (bannerX >= -64) {
                bannerX -= 5;
            }
        }
    }

    // Draw loading progress bar
    public void drawLoading(Graphics g, int current, int total, int label) {
        ImageBank.load(6);
        GameCanvas.resetClip(g);
        g.setColor(0x70084);
        g.fillRect(0, 0, 128, 128);
        g.drawImage(ImageBank.images[6], 64, 64, Graphics.HCENTER | Graphics.VCENTER);

        // total must be nonzero. The bar is 128*current/total pixels wide and shifts from red
        // toward yellow; current 3 of 6 draws 64 pixels in (255, 127, 0).
        g.setColor(255, 255 * current / total, 0);
        g.fillRect(0, 112, 128 * current / total, 16);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        GameCanvas.drawText(g, "Loading", 20, 114, 0xFFFFFF);
    }

    // Prepare ON/OFF sound toggle screen
    void prepareSoundToggle(Graphics g) {
        // Setup state 8: loads the title strip and sound icons, then moves to state 9.
        screen = 9;
        cursor = 0;
        ImageBank.load(14);
        ImageBank.load(15);
    }

    // Draw ON/OFF sound toggle screen
    void drawSoundToggle(Graphics g) {
        drawHeader(g, 1);

        GameCanvas.setClipRect(g, 37, 4, 85, 16);
        g.drawImage(ImageBank.images[14], -87, 4, 0);

        drawFooter(g, MenuText.selectLabel, MenuText.menuTitle);

        // cursor is forced to 0 every frame, so the label clip always shows column 62 of image 14.
        cursor = 0;

        GameCanvas.setClipRect(g, 16, 59, 62, 10);
        g.drawImage(ImageBank.images[14], 16 - (cursor == 1 ? 0 : 62), 59, 0);

        GameCanvas.setClipRect(g, 84, 52, 27, 23);
        // Image 15 holds two 27-pixel icons: column 0 when sound is on, 27 when it is off.
        g.drawImage(ImageBank.images[15], 84 - (soundOn == 0 ? 27 : 0), 52, 0);

        // Confirm only flips soundOn in memory; the value is written when the back key leaves this
        // screen.
        if (isKeyDown(16)) {
            if (soundOn == 0) {
                soundOn = 1;
            } else {
                soundOn = 0;
            }
            GameCanvas.input = 0;
        }

        if (isKeyDown(128)) {
            saveProgress();
            screen = 0;
            GameCanvas.input = 0;
            ImageBank.unloadAll();
        }
    }

    // Check if a specific key is currently pressed
    boolean isKeyDown(int thiskey) {
        // True only when every bit of the mask is set in GameCanvas.input. As used here, 4 moves
        // up, 8 down, 1 left and 2 right, 16 confirms and 128 backs out.
        return (GameCanvas.input & thiskey) == thiskey;
    }

    // Fill entire screen with a solid color
    static void fillBackground(Graphics g, int color) {
        g.setColor(color);
        GameCanvas.resetClip(g);
        g.fillRect(0, 0, 128, 128);
    }

    // Draw footer bar with labels
    void drawFooter(Graphics g, String leftLabel, String rightLabel) {
        // Image 4 drawn 11 pixels up shows its lower band in the 11-pixel footer strip. Each label
        // gets a black copy one pixel left and down as a shadow.
        GameCanvas.setClipRect(g, 0, 117, 128, 11);
        g.drawImage(ImageBank.images[4], 0, -11, 0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

        g.setColor(0);
        g.drawString(leftLabel, 5, 127, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(rightLabel, 121, 127, Graphics.RIGHT | Graphics.BOTTOM);

        g.setColor(0xFFFFFF);
        g.drawString(leftLabel, 6, 126, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString(rightLabel, 122, 126, Graphics.RIGHT | Graphics.BOTTOM);
    }

    // Draw an up-arrow UI element
    void drawArrow(Graphics g, int x, int y) {
        // Cuts a 13x9 marker from image 5 at sprite row 129.
        g.setClip(x - 6, y, 13, 9);
        g.drawImage(ImageBank.images[5], x - 6, y - 129, 0);
    }

    // Draw a pointer/indicator image at given position
    void drawPointer(Graphics g, int x, int y) {
        // Cuts the more-below marker from image 5 at sprite row 138.
        g.setClip(x - 9, y, 13, 9);
        g.drawImage(ImageBank.images[5], x - 6, y - 138, 0);
    }

    // Draw the menu highlight ribbon with its icon sprite
    void drawRibbon(Graphics g, int scrollX, int y) {
        // The clip reaches 12 pixels above the bar so the icon drawn at y - 4 beside the end cap
        // is not cut. The bar is 100x15 with an 8x5 checker at its left end.
        g.setClip(scrollX, y - 12, 128, 29);
        g.setColor(0xF5F5F5);
        g.fillRect(scrollX, y, 100, 15);
        g.setColor(0x0E0871);

        // Checkered pattern
        g.fillRect(scrollX, y, 8, 5);
        g.fillRect(scrollX + 16, y, 8, 5);
        g.fillRect(scrollX + 8, y + 5, 8, 5);
        g.fillRect(scrollX, y + 10, 8, 5);
        g.fillRect(scrollX + 16, y + 10, 8, 5);

        // Diagonal end caps
        g.drawLine(scrollX + 100, y, scrollX + 105, y + 5);
        g.drawLine(scrollX + 100, y + 15, scrollX + 105, y + 10);
        g.drawImage(ImageBank.images[7], scrollX + 105, y - 4, Graphics.TOP | Graphics.LEFT);
    }
}
