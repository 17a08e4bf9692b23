/*
 * The canvas that ties the game together: it builds every scene once, keeps one current Scene, and
 * paints each frame in fixed layers. drawContent draws the loading bar and stops there, or draws
 * the fading text page or the shaken current scene. It then adds the curtain, one modal overlay
 * (text box, scroll list, choice box or skip screen), script effects, the message queue, the flash
 * and the transition. update either feeds input to the open overlay or runs scriptRunner, then
 * checkStateTransition ticks the current scene. Most shared state lives in static GameState fields
 * that scripts, scenes and this view all read and write.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * instance is pointed at the object the constructor is building, so any code running after that
 * can reach the view statically.
 */
public final class GameView extends CanvasBase
{

    // Singleton instance
    public static GameView instance;

    // Core scene references
    public MenuScreen menuScene;
    /**
     * Each scene is built once in the constructor and kept for the whole run; setGameState only
     * switches which one is current.
     */
    public WorldMapView worldMapScene;
    public GameScreen titleScene;
    public EventBus gameplayScene;
    public EndingScreen endingScene;
    public Level cutScene;

    // Audio
    public SoundPlayer audioPlayer;

    // Core system components
    public StageMap stageMap;
    public SplashScreen splashScene;
    public MusicPlayer scriptRunner;

    // Scene and state tracking
    public Vector sceneStack = new Vector();
    /**
     * Starts as an EmptyGameView, so the first setGameState call in the constructor stores a
     * non-null previousState.
     */
    public Scene currentState = new EmptyGameView();
    public Scene previousState;
    // Scene transition geometry
    public int curtainTargetLeft;
    public int curtainTargetTop;
    public int curtainTargetRight = GameState.screenWidth;
    public int curtainTargetBottom = GameState.screenHeight;
    public int curtainLeft;
    public int curtainTop;
    public int curtainRight = GameState.screenWidth;
    public int curtainBottom = GameState.screenHeight;

    // Global counters and effects
    public static int shakeTimer;
    /**
     * shakeMode 1 adds a horizontal swing to the vertical shake; any other value shakes vertically
     * only.
     */
    public static byte shakeMode;
    private int shakeOffsetY;
    private int shakeOffsetX;
    private boolean shakeDirection = true;
    private boolean shakeFlip = true;
    /**
     * Frames of flashing left. Each frame uses one and fills the screen with flashColorA or
     * flashColorB.
     */
    public static int flashCount;
    public static int flashColorA;
    public static int flashColorB;

    // Resource loading progress tracking
    public static int loadProgress = 100;
    /**
     * The loading screen shows while loadProgress is under 100, and each frame raises it by 10
     * until it reaches loadTarget. From 0 with target 100, that takes ten frames.
     */
    public static int loadTarget;
    private boolean dialogActive;
    /**
     * Tiles of the falling-pieces transition (type 3), indexed [column][row]. width and height are
     * used as per-frame x and y steps, not as sizes.
     */
    private Rect tileGrid[][];
    private Image tileImage;
    private int tileSize = 24;
    private boolean transitionActive;
    private int transitionStep;
    /**
     * Degrees per arc in the five-arc wipe transitions (types 1 and 100); five arcs of 72 cover
     * the full circle.
     */
    private int transitionWipe;
    private int transitionType;
    /**
     * Pixels the skip-screen credits move up on each scrolling frame.
     */
    private int creditsScrollSpeed = 1;
    private int frameCounter;
    private int frameDivisor = 2;
    public Animation overlayAnimation;
    private int lineBase = 0;
    private int lineStart;
    private static int maxLinesPerPage = 2; // Max readable lines per page
    /**
     * Characters of the current page the typewriter has revealed; drawTypewriterText raises it by
     * one per call and update resets it per page.
     */
    public static int charsShown;
    private static int menuOffsetY = 5; // Vertical text offset
    private static int menuOffsetX = 25; // Horizontal text offset
    public static int hudX = GameState.screenWidth - 50;
    private static int textBoxWidth = GameState.screenWidth;
    /**
     * The text box holds two font lines plus menuOffsetY above and below, so it is 10 px taller
     * than the two lines.
     */
    private static int menuBlockHeight = GameConfig.fontHeight * maxLinesPerPage
            + (menuOffsetY << 1);
    private static int unusedCounter = 0;
    /**
     * The box sits on the bottom edge of the screen.
     */
    private static int menuTopY = GameState.screenHeight - menuBlockHeight; // Menu top edge
    /**
     * The wrap width leaves menuOffsetX on each side: the screen width minus 50.
     */
    public static int textWrapWidth = textBoxWidth - (menuOffsetX << 1);

    // The text box: messageBox draws its actions at (messageCenterX, messageY), the top centre of the
    // two-line block at the foot of the screen, and the text is typed inset by the offsets above.
    static
    {
        // Static initialisers run in textual order, so menuTopY and menuOffsetX already hold their
        // values here.
        GameState.messageCenterX = GameState.screenWidth >> 1;
        GameState.messageY = menuTopY;
        GameState.messageDrawX = menuOffsetX;
        GameState.messageDrawY = menuTopY + menuOffsetY;
    }
    private RepaintListener canvasHost; // Host canvas reference
    private boolean paused; // Whether the game logic is paused
    public int pendingAction = -1;
    public String pageLines[]; // Text paginated into visible page lines

    /**
     * Current RGB of the fading page text in drawTextPage; it starts black.
     */
    private int textColor[] = {
        0, 0, 0
    };
    /**
     * Per-frame change for each channel. Going from 0 past 255 takes 13 frames (13 × 20 = 260),
     * and the value is clamped to 255.
     */
    private int textColorStep[] = {
        20, 20, 20
    };

    public GameView()
    {
        int touchAreas[][] = {

            {
                0, GameState.screenHeight - 40, 80, GameState.screenHeight
            }, {
                GameState.screenWidth - 80, GameState.screenHeight - 40, GameState.screenWidth, GameState.screenHeight
            }, {
                0, GameState.originY - 20, 80, GameState.originY + 20
            }, {
                GameState.screenWidth - 80, GameState.originY - 20, GameState.screenWidth, GameState.originY + 20
            }
        };
        int viewArea[] = {
            0, 0, GameState.screenWidth, GameState.screenWidth
        };
        // Set before any scene is built, so the instance is already in place while their
        // constructors run.
        instance = this;
        menuScene = new MenuScreen(this);
        worldMapScene = new WorldMapView(this);
        // Constructed for its side effects only
        new DrawUtil();
        splashScene = new SplashScreen(this);
        titleScene = new GameScreen(this);
        gameplayScene = new EventBus(this);
        stageMap = new StageMap(this);
        cutScene = new Level(this);
        endingScene = new EndingScreen(this);
        scriptRunner = new MusicPlayer(this);
        // sceneStack lists the title, gameplay and cut scenes, in that order.
        sceneStack.addElement(titleScene);
        sceneStack.addElement(gameplayScene);
        sceneStack.addElement(cutScene);
        // The map's layers are the gameplay scene followed by scriptRunner.
        stageMap.layers.addElement(gameplayScene);
        stageMap.layers.addElement(scriptRunner);
        // Starts on the title scene with no transition (-1). Nothing is hidden, the title's show()
        // runs and music is not started. Because the target is titleScene, the text, pad and menu
        // state are also reset.
        setGameState(titleScene, -1, false, true, false);
        // The listener is attached after the first state switch, so that switch runs without it.
        scriptRunner.setListener(new ScriptHandler(this));
    }

    /**
     * Paints one frame and advances every per-frame effect. Frame counts for shakes, flashes,
     * curtains, credits and transitions therefore depend on how often this is called.
     */
    public final void drawContent(Graphics g)
    {

        g.setFont(GameState.font);
        g.setColor(0);
        // Clears to black first, so any area a layer leaves unpainted stays black.
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);

        // While loading, only the loading bar is drawn and the method returns, so no scene,
        // overlay or message is painted.
        if (loadProgress < 100)
        {
            if (GameState.loadingAnim == null)
            {
                GameState.loadingAnim = new Animation("/U_Loading");
            }
            // If loadProgress has caught up with loadTarget but is still below 100, this frame
            // shows just the black screen.
            if (loadProgress < loadTarget)
            {
                loadProgress += 10;
                GameState.loadingAnim.advance(0, -1);
                GameState.loadingAnim.draw(g, GameState.originX, GameState.originY);
                GameState.loadingAnim.getFrame(31).paint(g, GameState.originX, GameState.originY);
                // Bar fill width in pixels: 21 × loadProgress / 10, so 50 gives 105 and 100 gives
                // 210. Frame 31 is painted in full and frame 32 only inside this growing clip.
                int i = 21 * loadProgress / 10;
                g.setClip(GameState.originX - 108, GameState.originY + 126, i, 17);
                GameState.loadingAnim.getFrame(32).paint(g, GameState.originX, GameState.originY);
                // On reaching 100, the target is cleared and the animation freed; the next frame
                // takes the normal path.
                if (loadProgress == 100)
                {
                    loadTarget = 0;
                    if (GameState.loadingAnim != null)
                    {
                        GameState.loadingAnim.unload();
                        GameState.loadingAnim = null;
                    }
                }
            }
            return;
        }

        if (dialogActive)
        {// 文字窗口
            // Text mode 1 draws the title particles and the fading page. Once textPage has gone
            // past the last page, the page text is dropped and dialog mode ends.
            if (GameState.textMode == 1)
            {
                titleScene.drawParticles(g);
                drawTextPage(g, pageLines, GameState.textPage, 15, 0, 210, 320);
                if (GameState.textPage > pageLines.length - 1)
                {
                    pageLines = null;
                    GameState.textPage = 0;
                    GameState.textMode = 0;
                    dialogActive = false;
                }
            }

        }
        else
        {
            if (!dialogActive)
            {
                // Vertical offset moves in steps of 5. In modes other than 1 it runs 0, -5, 0, 5,
                // 0, -5... In mode 1 it only alternates -5 and 0, shakeFlip toggles at each low
                // point, and x takes ±y from flip and direction. The translation stays on g for
                // the rest of this frame, so later layers are shifted too.
                if (shakeTimer > 0)
                {
                    Graphics shakeGraphics = g;
                    GameView view = this;
                    shakeTimer--;
                    if (view.shakeDirection)
                    {
                        view.shakeOffsetY -= 5;
                        if (view.shakeOffsetY < 0)
                        {
                            view.shakeDirection = false;
                            view.shakeFlip = !view.shakeFlip;
                        }
                    }
                    else
                    {
                        view.shakeOffsetY += 5;
                        if (shakeMode == 1)
                        {
                            if (view.shakeOffsetY >= 0)
                            {
                                view.shakeDirection = true;
                            }
                        }
                        else if (view.shakeOffsetY > 0)
                        {
                            view.shakeDirection = true;
                        }
                    }
                    if (shakeMode == 1)
                    {
                        if (view.shakeFlip)
                        {
                            view.shakeOffsetX = view.shakeDirection ? view.shakeOffsetY : -view.shakeOffsetY;
                        }
                        else
                        {
                            view.shakeOffsetX = view.shakeDirection ? -view.shakeOffsetY : view.shakeOffsetY;
                        }
                    }
                    shakeGraphics.translate(view.shakeOffsetX, view.shakeOffsetY);
                }
                // 当前状态渲染
                currentState.paint(g);
            }
        }

        // The curtain is only drawn over the gameplay scene. Calling it twice moves each edge up
        // to two pixels per frame.
        if (currentState instanceof EventBus)
        {
            drawCurtain(g);
            drawCurtain(g);
        }

        Graphics overlayGraphics = g;

        GameView view = this;
        // Only one of text box, scroll list, choice box or skip screen is drawn per frame, in that
        // priority.
        if (GameState.textActive)
        {
            Graphics textGraphics = overlayGraphics;
            GameView textView = view;
            Graphics boxGraphics = textGraphics;
            // State 1 plays the box's opening action in slot 0 until slots[0][7] is no longer
            // positive. The slot is then set to messageAction + 1 at the box position, and state 2
            // draws that and types the text.
            if (GameState.messageState == 1)
            {
                Animation.drawSlot(GameState.messageBox.slots[0], 0, 0, boxGraphics, GameState.messageBox);
                if (GameState.messageBox.slots[0][7] <= 0)
                {
                    GameState.messageState = 2;
                    GameState.messageBox.configureSlot(GameState.messageBox.slots, 0, GameState.messageAction + 1, GameState.messageCenterX, GameState.messageY, 0, 0, 1, -1, 0, -1, GameState.messageBox, 0);
                }
            }
            else if (GameState.messageState == 2)
            {
                Animation.drawSlot(GameState.messageBox.slots[0], 0, 0, boxGraphics, GameState.messageBox);
            }
            if (GameState.messageState == 2)
            {
                textView.drawTypewriterText(textGraphics, GameState.messageDrawX, GameState.messageDrawY);
            }
        }
        else if (GameState.scrollMode)
        {
            // Slot 0 is the list frame and slot 1 the highlight, which update moves 28 px per
            // selection step. Each row is clipped to its own 28 px band, and the full-screen clip
            // is restored afterwards.
            Graphics scrollGraphics = overlayGraphics;
            Animation.drawSlot(GameState.messageBox.slots[0], 0, 0, scrollGraphics, GameState.messageBox);
            Animation.drawSlot(GameState.messageBox.slots[1], 0, 0, scrollGraphics, GameState.messageBox);
            scrollGraphics.setColor(0xff0000);
            for (int k = 0; k < GameState.scrollLines.length; k++)
            {
                scrollGraphics.setClip(GameState.scrollRect[0], GameState.scrollRect[1] + k * 28, GameState.scrollRect[2], GameState.scrollRect[3]);
                scrollGraphics.drawString(GameState.scrollLines[k], GameState.scrollRect[0], GameState.scrollRect[1] + k * 28, 0);
            }
            scrollGraphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        }
        else if (GameState.choiceMode)
        {
            Graphics choiceGraphics = overlayGraphics;
            GameView choiceView = view;
            // Height holds the prompt lines, the options and one spare line. On a 240 px wide
            // screen the box starts at x 30 and is 180 wide, centred vertically.
            int boxHeight = (GameState.textLines.length + GameState.choiceLines.length + 1) * GameConfig.fontHeight;
            int boxLeft = GameState.screenWidth >> 3;
            int boxTop = GameState.screenHeight - boxHeight >> 1;
            int boxWidth = (GameState.screenWidth >> 2) * 3;
            int height = boxHeight;
            int width = boxWidth;
            int top = boxTop;
            int left = boxLeft;
            Graphics borderGraphics = choiceGraphics;
            choiceGraphics.setColor(0x391511);
            borderGraphics.fillRect(left, top, width, height);
            // Load the border images once
            if (DrawUtil.borderCorner == null && !DrawUtil.bordersLoaded)
            {
                DrawUtil.borderCorner = ImageLoader.loadImage("/border0.png");
                DrawUtil.borderEdge = ImageLoader.loadImage("/border1.png");
                DrawUtil.bordersLoaded = true;
            }
            // MIDP transforms and anchors are used. Transform 1 (mirror+180) flips the edge for
            // the bottom side, 6 (270) and 5 (90) turn it for the left and right sides, and 2
            // (mirror) and 3 (180) place the right-hand corners. Anchor 20 is top-left, 24
            // top-right, 36 bottom-left and 40 bottom-right.
            if (DrawUtil.borderCorner != null)
            {
                int edgeWidth = DrawUtil.borderEdge.getWidth();
                int edgeHeight = DrawUtil.borderEdge.getHeight();
                int cornerWidth = DrawUtil.borderCorner.getWidth();
                int cornerHeight = DrawUtil.borderCorner.getHeight();
                // Edge tiles are laid from the end of the corner, stepping by the edge width; the
                // corners drawn last cover the ends.
                for (int offset = cornerWidth; offset < boxWidth - (cornerWidth - edgeWidth << 1); offset += edgeWidth)
                {
                    borderGraphics.drawImage(DrawUtil.borderEdge, left + offset, top, 20);
                }

                for (int offset = cornerWidth; offset < boxWidth - (cornerWidth - edgeWidth << 1); offset += edgeWidth)
                {
                    borderGraphics.drawRegion(DrawUtil.borderEdge, 0, 0, edgeWidth, edgeHeight, 1, left + offset, top + boxHeight, 36);
                }

                for (int offset = cornerHeight; offset < boxHeight - (cornerHeight - edgeWidth << 1); offset += edgeWidth)
                {
                    borderGraphics.drawRegion(DrawUtil.borderEdge, 0, 0, edgeWidth, edgeHeight, 6, left, top + offset, 20);
                }

                for (int offset = cornerHeight; offset < boxHeight - (cornerHeight - edgeWidth << 1); offset += edgeWidth)
                {
                    borderGraphics.drawRegion(DrawUtil.borderEdge, 0, 0, edgeWidth, edgeHeight, 5, left + boxWidth, top + offset, 24);
                }

                borderGraphics.drawImage(DrawUtil.borderCorner, left, top, 20);
                borderGraphics.drawRegion(DrawUtil.borderCorner, 0, 0, cornerWidth, cornerHeight, 2, left + boxWidth, top, 24);
                borderGraphics.drawRegion(DrawUtil.borderCorner, 0, 0, cornerWidth, cornerHeight, 1, left, top + boxHeight, 36);
                borderGraphics.drawRegion(DrawUtil.borderCorner, 0, 0, cornerWidth, cornerHeight, 3, left + boxWidth, top + boxHeight, 40);
            }
            // maxLinesPerPage is changed for a moment so the prompt text above the options is
            // drawn in full. It is then set back to the value it had before.
            int pageLinesBefore = maxLinesPerPage;
            maxLinesPerPage = GameState.textLines.length;
            choiceView.drawTypewriterText(choiceGraphics, (GameState.screenWidth >> 3) + menuOffsetX, (GameState.screenHeight - boxHeight >> 1) + menuOffsetY);
            maxLinesPerPage = pageLinesBefore;
            // The selected index is read from the variable named by SceneRegistry.names[2]. That
            // option is drawn red and the others white; setColor uses only the low 24 bits, so the
            // leading ff has no effect.
            for (int option = 0; option < GameState.choiceLines.length; option++)
            {
                int selected;
                if ((selected = SceneUtil.getVariable(SceneRegistry.names[2]).getValue()) == option)
                {
                    choiceGraphics.setColor(0xffff0000);
                }
                else
                {
                    choiceGraphics.setColor(0xffffff);
                }
                DrawUtil.drawText(choiceGraphics, GameState.choiceLines[option], GameState.screenWidth >> 2, (GameState.screenHeight - boxHeight >> 1) + GameConfig.fontHeight / 2 + (GameState.textLines.length + option) * GameConfig.fontHeight, 20);
            }
        }
        else if (GameState.skipMode)
        {
            // The credits screen paints over everything beneath it with a black fill.
            Graphics skipGraphics = overlayGraphics;
            GameView skipView = view;
            skipGraphics.setColor(0);
            skipGraphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            skipGraphics.setColor(0xffffff);
            // Only lines whose top lies strictly between 0 and the screen height are drawn.
            for (int line = 0; line < GameState.textLines.length; line++)
            {
                if (GameState.textScrollY + line * skipGraphics.getFont().getHeight() > 0 && GameState.textScrollY + line * skipGraphics.getFont().getHeight() < GameState.screenHeight)
                {
                    DrawUtil.drawText(skipGraphics, GameState.textLines[line], GameState.textX, GameState.textScrollY + line * skipGraphics.getFont().getHeight(), 20);
                }
            }

            if (skipView.overlayAnimation != null)
            {
                skipView.overlayAnimation.advance(0, -1);
                skipView.overlayAnimation.draw(skipGraphics, GameState.screenWidth >> 1, GameState.screenHeight >> 1);
            }
            // With frameDivisor 2 the credits scroll once every second frame. creditsScrollSpeed goes
            // from 1 to 2 while the skip screen is open and no advance is pressed.
            skipView.frameCounter = (skipView.frameCounter + 1) % skipView.frameDivisor;
            if (skipView.frameCounter == 0)
            {
                GameState.textScrollY -= skipView.creditsScrollSpeed;
            }
            // Closes once the last line has scrolled above the top. With 30 lines and a 16 px
            // font, that is when textScrollY drops below -480.
            if (GameState.textScrollY + GameState.textLines.length * skipGraphics.getFont().getHeight() < 0)
            {
                skipView.hideOverlay();
            }
            skipGraphics.setColor(0xffffff);
            // Anchor 40 (bottom-right) puts the label in the lower right corner.
            DrawUtil.drawText(skipGraphics, "\u8df3\u8FC7", GameState.screenWidth, GameState.screenHeight, 40);
        }
        if (currentState instanceof EventBus)
        {
            // Effects are drawn in screen space with no offset, in list order.
            for (int index = 0; index < GameState.effects.size(); index++)
            {
                PositionedEntity entity;
                (entity = (PositionedEntity)GameState.effects.elementAt(index)).render(g, 0, 0);
            }
            // A script's effect (command 8) plays its action once, in screen space, until
            // command 9 ends it.
            if (GameState.effectActive == 1)
            {
                Animation.drawSlot(GameState.activeAnim.slots[0], 0, 0, g, GameState.activeAnim);
            }
            // A speech bubble (command 15): the speaker frame, the bubble and its lines inside it.
            if (GameState.bubbleShown)
            {
                Animation.drawSlot(GameState.bubbleAnim.slots[0], 0, 0, g, GameState.bubbleAnim);
                Animation.drawSlot(GameState.bubbleAnim.slots[1], 0, 0, g, GameState.bubbleAnim);
                g.setColor(0);
                for (int line = 0; line < GameState.speechLines.length; line++)
                {
                    DrawUtil.drawText(g, GameState.speechLines[line], GameState.bubbleRect[0] + 4, GameState.bubbleRect[1] + 4 + line * g.getFont().getHeight(), 20);
                }
            }

        }
        
        // 消息队列
        if (!GameState.hasMessage)
        {
            
            // Messages are shown one at a time from GameState.messageQueue.
            if (GameState.messageQueue.size() > 0)
            {
                showNextMessage();
            }
        }
        else
        {
            MessageQueueItem message = GameState.currentMessage;
            // A message expires once more than durationMs has passed since createdAt; modal
            // messages expire this way too. Expiry moves on to the next queued message, and
            // nothing is painted for it in that frame.
            if ((System.currentTimeMillis() - message.createdAt > message.durationMs ? 1 : 0) != 0)
            {

                showNextMessage();
            }
            else
            {

                GameState.currentMessage.paint(g);
            }
        }
        //屏幕闪烁效果
        if (flashCount > 0)
        {
            Graphics flashGraphics = g;
            // Even counts use colour A and odd counts colour B; a count of 4 gives A, B, A, B over
            // four frames.
            if (flashCount % 2 == 0)
            {
                flashGraphics.setColor(flashColorA);
            }
            else
            {
                flashGraphics.setColor(flashColorB);
            }
            flashGraphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            flashCount--;
        }
        //过场动画
        if (transitionActive)
        {
            Graphics transitionGraphics = g;
            GameView transitionView = this;
            // Types match those set up in setGameState. Each frame advances one step, and the
            // transition ends itself by clearing transitionActive.
            switch (transitionType)
            {
                default:
                    return;

                case 3: // '\003'
                    int lowestY = 0x7fffffff;
                    for (int column = 0; column < transitionView.tileGrid.length; column++)
                    {
                        for (int row = 0; row < transitionView.tileGrid[column].length; row++)
                        {
                            Rect tile = transitionView.tileGrid[column][row];
                            transitionGraphics.setClip(tile.x, tile.y, transitionView.tileSize, transitionView.tileSize);
                            // The snapshot is offset by the tile's original cell, so each tile
                            // keeps showing the piece of the image that started in its cell.
                            transitionGraphics.drawImage(transitionView.tileImage, transitionView.tileGrid[column][row].x - transitionView.tileSize * column, transitionView.tileGrid[column][row].y - transitionView.tileSize * row, 20);
                            // x moves by the tile's random step each frame, while the y step grows
                            // by one per frame, so tiles drift sideways and speed up as they fall.
                            tile.x += tile.width;
                            tile.y += tile.height;
                            tile.height++;
                            lowestY = Math.min(tile.y, lowestY);
                        }

                    }

                    // Ends when even the highest tile is below the screen, then frees the snapshot
                    // and the tiles.
                    if (lowestY > GameState.screenHeight)
                    {
                        transitionView.transitionActive = false;
                        transitionView.tileImage = null;
                        for (int column = 0; column < transitionView.tileGrid.length; column++)
                        {
                            for (int row = 0; row < transitionView.tileGrid[column].length; row++)
                            {
                                transitionView.tileGrid[column][row] = null;
                            }

                        }

                    }
                    return;

                // Opening wipe: transitionWipe falls from 72 by 3, so it takes 24 frames. Each of
                // the five black arcs keeps its end at 162 + 72 × segment and shrinks back toward
                // it, uncovering the screen.
                case 1: // '\001'
                    if (transitionView.transitionWipe > 0)
                    {
                        transitionView.transitionWipe -= 3;
                    }
                    else
                    {
                        transitionView.transitionActive = false;
                    }
                    transitionGraphics.setColor(0);
                    // The 640 px circle is centred on the screen, large enough to cover it from
                    // the middle.
                    int arcX = GameState.screenWidth - 640 >> 1;
                    int arcY = GameState.screenHeight - 640 >> 1;
                    for (int segment = 0; segment < 5; segment++)
                    {
                        transitionGraphics.fillArc(arcX, arcY, 640, 640, 162 - transitionView.transitionWipe + segment * 72, transitionView.transitionWipe);
                    }

                    return;

                // Closing wipe, the reverse of type 1: arcs grow from 90 + 72 × segment by 3
                // degrees per frame until 72 each, filling the circle.
                case 100: 
                    if (transitionView.transitionWipe < 72)
                    {
                        transitionView.transitionWipe += 3;
                    }
                    else
                    {
                        transitionView.transitionActive = false;
                    }
                    transitionGraphics.setColor(0);
                    int arcLeft = GameState.screenWidth - 640 >> 1;
                    int arcTop = GameState.screenHeight - 640 >> 1;
                    for (int segment = 0; segment < 5; segment++)
                    {
                        transitionGraphics.fillArc(arcLeft, arcTop, 640, 640, 90 + segment * 72, transitionView.transitionWipe);
                    }

                    return;

                // Block fade: each 40 px cell gets a centred black square of side transitionStep,
                // which drops from 40 by 2 per frame (20 frames). At step 20, a square is inset 10
                // px in its cell.
                case 0: // '\0'
                    if (transitionView.transitionStep > 0)
                    {
                        transitionView.transitionStep -= 2;
                    }
                    else
                    {
                        transitionView.transitionActive = false;
                    }
                    transitionGraphics.setColor(0);
                    // One extra column and row cover any partial cell at the right and bottom
                    // edges.
                    for (int column = 0; column < GameState.screenWidth / 40 + 1; column++)
                    {
                        for (int row = 0; row < GameState.screenHeight / 40 + 1; row++)
                        {
                            transitionGraphics.fillRect((column * 40) + (40 - transitionView.transitionStep >> 1), (row * 40) + (40 - transitionView.transitionStep >> 1), transitionView.transitionStep, transitionView.transitionStep);
                        }

                    }

                    break;
            }
        }
    }

    /**
     * Puts both the curtain and its targets fully open, with no bars drawn.
     */
    public final void reset()
    {
        curtainLeft = 0;
        curtainTop = 0;
        curtainTargetLeft = 0;
        curtainTargetTop = 0;
        curtainRight = curtainTargetRight = GameState.screenWidth;
        curtainBottom = curtainTargetBottom = GameState.screenHeight;
    }
    // 绘制上下左右的幕布
    private void drawCurtain(Graphics g)
    {
        // Every edge moves one pixel toward its target per call. A target top of 30 from 0
        // therefore takes 15 frames at two calls per frame.
        if (curtainLeft < curtainTargetLeft)
        {
            curtainLeft++;
        }
        else if (curtainLeft > curtainTargetLeft)
        {
            curtainLeft--;
        }
        if (curtainRight > curtainTargetRight)
        {
            curtainRight--;
        }
        else if (curtainRight < curtainTargetRight)
        {
            curtainRight++;
        }
        if (curtainTop < curtainTargetTop)
        {
            curtainTop++;
        }
        else if (curtainTop > curtainTargetTop)
        {
            curtainTop--;
        }
        if (curtainBottom > curtainTargetBottom)
        {
            curtainBottom--;
        }
        else if (curtainBottom < curtainTargetBottom)
        {
            curtainBottom++;
        }
        g.setColor(0);
        // Bars are drawn above the top edge and below the bottom edge across the full width, then
        // left and right of the side edges only within the band between them.
        if (curtainTop > 0)
        {
            g.fillRect(0, 0, GameState.screenWidth, curtainTop);
        }
        if (GameState.screenHeight - curtainBottom > 0)
        {
            g.fillRect(0, curtainBottom, GameState.screenWidth, GameState.screenHeight - curtainBottom);
        }
        if (curtainBottom - curtainTop > 0)
        {
            g.fillRect(0, curtainTop, curtainLeft, curtainBottom - curtainTop);
        }
        if (curtainBottom - curtainTop > 0 && GameState.screenWidth - curtainRight > 0)
        {
            g.fillRect(curtainRight, curtainTop, GameState.screenWidth - curtainRight, curtainBottom - curtainTop);
        }
    }

    public static void showNextMessage()
    {
        // Takes the head of the queue, so messages are shown first in, first out. When the queue
        // is empty, the current message is cleared.
        if (GameState.messageQueue.size() != 0)
        {
            GameState.hasMessage = true;
            MessageQueueItem next = (MessageQueueItem)GameState.messageQueue.elementAt(0);
            GameState.currentMessage = next;
            GameState.messageQueue.removeElement(next);
        }
        else
        {
            GameState.hasMessage = false;
            GameState.currentMessage = null;
        }
    }

    /**
     * Forces synchronous repaints, one per 10 units between loadProgress and loadTarget, each
     * repaint's drawContent adding 10. From 0 to 100 that is ten repaints. canvasHost must be set
     * first.
     */
    public final void waitForLoading()
    {
        for (int i = loadProgress; i < loadTarget; i += 10)
        {
            repaintCanvas();
            try
            {
                Thread.sleep(1L);
            }
            catch (InterruptedException e)
            {
                ErrorLogger.logError(e);
            }
        }

    }
    //交换屏幕状态
    public final void setGameState(Scene state, int transition, boolean clearPrevious, boolean initState, boolean startMusic)
    {
        // Order matters: the previous scene is hidden before the new one is shown, and the
        // transition is set up after show(). A type 3 snapshot therefore captures the frame as it
        // is after the switch.
        if (GameConfig.debugMode)
        {
            System.out.print((new StringBuffer()).append("====SimpleGame.setGameState from").append(currentState).append(" ").toString());
        }
        previousState = currentState;
        currentState = state;
        if (GameConfig.debugMode)
        {
            System.out.println((new StringBuffer()).append("====to ").append(currentState).toString());
        }
        if (clearPrevious)
        {
            if (GameConfig.debugMode)
            {
                System.out.println((new StringBuffer()).append("====").append(previousState).append(" clear").toString());
            }
            previousState.hide();
        }
        // Entering the title scene clears text, pad and menu state, whether or not show() is
        // called.
        if (currentState.equals(titleScene))
        {
            
            GameState.resetTextState();
            GameState.clearPadState();
            GameState.resetMenuState();
            System.out.println("cover claer");
        }
        if (initState)
        {
            if (GameConfig.debugMode)
            {
                System.out.println((new StringBuffer()).append("====").append(currentState).append(" init").toString());
            }
            currentState.show();
        }
        // -1 means no transition, and it also cancels one already running.
        if (transition != -1)
        {
            int type = transition;
            GameView view = this;
            transitionType = type;
            switch (type)
            {
                default:
                    break;

                case 3: // '\003'
                    view.createTileGrid();
                    break;

                case 1: // '\001'
                    view.transitionWipe = 72;
                    break;

                case 0: // '\0'
                    view.transitionStep = 40;
                    break;

                case 100: // 'd'
                    view.transitionWipe = 0;
                    break;
            }
            view.transitionActive = true;
        }
        else
        {
            transitionActive = false;
        }
        if (startMusic && GameState.musicOn)
        {
            playMusic();
        }
        
        // The key that caused the switch is consumed, so the new scene does not also act on it.
        GameState.consumeKey();
    }

    public final void setDialogActive(boolean active)
    {
        dialogActive = active;
    }

    /**
     * Drops the player entirely, so the next loadMusic call builds a new one.
     */
    public final void stopMusic()
    {
        if (audioPlayer != null)
        {
            audioPlayer.stop();
            if (audioPlayer.player != null)
            {
                audioPlayer.player.close();
                audioPlayer.player = null;
            }
            audioPlayer = null;
        }
    }

    /**
     * A SoundPlayer for path is created only when none exists. To change track, call stopMusic
     * first, or the old player stays.
     */
    public final void loadMusic(int index, String path, int flags)
    {
        if (audioPlayer == null)
        {
            audioPlayer = new SoundPlayer(path, -1, 0);
        }
    }

    public final void playMusic()
    {
        if (audioPlayer != null)
        {
            audioPlayer.play();
        }
    }

    /**
     * Stops without closing, so playMusic can restart the same player.
     */
    public final void pauseMusic()
    {
        if (audioPlayer != null)
        {
            audioPlayer.stop();
        }
    }

    /**
     * Grid size uses integer division: a 240×320 screen gives 10 columns by 13 rows, and the strip
     * left over at the bottom belongs to no tile.
     */
    private void createTileGrid()
    {
        tileGrid = new Rect[GameState.screenWidth / tileSize][GameState.screenHeight / tileSize];
        for (int i = 0; i < tileGrid.length; i++)
        {
            for (int j = 0; j < tileGrid[i].length; j++)
            {
                tileGrid[i][j] = new Rect();
                tileGrid[i][j].x = tileSize * i;
                tileGrid[i][j].y = tileSize * j;
                // Each tile gets its own random horizontal and vertical starting steps.
                tileGrid[i][j].width = ImageLoader.randomInt() % 10 - 5;
                tileGrid[i][j].height = ImageLoader.randomInt() % 10 - 5;
            }

        }

        // Renders the current view into an off-screen image that the tiles then cut up.
        tileImage = Image.createImage(GameState.screenWidth, GameState.screenHeight);
        paint(tileImage.getGraphics());
    }

    /**
     * Ends the credits screen and frees its overlay animation.
     */
    private void hideOverlay()
    {
        GameState.skipMode = false;
        if (overlayAnimation != null)
        {
            overlayAnimation.unload();
            overlayAnimation = null;
        }
    }

    public static void setTextRect(int x, int y, int width, int height)
    {
        // Only the width is stored, as the wrap width used for text.
        textWrapWidth = width;
    }

    private void drawTypewriterText(Graphics g, int x, int y)
    {
        // Each call reveals one more character, so the text types at one character per frame.
        charsShown++;
        g.setColor(0);
        int drawX = x;
        int drawY = y;
        int lineHeight = g.getFont().getHeight();
        int drawn = 0;
        int charIndex = 0;
        // Colour thresholds count characters from the start of the whole text. Characters of lines
        // before this page are counted first.
        for (int line = 0; line < lineStart; line++)
        {
            charIndex += GameState.textLines[line].length();
        }

        // Picks the starting colour for the range containing the first character, or the last
        // colour once it is past the final threshold.
        if (charIndex <= GameState.lineThresholds[GameState.lineThresholds.length - 1])
        {
            for (int t = 0; t < GameState.lineThresholds.length; t++)
            {
                if (charIndex < GameState.lineThresholds[t])
                {
                    g.setColor(GameState.lineColors[t - 1]);
                    break;
                }
            }

        }
        else
        {
            g.setColor(GameState.lineColors[GameState.lineThresholds.length - 1]);
        }
        for (int line = lineStart; line < GameState.textLines.length && line < lineStart + maxLinesPerPage; line++)
        {
            for (int column = 0; column < GameState.textLines[line].length(); column++)
            {
                for (int t = 0; t < GameState.lineThresholds.length; t++)
                {

                    // Switches colour exactly when the running index hits a threshold. With
                    // thresholds {0, 10}, characters 0–9 take the first colour and 10 onward the
                    // second.
                    if (charIndex == GameState.lineThresholds[t])
                    {
                        g.setColor(GameState.lineColors[t]);
                        break;
                    }
                }

                char c = GameState.textLines[line].charAt(column);
                g.drawChar(c, drawX, drawY, 20);
                drawX += g.getFont().charWidth(c);
                charIndex++;
                drawn++;
                // Stops mid-line once charsShown characters have been drawn this frame.
                if (drawn == charsShown)
                {
                    return;
                }
            }

            drawX = x;
            drawY += lineHeight;
        }

    }

    /**
     * The frame's game logic, separate from drawing. While paused or loading nothing here runs,
     * not even the state tick.
     */
    public final void update()
    {
        if (paused)
        {
            return;
        }
        if (loadProgress < loadTarget)
        {
            return;
        }
        // While no text box, choice, scroll list or skip screen is open, scriptRunner is
        // updated. A modal message pauses it.
        if (!GameState.textActive && !GameState.choiceMode && !GameState.scrollMode && !GameState.skipMode && !GameState.bubbleShown)
        {
            // scriptRunner only runs when no overlay is open; each overlay must close before the
            // script continues.
            if (!GameState.hasMessage || !GameState.currentMessage.modal)
            {
                scriptRunner.update();
            }
        }
        else
        {
            if (GameState.textActive)
            {
                if (GameState.isFirePressed() || GameState.lockInput)
                {
                    // Fire first completes the page's first two lines at once, then on the next
                    // press turns the page or closes the box. Example: lines of 12 and 8
                    // characters with 5 shown jump to 20. lockInput counts as fire.
                    int i = GameState.textLines[lineStart].length();
                    if (GameState.textLines.length > lineStart + 1)
                    {
                        i += GameState.textLines[lineStart + 1].length();
                    }
                    if (charsShown < i)
                    {
                        charsShown = i;
                    }
                    else if (lineStart + maxLinesPerPage >= GameState.textLines.length)
                    {
                        // On the last page, closing resets lineStart so the next text starts at
                        // its first line.
                        lineStart = 0;
                        GameState.textActive = false;
                    }
                    else
                    {
                        charsShown = 0;
                        lineStart += maxLinesPerPage;
                        if (GameConfig.debugMode)
                        {
                            System.out.println((new StringBuffer()).append("nextLine maxline=").append(maxLinesPerPage).append(" start=").append(lineStart).toString());
                        }
                    }
                }
                else if (GameState.isAdvancePressed())
                {
                    // The advance key skips the reveal step and turns the page at once.
                    if (lineStart + maxLinesPerPage >= GameState.textLines.length)
                    {
                        lineStart = 0;
                        GameState.textActive = false;
                    }
                    else
                    {
                        charsShown = 0;
                        lineStart += maxLinesPerPage;
                        if (GameConfig.debugMode)
                        {
                            System.out.println((new StringBuffer()).append("nextLine maxline=").append(maxLinesPerPage).append(" start=").append(lineStart).toString());
                        }
                    }
                }
            }
            else if (GameState.skipMode)
            {
                if (GameState.isAdvancePressed())
                {
                    hideOverlay();
                }
                else
                {
                    creditsScrollSpeed = 2;
                }
            }
            else if (GameState.scrollMode)
            {
                // The selection stays within 0 to the last row; at either end a press is consumed
                // but nothing moves.
                Variable record = SceneUtil.getVariable(SceneRegistry.names[2]);
                if (GameState.isDownPressed())
                {
                    if (GameState.menuIndex < GameState.scrollLines.length - 1)
                    {
                        GameState.menuIndex++;
                        GameState.messageBox.slots[1][5] += 28;
                    }
                    GameState.consumeKey();
                }
                else if (GameState.isUpPressed())
                {
                    if (GameState.menuIndex > 0)
                    {
                        GameState.menuIndex--;
                        GameState.messageBox.slots[1][5] -= 28;
                    }
                    GameState.consumeKey();
                }
                else if (GameState.isDismissPressed())
                {
                    // Dismissing stores the index in the shared variable and zeroes entry 7 of
                    // both slots.
                    GameState.scrollMode = false;
                    record.setValue(GameState.menuIndex);
                    GameState.messageBox.slots[0][7] = 0;
                    GameState.messageBox.slots[1][7] = 0;
                }
            }
            else if (GameState.choiceMode)
            {
                Variable choice = SceneUtil.getVariable(SceneRegistry.names[2]);
                if (GameState.isUpPressed())
                {
                    // Up and down wrap around: with 3 options, up from 0 gives (0 + 3 - 1) % 3 =
                    // 2.
                    choice.setValue((choice.getValue() + GameState.choiceLines.length - 1) % GameState.choiceLines.length);
                }
                else if (GameState.isDownPressed())
                {
                    choice.setValue((choice.getValue() + GameState.choiceLines.length + 1) % GameState.choiceLines.length);
                }
                else if (GameState.isFirePressed())
                {
                    GameState.choiceMode = false;
                }
            }
            else if (GameState.bubbleShown)
            {
                // Fire closes a speech bubble and ends its two slots; the script goes on.
                if (GameState.isFirePressed())
                {
                    GameState.bubbleShown = false;
                    GameState.bubbleAnim.slots[0][7] = 0;
                    GameState.bubbleAnim.slots[1][7] = 0;
                }
            }
            // Clears the key after any overlay has handled it, so the scene's tick below never
            // sees it.
            GameState.consumeKey();
        }
        // Runs every frame that got past the paused and loading checks, whether or not an overlay
        // is open.
        checkStateTransition();
    }

    // 消息窗必须等待按键才关闭
    public final void checkStateTransition()
    {
        // Scenes do not tick during loading or while a transition is playing, so input and logic
        // wait until the effect ends.
        if (loadProgress < 100 || transitionActive)
        {
            return;
        }
        // A modal message blocks the current state's update until it is dismissed; dismissing it
        // advances to the next queued message, or clears the message when the queue is
        // empty.
        if (GameState.hasMessage && GameState.currentMessage.modal)
        {
            if (GameState.isDismissPressed())
            {
                showNextMessage();
                GameState.consumeKey();
            }
        }
        else if (!transitionActive)
        {
            currentState.tick();
        }
    }

    /**
     * Needs canvasHost set through setCanvasHost beforehand.
     */
    public final void quitGame()
    {
        canvasHost.requestQuit();
    }

    public final void setCanvasHost(RepaintListener host)
    {
        canvasHost = host;
    }

    /**
     * serviceRepaints makes the repaint finish before this returns.
     */
    public final void repaintCanvas()
    {
        canvasHost.repaint();
        canvasHost.serviceRepaints();
    }

    /**
     * Only update is stopped; drawContent does not check paused.
     */
    public final void pauseGame()
    {
        if (GameState.musicOn)
        {
            pauseMusic();
        }
        paused = true;
    }

    public final void resumeGame()
    {
        if (GameState.musicOn)
        {
            System.out.println("resume");
            playMusic();
        }
        paused = false;
    }

    public final void keyPressed(int i)
    {
        super.keyPressed(i);
    }

    /**
     * Touches go to the current scene only after loading has reached its target.
     */
    public final void pointerPressed(int i, int j)
    {
        super.pointerPressed(i, j);
        if (loadProgress < loadTarget)
        {
            return;
        }
        else
        {
            currentState.pointerPressed(i, j);
            return;
        }
    }

    public final void pointerReleased(int i, int j)
    {
        super.pointerReleased(i, j);
        if (loadProgress < loadTarget)
        {
            return;
        }
        else
        {
            // A release is passed on as the current scene's dispose().
            currentState.dispose();
            return;
        }
    }

    public final void pointerDragged(int i, int j)
    {
        super.pointerDragged(i, j);
        if (loadProgress < loadTarget)
        {
            return;
        }
    }

    /**
     * Draws pages[page], wrapped to width, and fades it in and out. Each page brightens for 13
     * frames, holds for 9 and darkens, then textPage is advanced. The caller must stop once
     * textPage passes the last page.
     */
    public final void drawTextPage(Graphics g, String pages[], int page, int margin, int top, int width, int height)
    {
// color fade in and out of text
        String wrapped[] = ImageLoader.wrapText(g.getFont(), pages[page], width);// 语句换行
        // The colour is set before this frame's step, so lines are drawn with the previous frame's
        // value.
        g.setColor(textColor[0], textColor[1], textColor[2]);
        int color[] = textColor;
        int step[]  = textColorStep;
    	if (GameState.colorPhase == 0)
    	{
    	    for (int channel = 0; channel < color.length; channel++)
    	    {
    	        color[channel] += step[channel];
    	        if (color[channel] > 255)
    	        {
    	            color[channel] = 255;
    	            GameState.colorPhase = 1;
    	        }
    	    }

    	}
    	else if (GameState.colorPhase == 1)
    	{
    	    // colorHold counts 1 to 9, so the full-bright hold lasts nine frames.
    	    GameState.colorHold++;
    	    if (GameState.colorHold > 8)
    	    {
    	        GameState.colorHold = 0;
    	        GameState.colorPhase = 2;
    	    }
    	}
    	else if (GameState.colorPhase == 2)
    	{
    	    for (int channel = 0; channel < color.length; channel++)
    	    {
    	        color[channel] -= step[channel];
    	        if (color[channel] < 0)
    	        {
    	            color[channel] = 0;
    	            GameState.colorPhase = 0;
    	        }
    	    }

    	    // The page only turns after a full fade-out to black.
    	    if (GameState.colorPhase == 0)
    	    {
    	        GameState.textPage++;
    	    }
    	}
    	for (int line = 0; line < wrapped.length; line++)
    	{
            // Anchor 17 centres each line horizontally; lines are 20 px apart, starting at the
            // vertical middle.
            g.drawString(wrapped[line], GameState.screenWidth >> 1, (GameState.screenHeight >> 1) + line * 20, 17);
        }
    }

    public static void applyScrollTransform(Graphics g)
    {
        // The scroll data stores byte pairs of signed x and y offsets. Each call uses one pair and
        // adds to the running total. The pairs are the hero's per-skill shake rows (/N_jnzp.mid).
        GameState.scrollDelta[0] = (byte)GameState.mainHero.skillSequences[GameState.selectedSkill][GameState.skillStep];
        // Reads the pair at skillStep and skillStep + 1, then moves to the next pair and counts
        // one step off skillLength. The caller must keep skillStep within the sequence.
        GameState.scrollDelta[1] = (byte)GameState.mainHero.skillSequences[GameState.selectedSkill][GameState.skillStep + 1];
        GameState.scrollX += GameState.scrollDelta[0];
        GameState.scrollY += GameState.scrollDelta[1];
        GameState.skillLength--;
        GameState.skillStep += 2;
        // g is moved by the running totals, not by this step alone. Steps (3, -2) then (-3, 2)
        // give totals (3, -2) then (0, 0).
        g.translate(GameState.scrollX, GameState.scrollY);
    }

    /**
     * Undoes the translation applyScrollTransform made. It must follow it with scrollX and scrollY
     * unchanged in between.
     */
    public static void restoreScrollTransform(Graphics g)
    {
        g.translate(-GameState.scrollX, -GameState.scrollY);
    }
}
