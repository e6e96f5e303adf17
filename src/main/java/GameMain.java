/*
 * Drives a full-screen J2ME game canvas: a background thread runs a fixed-rate loop that handles
 * at most one key per frame, advances the game only while it is the active screen, and paints the
 * frame for the current state. One integer, state, selects both the key handler in processKeys and
 * the drawing routine in paint; setState is the only place shown that changes it, and it also
 * chooses screen transitions, soft-key commands and the frame delay. Nearly all data is static and
 * shared between the loop thread and the platform callbacks (commandAction, keyPressed,
 * hideNotify, showNotify), and the paintBusy and redrawPending flags keep painting and key
 * handling from overlapping. Settings persist through one record written by saveConfig and read by
 * loadConfig, and the canvas covers the loading splash, language list, sound prompt, main menu,
 * help, picture gallery, name entry, score table and an offer screen driven by gmg-* application
 * properties.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All fields are static, so this instance, the loop thread and every static helper read and write
 * the same state.
 */
public final class GameMain extends GameCanvas implements Runnable, CommandListener {
    public static Init midlet;
    public static Draw gfx;
    private static PipeGame scene;
    private static Random random;
    /**
     * Most recent nonzero key code from keyPressed, taken and reset to 0 by processKeys; only one
     * pending key is held, so a second press before the next frame replaces the first.
     */
    private static int lastKey;
    public static Thread gameThread;
    public static Font menuFont;
    public static Font smallFont;
    public static int lineHeight;
    public static int labelPadding;
    public static int labelWidth;
    private static int okWidth;
    private static int cancelWidth;
    private static int yesWidth;
    private static int noWidth;
    public static MenuScreen records;
    private static String yesLabel;
    private static String noLabel;
    /**
     * True until the sound question is answered; the language list and the back command use it to
     * choose between the sound prompt (state 3) and the main menu (state 4).
     */
    private static boolean showSoundPrompt = true;
    public static InfoPanel infoPanel;
    public static SoundManager soundManager;
    public static StringTable strings;
    public static int pictureCount;
    private static int textColorIndex;
    /**
     * Bit n+1 marks picture n as unlocked (see unlockPicture); 0 makes the gallery show its empty
     * message. Loaded and saved with the config record.
     */
    private static int unlockMask;
    private static int pictureIndex;
    public static Image pictureImage;
    private static int pictureHeight;
    private static int pictureWidth;
    private static byte picDrawn;
    private static byte ringCount;
    public static BoardView boardView;
    public Display display;
    public static int canvasWidth;
    public static int canvasHeight;
    private static int frameDelay;
    private static int loadPercent;
    /**
     * Sixteen colours whose values climb to index 8 and then mirror back down, so an index that
     * steps through it and wraps gives a smooth cycle; the scroller, name cursor, score rows,
     * gallery rings and centred text all index it.
     */
    public static final int[] palette;
    public static int selectedIndex;
    public static boolean gmgDisabled;
    private static String gmgAlterText;
    private static String gmgAlterImage;
    private static long scrollStart;
    private static long scrollTime;
    private static String gmgUrl;
    private static String gmgText;
    private static String gmgImage;
    private static boolean gmgNoUrl;
    // 47 = yes, 48 = no, -1 marks both ends
    private static byte[] gmgActions;
    private static int lastDrawnIndex;
    private static int listTop;
    private static int lineGap;
    private static int lastScrollOffset;
    public static Image menuBackground;
    public static int menuX;
    public static int menuY;
    /**
     * 0 is the main list of nine entries, 1 the level sub-list driven by subCursor, and 46 is set
     * while the offer screen is shown; refreshMenuText picks the label from this value.
     */
    private static int menuMode;
    /**
     * Main-menu entry 0..8, where 0 resumes a game and 8 quits; on the offer screen it indexes
     * gmgActions instead. It starts at 1 because entry 0 is skipped until a game can be resumed.
     */
    private static int menuCursor;
    private static int subCursor;
    private static String softKeyLabel;
    private static int menuTextY;
    public static String backLabel;
    private static String okLabel;
    private static String cancelLabel;
    private static Command backCommand;
    private static Command okCommand;
    private static Command cancelCommand;
    private static int arrowWidth;
    private static int arrowCount;
    private static int arrowPhase;
    private static int selTextX;
    private static int selTextY;
    private static int palettePhase;
    private static String selectedText;
    /**
     * Screen selector read by paint and processKeys: 0 loading splash, 1 intro image, 2 language
     * list, 3 sound prompt, 4 main menu, 5 help text, 6 gallery, 7 game, 8 name entry, 9 score
     * table, 10 closing transition, 46 and 49 offer screens.
     */
    private static int state;
    private static byte initDone;
    /**
     * Held at 1 for the duration of paint; processKeys waits while it is set so a key is never
     * handled halfway through a frame, and a nested paint call returns at once.
     */
    private static byte paintBusy;
    private static byte sceneSuspended;
    public static byte soundOff;
    private static byte savedOption;
    private static byte canResume;
    private static byte hasSave;
    private static byte layoutDirty;
    private static byte showLoading;
    private static byte loadRequested;
    /**
     * Starts true so paint draws nothing until run knows the screen size; processKeys sets it
     * while a key is handled so a repaint triggered from a handler is skipped until the handler
     * has finished.
     */
    public static boolean redrawPending;
    /**
     * Asks the next frame to repaint the whole screen instead of only the parts that change; set
     * on every state change, resize and show, and cleared by whichever drawing routine honours it.
     */
    public static boolean fullRedraw;
    private static byte menuRedraw;
    private static Image titleImage;
    private static Image splashImage1;
    private static Image splashImage2;
    private static long splashStart;
    private static int musicOnExit;
    private static Image introImage;
    private static long introStart;
    private static Font gridFont;
    private static Image fallbackImage;
    private static String scoreTitle;
    /**
     * One formatted text line per record; null means drawScores rebuilds the rows and their layout
     * on its next call.
     */
    private static StringBuffer[] scoreRows;
    private static int scoreTitleX;
    private static int scoreTitleY;
    private static int paletteIndex;
    private static int scoreWidth;
    private static int scoreHeight;
    private static int scrollPos;
    private static int scrollDir;
    private static int columnWidth;
    private static int rowHeight;
    private static int scoreX;
    private static int boardTop;
    private static int boardBottom;
    private static int columnCount;
    private static int glyphPad;
    private static int scoreDigits;
    private static byte nameConfirm;
    private static byte nameSaveReady;
    private static String alphabet;
    private static String nameTitle;
    private static String scoreLine;
    private static String playerName;
    private static Font textFont;
    private static int highlightRow;
    private static int nameTitleX;
    private static int scoreLineX;
    private static int nameTitleY;
    private static int scoreLineY;
    /**
     * Score being named on the name-entry screen; it is used to look up the rank and is passed
     * with the finished name to records.setName.
     */
    private static int selectedRecord;
    private static int nameCursor;
    private static int alphaIndex;
    private static int letterWidth;
    private static int fontHeight;
    private static int letterGap;
    private static int nameStartX;
    private static int nameY;
    private static int cursorWidth;
    private static int cursorPhase;
    /**
     * The six name slots edited by nameKey; every slot always holds a letter, as unused ones are
     * padded with the alphabet's first character.
     */
    private static char[] nameChars;
    public static int hintX;
    public static int hintY;
    public static boolean transitionActive;
    private static int transitionKind;
    private static byte transitionPattern;
    private static int transitionStep;
    private static int transitionToggle;
    /**
     * The last four transition kinds, oldest first, with -1 in unused slots; random picks reject
     * any kind listed here.
     */
    private static int[] recentTransitions;
    /**
     * One flag per kind 0..7; each use of a kind copies its flag into transitionPattern and flips
     * it, so consecutive uses of the same kind alternate between their two patterns.
     */
    private static byte[] transitionPatterns;
    private static Image offscreenImage;
    private static Graphics offscreenGfx;
    private static Graphics screenGfx;
    private static Graphics targetGfx;
    private static byte exitRequested;
    /**
     * Time the help, gallery or score screen was opened; drawSoftKeys measures the delay before
     * the back label slides away from this moment.
     */
    private static long menuTimer;
    private static byte hintHidden;
    private static byte textChanged;
    /**
     * Percent of travel for slide steps 0..20: twenty-one values from 1 to 100 that speed up and
     * then settle, giving an eased motion.
     */
    private static final byte[] easeTable;

    static {
        random = new Random();
        frameDelay = 80;
        boardView = new BoardView();
        palette = new int[] { 2105376, 4210752, 6316128, 8421504, 10526880, 12632256, 14737632, 15790320, 16777215, 15790320, 14737632, 12632256, 10526880, 8421504, 6316128, 4210752 };
        // A negative lineGap tells drawLanguageMenu to lay the list out on first use;
        // lastScrollOffset = -1 differs from any real offset, so the help page paints at least
        // once.
        lineGap = -1;
        lastScrollOffset = -1;
        menuMode = 0;
        menuCursor = 1;
        state = 0;
        layoutDirty = 1;
        redrawPending = true;
        fullRedraw = true;
        menuRedraw = 1;
        musicOnExit = -1;
        scrollPos = -1;
        playerName = "SALLAH";
        highlightRow = -1;
        easeTable = new byte[] { 1, 2, 4, 7, 11, 16, 22, 29, 37, 45, 53, 61, 69, 77, 85, 90, 94, 96, 98, 99, 100 };
        textChanged = 1;
    }
    
    /**
     * Shows the canvas before anything else is loaded so the splash can appear, loads only the
     * three splash images, and starts the loop thread last, after gfx, midlet, display, nameChars
     * and scene are set, because run reads them immediately.
     */
    public GameMain(final Init midlet, final Display display) {
        super(false);
        this.setFullScreenMode(true);
        GameMain.gfx = new Draw(this);
        GameMain.midlet = midlet;
        this.display = display;
        display.setCurrent(this);
        GameMain.titleImage = Draw.loadImage("/xb.png");
        GameMain.splashImage1 = Draw.loadImage("/de1.png");
        GameMain.splashImage2 = Draw.loadImage("/de2.png");
        GameMain.nameChars = new char[6];
        GameMain.scene = new PipeGame(this, 0, 0);
        InputUtil.init(this);
        System.gc();
        GameMain.gameThread = new Thread(this);
        GameMain.gameThread.start();
    }
    
    /**
     * Runs on gameThread for the life of the application: one warm-up repaint, then the real
     * screen size is read, initGame loads everything while the splash shows progress, and the loop
     * begins. Each pass handles one key, advances the game only in state 7 when not suspended,
     * paints, then sleeps for what is left of frameDelay: with 80 ms and 30 ms of work it sleeps
     * 50 ms, with 90 ms of work it does not sleep. When exitRequested becomes 1 the loop ends,
     * sound stops and the midlet is destroyed.
     */
    public final void run() {
        if (GameMain.screenGfx == null) {
            GameMain.screenGfx = this.getGraphics();
        }
        this.repaint();
        this.serviceRepaints();
        GameMain.canvasWidth = this.getWidth();
        GameMain.canvasHeight = this.getHeight();
        PipeGame.setScreenSize(GameMain.canvasWidth, GameMain.canvasHeight);
        // Cleared only here, after the size is known, so paint can begin drawing frames from this
        // point on.
        GameMain.redrawPending = false;
        this.initGame();
        // labelWidth, hintX and hintY place the back-label box in the bottom-right corner;
        // drawSoftKeys recomputes labelWidth later because the "m" string changes when another
        // language table loads.
        GameMain.labelWidth = GameMain.smallFont.stringWidth(StringTable.get("m"));
        GameMain.hintX = GameMain.canvasWidth - GameMain.labelWidth - GameMain.labelPadding;
        GameMain.hintY = GameMain.canvasHeight - GameMain.lineHeight;
        while (GameMain.exitRequested == 0) {
            final long currentTimeMillis = System.currentTimeMillis();
            this.processKeys();
            if (GameMain.state == 7 && GameMain.sceneSuspended == 0) {
                PipeGame.update();
            }
            this.paint(GameMain.screenGfx);
            long elapsed;
            if ((elapsed = System.currentTimeMillis() - currentTimeMillis) < GameMain.frameDelay) {
                try {
                    Thread.sleep(GameMain.frameDelay - elapsed);
                }
                catch (final Exception ex) {}
            }
        }
        if (GameMain.soundManager != null) {
            GameMain.soundManager.stop();
        }
        GameMain.midlet.destroyApp(false);
    }
    
    /**
     * Loads fonts, settings, sound, records, strings and images in sequence, reporting progress to
     * the splash between steps; initDone makes a second call return at once. The order matters:
     * loadConfig must run before the sound manager is muted from soundOff and before the saved
     * language index is used, and StringTable must exist before any label lookup. splashStart is
     * set last, so the one-second splash countdown only begins once loading has ended.
     */
    private void initGame() {
        if (GameMain.initDone == 1) {
            return;
        }
        GameMain.unlockMask = 0;
        GameMain.smallFont = Draw.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameMain.labelPadding = Draw.charWidth(GameMain.smallFont, ' ');
        GameMain.lineHeight = GameMain.smallFont.getHeight();
        // Fonts scale with the screen: both sides over 230 px get large fonts, both over 120 px
        // medium ones, anything smaller the small set; a 240 x 180 screen falls into the middle
        // group.
        if (GameMain.canvasHeight > 120 && GameMain.canvasWidth > 120) {
            if (GameMain.canvasHeight > 230 && GameMain.canvasWidth > 230) {
                GameMain.menuFont = Draw.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                GameMain.gridFont = Draw.createFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
                GameMain.textFont = Draw.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            }
            else {
                GameMain.menuFont = Draw.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                GameMain.gridFont = Draw.createFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                GameMain.textFont = Draw.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            }
        }
        else {
            GameMain.menuFont = Draw.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            GameMain.gridFont = Draw.createFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            GameMain.textFont = Draw.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }
        // No kind has been used yet, so every history slot holds -1, and each kind starts with a
        // random pattern flag.
        GameMain.recentTransitions = new int[4];
        GameMain.transitionPatterns = new byte[8];
        for (int i = 0; i < GameMain.recentTransitions.length; ++i) {
            GameMain.recentTransitions[i] = -1;
        }
        for (int j = 0; j < GameMain.transitionPatterns.length; ++j) {
            if ((GameMain.random.nextInt() & 0x1) != 0x0) {
                GameMain.transitionPatterns[j] = 1;
            }
        }
        this.setLoadProgress(0);
        GameMain.backLabel = "Stop";
        // Commands are attached only when InputUtil.hidesCommands() returns false; setState
        // applies the same check to every later command update.
        if (!InputUtil.hidesCommands()) {
            this.updateSoftKeys(0);
        }
        this.setCommandListener(this);
        this.setLoadProgress(5);
        GameMain.hasSave = loadConfig();
        this.setLoadProgress(10);
        GameMain.soundManager = new SoundManager(5);
        GameMain.soundManager.setVolume(80);
        // The saved mute setting applies only when a config record was read; without one, sound
        // starts unmuted and the sound prompt decides.
        if (GameMain.hasSave == 1 && GameMain.soundOff == 1) {
            GameMain.soundManager.setMuted(true);
        }
        this.setLoadProgress(15);
        // Progress never goes backwards, so this call with 14 after 15 has no effect.
        this.setLoadProgress(14);
        GameMain.infoPanel = new InfoPanel(this.display);
        this.setLoadProgress(17);
        this.setLoadProgress(21);
        // The offer feature is off unless gmg-enabled is exactly "true", and also off when none of
        // gmg-alter-text, gmg-alter-image and gmg-url is set. Without a URL only the alternative
        // text is used; with one, the yes/no action table is built.
        if (!"true".equals(GameMain.midlet.getAppProperty("gmg-enabled"))) {
            GameMain.gmgDisabled = true;
        }
        GameMain.gmgAlterText = GameMain.midlet.getAppProperty("gmg-alter-text");
        GameMain.gmgAlterImage = GameMain.midlet.getAppProperty("gmg-alter-image");
        GameMain.gmgUrl = GameMain.midlet.getAppProperty("gmg-url");
        GameMain.gmgText = GameMain.midlet.getAppProperty("gmg-text");
        GameMain.gmgImage = GameMain.midlet.getAppProperty("gmg-image");
        if (GameMain.gmgAlterText == null && GameMain.gmgAlterImage == null && GameMain.gmgUrl == null) {
            GameMain.gmgDisabled = true;
        }
        if (GameMain.gmgUrl == null) {
            GameMain.gmgNoUrl = true;
        }
        else {
            GameMain.gmgActions = new byte[] { -1, 47, 48, -1 };
        }
        // An empty record store is filled with PipeGame's default scores before the score table
        // can be opened.
        GameMain.records = new MenuScreen("HiS", 10);
        this.setLoadProgress(28);
        if (GameMain.records.count() == 0) {
            this.setLoadProgress(35);
            PipeGame.addDefaultScores();
        }
        this.setLoadProgress(42);
        GameMain.strings = new StringTable("/t");
        this.setLoadProgress(49);
        // The saved language index is used only when it falls inside the table's current count;
        // otherwise the language stays as StringTable set it up.
        if (GameMain.hasSave == 1 && GameMain.selectedIndex < StringTable.count()) {
            StringTable.load((String)StringTable.getList().elementAt(GameMain.selectedIndex));
        }
        this.setLoadProgress(56);
        GameMain.menuBackground = Draw.loadImage("/menu.png");
        GameMain.fallbackImage = GameMain.menuBackground;
        this.setLoadProgress(59);
        this.setLoadProgress(70);
        if (GameMain.fallbackImage == null) {
            GameMain.fallbackImage = Draw.loadImage("/menu.png");
        }
        // pictureIndex -1 means no gallery picture is chosen yet; drawGallery calls selectPicture
        // on its first frame.
        GameMain.pictureCount = Draw.countFrames("/picture", 1, "");
        PipeGame.loadGameAssets();
        GameMain.pictureIndex = -1;
        GameMain.textColorIndex = 0;
        GameMain.arrowWidth = Draw.charWidth(GameMain.menuFont, '>');
        this.setLoadProgress(100);
        System.gc();
        GameMain.splashStart = System.currentTimeMillis();
        GameMain.initDone = 1;
    }
    
    /**
     * Reads the "Cfg" record written by saveConfig: a nonzero marker byte, then selectedIndex
     * (int), soundOff and savedOption (bytes), playerName (UTF) and unlockMask (int), in that
     * order. Returns 1 only when every field was read. A missing record returns 0; a short or
     * damaged record also returns 0, but fields read before the failure keep their new values.
     * Exceptions are swallowed.
     */
    private static byte loadConfig() {
        int result = 0;
        final byte[] loadBytes;
        if ((loadBytes = Draw.loadBytes("Cfg")) == null) {
            return 0;
        }
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(loadBytes);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            if (dataInputStream.readByte() != 0) {
                GameMain.selectedIndex = dataInputStream.readInt();
                GameMain.soundOff = dataInputStream.readByte();
                GameMain.savedOption = dataInputStream.readByte();
                GameMain.playerName = dataInputStream.readUTF();
                GameMain.unlockMask = dataInputStream.readInt();
                result = 1;
            }
        }
        catch (final Exception ex) {}
        try {
            dataInputStream.close();
        }
        catch (final Exception ex2) {}
        try {
            byteArrayInputStream.close();
        }
        catch (final Exception ex3) {}
        return (byte)result;
    }
    
    /**
     * Writes the same layout loadConfig reads, with 1 as the marker byte, so the two must change
     * together. hasSave becomes 1 only when Draw.saveBytes returns without throwing; any exception
     * is ignored and hasSave keeps its old value.
     */
    public static void saveConfig() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(out);
        try {
            dataOutputStream.writeByte(1);
            dataOutputStream.writeInt(selectedIndex);
            dataOutputStream.writeByte(soundOff);
            dataOutputStream.writeByte(savedOption);
            dataOutputStream.writeUTF(GameMain.playerName);
            dataOutputStream.writeInt(GameMain.unlockMask);
            Draw.saveBytes("Cfg", out.toByteArray());
            GameMain.hasSave = 1;
        }
        catch (final Exception ex) {}
        try {
            dataOutputStream.close();
        }
        catch (final Exception ex2) {}
        try {
            out.close();
        }
        catch (final Exception ex3) {}
    }
    
    /**
     * Moves the splash progress forward and repaints synchronously. Values not above the current
     * percentage are ignored and anything over 100 is stored as 100, so 15 followed by 14 leaves
     * 15. While the splash is up it first handles a pending key, so the back key can quit during
     * loading.
     */
    public final void setLoadProgress(final int percent) {
        if (GameMain.state == 0) {
            this.processKeys();
        }
        if (percent <= GameMain.loadPercent) {
            return;
        }
        if (percent > 100) {
            GameMain.loadPercent = 100;
        }
        else {
            GameMain.loadPercent = percent;
        }
        this.repaint();
        this.serviceRepaints();
    }
    
    /**
     * Keeps the cached size in step with the display, forces a full redraw and relayout, and
     * passes the new size on to PipeGame.
     */
    public final void sizeChanged(final int canvasWidth, final int canvasHeight) {
        GameMain.canvasWidth = canvasWidth;
        GameMain.canvasHeight = canvasHeight;
        GameMain.fullRedraw = true;
        GameMain.layoutDirty = 1;
        PipeGame.setScreenSize(GameMain.canvasWidth, GameMain.canvasHeight);
    }
    
    /**
     * Handles the soft-key commands added by updateSoftKeys. Back or cancel: in the game it
     * unloads the level, on the splash it stops sound and quits, on the language list it takes the
     * key from InputUtil and applies any requested language, on the sound prompt it mutes. Except
     * on the splash it then moves on to the sound prompt if still unanswered, or else to the main
     * menu. OK confirms the name on the name-entry screen or unmutes on the sound prompt.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == GameMain.backCommand || command == GameMain.cancelCommand) {
            if (GameMain.state == 7) {
                PipeGame.unloadLevel();
            }
            else {
                if (GameMain.state == 0) {
                    if (GameMain.soundManager != null) {
                        GameMain.soundManager.stop();
                    }
                    GameMain.exitRequested = 1;
                    GameMain.midlet.destroyApp(false);
                    return;
                }
                // The chosen language is applied here rather than in drawLanguageMenu, because the
                // state changes just below, before that method could see loadRequested.
                if (GameMain.state == 2) {
                    this.languageKey(InputUtil.takeKey());
                    if (GameMain.loadRequested == 1) {
                        GameMain.loadRequested = 0;
                        StringTable.load((String)StringTable.getList().elementAt(GameMain.selectedIndex));
                        refreshMenuText();
                        saveConfig();
                    }
                }
                else if (GameMain.state == 3) {
                    GameMain.soundManager.setMuted(true);
                    GameMain.soundOff = 1;
                    GameMain.boardView.clear();
                    GameMain.showSoundPrompt = false;
                    this.setState(4);
                }
            }
            // setState ignores a request for the current state, so after the sound-prompt branch
            // above this second request for state 4 does nothing.
            if (GameMain.showSoundPrompt) {
                this.setState(3);
            }
            else {
                this.setState(4);
            }
        }
        // Only raises the flag; drawNameEntry performs the save over the following two frames.
        if (command == GameMain.okCommand && GameMain.state == 8) {
            GameMain.nameConfirm = 1;
            return;
        }
        if (command == GameMain.okCommand && GameMain.state == 3) {
            GameMain.soundOff = 0;
            GameMain.soundManager.setMuted(false);
            GameMain.boardView.clear();
            GameMain.showSoundPrompt = false;
            this.setState(4);
        }
    }
    
    /**
     * Starts level subCursor (0..2 from the level sub-list), switches to the game and marks it
     * resumable so main-menu entry 0 becomes selectable.
     */
    private void startSelected() {
        PipeGame.startLevel(GameMain.subCursor);
        this.setState(7);
        GameMain.sceneSuspended = 0;
        GameMain.canResume = 1;
    }
    
    /**
     * Called when play ends or leaves the game, and always clears the resume option. A finished
     * game whose score gets rank 0 from records.rankOf goes straight to the score table; any other
     * rank opens name entry with the name state reset, so drawNameEntry rebuilds its layout
     * (alphabet = null) and starts at the first letter. Leaving without game over returns to the
     * menu.
     */
    public final void onMenuChoice(final boolean gameOver, final int score) {
        GameMain.canResume = 0;
        if (GameMain.menuBackground == null) {
            GameMain.menuBackground = Draw.loadImage("/menu.png");
        }
        if (gameOver) {
            if (GameMain.records.rankOf(score) == 0) {
                this.setState(9);
                GameMain.menuTimer = System.currentTimeMillis();
                return;
            }
            GameMain.nameCursor = 0;
            GameMain.alphabet = null;
            GameMain.nameSaveReady = 0;
            GameMain.nameConfirm = 0;
            GameMain.selectedRecord = score;
            this.setState(8);
        }
        else {
            this.setState(4);
        }
    }
    
    /**
     * Replaces all commands for the given state: a single back command on most screens, OK and
     * cancel on name entry, and the yes/no labels on the OK and cancel commands for the sound
     * prompt. Any other state, such as the main menu, is left with no commands. The label fields
     * must be set before this runs, which setState does.
     */
    private void updateSoftKeys(final int state) {
        if (GameMain.backCommand != null) {
            this.removeCommand(GameMain.backCommand);
        }
        if (GameMain.okCommand != null) {
            this.removeCommand(GameMain.okCommand);
        }
        if (GameMain.cancelCommand != null) {
            this.removeCommand(GameMain.cancelCommand);
        }
        if (state == 0 || state == 7 || state == 9 || state == 5 || state == 2 || state == 6) {
            this.addCommand(GameMain.backCommand = new Command(GameMain.backLabel, Command.EXIT, 1));
            return;
        }
        if (state == 8) {
            this.addCommand(GameMain.okCommand = new Command(GameMain.okLabel, Command.EXIT, 1));
            this.addCommand(GameMain.cancelCommand = new Command(GameMain.cancelLabel, Command.BACK, 1));
            return;
        }
        if (state == 3) {
            this.addCommand(GameMain.okCommand = new Command(GameMain.yesLabel, Command.EXIT, 1));
            this.addCommand(GameMain.cancelCommand = new Command(GameMain.noLabel, Command.BACK, 1));
        }
    }
    
    /**
     * Switches screens; a request for the current state is ignored. It first picks a transition:
     * none for the game, name entry and sound prompt, a stripe wipe from splash to intro and into
     * the closing screen, a slide from intro to menu, and a random kind otherwise. Then it updates
     * labels, per-state setup and commands, stores the new state, forces a full redraw and sets
     * the frame delay: PipeGame.frameDelayMs in the game, 80 ms elsewhere.
     */
    private void setState(final int state) {
        if (GameMain.state == state) {
            return;
        }
        if (state != 8 && state != 7 && state != 3) {
            if (state == 1 && GameMain.state == 0) {
                startTransition((byte)1);
            }
            else if (state == 4 && GameMain.state == 1) {
                startTransition((byte)2);
            }
            else if (state == 10) {
                startTransition((byte)1);
            }
            else {
                resetTransition();
            }
        }
        GameMain.layoutDirty = 1;
        if (state == 7 || state == 9 || state == 5 || state == 2 || state == 6) {
            if (state == 2 && StringTable.lastLoaded() == null) {
                GameMain.backLabel = "ok";
            }
            else {
                GameMain.backLabel = StringTable.get("m");
            }
        }
        if (state != 7) {
            if (state == 8) {
                GameMain.okLabel = StringTable.get("mok");
                GameMain.cancelLabel = StringTable.get("mca");
                GameMain.okWidth = GameMain.smallFont.stringWidth(GameMain.okLabel);
                GameMain.cancelWidth = GameMain.smallFont.stringWidth(GameMain.cancelLabel);
            }
            else if (state == 3) {
                GameMain.yesLabel = StringTable.get("yes");
                GameMain.noLabel = StringTable.get("no");
                GameMain.yesWidth = GameMain.smallFont.stringWidth(GameMain.yesLabel);
                GameMain.noWidth = GameMain.smallFont.stringWidth(GameMain.noLabel);
                GameMain.boardView.clear();
                GameMain.boardView.setText(StringTable.get("qso"));
                // The question text is laid out to the full canvas once, here, so paint only has
                // to draw it.
                Draw.layoutBoard(GameMain.boardView, GameMain.canvasWidth, GameMain.canvasHeight);
            }
            else if (state == 46) {
                GameMain.menuMode = 46;
                GameMain.menuCursor = 1;
                final int fontHeight = Draw.fontHeight(GameMain.menuFont);
                GameMain.boardView.clear();
                if (!GameMain.gmgNoUrl) {
                    GameMain.gmgText = GameMain.midlet.getAppProperty("gmg-text");
                    if ("true".equals(GameMain.gmgText)) {
                        GameMain.gmgText = StringTable.get("gmt");
                    }
                    else {
                        GameMain.gmgText = Draw.processText(GameMain.gmgText);
                    }
                    GameMain.boardView.setText(GameMain.gmgText);
                }
                else {
                    GameMain.gmgAlterText = GameMain.midlet.getAppProperty("gmg-alter-text");
                    if ("true".equals(GameMain.gmgAlterText)) {
                        GameMain.gmgAlterText = StringTable.get("gma");
                    }
                    else {
                        GameMain.gmgAlterText = Draw.processText(GameMain.gmgAlterText);
                    }
                    GameMain.boardView.setText(GameMain.gmgAlterText);
                }
                // With a URL the text box stops 5.5 menu-font lines above the bottom, leaving room
                // for the yes/no scroller drawMainMenu puts there; an 18 px font reserves 18*11/2
                // = 99 px. Without a URL the text uses the whole screen.
                GameMain.boardView.setBounds(0, 0, GameMain.canvasWidth, GameMain.canvasHeight - (GameMain.gmgNoUrl ? 0 : (fontHeight * 11 / 2)), 0);
                refreshMenuText();
            }
            else if (state == 49) {
                this.setState(4);
            }
            else if (state == 6) {
                // The first picture is loaded only to learn its height and is dropped again;
                // drawGallery loads the picture it shows through selectPicture.
                GameMain.pictureHeight = 0;
                if (GameMain.pictureImage == null) {
                    GameMain.pictureImage = Draw.loadImage("/picture1");
                }
                if (GameMain.pictureImage != null) {
                    GameMain.pictureHeight = GameMain.pictureImage.getHeight();
                    GameMain.pictureImage = null;
                }
                // The ring count is set only once: up to 7 frame lines, no more than there are
                // palette colours, and no more than half the space left beside the picture. With a
                // 240 px canvas and a pictureWidth of 230 the limit is (240 - 230 - 2) / 2 = 4.
                if (GameMain.pictureHeight > 0 && GameMain.ringCount <= 0) {
                    GameMain.ringCount = 7;
                    if (GameMain.ringCount > GameMain.palette.length) {
                        GameMain.ringCount = (byte)GameMain.palette.length;
                    }
                    if (GameMain.ringCount * 2 > GameMain.canvasWidth - GameMain.pictureWidth) {
                        GameMain.ringCount = (byte)((GameMain.canvasWidth - GameMain.pictureWidth - 2) / 2);
                    }
                }
            }
        }
        if (!InputUtil.hidesCommands()) {
            this.updateSoftKeys(state);
        }
        // The menu re-lays itself out on entry, and the score table is rebuilt from the current
        // records each time it is entered.
        if (state == 4) {
            GameMain.menuRedraw = 1;
        }
        else if (state == 9) {
            GameMain.scoreRows = null;
        }
        GameMain.state = state;
        GameMain.fullRedraw = true;
        if (GameMain.state == 7) {
            GameMain.frameDelay = PipeGame.frameDelayMs;
        }
        else {
            GameMain.frameDelay = 80;
        }
        System.gc();
    }
    
    /**
     * When the canvas is hidden a running game is marked suspended, so the loop stops calling
     * PipeGame.update and paint stops drawing it; any half-handled key is dropped and sound stops.
     */
    public final void hideNotify() {
        GameMain.fullRedraw = true;
        if (GameMain.state == 7 && GameMain.sceneSuspended == 0 && GameMain.scene != null) {
            GameMain.sceneSuspended = 1;
        }
        InputUtil.pendingKey = 0;
        if (GameMain.soundManager != null) {
            GameMain.soundManager.stop();
        }
    }
    
    /**
     * On return the whole screen is repainted and any transition is abandoned. A game never
     * resumes directly: one not yet suspended is unloaded, and in either case the menu is shown.
     */
    public final void showNotify() {
        GameMain.menuRedraw = 1;
        GameMain.fullRedraw = true;
        GameMain.transitionActive = false;
        if (GameMain.state == 7) {
            if (GameMain.sceneSuspended == 0) {
                if (GameMain.scene != null) {
                    PipeGame.unloadLevel();
                }
                GameMain.sceneSuspended = 1;
            }
            this.setState(4);
        }
        InputUtil.pendingKey = 0;
    }
    
    // Slides the offscreen image in from a corner
    private static void slideTransition(final Graphics graphics, final Image image, final int corner) {
        int x = 0;
        int y = 0;
        final int width = image.getWidth();
        final int height = image.getHeight();
        if (GameMain.transitionStep == 0) {
            GameMain.transitionToggle ^= 1;
        }
        if (GameMain.transitionPattern == 0 || GameMain.transitionToggle == 0) {
            if ((corner & 0x1) == 0x0) {
                x = width * GameMain.easeTable[GameMain.transitionStep] / 100 - width;
            }
            else {
                x = width - width * GameMain.easeTable[GameMain.transitionStep] / 100;
            }
        }
        if (GameMain.transitionPattern == 0 || GameMain.transitionToggle != 0) {
            if ((corner & 0x2) == 0x0) {
                y = height * GameMain.easeTable[GameMain.transitionStep] / 100 - height;
            }
            else {
                y = height - height * GameMain.easeTable[GameMain.transitionStep] / 100;
            }
        }
        graphics.setClip(0, 0, width, height);
        graphics.drawImage(image, x, y, 0);
        // Step 20 draws at 100 %, so the image is fully in place before the transition ends.
        if (++GameMain.transitionStep > 20) {
            GameMain.transitionActive = false;
        }
    }
    
    // Reveals the offscreen image in growing 15-pixel stripes
    private static void stripeTransition(final Graphics graphics, final Image image, final int n) {
        int n2 = 0;
        int n3;
        if (n < 2) {
            n3 = GameMain.canvasHeight;
        }
        else {
            n3 = GameMain.canvasWidth;
        }
        for (int i = 0; i < n3; i += 15) {
            final int n4 = GameMain.transitionStep - i / 15;
            if (n4 > 0) {
                if (n4 > 16) {
                    ++n2;
                }
                else if (n2 != 0) {
                    ++n2;
                    if (n == 0) {
                        graphics.setClip(0, 0, GameMain.canvasWidth, n4 * n2);
                    }
                    else if (n == 1) {
                        graphics.setClip(0, GameMain.canvasHeight - i - 15, GameMain.canvasWidth, GameMain.canvasHeight);
                    }
                    else if (n == 2) {
                        graphics.setClip(0, 0, n4 * n2, GameMain.canvasHeight);
                    }
                    else {
                        graphics.setClip(GameMain.canvasWidth - i - 15, 0, GameMain.canvasWidth, GameMain.canvasHeight);
                    }
                    graphics.drawImage(image, 0, 0, 0);
                    n2 = 0;
                }
                else {
                    if (n == 0) {
                        graphics.setClip(0, i, GameMain.canvasWidth, n4);
                    }
                    else if (n == 1) {
                        graphics.setClip(0, GameMain.canvasHeight - i - 15, GameMain.canvasWidth, n4);
                    }
                    else if (n == 2) {
                        graphics.setClip(i, 0, n4, GameMain.canvasHeight);
                    }
                    else {
                        graphics.setClip(GameMain.canvasWidth - i - 15, 0, n4, GameMain.canvasHeight);
                    }
                    graphics.drawImage(image, 0, 0, 0);
                }
            }
        }
        // The wipe lasts 15 + extent/15 steps: on a 320 px tall screen the last band (k = 21)
        // reaches 15 px at step 36, after which the flag clears; a 240 px wide wipe ends after
        // step 31.
        if (++GameMain.transitionStep > 15 + n3 / 15) {
            GameMain.transitionActive = false;
        }
    }
    
    /**
     * Style 0: a random kind that is not among the last four used.
     */
    private static void resetTransition() {
        startTransition((byte)0);
    }
    
    /**
     * Chooses transitionKind and restarts the step counter. Style 0 draws random kinds 0..7 until
     * one is not in recentTransitions; with eight kinds and four remembered, at least four kinds
     * are always acceptable. Style 1 picks a stripe kind 0..3, style 2 a slide kind 4..7. The
     * chosen kind is pushed onto the history, dropping the oldest, and its pattern flag is read
     * and then flipped.
     */
    private static void startTransition(final byte style) {
        GameMain.transitionActive = true;
        GameMain.transitionStep = 0;
        if (style == 0) {
            int i;
            do {
                // Masking to 0..255 before % 8 keeps the result non-negative even when nextInt()
                // is negative.
                GameMain.transitionKind = (GameMain.random.nextInt() & 0xFF) % 8;
                for (i = 0; i < GameMain.recentTransitions.length && GameMain.transitionKind != GameMain.recentTransitions[i]; ++i) {}
            } while (i != GameMain.recentTransitions.length);
        }
        else {
            GameMain.transitionKind = (GameMain.random.nextInt() & 0x3);
            if (style == 2) {
                GameMain.transitionKind += 4;
            }
        }
        int j;
        // Shifts the history left so the last slot always holds the newest kind.
        for (j = 0; j < GameMain.recentTransitions.length - 1; ++j) {
            GameMain.recentTransitions[j] = GameMain.recentTransitions[j + 1];
        }
        GameMain.recentTransitions[j] = GameMain.transitionKind;
        GameMain.transitionPattern = GameMain.transitionPatterns[GameMain.transitionKind];
        if (GameMain.transitionPattern == 1) {
            GameMain.transitionPatterns[GameMain.transitionKind] = 0;
        }
        else {
            GameMain.transitionPatterns[GameMain.transitionKind] = 1;
        }
    }
    
    /**
     * Platform repaints arrive with their own Graphics and only show GameCanvas's buffer; the loop
     * passes screenGfx and gets a full frame. During a transition the state draws into the
     * offscreen image and the transition routine then copies a growing part of it to the screen;
     * otherwise the state draws straight to the screen buffer. flushGraphics makes the frame
     * visible.
     */
    public final void paint(final Graphics graphics) {
        if (GameMain.screenGfx != null && graphics != GameMain.screenGfx) {
            super.paint(graphics);
            return;
        }
        // Skips reentrant calls and any frame requested while a key handler is still running.
        if (GameMain.paintBusy == 1 || GameMain.redrawPending) {
            return;
        }
        GameMain.paintBusy = 1;
        if (GameMain.screenGfx == null) {
            GameMain.screenGfx = this.getGraphics();
        }
        final Graphics screenGfx = GameMain.screenGfx;
        if (GameMain.offscreenImage == null) {
            // The offscreen image is created once, at the screen size current on the first drawn
            // frame.
            GameMain.offscreenImage = Image.createImage(GameMain.canvasWidth, GameMain.canvasHeight);
            GameMain.offscreenGfx = GameMain.offscreenImage.getGraphics();
        }
        Graphics offscreenGfx2;
        // Drawing goes to the offscreen image only while a transition is running.
        if (GameMain.offscreenGfx != null && GameMain.transitionActive) {
            offscreenGfx2 = GameMain.offscreenGfx;
        }
        else {
            offscreenGfx2 = screenGfx;
        }
        GameMain.targetGfx = offscreenGfx2;
        if (GameMain.menuFont != null) {
            Draw.setFont(GameMain.targetGfx, GameMain.menuFont);
        }
        GameMain.targetGfx.setClip(0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
        switch (GameMain.state) {
            case 0: {
                this.drawSplash(GameMain.targetGfx);
                break;
            }
            case 1: {
                this.drawIntro(GameMain.targetGfx);
                break;
            }
            case 2: {
                this.drawLanguageMenu(GameMain.targetGfx);
                break;
            }
            case 3: {
                GameMain.targetGfx.setClip(0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
                Draw.setColor(GameMain.targetGfx, 11048302);
                Draw.fillRect(GameMain.targetGfx, 0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
                Draw.setColor(GameMain.targetGfx, -1);
                GameMain.boardView.paint(GameMain.targetGfx, true, true);
                drawSoftKeys(screenGfx);
                break;
            }
            case 4: {
                drawMainMenu(GameMain.targetGfx);
                break;
            }
            case 5: {
                drawHelp(GameMain.targetGfx);
                break;
            }
            case 6: {
                drawGallery(GameMain.targetGfx);
                break;
            }
            case 7: {
                if (GameMain.sceneSuspended == 0) {
                    drawGame(GameMain.targetGfx);
                    break;
                }
                break;
            }
            case 8: {
                this.drawNameEntry(GameMain.targetGfx);
                drawSoftKeys(GameMain.targetGfx);
                break;
            }
            case 9: {
                drawScores(GameMain.targetGfx);
                break;
            }
            case 10: {
                // The closing screen turns black and sets exitRequested once its transition has
                // finished, which ends the loop in run.
                if (GameMain.fullRedraw) {
                    Draw.setColor(GameMain.targetGfx, 0, 0, 0);
                    GameMain.targetGfx.fillRect(0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
                }
                if (!GameMain.transitionActive) {
                    GameMain.exitRequested = 1;
                    break;
                }
                break;
            }
            case 46: {
                if (!GameMain.gmgNoUrl) {
                    drawGmgOffer(GameMain.targetGfx);
                    break;
                }
                drawGmgText(GameMain.targetGfx);
                break;
            }
            case 49: {
                drawGmgText(GameMain.targetGfx);
                break;
            }
        }
        // Kinds 0..3 are stripe wipes in direction kind; kinds 4..7 are slides from corner kind -
        // 4.
        if (GameMain.offscreenGfx != null && GameMain.transitionActive) {
            GameMain.targetGfx = screenGfx;
            if (GameMain.transitionKind < 4) {
                stripeTransition(GameMain.targetGfx, GameMain.offscreenImage, GameMain.transitionKind);
            }
            else {
                slideTransition(GameMain.targetGfx, GameMain.offscreenImage, GameMain.transitionKind - 4);
            }
        }
        this.flushGraphics();
        GameMain.paintBusy = 0;
    }
    
    /**
     * Draws button labels over the finished frame. The score, help, language and gallery screens
     * get the back label in the bottom-right corner, which slides down and out once a delay has
     * passed. Name entry and the sound prompt get two buttons of equal width, the wider label plus
     * padding, with OK or yes at bottom-left and cancel or no at bottom-right, each label centred
     * in its box.
     */
    private static void drawSoftKeys(final Graphics graphics) {
        if (GameMain.state == 9 || GameMain.state == 5 || GameMain.state == 2 || GameMain.state == 6) {
            int n = 0;
            final long n2 = System.currentTimeMillis() - GameMain.menuTimer;
            GameMain.labelWidth = GameMain.smallFont.stringWidth(StringTable.get("m"));
            GameMain.hintX = GameMain.canvasWidth - GameMain.labelWidth - GameMain.labelPadding;
            // after 7.5 s the back label slides off the screen
            if (n2 > 7500L) {
                // One pixel per 100 ms once the delay has passed: at 8.3 s, n = 8.
                n = (int)((n2 - 7500L) / 100L);
            }
            graphics.setClip(0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
            if (n != 0) {
                // hintHidden is 1 when the box was drawn on the previous call, so the frame just
                // after the box passes lineHeight still clips to the box area and sets fullRedraw
                // to erase it; after that the method returns early with nothing drawn.
                if (n < GameMain.lineHeight || GameMain.hintHidden == 1) {
                    GameMain.hintHidden = 0;
                    graphics.setClip(GameMain.hintX, GameMain.hintY, GameMain.canvasWidth - GameMain.hintX, GameMain.canvasHeight - GameMain.hintY);
                    GameMain.fullRedraw = true;
                }
                if (n > GameMain.lineHeight) {
                    return;
                }
            }
            Draw.setFont(graphics, GameMain.smallFont);
            Draw.setColor(graphics, 16711680);
            graphics.fillRoundRect(GameMain.hintX, GameMain.hintY + 0 + n, GameMain.labelWidth + GameMain.labelPadding, GameMain.lineHeight - 0, 5, 5);
            Draw.setColor(graphics, 16777215);
            Draw.drawText(graphics, GameMain.backLabel, 0 + GameMain.canvasWidth - GameMain.labelWidth - GameMain.labelPadding / 2, -1 + GameMain.canvasHeight - GameMain.lineHeight + n, 0);
        }
        // Both buttons share the width n3, so the two boxes match whichever label is longer.
        if (GameMain.state == 8) {
            int n3;
            if (GameMain.cancelWidth > GameMain.okWidth) {
                n3 = GameMain.cancelWidth + GameMain.labelPadding;
            }
            else {
                n3 = GameMain.okWidth + GameMain.labelPadding;
            }
            Draw.setFont(graphics, GameMain.smallFont);
            Draw.setColor(graphics, 16711680);
            graphics.fillRoundRect(GameMain.canvasWidth - n3, GameMain.canvasHeight + 0 - GameMain.lineHeight, n3, GameMain.lineHeight - 0, 5, 5);
            Draw.setColor(graphics, 16777215);
            Draw.drawText(graphics, GameMain.cancelLabel, 0 + GameMain.canvasWidth - n3 + (n3 - GameMain.cancelWidth) / 2, -1 + GameMain.canvasHeight - GameMain.lineHeight, 0);
            Draw.setColor(graphics, 16711680);
            graphics.fillRoundRect(0, GameMain.canvasHeight + 0 - GameMain.lineHeight, n3, GameMain.lineHeight - 0, 5, 5);
            Draw.setColor(graphics, 16777215);
            Draw.drawText(graphics, GameMain.okLabel, 0 + (n3 - GameMain.okWidth) / 2, -1 + GameMain.canvasHeight - GameMain.lineHeight, 0);
        }
        if (GameMain.state == 3) {
            int n4;
            if (GameMain.noWidth > GameMain.yesWidth) {
                n4 = GameMain.noWidth + GameMain.labelPadding;
            }
            else {
                n4 = GameMain.yesWidth + GameMain.labelPadding;
            }
            Draw.setFont(graphics, GameMain.smallFont);
            Draw.setColor(graphics, 16711680);
            graphics.fillRoundRect(GameMain.canvasWidth - n4, GameMain.canvasHeight + 0 - GameMain.lineHeight, n4, GameMain.lineHeight - 0, 5, 5);
            Draw.setColor(graphics, 16777215);
            Draw.drawText(graphics, GameMain.noLabel, 0 + GameMain.canvasWidth - n4 + (n4 - GameMain.noWidth) / 2, -1 + GameMain.canvasHeight - GameMain.lineHeight, 0);
            Draw.setColor(graphics, 16711680);
            graphics.fillRoundRect(0, GameMain.canvasHeight + 0 - GameMain.lineHeight, n4, GameMain.lineHeight - 0, 5, 5);
            Draw.setColor(graphics, 16777215);
            Draw.drawText(graphics, GameMain.yesLabel, 0 + (n4 - GameMain.yesWidth) / 2, -1 + GameMain.canvasHeight - GameMain.lineHeight, 0);
        }
        GameMain.hintHidden = 1;
    }
    
    /**
     * PipeGame paints everything or only its changes depending on fullRedraw, which is consumed
     * here; the frame delay is reloaded each frame so a change to PipeGame.frameDelayMs takes
     * effect on the next frame.
     */
    private static void drawGame(final Graphics graphics) {
        PipeGame.paint(graphics, GameMain.fullRedraw);
        GameMain.fullRedraw = false;
        if (GameMain.state == 7) {
            GameMain.fullRedraw = false;
            GameMain.frameDelay = PipeGame.frameDelayMs;
        }
    }
    
    /**
     * Draws the logo, the corner image and the load bar. splashStart stays 0 until initGame
     * finishes, so the splash remains through loading and leaves 1 s afterwards through
     * onSplashDone.
     */
    private final void drawSplash(final Graphics graphics) {
        Draw.setFont(graphics, Draw.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        Draw.setColor(graphics, 16777215);
        final int width = this.getWidth();
        final int height = this.getHeight();
        if (GameMain.splashStart != 0L && GameMain.splashStart + 1000L < System.currentTimeMillis()) {
            this.onSplashDone();
            return;
        }
        graphics.fillRect(0, 0, width, height);
        if (GameMain.splashImage1 != null) {
            Draw.drawImage(graphics, GameMain.splashImage1, 0, (height - (GameMain.splashImage1.getHeight() + GameMain.splashImage2.getHeight() + 3)) / 2, 1);
        }
        if (GameMain.titleImage != null) {
            Draw.drawImage(graphics, GameMain.titleImage, width - GameMain.titleImage.getWidth(), height - GameMain.titleImage.getHeight(), 0);
        }
        if (GameMain.splashImage2 != null && GameMain.loadPercent != 0) {
            // the progress bar image is uncovered from the middle outwards
            final int hidden = (GameMain.splashImage2.getWidth() - GameMain.splashImage2.getWidth() * GameMain.loadPercent / 100) / 2;
            final int barY = (height - (GameMain.splashImage1.getHeight() + GameMain.splashImage2.getHeight() + 3)) / 2 + GameMain.splashImage1.getHeight() + 3;
            final int barX = (width - GameMain.splashImage2.getWidth()) / 2;
            Draw.drawImage(graphics, GameMain.splashImage2, barX, barY, 0);
            // hidden pixels are painted over at each end: with a 100 px bar at 40 %, hidden = (100
            // - 40) / 2 = 30, so 30 px are covered on each side and the middle 40 px show.
            if (GameMain.loadPercent < 100) {
                Draw.setColor(graphics, 16777215);
                graphics.fillRect(barX, barY, hidden, GameMain.splashImage2.getHeight());
                Draw.setColor(graphics, 16777215);
                graphics.fillRect(barX + GameMain.splashImage2.getWidth() - hidden, barY, hidden, GameMain.splashImage2.getHeight());
            }
        }
    }
    
    /**
     * Shows introImage for 3 s, counted from the first frame after the incoming transition ends; a
     * null image moves on at once through goNext.
     */
    private void drawIntro(final Graphics graphics) {
        if (GameMain.introStart == 0L && !GameMain.transitionActive) {
            GameMain.introStart = System.currentTimeMillis();
        }
        if (GameMain.introImage == null || (!GameMain.transitionActive && GameMain.introStart != 0L && GameMain.introStart + 3000L < System.currentTimeMillis())) {
            this.goNext();
            return;
        }
        if (GameMain.fullRedraw) {
            GameMain.fullRedraw = false;
            Draw.setColor(graphics, 0);
            graphics.fillRect(0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
        }
        Draw.drawImage(graphics, GameMain.introImage, 0, 0, 3);
    }
    
    /**
     * Runs a two-frame load when a language is chosen: the showLoading frame shows only the chosen
     * item's text, and the next frame loads that table, refreshes the menu text, leaves for the
     * sound prompt or menu and saves the config. Otherwise the static list is redrawn only when
     * the selection changes or a full redraw is due, while drawScroller animates the selected
     * entry every frame.
     */
    private void drawLanguageMenu(final Graphics graphics) {
        final Font currentFont = Draw.currentFont(graphics);
        final int itemHeight = currentFont.getHeight();
        if (GameMain.showLoading == 1) {
            GameMain.showLoading = 0;
            Draw.setColor(graphics, 11048302);
            graphics.fillRect(0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
            Draw.setColor(graphics, -1);
            String item;
            if ((item = StringTable.getItem(GameMain.selectedIndex)) == null) {
                item = "...";
            }
            Draw.drawText(graphics, item, (GameMain.canvasWidth - currentFont.stringWidth(item)) / 2, (GameMain.canvasHeight - currentFont.getHeight()) / 2, 0);
            return;
        }
        if (GameMain.loadRequested == 1) {
            GameMain.loadRequested = 0;
            StringTable.load((String)StringTable.getList().elementAt(GameMain.selectedIndex));
            refreshMenuText();
            if (GameMain.showSoundPrompt) {
                this.setState(3);
            }
            else {
                this.setState(4);
            }
            saveConfig();
            return;
        }
        if (GameMain.fullRedraw || GameMain.selectedIndex != GameMain.lastDrawnIndex) {
            final int count = StringTable.count();
            final Vector list = StringTable.getList();
            GameMain.lastDrawnIndex = GameMain.selectedIndex;
            GameMain.fullRedraw = false;
            // The spacing is computed only once. Every route into this screen shown here requires
            // more than one language, so count - 1 is never 0. For a 320 px height, 20 px items
            // and 5 entries: gap = (320 - 100) / 4 = 55, capped to 20; listTop = (320 - 100 - 80)
            // / 2 = 70.
            if (GameMain.lineGap < 0) {
                GameMain.lineGap = (GameMain.canvasHeight - itemHeight * count) / (count - 1);
                if (GameMain.lineGap > itemHeight) {
                    GameMain.lineGap = itemHeight;
                }
                else if (GameMain.lineGap < 0) {
                    GameMain.lineGap = 0;
                }
                GameMain.listTop = (GameMain.canvasHeight - itemHeight * count - (count - 1) * GameMain.lineGap) / 2;
                if (GameMain.listTop < 0) {
                    GameMain.listTop = 0;
                }
            }
            Draw.setColor(graphics, 11048302);
            graphics.fillRect(0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
            Draw.setColor(graphics, -1);
            for (int i = 0; i < count; ++i) {
                final String name = (String)list.elementAt(i);
                if (i == GameMain.selectedIndex) {
                    GameMain.selTextX = (GameMain.canvasWidth - currentFont.stringWidth(name)) / 2;
                    GameMain.selTextY = GameMain.listTop + i * (itemHeight + GameMain.lineGap);
                    // Enough arrows to span the left margin: with selTextX 70 and 8 px arrows,
                    // nine on each side.
                    GameMain.arrowCount = GameMain.selTextX / GameMain.arrowWidth + 1;
                    GameMain.selectedText = name;
                }
                else {
                    Draw.setColor(graphics, -1);
                    Draw.drawText(graphics, name, 0, GameMain.listTop + i * (itemHeight + GameMain.lineGap), 129);
                }
            }
        }
        drawScroller(graphics, GameMain.palette, -1, false);
    }
    
    /**
     * Sets softKeyLabel, the text shown in the menu scroller, for the current menu position and
     * flags textChanged so drawMainMenu re-centres it. Entry 0 without a resumable game falls
     * through to entry 1 and moves the cursor there. The sound entry appends the on or off string.
     * In the level sub-list entries 0..2 read "mmo0" to "mmo2" and entry 3 the back string. On the
     * offer screen with a URL the label is replaced by yes or no from gmgActions.
     */
    private static void refreshMenuText() {
        GameMain.textChanged = 1;
        if (GameMain.menuMode == 0) {
            switch (GameMain.menuCursor) {
                case 0: {
                    if (GameMain.canResume == 1) {
                        GameMain.softKeyLabel = StringTable.get("mre");
                        break;
                    }
                    GameMain.menuCursor = 1;
                }
                case 1: {
                    GameMain.softKeyLabel = StringTable.get("mst");
                    break;
                }
                case 2: {
                    GameMain.softKeyLabel = StringTable.get("mhe");
                    break;
                }
                case 3: {
                    GameMain.softKeyLabel = StringTable.get("mga");
                    break;
                }
                case 4: {
                    GameMain.softKeyLabel = new StringBuffer().append(StringTable.get("mso")).append(" ").append((GameMain.soundOff == 1) ? StringTable.get("off") : StringTable.get("on")).toString();
                    break;
                }
                case 5: {
                    GameMain.softKeyLabel = StringTable.get("msc");
                    break;
                }
                case 6: {
                    GameMain.softKeyLabel = StringTable.get("mla");
                    break;
                }
                case 7: {
                    GameMain.softKeyLabel = StringTable.get("gmg");
                    break;
                }
                case 8: {
                    GameMain.softKeyLabel = StringTable.get("mqu");
                    break;
                }
            }
        }
        else if (GameMain.menuMode == 1) {
            if (GameMain.subCursor < 3) {
                GameMain.softKeyLabel = StringTable.get(new StringBuffer("mmo").append(GameMain.subCursor).toString());
            }
            else {
                GameMain.softKeyLabel = StringTable.get("mba");
            }
        }
        if (GameMain.state == 46 && !GameMain.gmgNoUrl) {
            if (GameMain.gmgActions[GameMain.menuCursor] == 47) {
                GameMain.softKeyLabel = StringTable.get("yes");
            }
            else {
                GameMain.softKeyLabel = StringTable.get("no");
            }
        }
    }
    
    // Draws the selected text flanked by animated rows of arrows
    private static void drawScroller(final Graphics graphics, final int[] array, final int n, final boolean b) {
        int n2 = GameMain.palettePhase;
        final int n3 = GameMain.selTextX - GameMain.arrowWidth - GameMain.arrowWidth / 2 - GameMain.arrowCount * GameMain.arrowWidth;
        if (++GameMain.palettePhase >= array.length) {
            GameMain.palettePhase = 0;
        }
        if (b) {
            if (++GameMain.arrowPhase >= GameMain.arrowWidth) {
                GameMain.arrowPhase = 0;
            }
        }
        else if (--GameMain.arrowPhase < 0) {
            GameMain.arrowPhase = GameMain.arrowWidth - 1;
        }
        for (int i = 0; i < GameMain.arrowCount; ++i) {
            if (b) {
                if (--n2 < 0) {
                    n2 = array.length - 1;
                }
                Draw.setColor(graphics, array[n2]);
                Draw.drawChar(graphics, '>', n3 + i * GameMain.arrowWidth + GameMain.arrowPhase, GameMain.selTextY, 0);
            }
            else {
                if (++n2 >= array.length) {
                    n2 = 0;
                }
                Draw.setColor(graphics, array[n2]);
                Draw.drawChar(graphics, '<', n3 + i * GameMain.arrowWidth + GameMain.arrowPhase, GameMain.selTextY, 0);
            }
        }
        if (n == -1) {
            Draw.setColor(graphics, array[n2]);
        }
        else {
            Draw.setColor(graphics, n);
        }
        Draw.drawText(graphics, GameMain.selectedText, GameMain.selTextX, GameMain.selTextY, 128);
        // The left row starts arrowCount arrows plus 1.5 widths before the text, so part of it
        // lies off-screen and the shifting never shows a gap; the right row starts 1.5 widths past
        // the centred text. With a 240 px canvas, text at 70 and 100 px wide, and 8 px arrows:
        // left start -14, right start 182, which is 12 px after the text ends at 170.
        final int n4 = GameMain.canvasWidth - GameMain.selTextX + GameMain.arrowWidth + GameMain.arrowWidth / 2;
        for (int j = 0; j < GameMain.arrowCount; ++j) {
            if (b) {
                Draw.setColor(graphics, array[n2]);
                Draw.drawChar(graphics, '<', n4 + j * GameMain.arrowWidth - GameMain.arrowPhase, GameMain.selTextY, 0);
                if (++n2 >= array.length) {
                    n2 = 0;
                }
            }
            else {
                Draw.setColor(graphics, array[n2]);
                Draw.drawChar(graphics, '>', n4 + j * GameMain.arrowWidth - GameMain.arrowPhase, GameMain.selTextY, 0);
                if (--n2 < 0) {
                    n2 = array.length - 1;
                }
            }
        }
    }
    
    /**
     * Draws the menu background, PipeGame's menu layer and the scroller with the current label. A
     * relayout pass runs on entry, on a full-redraw request or before the first label exists: it
     * re-centres the background, refreshes the label and fixes menuTextY once at the background's
     * bottom edge, kept on screen. A changed label clears the screen and repaints everything;
     * otherwise only PipeGame.paintMenu updates. On the offer screens (46 and 49) background and
     * menu layer are skipped and only the scroller is drawn.
     */
    private static void drawMainMenu(final Graphics graphics) {
        if (GameMain.menuRedraw == 1 || GameMain.fullRedraw || GameMain.softKeyLabel == null) {
            if (GameMain.layoutDirty == 1) {
                GameMain.layoutDirty = 0;
                if (GameMain.menuBackground != null) {
                    GameMain.menuX = (GameMain.canvasWidth - GameMain.menuBackground.getWidth()) / 2 + 0;
                    GameMain.menuY = (GameMain.canvasHeight - GameMain.menuBackground.getHeight()) / 2;
                }
            }
            refreshMenuText();
            GameMain.fullRedraw = true;
            GameMain.menuRedraw = 0;
            // menuTextY = 0 means not yet placed; once set it is kept for later visits.
            if (GameMain.menuTextY == 0) {
                if (GameMain.menuBackground != null) {
                    GameMain.menuTextY = (GameMain.canvasHeight - GameMain.menuBackground.getHeight()) / 2 + GameMain.menuBackground.getHeight() + 0 - Draw.currentFont(graphics).getHeight();
                }
                else {
                    GameMain.menuTextY = GameMain.canvasHeight + 0 - Draw.currentFont(graphics).getHeight();
                }
                if (GameMain.menuTextY + Draw.currentFont(graphics).getHeight() > GameMain.canvasHeight) {
                    GameMain.menuTextY = GameMain.canvasHeight - Draw.currentFont(graphics).getHeight();
                }
            }
        }
        if (GameMain.textChanged == 1) {
            GameMain.textChanged = 0;
            GameMain.selTextX = (GameMain.canvasWidth - Draw.currentFont(graphics).stringWidth(GameMain.softKeyLabel)) / 2;
            GameMain.selTextY = GameMain.menuTextY;
            GameMain.arrowCount = GameMain.selTextX / GameMain.arrowWidth + 1;
            GameMain.selectedText = GameMain.softKeyLabel;
            Draw.setColor(graphics, 11048302);
            graphics.fillRect(0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
            if (GameMain.state != 46 && GameMain.state != 49 && GameMain.menuBackground != null) {
                Draw.drawImage(graphics, GameMain.menuBackground, GameMain.menuX, GameMain.menuY, 0);
            }
            if (GameMain.state != 46 && GameMain.state != 49) {
                PipeGame.paintMenu(graphics, true);
            }
        }
        else if (GameMain.state != 46 && GameMain.state != 49) {
            PipeGame.paintMenu(graphics, GameMain.fullRedraw);
        }
        graphics.setClip(0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
        GameMain.fullRedraw = false;
        if (GameMain.selTextY > GameMain.canvasHeight - Draw.currentFont(graphics).getHeight()) {
            GameMain.selTextY = GameMain.canvasHeight - Draw.currentFont(graphics).getHeight();
        }
        drawScroller(graphics, GameMain.palette, 16777215, true);
    }
    
    /**
     * On entry (layoutDirty) the board is filled with the help string and then a fixed text block
     * and laid out to the canvas. The text is repainted only when the scroll offset changes or a
     * full redraw is due, while the back label is drawn every frame.
     */
    private static void drawHelp(final Graphics graphics) {
        if (GameMain.layoutDirty == 1) {
            GameMain.lastScrollOffset = -1;
            GameMain.layoutDirty = 0;
            GameMain.boardView.clear();
            GameMain.boardView.setText(StringTable.get("h"));
            GameMain.boardView.setText("\n\nAbout\n\n%bAmuns Revenge%b\n\n(C)2017 Northwind Studio  \n\n Developed and Published by Northwind Studio. All rights reserved. \nSupport\nwww.northwind.example\ninfo@northwind.example\n\nV.1.8.3\n\n");
            Draw.layoutBoard(GameMain.boardView, GameMain.canvasWidth, GameMain.canvasHeight);
        }
        if (GameMain.fullRedraw || GameMain.lastScrollOffset != GameMain.boardView.scrollOffset) {
            GameMain.lastScrollOffset = GameMain.boardView.scrollOffset;
            GameMain.fullRedraw = false;
            Draw.setColor(graphics, 11048302);
            graphics.fillRect(0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
            Draw.setColor(graphics, 16777215);
            GameMain.boardView.paint(graphics, true, true);
        }
        drawSoftKeys(graphics);
    }
    
    /**
     * Position of c in the name alphabet, or 0 when it is absent, so cycling from a character the
     * alphabet lacks starts from the first letter.
     */
    private static int indexOfChar(final char c) {
        for (int i = 0; i < GameMain.alphabet.length(); ++i) {
            if (GameMain.alphabet.charAt(i) == c) {
                return i;
            }
        }
        return 0;
    }
    
    /**
     * Fills the screen and centres fallbackImage on it when one was loaded; the name and score
     * screens draw their backdrop through this.
     */
    private static void drawBackground(final Graphics graphics) {
        Draw.setColor(graphics, 8650752);
        graphics.fillRect(0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
        if (GameMain.fallbackImage != null) {
            Draw.drawImage(graphics, GameMain.fallbackImage, (GameMain.canvasWidth - GameMain.fallbackImage.getWidth()) / 2 + 0, (GameMain.canvasHeight - GameMain.fallbackImage.getHeight()) / 2, 0);
        }
    }
    
    /**
     * Edits a six-letter name. The first frame after entry (alphabet is null) builds the layout:
     * it copies playerName into the slots, pads them with the alphabet's first letter and measures
     * the widest letter. Saving takes two frames: the frame after nameConfirm shows a message, and
     * the next stores the name in the config and the records, then opens the score table with the
     * new row highlighted. Other frames redraw only the strip around the letters unless fullRedraw
     * is set.
     */
    private void drawNameEntry(final Graphics graphics) {
        Draw.setFont(graphics, GameMain.textFont);
        if (GameMain.alphabet == null) {
            GameMain.alphabet = StringTable.get("sch");
            GameMain.nameTitle = StringTable.get("sti");
            GameMain.scoreLine = new StringBuffer().append(StringTable.get("sgr")).append(" ").append(GameMain.records.rankOf(GameMain.selectedRecord)).toString();
            int i;
            for (i = 0; i < GameMain.nameChars.length && i < GameMain.playerName.length(); ++i) {
                GameMain.nameChars[i] = GameMain.playerName.charAt(i);
            }
            while (i < GameMain.nameChars.length) {
                GameMain.nameChars[i] = GameMain.alphabet.charAt(0);
                ++i;
            }
            GameMain.alphaIndex = indexOfChar(GameMain.nameChars[GameMain.nameCursor]);
            GameMain.letterWidth = 0;
            for (int j = 0; j < GameMain.alphabet.length(); ++j) {
                final int charWidth;
                if ((charWidth = Draw.charWidth(GameMain.textFont, GameMain.alphabet.charAt(j))) > GameMain.letterWidth) {
                    GameMain.letterWidth = charWidth;
                }
            }
            if ((GameMain.letterWidth & 0x1) != 0x0) {
                ++GameMain.letterWidth;
            }
            GameMain.fontHeight = GameMain.textFont.getHeight();
            GameMain.cursorWidth = GameMain.letterWidth;
            GameMain.cursorWidth &= ~1;
            // The gap is (canvas - 8 letter widths) / 5, capped at one letter width; the two extra
            // widths leave a letter's margin at each side. For a 240 px canvas and 14 px letters:
            // (240 - 84 - 28) / 5 = 25, capped to 14, so nameStartX = (240 - 84 - 70) / 2 = 43.
            GameMain.letterGap = GameMain.canvasWidth - GameMain.letterWidth * GameMain.nameChars.length - 2 * GameMain.letterWidth;
            if (GameMain.letterGap > 0) {
                GameMain.letterGap /= GameMain.nameChars.length - 1;
                if (GameMain.letterGap > GameMain.letterWidth) {
                    GameMain.letterGap = GameMain.letterWidth;
                }
            }
            else {
                GameMain.letterGap = 0;
            }
            Draw.setFont(graphics, GameMain.menuFont);
            GameMain.nameStartX = (GameMain.canvasWidth - GameMain.letterWidth * GameMain.nameChars.length - GameMain.letterGap * (GameMain.nameChars.length - 1)) / 2;
            GameMain.nameTitleX = (GameMain.canvasWidth - GameMain.menuFont.stringWidth(GameMain.nameTitle)) / 2;
            GameMain.scoreLineX = (GameMain.canvasWidth - GameMain.menuFont.stringWidth(GameMain.scoreLine)) / 2;
            Draw.setFont(graphics, GameMain.textFont);
            // Letters sit two-thirds of the way down; the title is centred in the space above them
            // and the rank line sits halfway between title and letters.
            GameMain.nameY = GameMain.canvasHeight * 2 / 3;
            GameMain.nameTitleY = (GameMain.nameY - 2 * GameMain.fontHeight) / 2;
            GameMain.scoreLineY = (GameMain.nameY - GameMain.nameTitleY - GameMain.fontHeight) / 2 + GameMain.nameTitleY;
        }
        // The message frame is drawn and flushed by paint before the save work runs on the next
        // frame.
        if (GameMain.nameConfirm == 1) {
            GameMain.nameConfirm = 0;
            GameMain.nameSaveReady = 1;
            Draw.setColor(graphics, 8650752);
            graphics.fillRect(0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
            String item;
            if ((item = StringTable.getItem(GameMain.selectedIndex)) == null) {
                item = "...";
            }
            Draw.setFont(graphics, GameMain.smallFont);
            Draw.setColor(graphics, 16777215);
            Draw.drawText(graphics, item, 0, 0, 131);
        }
        else {
            if (GameMain.nameSaveReady == 1) {
                GameMain.nameSaveReady = 0;
                // Ranks count from 1 while score rows count from 0, so the highlighted row is rank
                // - 1.
                GameMain.highlightRow = GameMain.records.rankOf(GameMain.selectedRecord) - 1;
                GameMain.playerName = new String(GameMain.nameChars);
                saveConfig();
                GameMain.records.setName(GameMain.playerName.trim(), GameMain.selectedRecord);
                GameMain.records.save();
                this.setState(9);
                return;
            }
            if (GameMain.fullRedraw) {
                GameMain.fullRedraw = false;
                graphics.setClip(0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
            }
            else {
                // Clips to the letters plus one letter width at each side and three text lines of
                // height, which covers both chevrons.
                graphics.setClip(GameMain.nameStartX - GameMain.letterWidth, GameMain.nameY - GameMain.fontHeight, GameMain.letterWidth * (GameMain.nameChars.length + 2) + (GameMain.nameChars.length - 1) * GameMain.letterGap, 3 * GameMain.textFont.getHeight());
            }
            Draw.setColor(graphics, 8650752);
            graphics.fillRect(0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
            Draw.setColor(graphics, 16777215);
            for (int k = 0; k < GameMain.nameChars.length; ++k) {
                final int offset = 1 + (GameMain.letterWidth - Draw.charWidth(GameMain.textFont, GameMain.nameChars[k])) / 2;
                Draw.setColor(graphics, 16777215);
                Draw.drawChar(graphics, GameMain.nameChars[k], GameMain.nameStartX + k * GameMain.letterWidth + k * GameMain.letterGap + offset, GameMain.nameY, 128);
            }
            if (++GameMain.paletteIndex >= GameMain.palette.length) {
                GameMain.paletteIndex = 0;
            }
            Draw.setFont(graphics, GameMain.menuFont);
            Draw.setColor(graphics, 16777215);
            Draw.drawText(graphics, GameMain.nameTitle, GameMain.nameTitleX, GameMain.nameTitleY, 128);
            Draw.drawText(graphics, GameMain.scoreLine, GameMain.scoreLineX, GameMain.scoreLineY, 128);
            Draw.setFont(graphics, GameMain.textFont);
            Draw.setColor(graphics, GameMain.palette[GameMain.paletteIndex]);
            // cursorPhase bounces the chevrons: it climbs to cursorWidth/4 + 2 and drops back to
            // 2, so a 14 px cursor runs through 2, 3, 4, 5 and repeats.
            if (GameMain.cursorPhase++ >= GameMain.cursorWidth / 4 + 2) {
                GameMain.cursorPhase = 2;
            }
            final int cursorOffset = 1 + (GameMain.letterWidth - Draw.charWidth(GameMain.textFont, GameMain.nameChars[GameMain.nameCursor])) / 2;
            final int cursorX = GameMain.nameStartX + GameMain.nameCursor * GameMain.letterWidth + GameMain.nameCursor * GameMain.letterGap;
            // bouncing chevrons above and below the edited letter
            for (int l = -1; l < 2; ++l) {
                graphics.drawLine(0 + cursorX + l, 0 + GameMain.nameY - GameMain.cursorPhase, 0 + cursorX + GameMain.cursorWidth / 2 + l, 0 + GameMain.nameY - GameMain.cursorPhase - GameMain.cursorWidth / 2);
                graphics.drawLine(0 + cursorX + GameMain.cursorWidth / 2 + l, 0 + GameMain.nameY - GameMain.cursorPhase - GameMain.cursorWidth / 2, 0 + cursorX + GameMain.cursorWidth + l, 0 + GameMain.nameY - GameMain.cursorPhase);
                graphics.drawLine(0 + cursorX + l, 0 + GameMain.nameY + GameMain.cursorPhase + GameMain.fontHeight, 0 + cursorX + GameMain.cursorWidth / 2 + l, 0 + GameMain.nameY + GameMain.cursorPhase + GameMain.fontHeight + GameMain.cursorWidth / 2);
                graphics.drawLine(0 + cursorX + GameMain.cursorWidth / 2 + l, 0 + GameMain.nameY + GameMain.cursorPhase + GameMain.fontHeight + GameMain.cursorWidth / 2, 0 + cursorX + GameMain.cursorWidth + l, 0 + GameMain.nameY + GameMain.cursorPhase + GameMain.fontHeight);
            }
            Draw.setColor(graphics, GameMain.palette[GameMain.paletteIndex]);
            Draw.drawChar(graphics, GameMain.nameChars[GameMain.nameCursor], cursorX + cursorOffset, GameMain.nameY, 128);
        }
    }
    
    /**
     * Builds the text rows once per visit (scoreRows is null after setState(9)), then on every
     * frame scrolls them inside the band below the title and recolours each character from the
     * palette. Each row holds a six-character name padded with dots, a dot filler sized to the
     * screen, and the score left-padded with dots to the first row's digit count, so the columns
     * line up in the grid font.
     */
    private static void drawScores(final Graphics graphics) {
        Draw.setFont(graphics, GameMain.gridFont);
        if (GameMain.scoreRows == null) {
            int pad = 0;
            // glyphPad 0 means 'W' and '.' are equally wide, as in a monospace font; whole rows
            // then get a shadow line. Otherwise each character is centred in a column one pixel
            // narrower than 'W'.
            GameMain.glyphPad = Draw.charWidth(GameMain.gridFont, 'W') - Draw.charWidth(GameMain.gridFont, '.');
            GameMain.scrollDir = 0;
            final StringBuffer sb = new StringBuffer(16);
            final StringBuffer sb2 = new StringBuffer(16);
            GameMain.scoreRows = new StringBuffer[GameMain.records.count()];
            for (int i = 0; i < GameMain.scoreRows.length; ++i) {
                GameMain.scoreRows[i] = new StringBuffer(20);
            }
            for (int j = 1; j <= GameMain.records.count(); ++j) {
                sb.setLength(0);
                sb.append(GameMain.records.nameAt(j));
                for (int k = sb.length(); k < 6; ++k) {
                    sb.append('.');
                }
                sb.setLength(6);
                sb2.setLength(0);
                sb2.append(GameMain.records.scoreAt(j));
                if (j == 1) {
                    GameMain.scoreDigits = sb2.length();
                    if (GameMain.glyphPad == 0) {
                        // The filler makes a row span the screen in columns, less one: a 240 px
                        // screen with 12 px columns and a 5-digit top score gives 20 - 5 - 6 = 9,
                        // then 8 dots, for 19 columns.
                        pad = GameMain.canvasWidth / Draw.charWidth(GameMain.gridFont, 'W') - GameMain.scoreDigits - 6;
                    }
                    else {
                        pad = GameMain.canvasWidth / (Draw.charWidth(GameMain.gridFont, 'W') - 1) - GameMain.scoreDigits - 6;
                    }
                    if (--pad < 0) {
                        pad = 0;
                    }
                }
                else {
                    // Lower scores are padded with leading dots to the first row's digit count so
                    // their last digits share a column.
                    for (int length = sb2.length(); length < GameMain.scoreDigits; ++length) {
                        sb2.insert(0, '.');
                    }
                }
                GameMain.scoreRows[j - 1].append((Object)sb);
                for (int l = 0; l < pad; ++l) {
                    GameMain.scoreRows[j - 1].append('.');
                }
                GameMain.scoreRows[j - 1].append((Object)sb2);
            }
            GameMain.scoreTitle = StringTable.get("msc");
            GameMain.scoreTitleX = (GameMain.canvasWidth - GameMain.gridFont.stringWidth(GameMain.scoreTitle)) / 2;
            GameMain.rowHeight = GameMain.gridFont.getHeight();
            if (GameMain.glyphPad == 0) {
                GameMain.columnWidth = Draw.charWidth(GameMain.gridFont, 'W');
            }
            else {
                GameMain.columnWidth = Draw.charWidth(GameMain.gridFont, 'W') - 1;
            }
            GameMain.scoreHeight = GameMain.scoreRows.length * GameMain.rowHeight;
            GameMain.scoreWidth = GameMain.columnWidth * GameMain.scoreRows[0].length();
            GameMain.scoreX = (GameMain.canvasWidth - GameMain.scoreWidth) / 2;
            GameMain.columnCount = GameMain.scoreRows[0].length();
            // Three rows at the top hold the title; boardBottom is the height of the scrolling
            // band, leaving one row below it for the back label. Rows are then spaced 1.5 times
            // the font height, and stretched further when the list would not fill the band.
            GameMain.boardTop = 3 * GameMain.rowHeight;
            GameMain.boardBottom = GameMain.canvasHeight - GameMain.boardTop - GameMain.rowHeight;
            GameMain.rowHeight += GameMain.rowHeight / 2;
            GameMain.scoreHeight = GameMain.scoreRows.length * GameMain.rowHeight;
            if (GameMain.scoreHeight < GameMain.boardBottom) {
                GameMain.rowHeight += (GameMain.boardBottom - GameMain.scoreHeight - 1) / GameMain.scoreRows.length;
                GameMain.scoreHeight = GameMain.scoreRows.length * GameMain.rowHeight;
            }
            // The list starts just below the band and scrolls up into view.
            GameMain.scrollPos = GameMain.boardBottom;
            GameMain.scoreTitleY = (GameMain.boardTop - GameMain.rowHeight) / 2;
            if (GameMain.scoreTitleY <= 0) {
                GameMain.scoreTitleY = 1;
            }
        }
        if (GameMain.fullRedraw) {
            GameMain.fullRedraw = false;
            graphics.setClip(0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
            drawBackground(graphics);
            graphics.setClip(0, GameMain.boardTop, GameMain.canvasWidth, GameMain.boardBottom + 1);
        }
        else {
            graphics.setClip(0, GameMain.boardTop, GameMain.canvasWidth, GameMain.boardBottom + 1);
            drawBackground(graphics);
        }
        if (++GameMain.paletteIndex >= GameMain.palette.length) {
            GameMain.paletteIndex = 0;
        }
        // scrollDir 0 moves up one pixel per frame, 1 moves down. A list shorter than the band
        // rises until its first row reaches boardTop and then stays. A taller list rises until its
        // end is in view and then sinks back to its start, repeating: a 300 px list in a 200 px
        // band turns at -101 and at 0.
        if (GameMain.scrollDir == 0) {
            if (GameMain.boardBottom - GameMain.scoreHeight > 0) {
                if (--GameMain.scrollPos <= 0) {
                    GameMain.scrollDir ^= 1;
                }
            }
            else if (--GameMain.scrollPos < GameMain.boardBottom - GameMain.scoreHeight) {
                GameMain.scrollDir ^= 1;
            }
        }
        else if (GameMain.boardBottom - GameMain.scoreHeight < 0 && ++GameMain.scrollPos >= 0) {
            GameMain.scrollDir ^= 1;
        }
        int charOffset = 0;
        for (int row = 0; row < GameMain.scoreRows.length; ++row) {
            final int rowY = GameMain.scrollPos + GameMain.boardTop + row * GameMain.rowHeight;
            // Rows wholly outside the band are skipped; the clip trims the ones at its edges.
            if (GameMain.boardTop <= rowY + GameMain.rowHeight && GameMain.boardTop + GameMain.boardBottom >= rowY) {
                if (GameMain.glyphPad == 0) {
                    Draw.setColor(graphics, 6316128);
                    Draw.drawText(graphics, GameMain.scoreRows[row].toString(), GameMain.scoreX - 1, rowY - 1, 0);
                }
                // Even rows take colours forward from paletteIndex, odd rows start half the
                // palette away and step backwards, so neighbouring rows ripple in opposite
                // directions; the new record's row also gets extra bits ORed into each colour.
                if ((row & 0x1) == 0x0) {
                    int colorIndex = GameMain.paletteIndex;
                    for (int col = 0; col < GameMain.columnCount; ++col) {
                        final char ch = GameMain.scoreRows[row].charAt(col);
                        if (GameMain.glyphPad != 0) {
                            charOffset = (GameMain.columnWidth - Draw.charWidth(GameMain.gridFont, ch)) / 2;
                        }
                        if (row == GameMain.highlightRow) {
                            Draw.setColor(graphics, GameMain.palette[colorIndex] | 0xF00000);
                        }
                        else {
                            Draw.setColor(graphics, GameMain.palette[colorIndex]);
                        }
                        Draw.drawChar(graphics, ch, GameMain.scoreX + col * GameMain.columnWidth + charOffset, rowY, 0);
                        if (++colorIndex >= GameMain.palette.length) {
                            colorIndex = 0;
                        }
                    }
                }
                else {
                    int colorIndex = (GameMain.paletteIndex + GameMain.palette.length / 2) % GameMain.palette.length;
                    for (int col = 0; col < GameMain.columnCount; ++col) {
                        final char ch = GameMain.scoreRows[row].charAt(col);
                        if (GameMain.glyphPad != 0) {
                            charOffset = (GameMain.columnWidth - Draw.charWidth(GameMain.gridFont, ch)) / 2;
                        }
                        if (row == GameMain.highlightRow) {
                            Draw.setColor(graphics, GameMain.palette[colorIndex] | 0xF00000);
                        }
                        else {
                            Draw.setColor(graphics, GameMain.palette[colorIndex]);
                        }
                        Draw.drawChar(graphics, ch, GameMain.scoreX + col * GameMain.columnWidth + charOffset, GameMain.scrollPos + GameMain.boardTop + row * GameMain.rowHeight, 0);
                        if (--colorIndex < 0) {
                            colorIndex = GameMain.palette.length - 1;
                        }
                    }
                }
            }
        }
        graphics.setClip(0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
        graphics.setClip(0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
        Draw.setColor(graphics, GameMain.palette[GameMain.paletteIndex]);
        Draw.drawText(graphics, GameMain.scoreTitle, GameMain.scoreTitleX, GameMain.scoreTitleY, 128);
        drawSoftKeys(graphics);
    }
    
    /**
     * Runs on the platform's event thread: the key goes to InputUtil and, when nonzero, into
     * lastKey for the loop to handle on its next frame.
     */
    public final void keyPressed(final int key) {
        InputUtil.pressKey(key);
        if (key != 0) {
            GameMain.lastKey = key;
        }
    }
    
    public final void keyReleased(final int key) {
        InputUtil.releaseKey(key);
    }
    
    /**
     * Handles at most one key per call, and only when no paint is running and no other handler is
     * active. redrawPending stays true while the handler runs, so a paint requested from inside it
     * draws nothing until the state has settled. The sound prompt takes select or OK to unmute and
     * back to mute; any other key leaves it showing.
     */
    private void processKeys() {
        if (GameMain.lastKey == 0 || GameMain.paintBusy == 1 || GameMain.redrawPending) {
            return;
        }
        final int lastKey = GameMain.lastKey;
        GameMain.lastKey = 0;
        GameMain.redrawPending = true;
        switch (GameMain.state) {
            case 0: {
                this.splashKey(lastKey);
                break;
            }
            case 1: {
                this.skipIntro();
                break;
            }
            case 2: {
                this.languageKey(lastKey);
                break;
            }
            case 3: {
                if (InputUtil.isSelect(lastKey) || InputUtil.isOk(lastKey)) {
                    GameMain.soundOff = 0;
                    GameMain.soundManager.setMuted(false);
                }
                else if (InputUtil.isBack(lastKey)) {
                    GameMain.soundManager.setMuted(true);
                    GameMain.soundOff = 1;
                }
                else {
                    break;
                }
                GameMain.boardView.clear();
                GameMain.showSoundPrompt = false;
                this.setState(4);
                break;
            }
            case 4: {
                this.menuKey(lastKey);
                break;
            }
            case 5: {
                this.helpKey(lastKey);
                break;
            }
            case 6: {
                this.galleryKey(lastKey);
                break;
            }
            case 7: {
                this.gameKey(lastKey);
                break;
            }
            case 8: {
                this.nameKey(lastKey);
                break;
            }
            case 9: {
                this.scoresKey(lastKey);
                break;
            }
            case 10: {
                GameMain.exitRequested = 1;
                break;
            }
            case 46:
            case 49: {
                this.gmgKey(lastKey);
                break;
            }
        }
        GameMain.redrawPending = false;
    }
    
    /**
     * Leaves the splash: to the intro when an intro image exists, to the language list when there
     * is more than one language and no valid saved choice, otherwise to the sound prompt. The
     * splash images are released afterwards, and a track starts if musicOnExit holds a
     * non-negative number.
     */
    private void onSplashDone() {
        if (GameMain.introImage != null) {
            GameMain.introStart = 0L;
            this.setState(1);
        }
        else if (StringTable.count() > 1 && (GameMain.hasSave != 1 || GameMain.selectedIndex >= StringTable.count())) {
            GameMain.selectedIndex = StringTable.startIndex;
            GameMain.showSoundPrompt = true;
            this.setState(2);
        }
        else {
            this.setState(3);
        }
        GameMain.splashImage1 = (GameMain.splashImage2 = null);
        if (GameMain.musicOnExit >= 0) {
            GameMain.soundManager.playTrack(GameMain.musicOnExit);
        }
        System.gc();
    }
    
    /**
     * Back quits even during loading; any other key ends the splash early, but only once initGame
     * has finished.
     */
    private void splashKey(final int key) {
        if (InputUtil.isBack(key)) {
            if (GameMain.soundManager != null) {
                GameMain.soundManager.stop();
            }
            GameMain.exitRequested = 1;
            GameMain.midlet.destroyApp(false);
            return;
        }
        if (GameMain.initDone == 1) {
            this.onSplashDone();
        }
    }
    
    /**
     * Same route choice as onSplashDone, minus the intro step, then drops the intro image.
     */
    private void goNext() {
        if (StringTable.count() > 1 && (GameMain.hasSave != 1 || GameMain.selectedIndex >= StringTable.count())) {
            GameMain.selectedIndex = StringTable.startIndex;
            this.setState(2);
        }
        else {
            this.setState(3);
        }
        GameMain.introImage = null;
        System.gc();
    }
    
    private void skipIntro() {
        this.goNext();
    }
    
    /**
     * Up and down move the selection, clamped to the list. Select, OK or back confirm: when no
     * config was saved, no table is loaded yet, or the chosen entry differs from the loaded one, a
     * load is requested and the loading frame is drawn and flushed at once, outside the loop's
     * paint, so it shows before the load runs on the next frame. Choosing the language already
     * loaded simply moves on.
     */
    private void languageKey(final int key) {
        if (InputUtil.isUp(key)) {
            if (GameMain.selectedIndex > 0) {
                --GameMain.selectedIndex;
            }
            return;
        }
        if (InputUtil.isDown(key)) {
            if (++GameMain.selectedIndex >= StringTable.count()) {
                GameMain.selectedIndex = StringTable.count() - 1;
            }
            return;
        }
        if (InputUtil.isSelect(key) || InputUtil.isOk(key) || InputUtil.isBack(key)) {
            if ((GameMain.hasSave == 0 || StringTable.lastLoaded() == null || StringTable.lastLoaded().compareTo((String)StringTable.getList().elementAt(GameMain.selectedIndex)) != 0)) {
                GameMain.loadRequested = 1;
                GameMain.showLoading = 1;
                this.drawLanguageMenu(this.getGraphics());
                this.flushGraphics();
            }
            else if (GameMain.showSoundPrompt) {
                this.setState(3);
            }
            else {
                this.setState(4);
            }
        }
    }
    
    /**
     * Down/right and up/left step menuCursor through 0..8 with wraparound, skipping entry 0
     * without a resumable game, entry 6 with a single language and entry 7 when the offer is
     * disabled; entries 1 to 5 and 8 are never skipped, so the skip loops always end. In the level
     * sub-list subCursor wraps over 0..3. Select or OK acts on the current entry.
     */
    private void menuKey(final int key) {
        if (InputUtil.isDown(key) || InputUtil.isRight(key)) {
            if (GameMain.menuMode == 0) {
                if (++GameMain.menuCursor >= 9) {
                    GameMain.menuCursor = 0;
                }
                while ((GameMain.menuCursor == 0 && GameMain.canResume == 0) || (GameMain.menuCursor == 6 && StringTable.count() <= 1) || (GameMain.menuCursor == 7 && GameMain.gmgDisabled)) {
                    if (++GameMain.menuCursor >= 9) {
                        GameMain.menuCursor = 0;
                    }
                }
            }
            else if (GameMain.menuMode == 1) {
                if (++GameMain.subCursor > 3) {
                    GameMain.subCursor = 0;
                }
            }
            else if (GameMain.menuMode == 2 && GameMain.gmgActions[++GameMain.menuCursor] < 0) {
                GameMain.menuCursor = 1;
            }
            refreshMenuText();
        }
        else if (InputUtil.isUp(key) || InputUtil.isLeft(key)) {
            if (GameMain.menuMode == 0) {
                if (--GameMain.menuCursor < 0) {
                    GameMain.menuCursor = 8;
                }
                while ((GameMain.menuCursor == 0 && GameMain.canResume == 0) || (GameMain.menuCursor == 6 && StringTable.count() <= 1) || (GameMain.menuCursor == 7 && GameMain.gmgDisabled)) {
                    if (--GameMain.menuCursor < 0) {
                        GameMain.menuCursor = 8;
                    }
                }
            }
            else if (GameMain.menuMode == 1) {
                if (--GameMain.subCursor < 0) {
                    GameMain.subCursor = 3;
                }
            }
            else if (GameMain.menuMode == 2 && GameMain.gmgActions[++GameMain.menuCursor] < 0) {
                GameMain.menuCursor = 1;
            }
            refreshMenuText();
        }
        else if (InputUtil.isSelect(key) || InputUtil.isOk(key)) {
            if (GameMain.menuMode == 0) {
                switch (GameMain.menuCursor) {
                    case 0: {
                        PipeGame.loadLevelAssets();
                        GameMain.sceneSuspended = 0;
                        this.setState(7);
                        break;
                    }
                    case 1: {
                        GameMain.menuMode = 1;
                        GameMain.subCursor = 0;
                        refreshMenuText();
                        break;
                    }
                    case 2: {
                        this.setState(5);
                        GameMain.menuTimer = System.currentTimeMillis();
                        break;
                    }
                    case 3: {
                        this.setState(6);
                        GameMain.menuTimer = System.currentTimeMillis();
                        break;
                    }
                    // Toggling sound also sets the volume (80 on, 0 off) and saves the setting at
                    // once.
                    case 4: {
                        if (GameMain.soundOff == 1) {
                            GameMain.soundOff = 0;
                            GameMain.soundManager.setMuted(false);
                            GameMain.soundManager.setVolume(80);
                        }
                        else {
                            GameMain.soundManager.setVolume(0);
                            GameMain.soundOff = 1;
                            GameMain.soundManager.setMuted(true);
                        }
                        saveConfig();
                        refreshMenuText();
                        break;
                    }
                    case 5: {
                        this.setState(9);
                        GameMain.menuTimer = System.currentTimeMillis();
                        break;
                    }
                    case 6: {
                        this.setState(2);
                        break;
                    }
                    case 7: {
                        this.setState(46);
                        break;
                    }
                    // Quitting normally runs the closing transition, which draws into the
                    // offscreen image; before paint has created that image the loop is stopped
                    // directly.
                    case 8: {
                        GameMain.soundManager.stop();
                        if (GameMain.offscreenImage == null) {
                            GameMain.exitRequested = 1;
                            break;
                        }
                        this.setState(10);
                        break;
                    }
                }
            }
            else if (GameMain.menuMode == 1) {
                // A level pick or back returns to the main list with the cursor on entry 0; after
                // back, refreshMenuText moves it to entry 1 when no game can be resumed.
                GameMain.menuCursor = 0;
                GameMain.menuMode = 0;
                if (GameMain.subCursor < 3) {
                    this.startSelected();
                }
                else {
                    refreshMenuText();
                }
            }
        }
    }
    
    /**
     * Up, down, left and right move the help text; any other key clears the board and returns to
     * the menu.
     */
    private void helpKey(final int key) {
        if (InputUtil.isUp(key)) {
            GameMain.boardView.scroll(-1);
        }
        else if (InputUtil.isDown(key)) {
            GameMain.boardView.scroll(1);
        }
        else if (InputUtil.isLeft(key)) {
            GameMain.boardView.scrollUp();
        }
        else if (InputUtil.isRight(key)) {
            GameMain.boardView.scrollDown();
        }
        else {
            GameMain.boardView.clear();
            this.setState(4);
        }
    }
    
    /**
     * Back abandons the level and returns to the menu. On devices with soft keys a select press is
     * replaced by whatever InputUtil.takeKey() returns before PipeGame sees it.
     */
    private void gameKey(int key) {
        if (InputUtil.isBack(key)) {
            PipeGame.unloadLevel();
            this.setState(4);
            return;
        }
        if (InputUtil.isSelect(key) && InputUtil.hasSoftKeys()) {
            key = InputUtil.takeKey();
        }
        PipeGame.handleKey(key);
    }
    
    /**
     * Left and right move between the six slots, stopping at the ends; up and down cycle the
     * current slot through the alphabet with wraparound. Back leaves without saving; select or OK
     * sets nameConfirm for drawNameEntry.
     */
    private void nameKey(final int key) {
        if (InputUtil.isBack(key)) {
            this.setState(4);
        }
        else if (InputUtil.isLeft(key)) {
            if (GameMain.nameCursor > 0) {
                --GameMain.nameCursor;
            }
            GameMain.alphaIndex = indexOfChar(GameMain.nameChars[GameMain.nameCursor]);
        }
        else if (InputUtil.isRight(key)) {
            ++GameMain.nameCursor;
            if (GameMain.nameCursor >= 6) {
                GameMain.nameCursor = 5;
            }
            GameMain.alphaIndex = indexOfChar(GameMain.nameChars[GameMain.nameCursor]);
        }
        else if (InputUtil.isDown(key)) {
            if (GameMain.alphaIndex > 0) {
                --GameMain.alphaIndex;
            }
            else {
                GameMain.alphaIndex = GameMain.alphabet.length() - 1;
            }
            GameMain.nameChars[GameMain.nameCursor] = GameMain.alphabet.charAt(GameMain.alphaIndex);
        }
        else if (InputUtil.isUp(key)) {
            ++GameMain.alphaIndex;
            if (GameMain.alphaIndex >= GameMain.alphabet.length()) {
                GameMain.alphaIndex = 0;
            }
            GameMain.nameChars[GameMain.nameCursor] = GameMain.alphabet.charAt(GameMain.alphaIndex);
        }
        else if (InputUtil.isSelect(key) || InputUtil.isOk(key)) {
            GameMain.nameConfirm = 1;
        }
    }
    
    /**
     * Any confirming or back key returns to the menu and drops the built rows, so the next visit
     * rebuilds them from current records.
     */
    private void scoresKey(final int key) {
        if (InputUtil.isSelect(key) || InputUtil.isBack(key) || InputUtil.isOk(key)) {
            this.setState(4);
            GameMain.scoreRows = null;
            System.gc();
        }
    }
    
    /**
     * Shows one unlocked picture centred, framed by ringCount palette-coloured rectangles and
     * flanked by arrows when there is room, or the "nop" string when nothing is unlocked. The
     * picture is drawn only while picDrawn is 1, which a full redraw or a change of picture sets,
     * so idle frames only redraw the back label.
     */
    private static final void drawGallery(final Graphics graphics) {
        if (GameMain.unlockMask != 0 && (GameMain.pictureImage == null || GameMain.pictureIndex < 0 || GameMain.pictureIndex > GameMain.pictureCount)) {
            selectPicture((byte)0);
        }
        graphics.setClip(0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
        if (GameMain.fullRedraw) {
            GameMain.picDrawn = 1;
            Draw.setColor(graphics, 0);
            graphics.fillRect(0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
            if (GameMain.unlockMask == 0) {
                drawCentered(graphics, StringTable.get("nop"), 0, (byte)0);
            }
        }
        if (GameMain.unlockMask == 0) {
            graphics.setClip(0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
            drawCentered(graphics, StringTable.get("nop"), 0, (byte)1);
        }
        else {
            if (GameMain.pictureImage == null) {
                GameMain.picDrawn = 0;
            }
            if (GameMain.picDrawn == 1) {
                Draw.drawImage(graphics, GameMain.pictureImage, (GameMain.canvasWidth - GameMain.pictureWidth) / 2, (GameMain.canvasHeight - GameMain.pictureHeight) / 2, 0);
                final byte ringMax = (byte)GameMain.palette.length;
                for (int i = 0; i < GameMain.ringCount; ++i) {
                    final int ringWidth = GameMain.pictureWidth + 2 * i + 1;
                    final int ringHeight = GameMain.pictureHeight + 2 * i + 1;
                    Draw.setColor(graphics, GameMain.palette[i]);
                    graphics.drawRect((GameMain.canvasWidth - ringWidth) / 2, (GameMain.canvasHeight - ringHeight) / 2, ringWidth, ringHeight);
                }
                // The arrow size is 14, or the palette length if that is under 7, made even, and
                // used only when smaller than the margin beside the frame; the arrows then sit
                // halfway into that margin. For a 240 px canvas, 160 px picture and 7 rings: frame
                // 174, margin 33, 14 < 33, midX = 16, drawn as 7 widening strokes on each side.
                byte arrowSize = 14;
                if (7 > ringMax) {
                    arrowSize = ringMax;
                }
                arrowSize = (byte)(arrowSize & 0xFE);
                final int midY = GameMain.canvasHeight / 2;
                final int frameWidth = GameMain.ringCount * 2 + GameMain.pictureWidth;
                int midX = (GameMain.canvasWidth - frameWidth) / 2;
                if (arrowSize < midX) {
                    midX /= 2;
                }
                else {
                    arrowSize = 0;
                }
                // arrows on both sides of the framed picture
                if (arrowSize > 0) {
                    final byte halfSize = (byte)(arrowSize / 2);
                    for (int j = 0; j < halfSize; ++j) {
                        Draw.setColor(graphics, GameMain.palette[j]);
                        graphics.drawLine(midX - 1 - j, midY, midX + j, midY - 1 - j * 2);
                        graphics.drawLine(midX - 1 - j, midY, midX + j, midY + 1 + j * 2);
                        graphics.drawLine(midX + j, midY - j * 2, midX + j, midY + j * 2);
                        graphics.drawLine(GameMain.canvasWidth - midX + j, midY, GameMain.canvasWidth - midX - 1 - j, midY - 1 - j * 2);
                        graphics.drawLine(GameMain.canvasWidth - midX + j, midY, GameMain.canvasWidth - midX - 1 - j, midY + 1 + j * 2);
                        graphics.drawLine(GameMain.canvasWidth - midX - 1 - j, midY - j * 2, GameMain.canvasWidth - midX - 1 - j, midY + j * 2);
                    }
                }
                graphics.setClip(0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
                GameMain.picDrawn = 0;
            }
        }
        if (GameMain.state == 6) {
            GameMain.fullRedraw = false;
        }
        drawSoftKeys(graphics);
        GameMain.frameDelay = PipeGame.frameDelayMs;
    }
    
    private void backToMenu() {
        this.setState(4);
    }
    
    private void galleryKey(final int key) {
        if (InputUtil.isOk(key) || InputUtil.isBack(key)) {
            GameMain.pictureImage = null;
            this.backToMenu();
        }
        else if (GameMain.unlockMask != 0) {
            if (InputUtil.isLeft(key) || Canvas.KEY_NUM4 == key || InputUtil.isUp(key)) {
                selectPicture((byte)1);
            }
            else if (InputUtil.isRight(key) || Canvas.KEY_NUM6 == key || InputUtil.isDown(key)) {
                selectPicture((byte)0);
            }
        }
    }
    
    /**
     * Steps pictureIndex forward (previous = 0) or backward (previous = 1) with wraparound over
     * pictureCount and stops at the first unlocked picture whose file "/picture" plus index + 1
     * loads, trying at most 32 steps. If pictureImage is still null afterwards, unlockMask is
     * cleared and the gallery shows its empty message. With only unlockPicture(3) applied (value
     * 16) and at least four pictures, the search lands on index 3 and loads "/picture4".
     */
    private static void selectPicture(final byte previous) {
        final int before = GameMain.pictureIndex;
        for (int i = 0; i < 32; ++i) {
            if (previous == 1) {
                if (--GameMain.pictureIndex < 0) {
                    GameMain.pictureIndex = GameMain.pictureCount - 1;
                }
            }
            else if (++GameMain.pictureIndex > GameMain.pictureCount - 1) {
                GameMain.pictureIndex = 0;
            }
            // Tests bit index + 1, matching the bit unlockPicture sets.
            if ((GameMain.unlockMask & 2 << GameMain.pictureIndex) != 0x0) {
                GameMain.pictureImage = Draw.loadImage(new StringBuffer().append("/picture").append(1 + GameMain.pictureIndex).append("").toString());
                if (GameMain.pictureImage != null) {
                    break;
                }
            }
        }
        if (GameMain.pictureIndex != before) {
            GameMain.picDrawn = 1;
        }
        if (GameMain.pictureImage == null) {
            GameMain.unlockMask = 0;
        }
        else {
            GameMain.pictureHeight = GameMain.pictureImage.getHeight();
            GameMain.pictureWidth = GameMain.pictureImage.getWidth();
        }
    }
    
    /**
     * Sets bit picture + 1, the bit selectPicture tests; picture 0 sets the value 2. The change
     * lasts across runs only once saveConfig is called.
     */
    public static void unlockPicture(final byte picture) {
        GameMain.unlockMask |= 2 << picture;
    }
    
    /**
     * Draws text centred on the screen, dy pixels below the middle, in the current palette colour;
     * animate 1 advances that colour first and draws with anchor style 1, animate 0 with style
     * 129.
     */
    private static void drawCentered(final Graphics graphics, final String text, final int dy, final byte animate) {
        graphics.setClip(0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
        if (animate == 1 && ++GameMain.textColorIndex >= GameMain.palette.length) {
            GameMain.textColorIndex = 0;
        }
        int style = 1;
        Draw.setFont(graphics, GameMain.menuFont);
        Draw.setColor(graphics, GameMain.palette[GameMain.textColorIndex]);
        if (animate == 0) {
            style = 129;
        }
        Draw.drawText(graphics, text, GameMain.canvasWidth / 2, GameMain.canvasHeight / 2 - GameMain.menuFont.getHeight() / 2 + dy, style);
    }
    
    /**
     * Advances the offer text by itself: once 2 s have passed since scrollStart it moves once per
     * second, turning a page when BoardView allows and restarting the 2 s pause, or else scrolling
     * one line. Before that, scrollTime is kept current, so the first move comes one second after
     * the pause ends.
     */
    private static void autoScroll() {
        if (System.currentTimeMillis() - GameMain.scrollStart > 2000L) {
            if (System.currentTimeMillis() - GameMain.scrollTime > 1000L) {
                if (GameMain.boardView.canPage()) {
                    GameMain.boardView.nextPage();
                    GameMain.scrollStart = System.currentTimeMillis();
                }
                else {
                    GameMain.boardView.scroll(1);
                }
                GameMain.scrollTime = System.currentTimeMillis();
            }
        }
        else {
            GameMain.scrollTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Clears the screen, lets drawMainMenu draw just the yes/no scroller (it skips its background
     * in state 46), then paints the offer text in the upper area reserved by setState.
     */
    private static void drawGmgOffer(final Graphics graphics) {
        autoScroll();
        Draw.setColor(graphics, 0);
        graphics.setClip(0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
        Draw.fillRect(graphics, 0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
        drawMainMenu(graphics);
        graphics.setClip(0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
        Draw.setColor(graphics, 16777215);
        if (GameMain.gmgText != null) {
            GameMain.boardView.paint(graphics, true, true);
        }
        ++GameMain.textColorIndex;
        GameMain.textColorIndex %= GameMain.palette.length;
    }
    
    /**
     * Text-only offer screen, used when no URL is set: the alternative text scrolls on a plain
     * background with no choices.
     */
    private static void drawGmgText(final Graphics graphics) {
        autoScroll();
        Draw.setColor(graphics, 11048302);
        graphics.setClip(0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
        Draw.fillRect(graphics, 0, 0, GameMain.canvasWidth, GameMain.canvasHeight);
        if (GameMain.gmgAlterText != null) {
            Draw.setColor(graphics, 16777215);
            GameMain.boardView.paint(graphics, true, true);
        }
    }
    
    /**
     * On the offer screen any direction key toggles menuCursor between 1 and 2. Select or OK with
     * a URL: the no entry returns to the menu with entry 7 selected; the yes entry saves the
     * config and asks the platform to open gmg-url, then starts the closing screen, or returns to
     * the menu if the request throws. Without a URL only OK returns to the menu. In state 49, OK
     * returns to the menu.
     */
    private void gmgKey(final int key) {
        if (GameMain.state == 46) {
            if (!InputUtil.isSelect(key) && !InputUtil.isOk(key)) {
                if (InputUtil.isLeft(key) || InputUtil.isRight(key) || InputUtil.isDown(key) || InputUtil.isUp(key)) {
                    if (GameMain.menuCursor == 1) {
                        ++GameMain.menuCursor;
                    }
                    else {
                        --GameMain.menuCursor;
                    }
                    refreshMenuText();
                }
                return;
            }
            if (!GameMain.gmgNoUrl) {
                if (GameMain.gmgActions[GameMain.menuCursor] == 48) {
                    GameMain.boardView.clear();
                    this.setState(4);
                    GameMain.menuMode = 0;
                    GameMain.menuCursor = 7;
                    refreshMenuText();
                    return;
                }
                if (GameMain.gmgActions[GameMain.menuCursor] == 47) {
                    try {
                        saveConfig();
                        // The config is saved first because a successful request is followed by
                        // the closing screen and exit.
                        GameMain.midlet.platformRequest(GameMain.gmgUrl.trim());
                    }
                    catch (final Exception ex) {
                        GameMain.menuCursor = 2;
                        GameMain.boardView.clear();
                        this.setState(4);
                        GameMain.menuMode = 0;
                        GameMain.menuCursor = 7;
                        refreshMenuText();
                        return;
                    }
                    this.setState(10);
                }
            }
            else if (InputUtil.isOk(key)) {
                GameMain.boardView.clear();
                this.setState(4);
                GameMain.menuMode = 0;
            }
        }
        else if (GameMain.state == 49 && InputUtil.isOk(key)) {
            GameMain.boardView.clear();
            refreshMenuText();
            this.setState(4);
        }
    }
}
