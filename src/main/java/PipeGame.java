/*
 * Runs a board-tracing arcade level. A 6×6 grid of 28-pixel cells, chosen per level by row
 * bitmasks, is turned into shared edge segments. The player's cursor runs along those edges,
 * marking 4 pixels per tick, and a cell shows its part of the level picture once all four of its
 * edges are fully marked. All state is static, so the class behaves as one game: startLevel or
 * setLevel builds the board, handleKey takes key presses, update advances one tick and paint draws
 * the result. Enemies walk the same edge graph, steer toward the cursor when they share its row or
 * column, and end the run on contact; a tick limit can end it instead. End states hand the score
 * back through game.onMenuChoice.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PipeGame {

    /**
     * Owner passed to the constructor; it receives load progress and, through onMenuChoice, the
     * final score when a level ends.
     */
    private static GameMain game;
    /**
     * These service references are copied from GameMain statics in loadGameAssets (records also in
     * addDefaultScores). setLevel uses boardView and the painting code uses gfx-era helpers, so
     * loadGameAssets has to run before a level starts.
     */
    private static MenuScreen records;
    private static StringTable strings;
    private static SoundManager soundPlayer;
    private static Draw gfx;
    private static BoardView boardView;
    /**
     * Set by the constructor or setScreenSize; every full-screen clip, the HUD width check and the
     * layout in startLevel read them.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Set by setGameState and the level-skip cheat; paint then does a full repaint and clears it,
     * otherwise only the moving pieces are redrawn.
     */
    private static boolean needsRedraw = false;
    private static final Random rnd = new Random();
    public static int frameDelayMs = 80;
    /**
     * Completed cells: +1 when an edge closes one cell, +4 when it closes two at once; the fourth
     * cheat adds 300.
     */
    private static int score;
    /**
     * Level being played, 1 to 6 once setLevel has run; startLevel briefly stores one less than
     * the first level, because it then calls setLevel(levelNumber + 1).
     */
    private static int levelNumber;
    /**
     * Counted in update ticks while playing; the HUD divides the remaining ticks by 10 to show
     * seconds, so a limit of 1200 displays as 2:00. A limit of 0 means the level has no timer.
     */
    private static int elapsedTicks;
    private static int timeLimit;
    /**
     * Ticks of play before the music starts; set to 15 on entering the playing state and in
     * loadLevelAssets, counted down by updatePlaying.
     */
    public static int musicCountdown = 15;
    /**
     * Both sprites are 15×15 with eight frames; the frame shown is direction * 2 + animFrame, so
     * each of the four directions has two animation frames.
     */
    private static Sprite cursorSprite;
    private static Sprite enemySprite;
    /**
     * Toggles between 0 and 1 every playing tick to animate both sprites.
     */
    private static byte animFrame = 0;
    /**
     * Reward image for the level; drawCell draws it whole at the board origin under a cell-sized
     * clip, so each filled cell shows its own part.
     */
    private static Image pictureImage;
    private static Image screwLeftImage;
    private static Image screwRightImage;
    private static Image topImage;
    private static Image bannerImage;
    private static Image backgroundImage;
    /**
     * Drawn the same way as pictureImage but behind cells that are not filled yet.
     */
    private static Image backGirlImage;
    /**
     * Set by the first cheat code; isCursorHit then reports no contact. startLevel clears it.
     */
    private static boolean godMode = false;
    /**
     * Layout values computed once in startLevel from image and font sizes and then read by the
     * drawing code.
     */
    private static int backgroundY;
    private static int bannerY;
    private static int screwLeftX;
    private static int screwRightX;
    private static int screwStartY;
    private static int screwSpacing;
    /**
     * Top-left pixel of the board. Every segment and cell coordinate is an absolute screen pixel
     * derived from it, and findEdge compares these exactly, so all of them must come from the same
     * boardX and boardY.
     */
    private static int boardX;
    private static int boardY;
    /**
     * 0 intro message, 1 playing, 3 level picture shown, 4 game over, 5 time over; setGameState(2)
     * also stores 3.
     */
    private static byte gameState;
    /**
     * Copies of boardX and boardY used for the cell positions in buildBoard.
     */
    private static int gridX;
    private static int gridY;
    /**
     * One mask per segment: bit i set means the pixel i steps from the segment's left or top end
     * has been traced. 84 slots hold every edge of a 6×6 grid, 6 rows of 7 vertical edges plus 7
     * rows of 6 horizontal ones.
     */
    private static int[] pathBits = new int[84];
    /**
     * Value of a fully traced segment, 2^29 - 1, built by computeBoardSizes; both orientations use
     * the same length.
     */
    private static int horizontalMask;
    private static int verticalMask;
    /**
     * End points of each segment in the order its creating cell walked its border: top edges left
     * to right, right edges downward, bottom edges right to left, left edges upward. Drawing and
     * movement only use the min and max of each pair.
     */
    private static int[] segStartX = new int[84];
    private static int[] segStartY = new int[84];
    private static int[] segEndX = new int[84];
    private static int[] segEndY = new int[84];
    /**
     * Cells on each side of a segment, or -1 at the board's border: A is the cell above a
     * horizontal edge or left of a vertical one, B the cell below or to the right.
     */
    private static int[] edgeCellA = new int[84];
    private static int[] edgeCellB = new int[84];
    /**
     * Lattice node (row * 7 + col on the 7×7 grid of corners) at the left end of a horizontal
     * segment or the lower end of a vertical one.
     */
    private static int[] hCellIndex = new int[84];
    /**
     * Lattice node at the right end of a horizontal segment or the upper end of a vertical one.
     */
    private static int[] vCellIndex = new int[84];
    /**
     * 1 once all four edges of the cell are traced; cells are numbered in the column-major order
     * in which buildBoard finds them.
     */
    private static byte[] cellFilled = new byte[36];
    /**
     * Compared with cellCount in update; equality ends the level as completed.
     */
    private static int filledCount;
    private static int[] cellX = new int[36];
    private static int[] cellY = new int[36];
    /**
     * Per cell, the segment indices of its top, right, bottom and left edges, in that order.
     */
    private static int[][] edgeLinks;
    /**
     * Cells completed by the last closing edge, the A side in slot 0 and the B side in slot 1;
     * drawCell resets a slot to -1 once it draws that cell.
     */
    private static int[] newlyFilled = new int[2];
    /**
     * One bitmask per board row: bit c set means column c holds a cell. For example 30 (binary
     * 011110) makes columns 1 to 4 of that row.
     */
    private static short[] pieceMasks = new short[6];
    /**
     * Number of stored segments; findEdge only searches this many, so it must grow in step with
     * the arrays as buildBoard adds segments.
     */
    private static short segmentCount = 0;
    private static short cellCount = 0;
    /**
     * For each of the 49 lattice nodes, the segment leaving it upward, to the right, downward or
     * to the left, or -1; together these form the graph the cursor and the enemies walk.
     */
    private static int[] upEdge = new int[49];
    private static int[] rightEdge = new int[49];
    private static int[] downEdge = new int[49];
    private static int[] leftEdge = new int[49];
    private static final byte UP = 0;
    private static final byte RIGHT = 1;
    private static final byte DOWN = 2;
    private static final byte LEFT = 3;
    /**
     * Top-left of the cursor sprite, which sits 7 pixels up and left of the traced point so the
     * 15×15 sprite is centred on it.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Position before the last step; drawPiece restores the board under this box.
     */
    private static int prevCursorX;
    private static int prevCursorY;
    /**
     * Per-enemy arrays for at most two enemies, with the same meaning as the cursor fields.
     */
    private static int[] enemyX = new int[2];
    private static int[] enemyY = new int[2];
    private static int[] prevEnemyX = new int[2];
    private static int[] prevEnemyY = new int[2];
    /**
     * Segment the cursor is on; chooseTurn replaces it at each node.
     */
    private static int currentSegment;
    private static int[] enemyEdge = new int[2];
    /**
     * 1 on levels 1 to 4 and 2 on levels 5 and 6; the enemy loops run this many times.
     */
    private static byte enemyCount;
    /**
     * Result slot of findEdge: the matching segment index or -1. Callers read it right after the
     * call, so any other findEdge call in between overwrites it.
     */
    private static int hitIndex;
    /**
     * Pixels travelled along currentSegment, raised by 4 each tick and reset to 0 at a node; it
     * starts above the segment length so the first tick triggers a turn at once.
     */
    private static int cursorProgress;
    /**
     * Per-enemy progress with the same meaning as cursorProgress.
     */
    private static int[] enemyProgress = new int[2];
    private static byte cursorDirection;
    /**
     * Direction before the last advanceCursor step; drawPiece compares it with cursorDirection to
     * detect a reversal on that tick.
     */
    private static byte previousDirection;
    private static byte[] enemyDirection = new byte[2];
    /**
     * Direction requested by the player; chooseTurn applies it at the next node, or advanceCursor
     * applies it at once when it is the opposite of cursorDirection.
     */
    private static byte pendingDirection;
    /**
     * Turn each enemy attempts at its next node; moveEnemies resets it to straight ahead unless it
     * is steering toward the cursor.
     */
    private static byte[] enemyNext = new byte[2];
    /**
     * Colours stepped through one entry per tick in the intro and end states to colour the board
     * message.
     */
    private static final int[] palette = {
        0, 1250067, 1776411, 2631977, 4079166, 5329234, 6710886, 7960953,
        9671570, 10592674, 11974069, 12829635, 14013908, 14606302, 16777215,
        14606302, 14013908, 12829635, 11974069, 10592674, 9671570, 7960953,
        6710886, 5329234, 5329234, 4079166, 2631977, 1776411, 1250067, 0
    };
    private static byte paletteIndex = 0;
    /**
     * Scratch buffer shared by the level message and the HUD text; both clear it with delete(0,
     * 200), which StringBuffer clamps to the current length.
     */
    private static StringBuffer messageBuffer = new StringBuffer(100);
    /**
     * Start time for the 5-second timers of the intro and end states; set by setLevel,
     * setGameState(4/5) and the level-skip cheat.
     */
    private static long levelStartTime;
    /**
     * Negative until the music is loaded, so loadGameAssets loads it only once.
     */
    private static int musicHandle = -1;
    /**
     * StringTable key whose text sets the width of the soft-key label.
     */
    private static final String BACK_LABEL = "m";
    /**
     * Names used for the preset high-score table.
     */
    private static final String[] godNames = {
        "Bastet", "Isis", "Mnevis", "Anubis", "Wadjet",
        "Kanket", "Horus", "Tefnut", "Neith", "Jusaas"
    };
    /**
     * Key sequences matched against the latest key presses; each entry is the character code a key
     * press must equal after truncation to a byte.
     */
    private static final byte[][] cheatCodes = {
        {'1', '1', '1', '3', '3', '3', '0', '0', '0'},
        {'1', '1', '1', '3', '3', '3', '*', '*', '*'},
        {'3', '3', '3', '1', '1', '1', '0', '0', '0'},
        {'7', '7', '7', '1', '1', '1', '0', '0', '0'}
    };
    /**
     * Rolling window of the last 11 key codes, newest at the end.
     */
    private static byte[] cheatHistory = new byte[11];
    /**
     * Set when any cheat code matches; resetLevelState then reports a score of 0.
     */
    private static byte cheatTriggered;
    /**
     * Time the level or its assets were loaded; drawBackLabel times the label's slide from it.
     */
    private static long startTime;
    /**
     * 1 when drawBackLabel drew the label on its last call, so the label area is repainted once
     * more after the label has slid off.
     */
    private static byte hudDrawn;

    /**
     * Stores the owner and screen size into static fields, so a later instance replaces these
     * values for all callers.
     */
    public PipeGame(GameMain display, int rootWidth, int rootHeight) {
        game = display;
        screenWidth = rootWidth;
        screenHeight = rootHeight;
    }

    /**
     * Only the size changes; boardX, boardY and the other layout values keep their startLevel
     * results until the next startLevel.
     */
    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Adds ten preset entries with scores 50, 75, and so on up to 275 (50 + 9 * 25), then saves
     * the table.
     */
    public static void addDefaultScores() {
        records = GameMain.records;
        for (int i = 0; i < godNames.length; i++) {
            records.addEntry(godNames[i], 50 + i * 25);
        }
        records.save();
    }

    /**
     * Fills the service references that startLevel, setLevel and the drawing code use, then loads
     * the sprites and screw images. The music is loaded only while musicHandle is negative and the
     * screws only while still null, so repeated calls reuse them; the sprites are rebuilt each
     * time.
     */
    public static void loadGameAssets() {
        records = GameMain.records;
        soundPlayer = GameMain.soundManager;
        strings = GameMain.strings;
        gfx = GameMain.gfx;
        boardView = GameMain.boardView;
        game.setLoadProgress(70);
        if (musicHandle < 0) {
            musicHandle = soundPlayer.load("/jazz.mid");
        }
        // Frames 0 to 7 in order, matching the direction * 2 + animFrame index used when drawing.
        byte[] frameOrder = {0, 1, 2, 3, 4, 5, 6, 7};
        Image gridImage = Draw.loadImage("/gridder");
        cursorSprite = new Sprite(gridImage, 15, 15);
        cursorSprite.setFrames(frameOrder);
        Image enemyImage = Draw.loadImage("/enemy");
        enemySprite = new Sprite(enemyImage, 15, 15);
        enemySprite.setFrames(frameOrder);
        if (screwLeftImage == null) {
            screwLeftImage = Draw.loadImage("/screwleft");
        }
        if (screwRightImage == null) {
            screwRightImage = Draw.loadImage("/screwright");
        }
        collectGarbagePause();
        game.setLoadProgress(100);
    }

    /**
     * Resets the score and cheat flags, maps the menu option to a starting level (0 gives level 1,
     * 1 gives level 3, 2 gives level 5; any other option keeps the previous levelNumber), lays out
     * the screen around the background, banner and screw images, and builds the first board.
     */
    public static void startLevel(int option) {
        GameMain.menuBackground = null;
        cheatTriggered = (byte) 0;
        godMode = false;
        score = 0;
        switch (option) {
            case 0:
                levelNumber = 0;
                break;
            case 1:
                levelNumber = 2;
                break;
            case 2:
                levelNumber = 4;
                break;
        }
        // The full-segment masks must exist before any segment is traced or tested by
        // isPathFilled.
        computeBoardSizes();
        if (bannerImage == null) {
            bannerImage = Draw.loadImage("/banner");
        }
        if (backgroundImage == null) {
            backgroundImage = Draw.loadImage("/background");
        }
        if (backGirlImage == null) {
            backGirlImage = Draw.loadImage("/backgirl");
        }
        // Vertical room left after the status line, the background and the banner; a third of it
        // goes above the background. Example: a 208-pixel screen, 12-pixel font, 176-pixel
        // background and 14-pixel banner leave 6, so backgroundY is 2.
        int space = (bannerImage != null)
            ? screenHeight - GameMain.menuFont.getHeight()
                - backgroundImage.getHeight() - bannerImage.getHeight()
            : screenHeight - GameMain.menuFont.getHeight()
                - backgroundImage.getHeight();
        backgroundY = space / 3;
        if (backgroundY < 0) {
            backgroundY = 0;
        }
        // The board starts 35 pixels into the background, shifted by half the difference between
        // background and screen width; a 240-wide background on a 176-wide screen gives 35 - 32 =
        // 3.
        boardX = 35 - (backgroundImage.getWidth() - screenWidth) / 2;
        // The board sits 22 pixels below the top of the background image.
        boardY = backgroundY + 22;
        if (bannerImage != null) {
            // Places the banner directly above the status line, whose height is the font height
            // plus 2.
            bannerY = screenHeight
                - (2 + GameMain.menuFont.getHeight())
                - bannerImage.getHeight();
            if (bannerY + bannerImage.getHeight()
                    > screenHeight - (2 + GameMain.menuFont.getHeight())) {
                bannerY -= bannerY + bannerImage.getHeight()
                    - (screenHeight - (2 + GameMain.menuFont.getHeight()));
            }
        } else {
            bannerY = 0;
        }
        gridX = boardX;
        gridY = boardY;
        // Centres the left screws in the margin left of the board and mirrors that margin on the
        // right; the right position is also measured with the left image's width.
        screwLeftX = (boardX - screwLeftImage.getWidth()) / 2;
        screwRightX = screenWidth - screwLeftImage.getWidth() - screwLeftX;
        // Splits the 168-pixel board height into four equal gaps around three screws; with
        // 20-pixel screws each gap is (168 - 60) / 4 = 27.
        screwSpacing = (168 - screwLeftImage.getHeight() * 3) / 4;
        screwStartY = boardY + screwSpacing;
        // setLevel needs boardX, boardY and the masks computed above, so it runs last.
        setLevel(levelNumber + 1);
        collectGarbagePause();
        // Clears the shared key state and restarts the timer that drawBackLabel uses, so the new
        // level starts with the label shown and no key held.
        InputUtil.keyState = 0;
        startTime = System.currentTimeMillis();
    }

    /**
     * Stops sound and drops the level images, then collects garbage before loading the menu
     * background, so the two image sets are not held together.
     */
    public static void unloadLevel() {
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
        backgroundImage = null;
        bannerImage = null;
        backGirlImage = null;
        pictureImage = null;
        collectGarbagePause();
        GameMain.menuBackground = Draw.loadImage("/menu.png");
    }

    /**
     * Counterpart of unloadLevel: drops the GameMain images, then reloads the level images for the
     * current levelNumber. The board, score and pieces are left as they were, so play can resume.
     */
    public static void loadLevelAssets() {
        musicCountdown = 15;
        GameMain.pictureImage = null;
        GameMain.menuBackground = null;
        collectGarbagePause();
        backgroundImage = Draw.loadImage("/background");
        bannerImage = Draw.loadImage("/banner");
        backGirlImage = Draw.loadImage("/backgirl");
        pictureImage = Draw.loadImage("/picture" + levelNumber);
        InputUtil.keyState = 0;
        startTime = System.currentTimeMillis();
    }

    /**
     * Requests a collection and sleeps 50 ms; an interrupted sleep is ignored.
     */
    private static void collectGarbagePause() {
        System.gc();
        try {
            Thread.sleep(50L);
        } catch (Exception ex) {
        }
    }

    /**
     * Resets the per-level counters, loads the picture, sets the masks, enemy count, time limit
     * and message, builds the board, then places the cursor and enemies and enters the intro
     * state. buildBoard must come before resetCursor and placeEnemies because both read segments
     * and the node tables.
     */
    private static void setLevel(int level) {
        levelNumber = level;
        segmentCount = (short) 0;
        cellCount = (short) 0;
        filledCount = 0;
        elapsedTicks = 0;
        // -1 marks both slots as holding no newly filled cell.
        newlyFilled[1] = (newlyFilled[0] = -1);
        levelStartTime = System.currentTimeMillis();
        pictureImage = null;
        collectGarbagePause();
        pictureImage = Draw.loadImage("/picture" + level);
        messageBuffer.delete(0, 200);
        // Each case sets one mask per row, the enemy count and the tick limit; the 120 and 90
        // seconds in the messages match limits of 1200 and 900 ticks divided by 10.
        switch (levelNumber) {
            case 1:
                pieceMasks[0] = (short) 30;
                pieceMasks[1] = (short) 63;
                pieceMasks[2] = (short) 51;
                pieceMasks[3] = (short) 51;
                pieceMasks[4] = (short) 63;
                pieceMasks[5] = (short) 30;
                enemyCount = (byte) 1;
                timeLimit = 0;
                messageBuffer.append(StringTable.get("ggr"));
                break;
            case 2:
                pieceMasks[0] = (short) 63;
                pieceMasks[1] = (short) 33;
                pieceMasks[2] = (short) 63;
                pieceMasks[3] = (short) 63;
                pieceMasks[4] = (short) 33;
                pieceMasks[5] = (short) 63;
                enemyCount = (byte) 1;
                timeLimit = 0;
                messageBuffer.append(StringTable.get("ggr"));
                break;
            case 3:
                pieceMasks[0] = (short) 12;
                pieceMasks[1] = (short) 63;
                pieceMasks[2] = (short) 63;
                pieceMasks[3] = (short) 51;
                pieceMasks[4] = (short) 51;
                pieceMasks[5] = (short) 30;
                enemyCount = (byte) 1;
                timeLimit = 1200;
                messageBuffer.append(StringTable.get("gtl"));
                messageBuffer.append("\n120 ");
                messageBuffer.append(StringTable.get("glt"));
                break;
            case 4:
                pieceMasks[0] = (short) 12;
                pieceMasks[1] = (short) 30;
                pieceMasks[2] = (short) 51;
                pieceMasks[3] = (short) 51;
                pieceMasks[4] = (short) 30;
                pieceMasks[5] = (short) 12;
                timeLimit = 900;
                enemyCount = (byte) 1;
                messageBuffer.append(StringTable.get("gtl"));
                messageBuffer.append("\n90 ");
                messageBuffer.append(StringTable.get("glt"));
                break;
            case 5:
                pieceMasks[0] = (short) 63;
                pieceMasks[1] = (short) 30;
                pieceMasks[2] = (short) 51;
                pieceMasks[3] = (short) 51;
                pieceMasks[4] = (short) 30;
                pieceMasks[5] = (short) 63;
                timeLimit = 0;
                enemyCount = (byte) 2;
                messageBuffer.append(StringTable.get("gdm"));
                break;
            case 6:
                pieceMasks[0] = (short) 45;
                pieceMasks[1] = (short) 45;
                pieceMasks[2] = (short) 45;
                pieceMasks[3] = (short) 63;
                pieceMasks[4] = (short) 63;
                pieceMasks[5] = (short) 63;
                timeLimit = 1200;
                enemyCount = (byte) 2;
                messageBuffer.append(StringTable.get("gdm"));
                messageBuffer.append("\n");
                messageBuffer.append(StringTable.get("gtl"));
                messageBuffer.append("\n120 ");
                messageBuffer.append(StringTable.get("glt"));
                break;
            // Any other level fills every row, then overwrites the last row with 1, keeping only
            // column 0 there; enemyCount and timeLimit keep their previous values in this case.
            default:
                pieceMasks[5] = (pieceMasks[4] = (pieceMasks[3] =
                    (pieceMasks[2] = (pieceMasks[1] = (pieceMasks[0] =
                    (short) 63)))));
                pieceMasks[5] = 1;
                break;
        }
        // Replaces the board message with the level text built above; it is shown during the
        // intro.
        boardView.clear();
        boardView.setMessage(messageBuffer.toString());
        boardView.setRegion(boardX, boardY, boardX + 174, boardY + 174, 16);
        // Order matters: segments and node tables first, then the cursor, then the enemies, then
        // the intro state.
        buildBoard();
        resetCursor();
        placeEnemies();
        setGameState(0);
        collectGarbagePause();
    }

    /**
     * Puts the cursor at the start point of segment 0, the top edge of the first cell in
     * buildBoard's order, facing LEFT with progress already at the segment length and RIGHT
     * pending. The first advanceCursor sees 33 >= 28, marks nothing, and chooseTurn at the
     * top-left node takes rightEdge there, which is segment 0 itself, so the cursor sets off
     * rightward unless an intro key changed pendingDirection.
     */
    private static void resetCursor() {
        cursorX = segStartX[0] - 7;
        cursorY = segStartY[0] - 7;
        cursorDirection = (byte) 3;
        cursorProgress = segmentLength(0);
        pendingDirection = (byte) 1;
        currentSegment = 0;
        prevCursorX = (prevCursorY = (byte) 0);
    }

    // Places the enemies on the first board edge found, scanning upwards from the bottom row.
    private static void placeEnemies() {
        // A single enemy probes the bottom-right node (column 6, row 6) first and then alternates
        // between columns 5 and 6 while rising: (6,6), (5,5), (6,5), (5,4), (6,4) and so on.
        if (enemyCount == 1) {
            prevEnemyX[0] = (prevEnemyY[0] = 0);
            enemyEdge[0] = -1;
            int col = 1;
            int spaceRow = 6;
            while (enemyEdge[0] < 0) {
                int x = boardX + 140 + col * 28;
                int y = boardY + spaceRow * 28;
                // Tries the right, left, down and up edges of the probe node in turn; the first
                // that exists leaves hitIndex on it and sets a direction with the opposite turn
                // pending. For an edge to the right, direction LEFT at this node with RIGHT
                // pending makes chooseTurn pick that same edge heading right.
                if (findEdge(x, y, x + 28, y)) {
                    enemyDirection[0] = (byte) 3;
                    enemyNext[0] = (byte) 1;
                } else if (findEdge(x, y, x - 28, y)) {
                    enemyDirection[0] = (byte) 1;
                    enemyNext[0] = (byte) 3;
                } else if (findEdge(x, y, x, y + 28)) {
                    enemyDirection[0] = (byte) 2;
                    enemyNext[0] = (byte) 0;
                } else if (findEdge(x, y, x, y - 28)) {
                    enemyDirection[0] = (byte) 0;
                    enemyNext[0] = (byte) 2;
                }
                // A found edge: the sprite is centred on the node and progress is set to the full
                // length, so the first moveEnemies tick runs chooseTurn straight away, like the
                // cursor's start.
                if (hitIndex >= 0) {
                    enemyX[0] = x - 7;
                    enemyY[0] = y - 7;
                    enemyProgress[0] = segmentLength(hitIndex);
                    enemyEdge[0] = hitIndex;
                } else {
                    // No edge touches this node: after column 6 move to column 5 one row up, after
                    // column 5 move to column 6 on the same row.
                    if (col == 0) {
                        col = 1;
                    } else {
                        col = 0;
                        spaceRow--;
                    }
                }
            }
        } else {
            // With two enemies, enemy 0 probes from the bottom-left and enemy 1 from the
            // bottom-right. Enemy 0 visits (0,6), (1,6), (0,5), (1,5) and so on; enemy 1 visits
            // (6,6), (5,6), (6,5), (5,5) and so on, as subPhase alternates and the row drops once
            // per pair.
            for (byte i = 0; i < enemyCount; i++) {
                prevEnemyX[i] = (prevEnemyY[i] = 0);
                enemyEdge[i] = -1;
                byte subPhase = 0;
                int col = 0;
                if (i == 0) {
                    col = 0;
                    subPhase = 0;
                } else {
                    col = 5;
                    subPhase = 1;
                }
                int spaceRow = 6;
                while (enemyEdge[i] < 0) {
                    int x = boardX + 28 * col + 28 * subPhase;
                    int y = boardY + spaceRow * 28;
                    if (findEdge(x, y, x + 28, y)) {
                        enemyDirection[i] = (byte) 3;
                        enemyNext[i] = (byte) 1;
                    } else if (findEdge(x, y, x - 28, y)) {
                        enemyDirection[i] = (byte) 1;
                        enemyNext[i] = (byte) 3;
                    } else if (findEdge(x, y, x, y + 28)) {
                        enemyDirection[i] = (byte) 2;
                        enemyNext[i] = (byte) 0;
                    } else if (findEdge(x, y, x, y - 28)) {
                        enemyDirection[i] = (byte) 0;
                        enemyNext[i] = (byte) 2;
                    }
                    if (hitIndex >= 0) {
                        enemyX[i] = x - 7;
                        enemyY[i] = y - 7;
                        enemyProgress[i] = segmentLength(hitIndex);
                        enemyEdge[i] = hitIndex;
                    } else if (subPhase == 0) {
                        subPhase = 1;
                        if (i > 0) {
                            spaceRow--;
                        }
                    } else {
                        subPhase = 0;
                        if (i == 0) {
                            spaceRow--;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the edge graph in three passes. First, each cell's four border segments are added
     * unless findEdge already finds an equal segment in either direction, so an edge shared by two
     * cells is stored once. Second, each cell records its edges and is entered as the A or B side
     * of them. Third, every segment is indexed by the lattice nodes at its ends. Cells and
     * segments are numbered in the column-major order of the loops.
     */
    private static void buildBoard() {
        int segIdx = 0;
        short cellIdx = 0;
        // Clears the per-cell data because the new level may have fewer cells than the last one.
        for (int i = 0; i < 36; i++) {
            cellX[i] = (cellY[i] = 0);
            cellFilled[i] = (byte) 0;
        }
        // pathBits is not cleared here; each segment zeroes its own slot when it is added below.
        for (int i = 0; i < 84; i++) {
            edgeCellA[i] = (edgeCellB[i] = -1);
            segStartX[i] = (segStartY[i] = 0);
            segEndX[i] = (segEndY[i] = 0);
            hCellIndex[i] = (vCellIndex[i] = 0);
        }
        for (int col = 0; col < 6; col++) {
            for (int row = 0; row < 6; row++) {
                // Bit col of this row's mask decides whether the cell exists.
                if (((pieceMasks[row] >> col) & 1) != 0) {
                    cellFilled[cellIdx] = (byte) 0;
                    cellX[cellIdx] = gridX + col * 28;
                    cellY[cellIdx] = gridY + row * 28;
                    for (int edge = 0; edge < 4; edge++) {
                        int x1;
                        int y1;
                        int x2;
                        int y2;
                        // Edges follow the cell border clockwise: top left to right, right edge
                        // downward, bottom right to left, left edge upward.
                        switch (edge) {
                            case 0:
                                x1 = boardX + col * 28;
                                y1 = boardY + row * 28;
                                x2 = boardX + col * 28 + 28;
                                y2 = boardY + row * 28;
                                break;
                            case 2:
                                x1 = boardX + col * 28 + 28;
                                y1 = boardY + row * 28 + 28;
                                x2 = boardX + col * 28;
                                y2 = boardY + row * 28 + 28;
                                break;
                            case 1:
                                x1 = boardX + col * 28 + 28;
                                y1 = boardY + row * 28;
                                x2 = boardX + col * 28 + 28;
                                y2 = boardY + row * 28 + 28;
                                break;
                            default:
                                x1 = boardX + col * 28;
                                y1 = boardY + row * 28 + 28;
                                x2 = boardX + col * 28;
                                y2 = boardY + row * 28;
                                break;
                        }
                        // An edge already stored by a neighbouring cell, matched in either
                        // direction, is not added again.
                        if (!findEdge(x1, y1, x2, y2)) {
                            segStartX[segIdx] = x1;
                            segStartY[segIdx] = y1;
                            segEndX[segIdx] = x2;
                            segEndY[segIdx] = y2;
                            pathBits[segIdx] = 0;
                            segIdx++;
                            segmentCount++;
                        }
                    }
                    cellCount++;
                    cellIdx++;
                }
            }
        }
        // Every edge looked up here exists, so hitIndex is a valid index. Top and left edges enter
        // this cell as their B side (below or right of the edge); right and bottom edges enter it
        // as their A side.
        edgeLinks = new int[cellCount][4];
        for (int i = 0; i < cellCount; i++) {
            findEdge(cellX[i], cellY[i], cellX[i] + 28, cellY[i]);
            edgeLinks[i][0] = hitIndex;
            edgeCellB[hitIndex] = i;
            findEdge(cellX[i] + 28, cellY[i], cellX[i] + 28, cellY[i] + 28);
            edgeLinks[i][1] = hitIndex;
            edgeCellA[hitIndex] = i;
            findEdge(cellX[i] + 28, cellY[i] + 28, cellX[i], cellY[i] + 28);
            edgeLinks[i][2] = hitIndex;
            edgeCellA[hitIndex] = i;
            findEdge(cellX[i], cellY[i] + 28, cellX[i], cellY[i]);
            edgeLinks[i][3] = hitIndex;
            edgeCellB[hitIndex] = i;
        }
        // For each of the 49 lattice nodes, looks up the segment leaving it in each direction. Up
        // and right lookups fill hCellIndex, down and left lookups fill vCellIndex; an up edge has
        // this node at its bottom and a right edge has it at its left end, which is how the two
        // end tables get their meaning.
        for (int row = 0; row <= 6; row++) {
            for (int col = 0; col <= 6; col++) {
                int x = boardX + 28 * col;
                int y = boardY + 28 * row;
                findEdge(x, y, x, y - 28);
                upEdge[row * 7 + col] = hitIndex;
                if (hitIndex >= 0) {
                    hCellIndex[hitIndex] = row * 7 + col;
                }
                findEdge(x, y, x + 28, y);
                rightEdge[row * 7 + col] = hitIndex;
                if (hitIndex >= 0) {
                    hCellIndex[hitIndex] = row * 7 + col;
                }
                findEdge(x, y, x, y + 28);
                downEdge[row * 7 + col] = hitIndex;
                if (hitIndex >= 0) {
                    vCellIndex[hitIndex] = row * 7 + col;
                }
                findEdge(x, y, x - 28, y);
                leftEdge[row * 7 + col] = hitIndex;
                if (hitIndex >= 0) {
                    vCellIndex[hitIndex] = row * 7 + col;
                }
            }
        }
    }

    /**
     * Treats a segment as full when at most its first bit or its last bit (bit 28) is missing, and
     * then stores the full mask. Tracing sets 4 bits at each progress value from 4 to 28, covering
     * bits 0 to 27 when moving right or down and bits 1 to 28 when moving up or left, so one end
     * pixel is never marked by tracing alone.
     */
    private static boolean isPathFilled(int i) {
        int val = pathBits[i];
        int maxVal = segmentCapacity(i);
        if (((val | 1) == maxVal)
                || ((val | (1 << segmentLength(i) - 1)) == maxVal)) {
            val = maxVal;
            pathBits[i] = maxVal;
        }
        if (val >= maxVal) {
            return true;
        }
        return false;
    }

    /**
     * Counts fully traced edges of the cells on both sides of seg, skipping a side with no cell or
     * an already filled cell. A side reaching 4 is marked filled, added to filledCount and
     * recorded in newlyFilled; the return value is the number of cells completed, 0 to 2.
     * isPathFilled may store full masks as a side effect.
     */
    private static byte checkCompletedCells(int seg) {
        int cellA = edgeCellA[seg];
        int cellB = edgeCellB[seg];
        int filledA = 0;
        byte completed = 0;
        if ((cellA >= 0) && (cellFilled[cellA] != 1)) {
            for (int e = 0; e < 4; e++) {
                if (isPathFilled(edgeLinks[cellA][e])) {
                    filledA++;
                }
            }
            if (filledA == 4) {
                cellFilled[cellA] = (byte) 1;
                filledCount++;
                newlyFilled[0] = cellA;
                completed = 1;
            }
        }
        int filledB = 0;
        if ((cellB >= 0) && (cellFilled[cellB] != 1)) {
            for (int e = 0; e < 4; e++) {
                if (isPathFilled(edgeLinks[cellB][e])) {
                    filledB++;
                }
            }
            if (filledB == 4) {
                cellFilled[cellB] = (byte) 1;
                filledCount++;
                newlyFilled[1] = cellB;
                completed = (byte) (completed + 1);
            }
        }
        return completed;
    }

    /**
     * Linear search of the stored segments for one with these end points in either order; the
     * result is both returned and left in hitIndex, which several callers read instead of the
     * return value.
     */
    private static boolean findEdge(int x1, int y1, int x2, int y2) {
        for (int i = 0; i < segmentCount; i++) {
            if (((segStartX[i] == x1) && (segStartY[i] == y1)
                    && (segEndX[i] == x2) && (segEndY[i] == y2))
                    || ((segStartX[i] == x2) && (segStartY[i] == y2)
                    && (segEndX[i] == x1) && (segEndY[i] == y1))) {
                hitIndex = i;
                return true;
            }
        }
        hitIndex = -1;
        return false;
    }

    /**
     * True when another enemy moving in the same direction overlaps this enemy's 15×15 box. The
     * nine clauses cover each sign of the x and y offsets, including equal positions, and together
     * accept offsets of less than 15 pixels on both axes.
     */
    private static boolean isEnemyBlocked(byte idx) {
        for (byte i = 0; i < enemyCount; i = (byte) (i + 1)) {
            if (i != idx) {
                if ((((enemyX[idx] > enemyX[i]) && (enemyY[idx] > enemyY[i])
                        && (enemyX[idx] < enemyX[i] + 15 - 0)
                        && (enemyY[idx] < enemyY[i] + 15 - 0))
                        || ((enemyX[idx] == enemyX[i]) && (enemyY[idx] > enemyY[i])
                        && (enemyY[idx] < enemyY[i] + 15 - 0))
                        || ((enemyX[idx] < enemyX[i]) && (enemyY[idx] > enemyY[i])
                        && (enemyX[idx] + 15 - 0 > enemyX[i])
                        && (enemyY[idx] < enemyY[i] + 15 - 0))
                        || ((enemyX[idx] < enemyX[i]) && (enemyY[idx] == enemyY[i])
                        && (enemyX[idx] + 15 - 0 > enemyX[i]))
                        || ((enemyX[idx] > enemyX[i]) && (enemyY[idx] < enemyY[i])
                        && (enemyX[idx] < enemyX[i] + 15 - 0)
                        && (enemyY[idx] + 15 - 0 > enemyY[i]))
                        || ((enemyX[idx] == enemyX[i]) && (enemyY[idx] < enemyY[i])
                        && (enemyY[idx] + 15 - 0 > enemyY[i]))
                        || ((enemyX[idx] < enemyX[i]) && (enemyY[idx] < enemyY[i])
                        && (enemyX[idx] + 15 - 0 > enemyX[i])
                        && (enemyY[idx] + 15 - 0 > enemyY[i]))
                        || ((enemyX[idx] > enemyX[i]) && (enemyY[idx] == enemyY[i])
                        && (enemyX[idx] < enemyX[i] + 15 - 0))
                        || ((enemyX[idx] == enemyX[i])
                        && (enemyY[idx] == enemyY[i])))
                        && (enemyDirection[i] == enemyDirection[idx])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Contact test with a 10-pixel window (15 - 5), tighter than the sprite size; each clause
     * handles one combination of the cursor lying left of, right of, above or below an enemy's
     * position. In god mode the test is skipped.
     */
    private static boolean isCursorHit() {
        if (!godMode) {
            for (int i = 0; i < enemyCount; i++) {
                if ((cursorX > enemyX[i]) && (cursorY > enemyY[i])
                        && (cursorX < enemyX[i] + 15 - 5)
                        && (cursorY < enemyY[i] + 15 - 5)
                        || (cursorX == enemyX[i]) && (cursorY > enemyY[i])
                        && (cursorY < enemyY[i] + 15 - 5)
                        || (cursorX < enemyX[i]) && (cursorY > enemyY[i])
                        && (cursorX + 15 - 5 > enemyX[i])
                        && (cursorY < enemyY[i] + 15 - 5)
                        || (cursorX < enemyX[i]) && (cursorY == enemyY[i])
                        && (cursorX + 15 - 5 > enemyX[i])
                        || (cursorX > enemyX[i]) && (cursorY < enemyY[i])
                        && (cursorX < enemyX[i] + 15 - 5)
                        && (cursorY + 15 - 5 > enemyY[i])
                        || (cursorX == enemyX[i]) && (cursorY < enemyY[i])
                        && (cursorY + 15 - 5 > enemyY[i])
                        || (cursorX < enemyX[i]) && (cursorY < enemyY[i])
                        && (cursorX + 15 - 5 > enemyX[i])
                        && (cursorY + 15 - 5 > enemyY[i])
                        || (cursorX > enemyX[i]) && (cursorY == enemyY[i])
                        && (cursorX < enemyX[i] + 15 - 5)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the enemy moves horizontally on the cursor's row, or vertically in the cursor's
     * column, and the cursor is not heading the same way; moveEnemies uses it to decide on a turn
     * toward the cursor in mid-segment.
     */
    private static boolean isCrossing(int idx) {
        if ((enemyDirection[idx] == 3) || (enemyDirection[idx] == 1)) {
            if ((cursorY == enemyY[idx])
                    && (cursorDirection != enemyDirection[idx])) {
                return true;
            }
        } else if (((enemyDirection[idx] == 0) || (enemyDirection[idx] == 2))
                && (cursorX == enemyX[idx])
                && (cursorDirection != enemyDirection[idx])) {
            return true;
        }
        return false;
    }

    /**
     * Draws the menu background centred, loading it first if needed, only on the first call; later
     * calls draw nothing. 1000 is returned in both cases.
     */
    public static int paintMenu(Graphics g, boolean firstTime) {
        if (firstTime) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (GameMain.menuBackground == null) {
                GameMain.menuBackground =
                    Draw.loadImage("/menu.png");
            }
            if (GameMain.menuBackground != null) {
                Draw.drawImage(g, GameMain.menuBackground,
                    (screenWidth - GameMain.menuBackground.getWidth()) / 2 + 0,
                    (screenHeight - GameMain.menuBackground.getHeight()) / 2, 0);
            }
        }
        return 1000;
    }

    // Keeps the most recent keys and compares their tail with each cheat sequence.
    private static void checkCheatCode(int c) {
        int i;
        // Shifts the window one place left and appends the new key as a byte, so the tail always
        // holds the latest keys in order.
        for (i = 0; i < cheatHistory.length - 1; i++) {
            cheatHistory[i] = cheatHistory[(i + 1)];
        }
        cheatHistory[i] = (byte) c;
        for (i = 0; i < cheatCodes.length; i++) {
            int j;
            // Compares the code with the window's tail; j reaches the code length only when every
            // position matches.
            for (j = 0; (j < cheatCodes[i].length)
                && (cheatCodes[i][j] == cheatHistory[(
                cheatHistory.length - cheatCodes[i].length + j)]); j++) {
            }
            if (j == cheatCodes[i].length) {
                // Code 0 gives god mode, code 1 finishes the level and unlocks its picture, code 2
                // unlocks all six pictures, code 3 adds 300 points; any match marks the run as
                // cheated.
                switch (i) {
                    case 0:
                        godMode = true;
                        break;
                    case 2:
                        for (j = 0; j < 6; j++) {
                            GameMain.unlockPicture((byte) j);
                        }
                        break;
                    // Skips to the completed-level state directly; the picture index is
                    // levelNumber - 1, as in setGameState.
                    case 1:
                        setGameState(3);
                        GameMain.unlockPicture((byte) (levelNumber - 1));
                        needsRedraw = true;
                        levelStartTime = System.currentTimeMillis();
                        if (soundPlayer != null) {
                            soundPlayer.stop();
                        }
                        break;
                    case 3:
                        score += 300;
                }
                cheatTriggered = 1;
            }
        }
    }

    /**
     * Every key goes to the cheat checker first and is then handled by state: intro keys start
     * play or preset the direction, playing keys steer, any key in game over or time over leaves
     * at once, and any key on the picture screen loads the next level, wrapping from 6 back to 1.
     */
    public static void handleKey(int key) {
        checkCheatCode(key);
        switch (gameState) {
            case 0:
                handleIntroKey(key);
                break;
            case 4:
            case 5:
                onEndKey();
                break;
            case 1:
                handlePlayKey(key);
                break;
            case 3:
                if (levelNumber < 6) {
                    setLevel(levelNumber + 1);
                } else {
                    setLevel(1);
                }
                break;
        }
    }

    /**
     * Select starts play; an arrow sets pendingDirection, so the first turn at the starting node
     * follows the player's choice.
     */
    private static void handleIntroKey(int key) {
        if (InputUtil.isSelect(key)) {
            setGameState(1);
        } else if (InputUtil.isUp(key) || InputUtil.isDown(key) || InputUtil.isLeft(key) || InputUtil.isRight(key)) {
            updateDirection(key);
        }
    }

    private static void fillArea(
            Graphics g,
            int x,
            int y,
            int width,
            int height) {
        g.fillRect(x, y, width, height);
    }

    /**
     * Only arrow keys matter during play; they set the pending direction.
     */
    private static void handlePlayKey(int key) {
        if (InputUtil.isUp(key) || InputUtil.isDown(key) || InputUtil.isLeft(key) || InputUtil.isRight(key)) {
            updateDirection(key);
        }
    }

    /**
     * Leaves the level at once instead of waiting for the 5-second timer.
     */
    private static void onEndKey() {
        resetLevelState();
    }

    /**
     * Only records the request; advanceCursor and chooseTurn decide when it takes effect. Up is
     * tested first, then left, down and right, so a key matching several tests maps to the first.
     */
    private static void updateDirection(int key) {
        if (InputUtil.isUp(key)) {
            pendingDirection = 0;
        } else if (InputUtil.isLeft(key)) {
            pendingDirection = 3;
        } else if (InputUtil.isDown(key)) {
            pendingDirection = 2;
        } else if (InputUtil.isRight(key)) {
            pendingDirection = 1;
        }
    }

    /**
     * One game tick. While playing, the time limit, contact and completion are checked before
     * anything moves; each check needs the playing state, so the first to fire wins: time over,
     * then contact, then completion. Completion counts cells finished on earlier ticks.
     */
    public static void update() {
        if ((timeLimit > 0) && (gameState == 1)) {
            elapsedTicks++;
            if (elapsedTicks >= timeLimit) {
                setGameState(5);
            }
        }
        if ((isCursorHit()) && (gameState == 1)) {
            setGameState(4);
        }
        if ((filledCount == cellCount) && (gameState == 1)) {
            setGameState(2);
        }
        switch (gameState) {
            case 0:
                updateIntro();
                break;
            case 4:
                updateGameOver();
                break;
            case 2:
                updateLevelDone();
                break;
            case 5:
                updateTimeOver();
                break;
            case 1:
                updatePlaying();
                break;
            case 3:
                break;
        }
    }

    private static void updateLevelDone() {
        setGameState(3);
    }

    /**
     * After 5 seconds in the time-over state the level ends and control returns to the menu; until
     * then the message colour steps through the palette, wrapping to the first entry.
     */
    private static void updateTimeOver() {
        if (levelStartTime + 5000L < System.currentTimeMillis()) {
            resetLevelState();
        }
        paletteIndex++;
        if (paletteIndex >= palette.length) {
            paletteIndex = 0;
        }
    }

    /**
     * Play starts by itself 5 seconds after the level was set up, unless a select key started it
     * sooner; the message colour cycles meanwhile.
     */
    private static void updateIntro() {
        if (levelStartTime + 5000L < System.currentTimeMillis()) {
            setGameState(1);
        }
        paletteIndex++;
        if (paletteIndex >= palette.length) {
            paletteIndex = 0;
        }
    }

    /**
     * Counts musicCountdown down and starts the music when it reaches 0, 15 ticks after entering
     * play; an exception from the sound calls is caught and printed so the tick still moves the
     * pieces. The cursor moves before the enemies, so the enemies steer against its new position.
     */
    private static void updatePlaying() {
        try {
            if (musicCountdown > 0) {
                musicCountdown--;
                if (musicCountdown == 0) {
                    if (soundPlayer != null) {
                        soundPlayer.stop();
                    }
                    soundPlayer.play(musicHandle, 0);
                }
            }
        } catch (Exception e) {
            System.out.println("Music couldn't be played!");
        }
        animFrame++;
        if (animFrame >= 2) {
            animFrame = 0;
        }
        advanceCursor();
        moveEnemies();
    }

    /**
     * After 5 seconds in the game-over state the level ends and control returns to the menu; until
     * then the message colour cycles.
     */
    private static void updateGameOver() {
        if (levelStartTime + 5000L < System.currentTimeMillis()) {
            resetLevelState();
        }
        paletteIndex++;
        if (paletteIndex >= palette.length) {
            paletteIndex = 0;
        }
    }

    /**
     * Each call requests a full repaint. Entering play re-arms the music countdown. States 2 and 3
     * both store 3, unlock the level's picture (index levelNumber - 1), save the configuration and
     * stop sound. States 4 and 5 replace the board message with the end text and restart
     * levelStartTime for the 5-second end timer. Any other value only sets needsRedraw.
     */
    private static void setGameState(int state) {
        needsRedraw = true;
        switch (state) {
            case 0:
                gameState = 0;
                break;
            case 1:
                gameState = 1;
                needsRedraw = true;
                musicCountdown = 15;
                break;
            case 2:
            case 3:
                gameState = 3;
                GameMain.unlockPicture((byte) (levelNumber - 1));
                GameMain.saveConfig();
                if (soundPlayer != null) {
                    soundPlayer.stop();
                }
                break;
            case 4:
                gameState = 4;
                boardView.clear();
                boardView.setMessage(StringTable.get("gov"));
                boardView.setRegion(boardX, boardY, boardX + 174, boardY + 174, 16);
                levelStartTime = System.currentTimeMillis();
                if (soundPlayer != null) {
                    soundPlayer.stop();
                }
                break;
            case 5:
                gameState = 5;
                boardView.clear();
                boardView.setMessage(StringTable.get("gto"));
                boardView.setRegion(boardX, boardY, boardX + 174, boardY + 174, 16);
                levelStartTime = System.currentTimeMillis();
                if (soundPlayer != null) {
                    soundPlayer.stop();
                }
                break;
        }
    }

    /**
     * Marks the 4 pixels just covered. Bits count from the left or top end while progress counts
     * from where the cursor entered, so moving right or down sets bits progress - 4 to progress -
     * 1, and moving up or left sets bits len - progress to len - progress + 3. At progress 8 that
     * is bits 4 to 7 going right and bits 21 to 24 going left.
     */
    private static void fillPathBits(int path) {
        int len = segmentLength(path);
        if (pathBits[path] < segmentCapacity(path)) {
            if ((cursorDirection == 1) || (cursorDirection == 2)) {
                for (byte i = 1; i <= 4; i = (byte) (i + 1)) {
                    pathBits[path] |= 1 << cursorProgress - i;
                }
            } else {
                for (byte i = 0; i < 4; i = (byte) (i + 1)) {
                    pathBits[path] |= 1 << len - cursorProgress + i;
                }
            }
        }
    }

    /**
     * One cursor tick: add 4 to progress, move the sprite, mark the covered pixels while still
     * inside the segment, then either turn at the node or reverse on the spot when the opposite
     * direction is pending. Afterwards the edge traced this tick is tested for completed cells.
     */
    private static void advanceCursor() {
        int prevSegment = currentSegment;
        byte cellsCompleted = 0;
        int len = segmentLength(currentSegment);
        cursorProgress += 4;
        previousDirection = cursorDirection;
        stepCursor();
        // On the first tick after resetCursor progress is 33, beyond the segment, so nothing is
        // marked.
        if (cursorProgress <= len) {
            fillPathBits(prevSegment);
        }
        // Progress 28 of a 29-pixel segment counts as arriving; progress restarts at 0 for the
        // segment chosen by chooseTurn.
        if (cursorProgress >= len - 1) {
            cursorProgress = 0;
            chooseTurn(0);
        } else if (Math.abs(pendingDirection
                - cursorDirection) == 2) {
            cursorDirection = pendingDirection;
            cursorProgress = (byte) (len - (cursorProgress + 1));
        }
        // Uses prevSegment, the edge traced this tick, because chooseTurn may already have changed
        // currentSegment.
        if (isPathFilled(prevSegment)) {
            cellsCompleted = checkCompletedCells(prevSegment);
        }
        if (cellsCompleted == 1) {
            score++;
        } else if (cellsCompleted == 2) {
            score += 4;
        }
    }

    /**
     * Same rule as stepCursor for one enemy: 4 pixels in its direction, clamped so the sprite's
     * top-left never passes the segment's far end minus 7. Once clamped the enemy waits at the
     * node until moveEnemies sends it through chooseTurn.
     */
    private static void moveEnemy(byte idx) {
        prevEnemyX[idx] = enemyX[idx];
        prevEnemyY[idx] = enemyY[idx];
        switch (enemyDirection[idx]) {
            case 0:
                enemyY[idx] -= 4;
                if (enemyY[idx] < Math.min(
                        segStartY[enemyEdge[idx]], segEndY[enemyEdge[idx]]) - 7) {
                    enemyY[idx] = (Math.min(
                            segStartY[enemyEdge[idx]], segEndY[enemyEdge[idx]]) - 7);
                }
                break;
            case 1:
                enemyX[idx] += 4;
                if (enemyX[idx] > Math.max(
                        segStartX[enemyEdge[idx]], segEndX[enemyEdge[idx]]) - 7) {
                    enemyX[idx] = (Math.max(
                            segStartX[enemyEdge[idx]], segEndX[enemyEdge[idx]]) - 7);
                }
                break;
            case 2:
                enemyY[idx] += 4;
                if (enemyY[idx] > Math.max(
                        segStartY[enemyEdge[idx]], segEndY[enemyEdge[idx]]) - 7) {
                    enemyY[idx] = (Math.max(
                            segStartY[enemyEdge[idx]], segEndY[enemyEdge[idx]]) - 7);
                }
                break;
            case 3:
                enemyX[idx] -= 4;
                if (enemyX[idx] < Math.min(
                        segStartX[enemyEdge[idx]], segEndX[enemyEdge[idx]]) - 7) {
                    enemyX[idx] = (Math.min(
                            segStartX[enemyEdge[idx]], segEndX[enemyEdge[idx]]) - 7);
                }
                break;
        }
    }

    // Follows the edges from the enemy towards the cursor; true when the cursor's edge or node is reached.
    private static boolean canReachTarget(byte idx) {
        int e = enemyEdge[idx];
        byte phase;
        int from = 0;
        // Starts from the node the enemy is heading for: for DOWN and LEFT the lower or left end,
        // loaded from hCellIndex in phase 0; for UP and RIGHT the upper or right end from
        // vCellIndex.
        if (enemyDirection[idx] != 0 && enemyDirection[idx] != 1) {
            phase = 0;
        } else {
            from = vCellIndex[e];
            phase = 1;
        }
        // Each pass tests the current edge and node against the cursor's segment and both its end
        // nodes, then steps one edge further in a straight line toward the cursor. Steps left or
        // down load the far node in phase 0, steps right or up load it at once. A missing edge
        // leaves e at -1, and the next pass returns false.
        for (;;) {
            if (phase == 0) {
                from = hCellIndex[e];
                phase = 1;
            } else if (phase == 1) {
                if (e < 0) {
                    return false;
                }
                if (((e == currentSegment)
                        || (from == hCellIndex[currentSegment]))
                        || (from == vCellIndex[currentSegment])) {
                    return true;
                }
                if ((enemyX[idx] > cursorX)
                        && (enemyY[idx] == cursorY)) {
                    e = leftEdge[from];
                    if (e < 0) {
                        phase = 1;
                    } else {
                        phase = 0;
                    }
                } else if ((enemyX[idx] < cursorX)
                        && (enemyY[idx] == cursorY)) {
                    e = rightEdge[from];
                    if (e < 0) {
                        phase = 1;
                    } else {
                        from = vCellIndex[e];
                        phase = 1;
                    }
                } else if ((enemyY[idx] > cursorY)
                        && (enemyX[idx] == cursorX)) {
                    e = upEdge[from];
                    if (e < 0) {
                        phase = 1;
                    } else {
                        from = vCellIndex[e];
                        phase = 1;
                    }
                } else if ((enemyY[idx] < cursorY)
                        && (enemyX[idx] == cursorX)) {
                    e = downEdge[from];
                    if (e < 0) {
                        phase = 1;
                    } else {
                        phase = 0;
                    }
                } else {
                    phase = 1;
                }
            }
        }
    }

    /**
     * Moves every enemy first, then decides turns, so each decision sees the new positions. An
     * enemy arriving at a node aims enemyNext at the cursor when they share a row or column and
     * canReachTarget finds a straight path, then turns through chooseTurn. In mid-segment an enemy
     * on the cursor's line turns toward it, mirroring its progress when it reverses, as the cursor
     * does.
     */
    private static void moveEnemies() {
        for (byte i = 0; i < enemyCount; i = (byte) (i + 1)) {
            enemyProgress[i] += 4;
            moveEnemy(i);
        }
        for (byte i = 0; i < enemyCount; i = (byte) (i + 1)) {
            int len = segmentLength(enemyEdge[i]);
            // Same arrival threshold as the cursor: 28 of 29 pixels. On the first tick progress is
            // 33, so placement's pending turn runs at once.
            if (enemyProgress[i] >= len - 1) {
                enemyProgress[i] = 0;
                if ((enemyY[i] == cursorY)
                        && (enemyX[i] != cursorX)
                        && (canReachTarget(i))) {
                    if (enemyX[i] > cursorX) {
                        enemyNext[i] = (byte) 3;
                    } else {
                        enemyNext[i] = (byte) 1;
                    }
                } else if ((enemyX[i] == cursorX)
                        && (enemyY[i] != cursorY)
                        && (canReachTarget(i))) {
                    if (enemyY[i] > cursorY) {
                        enemyNext[i] = (byte) 0;
                    } else {
                        enemyNext[i] = (byte) 2;
                    }
                }
                chooseTurn(i + 1);
            } else {
                if (isCrossing(i)) {
                    if ((enemyX[i] > cursorX)
                            && (enemyY[i] == cursorY)
                            && (canReachTarget(i))) {
                        if (enemyDirection[i] == 1) {
                            // Reversing along the same edge mirrors the progress, as advanceCursor
                            // does for the cursor.
                            enemyProgress[i] = len - (enemyProgress[i] + 1);
                        }
                        enemyDirection[i] = (byte) 3;
                    } else if ((enemyX[i] < cursorX)
                            && (enemyY[i] == cursorY)
                            && (canReachTarget(i))) {
                        if (enemyDirection[i] == 3) {
                            enemyProgress[i] = len - (enemyProgress[i] + 1);
                        }
                        enemyDirection[i] = (byte) 1;
                    } else if ((enemyY[i] > cursorY)
                            && (enemyX[i] == cursorX)
                            && (canReachTarget(i))) {
                        if (enemyDirection[i] == 2) {
                            enemyProgress[i] = len - (enemyProgress[i] + 1);
                        }
                        enemyDirection[i] = (byte) 0;
                    } else if ((enemyY[i] < cursorY)
                            && (enemyX[i] == cursorX)
                            && (canReachTarget(i))) {
                        if (enemyDirection[i] == 0) {
                            enemyProgress[i] = len - (enemyProgress[i] + 1);
                        }
                        enemyDirection[i] = (byte) 2;
                    }
                }
                // Without a reason to turn, the next node's choice defaults to straight ahead.
                enemyNext[i] = enemyDirection[i];
            }
        }
        // Overlap separation is only needed when two enemies share the board.
        if (enemyCount > 1) {
            redirectEnemy();
        }
    }

    /**
     * Separates enemies that overlap while moving the same way: the first such enemy in index
     * order that has just turned (progress 0) is sent down a perpendicular edge from the node it
     * just left. Vertical movers try right before left, horizontal movers try down before up. At
     * most one enemy changes per tick, and if neither side edge exists it keeps its course.
     */
    private static void redirectEnemy() {
        for (byte i = 0; i < enemyCount; i = (byte) (i + 1)) {
            if ((isEnemyBlocked(i))
                    && (enemyProgress[i] == 0)) {
                switch (enemyDirection[i]) {
                    case UP:
                        // Moving up, hCellIndex is the lower node of the vertical edge, the node
                        // the enemy is still sitting at.
                        if (rightEdge[hCellIndex[enemyEdge[i]]] >= 0) {
                            enemyDirection[i] = (byte) 1;
                            enemyNext[i] = enemyDirection[i];
                            enemyEdge[i] = rightEdge[hCellIndex[enemyEdge[i]]];
                            return;
                        }
                        if (leftEdge[hCellIndex[enemyEdge[i]]] >= 0) {
                            enemyDirection[i] = (byte) 3;
                            enemyNext[i] = enemyDirection[i];
                            enemyEdge[i] = leftEdge[hCellIndex[enemyEdge[i]]];
                            return;
                        }
                        break;
                    case RIGHT:
                        if (downEdge[hCellIndex[enemyEdge[i]]] >= 0) {
                            enemyDirection[i] = (byte) 2;
                            enemyNext[i] = enemyDirection[i];
                            enemyEdge[i] = downEdge[hCellIndex[enemyEdge[i]]];
                            return;
                        }
                        if (upEdge[hCellIndex[enemyEdge[i]]] >= 0) {
                            enemyDirection[i] = (byte) 0;
                            enemyNext[i] = enemyDirection[i];
                            enemyEdge[i] = upEdge[hCellIndex[enemyEdge[i]]];
                            return;
                        }
                        break;
                    case DOWN:
                        if (rightEdge[vCellIndex[enemyEdge[i]]] >= 0) {
                            enemyDirection[i] = (byte) 1;
                            enemyNext[i] = enemyDirection[i];
                            enemyEdge[i] = rightEdge[vCellIndex[enemyEdge[i]]];
                            return;
                        }
                        if (leftEdge[vCellIndex[enemyEdge[i]]] >= 0) {
                            enemyDirection[i] = (byte) 3;
                            enemyNext[i] = enemyDirection[i];
                            enemyEdge[i] = leftEdge[vCellIndex[enemyEdge[i]]];
                            return;
                        }
                        break;
                    case LEFT:
                        if (downEdge[vCellIndex[enemyEdge[i]]] >= 0) {
                            enemyDirection[i] = (byte) 2;
                            enemyNext[i] = enemyDirection[i];
                            enemyEdge[i] = downEdge[vCellIndex[enemyEdge[i]]];
                            return;
                        }
                        if (upEdge[vCellIndex[enemyEdge[i]]] >= 0) {
                            enemyDirection[i] = (byte) 0;
                            enemyNext[i] = enemyDirection[i];
                            enemyEdge[i] = upEdge[vCellIndex[enemyEdge[i]]];
                        }
                        break;
                }
                return;
            }
        }
    }

    /**
     * Runs at the end of a segment for the cursor (idx 0) or for enemy idx - 1. It finds the node
     * being reached and takes the requested edge if it leaves that node. A straight-ahead request
     * with no edge reverses the piece on its segment; an impossible turn goes straight on, or
     * reverses when that is blocked too. The pending or next direction is then reset to the
     * result, so a request lasts until one node.
     */
    private static void chooseTurn(int idx) {
        int edge = 0;
        byte next;
        byte dir;
        int e;
        switch (idx) {
            case 0:
                next = pendingDirection;
                dir = cursorDirection;
                e = currentSegment;
                break;
            default:
                next = enemyNext[(idx - 1)];
                dir = enemyDirection[(idx - 1)];
                e = enemyEdge[(idx - 1)];
                break;
        }
        // The node reached: moving up ends at the upper node (vCellIndex), down at the lower
        // (hCellIndex), left at the left node (hCellIndex), right at the right node (vCellIndex).
        switch (dir) {
            case UP:
                edge = vCellIndex[e];
                break;
            case DOWN:
                edge = hCellIndex[e];
                break;
            case LEFT:
                edge = hCellIndex[e];
                break;
            case RIGHT:
                edge = vCellIndex[e];
                break;
        }
        switch (next) {
            case UP:
                // Example: arriving going LEFT with UP requested and no edge above, the piece
                // continues onto leftEdge; if that is missing too it turns RIGHT on its current
                // segment.
                if (upEdge[edge] >= 0) {
                    dir = next;
                    e = upEdge[edge];
                } else if (dir == next) {
                    // A reversal only flips the direction; e stays the segment just travelled.
                    dir = 2;
                } else {
                    switch (dir) {
                        case LEFT:
                            if (leftEdge[edge] < 0) {
                                dir = 1;
                            } else {
                                e = leftEdge[edge];
                            }
                            break;
                        case RIGHT:
                            if (rightEdge[edge] < 0) {
                                dir = 3;
                            } else {
                                e = rightEdge[edge];
                            }
                            break;
                    }
                }
            break;
            case RIGHT:
                if (rightEdge[edge] >= 0) {
                    dir = next;
                    e = rightEdge[edge];
                } else if (dir == next) {
                    dir = 3;
                } else {
                    switch (dir) {
                        case DOWN:
                            if (downEdge[edge] < 0) {
                                dir = 0;
                            } else {
                                e = downEdge[edge];
                            }
                            break;
                        case UP:
                            if (upEdge[edge] < 0) {
                                dir = 2;
                            } else {
                                e = upEdge[edge];
                            }
                            break;
                    }
                }
            break;
            case DOWN:
                if (downEdge[edge] >= 0) {
                    dir = next;
                    e = downEdge[edge];
                } else if (dir == next) {
                    dir = 0;
                } else {
                    switch (dir) {
                        case LEFT:
                            if (leftEdge[edge] < 0) {
                                dir = 1;
                            } else {
                                e = leftEdge[edge];
                            }
                            break;
                        case RIGHT:
                            if (rightEdge[edge] < 0) {
                                dir = 3;
                            } else {
                                e = rightEdge[edge];
                            }
                            break;
                    }
                }
            break;
            case LEFT:
                if (leftEdge[edge] >= 0) {
                    dir = next;
                    e = leftEdge[edge];
                } else if (dir == next) {
                    dir = 1;
                } else {
                    switch (dir) {
                        case UP:
                            if (upEdge[edge] < 0) {
                                dir = 2;
                            } else {
                                e = upEdge[edge];
                            }
                            break;
                        case DOWN:
                            if (downEdge[edge] < 0) {
                                dir = 0;
                            } else {
                                e = downEdge[edge];
                            }
                            break;
                    }
                }
            break;
        }
        // Writes the chosen direction and segment back and clears the request by copying the
        // direction into it.
        switch (idx) {
            case 0:
                cursorDirection = dir;
                currentSegment = e;
                pendingDirection = cursorDirection;
                break;
            default:
                enemyDirection[(idx - 1)] = dir;
                enemyEdge[(idx - 1)] = e;
                enemyNext[(idx - 1)] = enemyDirection[(idx - 1)];
                break;
        }
    }

    /**
     * Moves the cursor sprite 4 pixels along cursorDirection and clamps it at the far end of
     * currentSegment; the -7 converts the traced point to the sprite's top-left. The old position
     * is saved first for drawPiece.
     */
    private static void stepCursor() {
        prevCursorX = cursorX;
        prevCursorY = cursorY;
        switch (cursorDirection) {
            case 0:
                cursorY -= 4;
                if (cursorY < Math.min(segStartY[currentSegment],
                        segEndY[currentSegment]) - 7) {
                    cursorY = (Math.min(segStartY[currentSegment],
                            segEndY[currentSegment]) - 7);
                }
                break;
            case 1:
                cursorX += 4;
                if (cursorX > Math.max(segStartX[currentSegment],
                        segEndX[currentSegment]) - 7) {
                    cursorX = (Math.max(segStartX[currentSegment],
                            segEndX[currentSegment]) - 7);
                }
                break;
            case 2:
                cursorY += 4;
                if (cursorY > Math.max(segStartY[currentSegment],
                        segEndY[currentSegment]) - 7) {
                    cursorY = (Math.max(segStartY[currentSegment],
                            segEndY[currentSegment]) - 7);
                }
                break;
            case 3:
                cursorX -= 4;
                if (cursorX < Math.min(segStartX[currentSegment],
                        segEndX[currentSegment]) - 7) {
                    cursorX = (Math.min(segStartX[currentSegment],
                            segEndX[currentSegment]) - 7);
                }
                break;
        }
    }

    /**
     * Every segment is 29 pixels long, 28 between nodes plus both end points, in either
     * orientation; pathBits uses one bit per pixel.
     */
    private static int segmentLength(int idx) {
        if (segStartX[idx] != segEndX[idx]) {
            return 29;
        }
        return 29;
    }

    /**
     * Full mask for the segment's orientation; for index -1 it returns -1, a value no traced mask
     * equals.
     */
    private static int segmentCapacity(int idx) {
        if (idx < 0) {
            return -1;
        }
        if (segStartX[idx] != segEndX[idx]) {
            return horizontalMask;
        }
        return verticalMask;
    }

    /**
     * Formats whole seconds as minutes and seconds: 75 gives 1:15 and 65 gives 1:05; only the
     * seconds are zero-padded.
     */
    private static String formatTime(int secs) {
        int minutes = secs / 60;
        int seconds = secs % 60;
        String zero = "";
        if (seconds < 10) {
            zero = "0";
        }
        return minutes + ":" + zero + seconds;
    }

    /**
     * Builds 2^29 - 1 by doubling 29 times and subtracting 1, one bit for each of a segment's 29
     * pixels.
     */
    private static void computeBoardSizes() {
        horizontalMask = 1;
        verticalMask = 1;
        for (byte i = 0; i < 29; i = (byte) (i + 1)) {
            horizontalMask *= 2;
        }
        for (byte i = 0; i < 29; i = (byte) (i + 1)) {
            verticalMask *= 2;
        }
        horizontalMask--;
        verticalMask--;
    }

    /**
     * On a full repaint, requested or through needsRedraw, everything is redrawn. Otherwise only
     * moving parts are updated: in play each piece's old box is restored from the cells beneath
     * before any sprite is drawn at its new spot, so no repair covers a fresh sprite. Drawing
     * exceptions are caught and printed, the back label is drawn on every call and false is
     * returned.
     */
    public static boolean paint(Graphics g, boolean full) {
        try {
            resetClip(g);
            if ((full) || (needsRedraw)) {
                Draw.setColor(g, 11048302);
                fillArea(g, 0, 0, screenWidth, screenHeight);
                drawBackground(g);
                drawBoard(g);
                drawHud(g);
                // On the picture screen the whole reward image covers the board, with a black
                // frame around it.
                switch (gameState) {
                    case 3:
                        Draw.drawImage(g, pictureImage, boardX, boardY, 0);
                        Draw.setColor(g, 0);
                        g.drawRect(boardX, boardY, pictureImage.getWidth(), pictureImage.getHeight());
                        break;
                }
                needsRedraw = false;
            }
            switch (gameState) {
                case 0:
                    drawCursor(g);
                    drawEnemies(g);
                    drawMessage(g);
                    break;
                case 4:
                    drawMessage(g);
                    break;
                case 5:
                    drawMessage(g);
                    break;
                // The footer strip is cleared after the sprites and before the HUD text is drawn
                // again.
                case 1:
                    drawPiece(g, (byte) 0);
                    for (byte i = 0; i < enemyCount; i = (byte) (i + 1)) {
                        drawPiece(g, (byte) (i + 1));
                    }
                    resetClip(g);
                    drawCursor(g);
                    drawEnemies(g);
                    drawFooter(g);
                    drawHud(g);
                    break;
            }
        } catch (Exception e) {
            System.out.println("game.paint() " + e);
        }
        drawBackLabel(g);
        return false;
    }

    /**
     * Each cell is drawn clipped to its 27×27 interior, then every edge is drawn on top at full
     * clip.
     */
    private static void drawBoard(Graphics g) {
        resetClip(g);
        for (int i = 0; i < cellCount; i++) {
            g.setClip(cellX[i] + 1, cellY[i] + 1, 27, 27);
            drawCell(g, i);
        }
        resetClip(g);
        for (int i = 0; i < segmentCount; i++) {
            drawEdge(g, i);
        }
    }

    /**
     * Draws the whole picture for a filled cell or the background image for an unfilled one at the
     * board origin; the caller's clip picks out the part shown. A freshly filled cell resets the
     * clip to its own interior and clears its newlyFilled slot.
     */
    private static void drawCell(Graphics g, int i) {
        if (i >= 0) {
            if (cellFilled[i] == 1) {
                if (newlyFilled[0] == i) {
                    g.setClip(cellX[i] + 1, cellY[i] + 1, 27, 27);
                    newlyFilled[0] = -1;
                } else if (newlyFilled[1] == i) {
                    g.setClip(cellX[i] + 1, cellY[i] + 1, 27, 27);
                    newlyFilled[1] = -1;
                }
                if (pictureImage != null) {
                    Draw.drawImage(g, pictureImage, boardX, boardY, 0);
                }
            } else if ((cellFilled[i] == 0) && (backGirlImage != null)) {
                Draw.drawImage(g, backGirlImage, boardX, boardY, 0);
            }
        }
    }

    /**
     * Draws a segment as runs of traced and untraced pixels rather than one line per pixel. state
     * is 0 inside a traced run and 1 inside an untraced one, and offset counts how far the run has
     * grown. When a pixel differs from the run, the finished run is drawn up to pos in its colour
     * (the trail colour or black) and a new run starts; a run still open at the last pixel is
     * drawn there.
     */
    private static void drawEdge(Graphics g, int segment) {
        int length = segmentLength(segment);
        byte offset = -1;
        int state = 0;
        if ((pathBits[segment] & 1) == 0) {
            state = 1;
        }
        for (int pos = 0; pos < length; pos++) {
            if (gameState != 2) {
                if (((pathBits[segment] >> pos) & 1) != 0) {
                    if (state == 0) {
                        if (pos == length - 1) {
                            Draw.setColor(g, 13826296);
                            if (segStartX[segment] < segEndX[segment]) {
                                g.drawLine(segStartX[segment] + pos - offset,
                                        segStartY[segment],
                                        segStartX[segment] + pos, segEndY[segment]);
                            } else if (segStartX[segment] > segEndX[segment]) {
                                g.drawLine(segEndX[segment] + pos - offset,
                                        segStartY[segment],
                                        segEndX[segment] + pos, segEndY[segment]);
                            } else if (segStartY[segment] < segEndY[segment]) {
                                g.drawLine(segStartX[segment],
                                        segStartY[segment] + pos - offset,
                                        segEndX[segment], segStartY[segment]
                                        + pos);
                            } else if (segStartY[segment] > segEndY[segment]) {
                                g.drawLine(segStartX[segment],
                                        segEndY[segment] + pos - offset,
                                        segEndX[segment], segEndY[segment]
                                        + pos);
                            }
                        } else {
                            offset++;
                        }
                    } else if (state == 1) {
                        state = 0;
                        Draw.setColor(g, 0);
                        if (segStartX[segment] < segEndX[segment]) {
                            g.drawLine(segStartX[segment] + pos - offset,
                                    segStartY[segment],
                                    segStartX[segment] + pos, segEndY[segment]);
                        } else if (segStartX[segment] > segEndX[segment]) {
                            g.drawLine(segEndX[segment] + pos - offset,
                                    segStartY[segment],
                                    segEndX[segment] + pos, segEndY[segment]);
                        } else if (segStartY[segment] < segEndY[segment]) {
                            g.drawLine(segStartX[segment],
                                    segStartY[segment] + pos - offset,
                                    segEndX[segment],
                                    segStartY[segment] + pos);
                        } else if (segStartY[segment] > segEndY[segment]) {
                            g.drawLine(segStartX[segment],
                                    segEndY[segment] + pos - offset,
                                    segEndX[segment],
                                    segEndY[segment] + pos);
                        }
                        offset = 0;
                    }
                } else if (state == 1) {
                    if (pos == length - 1) {
                        Draw.setColor(g, 0);
                        if (segStartX[segment] < segEndX[segment]) {
                            g.drawLine(segStartX[segment] + pos - offset,
                                    segStartY[segment],
                                    segStartX[segment] + pos, segEndY[segment]);
                        } else if (segStartX[segment] > segEndX[segment]) {
                            g.drawLine(segEndX[segment] + pos - offset,
                                    segStartY[segment],
                                    segEndX[segment] + pos, segEndY[segment]);
                        } else if (segStartY[segment] < segEndY[segment]) {
                            g.drawLine(segStartX[segment],
                                    segStartY[segment] + pos - offset,
                                    segEndX[segment],
                                    segStartY[segment] + pos);
                        } else if (segStartY[segment] > segEndY[segment]) {
                            g.drawLine(segStartX[segment],
                                    segEndY[segment] + pos - offset,
                                    segEndX[segment],
                                    segEndY[segment] + pos);
                        }
                    } else {
                        offset++;
                    }
                } else if (state == 0) {
                    state = 1;
                    Draw.setColor(g, 13826296);
                    if (segStartX[segment] < segEndX[segment]) {
                        g.drawLine(segStartX[segment] + pos - offset,
                                segStartY[segment],
                                segStartX[segment] + pos, segEndY[segment]);
                    } else if (segStartX[segment] > segEndX[segment]) {
                        g.drawLine(segEndX[segment] + pos - offset,
                                segStartY[segment],
                                segEndX[segment] + pos, segEndY[segment]);
                    } else if (segStartY[segment] < segEndY[segment]) {
                        g.drawLine(segStartX[segment],
                                segStartY[segment] + pos - offset,
                                segEndX[segment],
                                segStartY[segment] + pos);
                    } else if (segStartY[segment] > segEndY[segment]) {
                        g.drawLine(segStartX[segment],
                                segEndY[segment] + pos - offset,
                                segEndX[segment],
                                segEndY[segment] + pos);
                    }
                    offset = 0;
                }
            }
        }
    }

    /**
     * Redraws amount single pixels of a segment starting at bit, each in the trail colour when
     * traced and black otherwise, counted from the lower x or y end.
     */
    private static void drawBits(Graphics g, int segment, int bit,
        int amount) {
        for (int i = bit; i < bit + amount; i++) {
            if (((pathBits[segment] >> i) & 1) != 0) {
                Draw.setColor(g, 13826296);
            } else {
                Draw.setColor(g, 0);
            }
            if (segStartX[segment] < segEndX[segment]) {
                g.drawLine(segStartX[segment] + i, segStartY[segment],
                        segStartX[segment] + i, segEndY[segment]);
            } else if (segStartX[segment] > segEndX[segment]) {
                g.drawLine(segEndX[segment] + i, segStartY[segment],
                        segEndX[segment] + i, segEndY[segment]);
            } else if (segStartY[segment] < segEndY[segment]) {
                g.drawLine(segStartX[segment], segStartY[segment] + i,
                        segEndX[segment], segStartY[segment] + i);
            } else if (segStartY[segment] > segEndY[segment]) {
                g.drawLine(segStartX[segment], segEndY[segment] + i,
                        segEndX[segment], segEndY[segment] + i);
            }
        }
    }

    // Builds the status line, falling back to shorter texts when it is too wide.
    private static void drawHud(Graphics g) {
        Draw.setColor(g, 16777215);
        int sw = screenWidth;
        String text = "";
        byte i = 1;
        // Tries the long labels first, the medium ones when the text is wider than the screen,
        // then the short ones, which are used without a width check.
        while (i > 0) {
            messageBuffer.delete(0, 200);
            switch (i) {
                case 1:
                    if (timeLimit > 0) {
                        messageBuffer.append(StringTable.get("gst"));
                        messageBuffer.append(" ");
                        messageBuffer.append(levelNumber);
                        messageBuffer.append(" ");
                        messageBuffer.append(StringTable.get("gpt"));
                        messageBuffer.append(" ");
                        messageBuffer.append(score);
                        messageBuffer.append(" ");
                        messageBuffer.append(StringTable.get("grt"));
                        // Remaining seconds are ticks left divided by 10: 1200 - 450 = 750 ticks
                        // shows 1:15.
                        messageBuffer.append(
                            formatTime((timeLimit - elapsedTicks) / 10));
                    } else {
                        messageBuffer.append(StringTable.get("gst"));
                        messageBuffer.append(" ");
                        messageBuffer.append(levelNumber);
                        messageBuffer.append(" ");
                        messageBuffer.append(StringTable.get("gpt"));
                        messageBuffer.append(" ");
                        messageBuffer.append(score);
                    }
                    break;
                case 2:
                    if (timeLimit > 0) {
                        messageBuffer.append(StringTable.get("gstm"));
                        messageBuffer.append(" ");
                        messageBuffer.append(levelNumber);
                        messageBuffer.append(" ");
                        messageBuffer.append(StringTable.get("gptm"));
                        messageBuffer.append(" ");
                        messageBuffer.append(score);
                        messageBuffer.append(" ");
                        messageBuffer.append(StringTable.get("grtm"));
                        messageBuffer.append(
                            formatTime((timeLimit - elapsedTicks) / 10));
                    } else {
                        messageBuffer.append(StringTable.get("gstm"));
                        messageBuffer.append(" ");
                        messageBuffer.append(levelNumber);
                        messageBuffer.append(" ");
                        messageBuffer.append(StringTable.get("gptm"));
                        messageBuffer.append(" ");
                        messageBuffer.append(score);
                    }
                    break;
                case 3:
                    if (timeLimit > 0) {
                        messageBuffer.append(StringTable.get("gsts"));
                        messageBuffer.append(" ");
                        messageBuffer.append(levelNumber);
                        messageBuffer.append(" ");
                        messageBuffer.append(StringTable.get("gpts"));
                        messageBuffer.append(" ");
                        messageBuffer.append(score);
                        messageBuffer.append(" ");
                        messageBuffer.append(StringTable.get("grts"));
                        messageBuffer.append(
                            formatTime((timeLimit - elapsedTicks) / 10));
                    } else {
                        messageBuffer.append(StringTable.get("gsts"));
                        messageBuffer.append(" ");
                        messageBuffer.append(levelNumber);
                        messageBuffer.append(" ");
                        messageBuffer.append(StringTable.get("gpts"));
                        messageBuffer.append(" ");
                        messageBuffer.append(score);
                    }
                    break;
            }
            text = messageBuffer.toString();
            if (i == 3) {
                i = 0;
            } else if (i == 2) {
                if (Draw.getFont(g).stringWidth(text) > sw) {
                    i = 3;
                } else {
                    i = 0;
                }
            } else if (i == 1) {
                if (Draw.getFont(g).stringWidth(text) > sw) {
                    i = 2;
                } else {
                    i = 0;
                }
            }
        }
        // Repaints the part of the banner or background that lies under the status line before the
        // text is drawn over it; the banner is only repainted when it sits below the board.
        if (bannerImage != null) {
            if ((screenHeight - (2 + Draw.getFont(g).getHeight())
                < bannerY + bannerImage.getHeight())
                && (bannerY > boardY + 168)) {
                g.setClip(0, screenHeight
                    - (2 + Draw.getFont(g).getHeight()), sw,
                    bannerY + bannerImage.getHeight()
                    - (screenHeight - (2 + Draw.getFont(g).getHeight())));
                Draw.drawImage(g, bannerImage, 0, bannerY, 1);
                resetClip(g);
            }
        } else if (backgroundImage != null) {
            if (screenHeight - (4 + Draw.getFont(g).getHeight())
                < backgroundY + backgroundImage.getHeight()) {
                g.setClip(0, screenHeight
                    - (6 + Draw.getFont(g).getHeight()), sw, 6
                    + Draw.getFont(g).getHeight());
                Draw.drawImage(g, backgroundImage, 0, backgroundY, 1);
                resetClip(g);
            }
        }
        Draw.drawText(g, text, 0, screenHeight
            - (2 + Draw.getFont(g).getHeight()), 1);
    }

    /**
     * Fills the backdrop colour, then draws the top image when loaded and the board starts below y
     * 90, the background, the banner when it clears the board bottom by more than 10 pixels, and
     * three screws on each side. drawPiece and drawBackLabel call it under a narrow clip to
     * repaint small areas.
     */
    private static void drawBackground(Graphics g) {
        Draw.setColor(g, 11048302);
        fillArea(g, 0, 0, screenWidth, screenHeight);
        if ((boardY > 90) && (topImage != null)) {
            Draw.drawImage(g, topImage, 0, 0, 1);
        }
        if (backgroundImage != null) {
            Draw.drawImage(g, backgroundImage, 0, backgroundY, 1);
        }
        if ((bannerY - 10 > boardY + 168) && (bannerImage != null)) {
            Draw.drawImage(g, bannerImage, 0, bannerY, 1);
        }
        for (byte i = 0; i < 3; i = (byte) (i + 1)) {
            if (i % 2 == 0) {
                Draw.drawImage(g, screwLeftImage, screwLeftX, screwStartY
                    + screwSpacing * i + screwLeftImage.getHeight() * i, 0);
                Draw.drawImage(g, screwRightImage, screwRightX, screwStartY
                    + screwSpacing * i + screwLeftImage.getHeight() * i, 0);
            } else {
                Draw.drawImage(g, screwRightImage, screwLeftX, screwStartY
                    + screwSpacing * 1 + screwLeftImage.getHeight() * 1, 0);
                Draw.drawImage(g, screwLeftImage, screwRightX, screwStartY
                    + screwSpacing * 1 + screwLeftImage.getHeight() * 1, 0);
            }
        }
    }

    /**
     * Clears the status-line strip, the font height plus 2 at the bottom of the screen, so drawHud
     * can redraw the text.
     */
    private static void drawFooter(Graphics g) {
        Draw.setColor(g, 11048302);
        resetClip(g);
        fillArea(g, 0, screenHeight - (2 + Draw.getFont(g).getHeight()), screenWidth, 2 + Draw.getFont(g).getHeight());
    }

    // Repaints the board around a moving piece (0 is the cursor, 1.. are the enemies).
    private static void drawPiece(Graphics g, byte part) {
        int edge = 0;
        int x = 0;
        int y = 0;
        byte dir = 0;
        int progress = 0;
        switch (part) {
            case 0:
                edge = currentSegment;
                x = prevCursorX;
                y = prevCursorY;
                dir = cursorDirection;
                progress = cursorProgress;
                break;
            default:
                edge = enemyEdge[(part - 1)];
                x = prevEnemyX[(part - 1)];
                y = prevEnemyY[(part - 1)];
                dir = enemyDirection[(part - 1)];
                progress = enemyProgress[(part - 1)];
                break;
        }
        // First restores the sprite's old 15×15 box: each half beside the edge shows its side's
        // cell, or the background where there is none. The halves are 8 pixels wide and overlap by
        // one.
        if ((dir == 0) || (dir == 2)) {
            g.setClip(x, y, 8, 15);
            if (edgeCellA[edge] < 0) {
                drawBackground(g);
            } else {
                drawCell(g, edgeCellA[edge]);
            }
            g.setClip(x + 7, y, 8, 15);
            if (edgeCellB[edge] < 0) {
                drawBackground(g);
            } else {
                drawCell(g, edgeCellB[edge]);
            }
        } else {
            g.setClip(x, y, 15, 8);
            if (edgeCellA[edge] < 0) {
                drawBackground(g);
            } else {
                drawCell(g, edgeCellA[edge]);
            }
            g.setClip(x, y + 7, 15, 8);
            if (edgeCellB[edge] < 0) {
                drawBackground(g);
            } else {
                drawCell(g, edgeCellB[edge]);
            }
        }
        int nextEdge = -1;
        int cellIdx = -1;
        // In the first 12 pixels of a segment the old box can still overhang the node just left,
        // so the edge behind it (leaving that node against the direction of travel) is repaired
        // too. Without such an edge, the overhang past the node is cleared to background.
        if (progress <= 12) {
            switch (dir) {
                case 0:
                    cellIdx = hCellIndex[edge];
                    nextEdge = downEdge[cellIdx];
                    break;
                case 1:
                    cellIdx = hCellIndex[edge];
                    nextEdge = leftEdge[cellIdx];
                    break;
                case 2:
                    cellIdx = vCellIndex[edge];
                    nextEdge = upEdge[cellIdx];
                    break;
                case 3:
                    cellIdx = vCellIndex[edge];
                    nextEdge = rightEdge[cellIdx];
                    break;
            }
            // No edge behind: the clip covers only the part of the box that lies past the node.
            if (nextEdge < 0) {
                switch (dir) {
                    case 0:
                        g.setClip(x, Math.max(segStartY[edge], segEndY[edge]),
                        15,
                        15 - (Math.max(segStartY[edge], segEndY[edge]) - y));
                        break;
                    case 1:
                        int farLeft = Math.min(segStartX[edge], segEndX[edge]) - x;
                        if (farLeft < 0) {
                            farLeft = 0;
                        }
                        g.setClip(x, y, farLeft, 15);
                        break;
                    case 2:
                        int topHide = Math.min(segStartY[edge], segEndY[edge]) - y;
                        if (topHide < 0) {
                            topHide = 0;
                        }
                        g.setClip(x, y, 15, topHide);
                        break;
                    case 3:
                        g.setClip(Math.max(segStartX[edge], segEndX[edge]), y,
                        15 - (Math.max(segStartX[edge], segEndX[edge]) - x),
                        15);
                        break;
                }
                drawBackground(g);
            } else {
                int clip = 0;
                switch (dir) {
                    case 0:
                        clip = 15 - (Math.min(segStartY[nextEdge], segEndY[nextEdge]) - y);
                        if (clip < 0) {
                            clip = 0;
                        }
                        g.setClip(x, Math.min(segStartY[nextEdge], segEndY[nextEdge]),
                        7, clip);
                        if (edgeCellA[nextEdge] < 0) {
                            drawBackground(g);
                        } else {
                            drawCell(g, edgeCellA[nextEdge]);
                        }

                        clip = 15 - (Math.min(segStartY[nextEdge], segEndY[nextEdge]) - y);
                        if (clip < 0) {
                            clip = 0;
                        }
                        g.setClip(x + 7 + 1, Math.min(segStartY[nextEdge], segEndY[nextEdge]),
                        7, clip);
                        if (edgeCellB[nextEdge] < 0) {
                            drawBackground(g);
                        } else {
                            drawCell(g, edgeCellB[nextEdge]);
                        }
                        break;
                    case 1:
                        clip = Math.max(segStartX[nextEdge], segEndX[nextEdge]) - x;
                        if (clip < 0) {
                            clip = 0;
                        }
                        g.setClip(x, y, clip, 7);
                        if (edgeCellA[nextEdge] < 0) {
                            drawBackground(g);
                        } else {
                            drawCell(g, edgeCellA[nextEdge]);
                        }

                        clip = Math.max(segStartX[nextEdge], segEndX[nextEdge]) - x;
                        if (clip < 0) {
                            clip = 0;
                        }
                        g.setClip(x, y + 7 + 1, clip, 7);
                        if (edgeCellB[nextEdge] < 0) {
                            drawBackground(g);
                        } else {
                            drawCell(g, edgeCellB[nextEdge]);
                        }
                        break;
                    case 2:
                        clip = Math.max(segStartY[nextEdge], segEndY[nextEdge]) - y;
                        if (clip < 0) {
                            clip = 0;
                        }
                        g.setClip(x, y, 7, clip);
                        if (edgeCellA[nextEdge] < 0) {
                            drawBackground(g);
                        } else {
                            drawCell(g, edgeCellA[nextEdge]);
                        }

                        clip = Math.max(segStartY[nextEdge], segEndY[nextEdge]) - y;
                        if (clip < 0) {
                            clip = 0;
                        }
                        g.setClip(x + 7 + 1, y, 7, clip);
                        if (edgeCellB[nextEdge] < 0) {
                            drawBackground(g);
                        } else {
                            drawCell(g, edgeCellB[nextEdge]);
                        }
                        break;
                    case 3:
                        clip = 15 - (Math.min(segStartX[nextEdge], segEndX[nextEdge]) - x);
                        if (clip < 0) {
                            clip = 0;
                        }
                        g.setClip(Math.min(segStartX[nextEdge], segEndX[nextEdge]), y, clip,
                        7);
                        if (edgeCellA[nextEdge] < 0) {
                            drawBackground(g);
                        } else {
                            drawCell(g, edgeCellA[nextEdge]);
                        }

                        clip = 15 - (Math.min(segStartX[nextEdge], segEndX[nextEdge]) - x);
                        if (clip < 0) {
                            clip = 0;
                        }
                        g.setClip(Math.min(segStartX[nextEdge], segEndX[nextEdge]), y + 7 + 1, clip,
                        7);
                        if (edgeCellB[nextEdge] < 0) {
                            drawBackground(g);
                        } else {
                            drawCell(g, edgeCellB[nextEdge]);
                        }
                        break;
                }
            }
            // Redraws the 15 pixels of each edge nearest the node: bits 13 to 27 of the up and
            // left edges and bits 0 to 14 of the right and down edges, because bits count from the
            // top or left end.
            resetClip(g);
            if (upEdge[cellIdx] >= 0) {
                drawBits(g, upEdge[cellIdx], 13, 15);
            }
            if (rightEdge[cellIdx] >= 0) {
                drawBits(g, rightEdge[cellIdx], 0, 15);
            }
            if (downEdge[cellIdx] >= 0) {
                drawBits(g, downEdge[cellIdx], 0, 15);
            }
            if (leftEdge[cellIdx] >= 0) {
                drawBits(g, leftEdge[cellIdx], 13, 15);
            }
        } else if ((part == 0)
            && (progress >= segmentLength(edge) - 12)
            && (Math.abs(dir
            - previousDirection) == 2)) {
            switch (previousDirection) {
                case 0:
                    cellIdx = hCellIndex[edge];
                    nextEdge = downEdge[cellIdx];
                    break;
                case 1:
                    cellIdx = hCellIndex[edge];
                    nextEdge = leftEdge[cellIdx];
                    break;
                case 2:
                    cellIdx = vCellIndex[edge];
                    nextEdge = upEdge[cellIdx];
                    break;
                case 3:
                    cellIdx = vCellIndex[edge];
                    nextEdge = rightEdge[cellIdx];
                    break;
            }
            if (nextEdge < 0) {
                switch (previousDirection) {
                    case 0:
                        g.setClip(x, Math.max(segStartY[edge], segEndY[edge]),
                        15,
                        15 - (Math.max(segStartY[edge], segEndY[edge]) - y));
                        break;
                    case 1:
                        int farLeft = Math.min(segStartX[edge], segEndX[edge]) - x;
                        if (farLeft < 0) {
                            farLeft = 0;
                        }
                        g.setClip(x, y, farLeft, 15);
                        break;
                    case 2:
                        int topHide = Math.min(segStartY[edge], segEndY[edge]) - y;
                        if (topHide < 0) {
                            topHide = 0;
                        }
                        g.setClip(x, y, 15, topHide);
                        break;
                    case 3:
                        g.setClip(Math.max(segStartX[edge], segEndX[edge]), y,
                        15 - (Math.max(segStartX[edge], segEndX[edge]) - x),
                        15);
                        break;
                }
                drawBackground(g);
            } else {
                switch (previousDirection) {
                    case 0:
                        g.setClip(x, Math.min(segStartY[nextEdge], segEndY[nextEdge]), 7,
                        15 - (Math.min(segStartY[nextEdge], segEndY[nextEdge]) - y));
                        if (edgeCellA[nextEdge] < 0) {
                            drawBackground(g);
                        } else {
                            drawCell(g, edgeCellA[nextEdge]);
                        }

                        g.setClip(x + 7 + 1, Math.min(segStartY[nextEdge], segEndY[nextEdge]), 7,
                        15 - (Math.min(segStartY[nextEdge], segEndY[nextEdge]) - y));
                        if (edgeCellB[nextEdge] < 0) {
                            drawBackground(g);
                        } else {
                            drawCell(g, edgeCellB[nextEdge]);
                        }
                        break;
                    case 1:
                        g.setClip(x, y,
                        Math.max(segStartX[nextEdge], segEndX[nextEdge]) - x, 7);
                        if (edgeCellA[nextEdge] < 0) {
                            drawBackground(g);
                        } else {
                            drawCell(g, edgeCellA[nextEdge]);
                        }

                        g.setClip(x, y + 7 + 1,
                        Math.max(segStartX[nextEdge], segEndX[nextEdge]) - x, 7);
                        if (edgeCellB[nextEdge] < 0) {
                            drawBackground(g);
                        } else {
                            drawCell(g, edgeCellB[nextEdge]);
                        }
                        break;
                    case 2:
                        g.setClip(x, y, 7,
                        Math.max(segStartY[nextEdge], segEndY[nextEdge]) - y);
                        if (edgeCellA[nextEdge] < 0) {
                            drawBackground(g);
                        } else {
                            drawCell(g, edgeCellA[nextEdge]);
                        }

                        g.setClip(x + 7 + 1, y, 7,
                        Math.max(segStartY[nextEdge], segEndY[nextEdge]) - y);
                        if (edgeCellB[nextEdge] < 0) {
                            drawBackground(g);
                        } else {
                            drawCell(g, edgeCellB[nextEdge]);
                        }
                        break;
                    case 3:
                        g.setClip(Math.min(segStartX[nextEdge], segEndX[nextEdge]), y,
                        15 - (Math.min(segStartX[nextEdge], segEndX[nextEdge]) - x),
                        7);
                        if (edgeCellA[nextEdge] < 0) {
                            drawBackground(g);
                        } else {
                            drawCell(g, edgeCellA[nextEdge]);
                        }

                        g.setClip(Math.min(segStartX[nextEdge], segEndX[nextEdge]), y + 7 + 1,
                        15 - (Math.min(segStartX[nextEdge], segEndX[nextEdge]) - x),
                        7);
                        if (edgeCellB[nextEdge] < 0) {
                            drawBackground(g);
                        } else {
                            drawCell(g, edgeCellB[nextEdge]);
                        }
                        break;
                }
            }
            resetClip(g);
            if (upEdge[cellIdx] >= 0) {
                drawBits(g, upEdge[cellIdx], 13, 15);
            }
            if (rightEdge[cellIdx] >= 0) {
                drawBits(g, rightEdge[cellIdx], 0, 15);
            }
            if (downEdge[cellIdx] >= 0) {
                drawBits(g, downEdge[cellIdx], 0, 15);
            }
            if (leftEdge[cellIdx] >= 0) {
                drawBits(g, leftEdge[cellIdx], 13, 15);
            }
        } else {
            // Otherwise only trail pixels just behind the old box are redrawn: moving right or
            // down from bit progress - 11 for 4 pixels, moving up or left from bit 36 - progress
            // for 5. At progress 20 going right that is bits 9 to 12.
            resetClip(g);
            switch (dir) {
                case 0:
                    drawBits(g, edge, 29 - progress + 7, 5);
                    break;
                case 1:
                    drawBits(g, edge, progress - 4 - 7, 4);
                    break;
                case 2:
                    drawBits(g, edge, progress - 4 - 7, 4);
                    break;
                case 3:
                    drawBits(g, edge, 29 - progress + 7, 5);
                    break;
            }
        }

        // Light the corner pixels where a completed edge meets this one.
        int joined = 0;
        int edgeA = 0;
        int edgeB = 0;
        int edgeC = 0;
        int edgeD = 0;
        // hCellIndex[edge] is the left or lower end of this edge, so a full edge there lights the
        // minimum-x or maximum-y end pixel.
        if (((edgeA = upEdge[hCellIndex[edge]]) >= 0)
            && (pathBits[edgeA] == segmentCapacity(edgeA))) {
            joined = 1;
        } else if (((edgeB = downEdge[hCellIndex[edge]]) >= 0)
            && (pathBits[edgeB] == segmentCapacity(edgeB))) {
            joined = 1;
        } else if (((edgeC = rightEdge[hCellIndex[edge]]) >= 0)
            && (pathBits[edgeC] == segmentCapacity(edgeC))) {
            joined = 1;
        } else if (((edgeD = leftEdge[hCellIndex[edge]]) >= 0)
            && (pathBits[edgeD] == segmentCapacity(edgeD))) {
            joined = 1;
        }
        if (joined != 0) {
            Draw.setColor(g, 13826296);
            if ((dir == 0) || (dir == 2)) {
                g.drawLine(segStartX[edge],
                        Math.max(segStartY[edge], segEndY[edge]),
                        segStartX[edge],
                        Math.max(segStartY[edge], segEndY[edge]));
            } else {
                g.drawLine(Math.min(segStartX[edge], segEndX[edge]),
                        segStartY[edge],
                        Math.min(segStartX[edge], segEndX[edge]),
                        segStartY[edge]);
            }
        }
        joined = 0;
        edgeA = 0;
        edgeB = 0;
        edgeC = 0;
        edgeD = 0;
        // The same test at the other end: vCellIndex is the right or upper end, lit at the maximum
        // x or minimum y.
        if (((edgeA = upEdge[vCellIndex[edge]]) >= 0)
            && (pathBits[edgeA] == segmentCapacity(edgeA))) {
            joined = 1;
        } else if (((edgeB = downEdge[vCellIndex[edge]]) >= 0)
            && (pathBits[edgeB] == segmentCapacity(edgeB))) {
            joined = 1;
        } else if (((edgeC = rightEdge[vCellIndex[edge]]) >= 0)
            && (pathBits[edgeC] == segmentCapacity(edgeC))) {
            joined = 1;
        } else if (((edgeD = leftEdge[vCellIndex[edge]]) >= 0)
            && (pathBits[edgeD] == segmentCapacity(edgeD))) {
            joined = 1;
        }
        if (joined != 0) {
            Draw.setColor(g, 13826296);
            if ((dir == 0) || (dir == 2)) {
                g.drawLine(segStartX[edge],
                        Math.min(segStartY[edge], segEndY[edge]),
                        segStartX[edge],
                        Math.min(segStartY[edge], segEndY[edge]));
            } else {
                g.drawLine(Math.max(segStartX[edge], segEndX[edge]),
                        segStartY[edge],
                        Math.max(segStartX[edge], segEndX[edge]),
                        segStartY[edge]);
            }
        }
    }

    private static void drawCursor(Graphics g) {
        // The clip is reset first because drawPiece narrows it to repair areas.
        resetClip(g);
        cursorSprite.setPosition(cursorX, cursorY);
        cursorSprite.setFrame(cursorDirection * 2 + animFrame);
        cursorSprite.draw(g);
    }

    private static void drawMessage(Graphics g) {
        // The colour is set from the palette before boardView draws the message, so its colour
        // changes each tick in the intro and end states.
        Draw.setColor(g, palette[paletteIndex]);
        boardView.draw(g, true, false);
    }

    private static void drawEnemies(Graphics g) {
        resetClip(g);
        for (int i = 0; i < enemyCount; i++) {
            enemySprite.setPosition(enemyX[i], enemyY[i]);
            enemySprite.setFrame(enemyDirection[i] * 2 + animFrame);
            enemySprite.draw(g);
        }
    }

    // After 7.5 seconds the soft-key label slides down off the screen.
    private static void drawBackLabel(Graphics g) {
        GameMain.labelWidth = GameMain.smallFont.stringWidth(StringTable.get(BACK_LABEL));
        GameMain.hintX = screenWidth - GameMain.labelWidth
            - GameMain.labelPadding;

        int fade = 0;
        long dt;
        // fade is the slide distance in pixels: one pixel per 125 ms after 7.5 seconds, so 8
        // pixels at 8.5 seconds.
        if ((dt = System.currentTimeMillis() - startTime) > 7500L) {
            fade = (int) ((dt - 7500L) / 125L);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (fade != 0) {
            // While the label is sliding, and once more after it has gone, the label area is
            // repainted with background and HUD so no trace remains; once fade passes the line
            // height nothing more is drawn.
            if ((fade < GameMain.lineHeight) || (hudDrawn == 1)) {
                hudDrawn = 0;
                g.setClip(GameMain.hintX, GameMain.hintY + 0, screenWidth
                    - GameMain.hintX, screenHeight - GameMain.hintY - 0);
                drawBackground(g);
                drawHud(g);
            }
            if (fade > GameMain.lineHeight) {
                return;
            }
        }
        Draw.setFont(g, GameMain.smallFont);
        Draw.setColor(g, 16711680);
        GameMain.labelWidth = GameMain.smallFont.stringWidth(StringTable.get(BACK_LABEL));
        GameMain.hintX = screenWidth - GameMain.labelWidth - GameMain.labelPadding;

        // Both the box and the text move down by fade.
        g.fillRoundRect(GameMain.hintX, GameMain.hintY + 0 + fade,
        GameMain.labelWidth + GameMain.labelPadding, GameMain.lineHeight - 0,
        5, 5);
        Draw.setColor(g, 16777215);
        Draw.drawText(g, GameMain.backLabel, 0 + screenWidth
            - GameMain.labelWidth - GameMain.labelPadding / 2, -1 + screenHeight
            - GameMain.lineHeight + fade, 0);

        hudDrawn = 1;
    }

    private static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Ends the level and returns to the menu: stops sound, drops the level images, reloads the
     * menu background and passes the score to the owner, or 0 when any cheat matched. soundPlayer
     * must already be set, so loadGameAssets has to have run.
     */
    private static void resetLevelState() {
        soundPlayer.stop();
        backgroundImage = (bannerImage = backGirlImage = pictureImage = null);
        collectGarbagePause();
        GameMain.menuBackground = Draw.loadImage("/menu.png");
        if (cheatTriggered == 1) {
            game.onMenuChoice(true, 0);
        } else {
            game.onMenuChoice(true, score);
        }
    }
}
