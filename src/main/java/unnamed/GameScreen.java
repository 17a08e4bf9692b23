/*
 * Runs the game's front end: a loading hand-off, a sound on/off prompt, a skippable intro with
 * drifting particles, and a main menu with new game, load, sound, help, about, an external-page
 * dialog and exit. show() loads the menu animations and music and reads the enemy and magic binary
 * tables into static arrays. Each frame tick() consumes input and paint() draws, and both branch
 * on the public state and subState pair. paint also moves the flow on: it ends the intro when the
 * text pages run out, and it sets introDone when the cover animation finishes, which tick waits
 * for before it accepts menu input. hide() drops the menu assets before gameplay starts, either
 * from restartGame or from loading a save.
 */
package unnamed;

import cat.platform.j2me.MainLet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps the GameView for music control and for the splash and gameplay scenes it hands control to.
 */
public final class GameScreen implements Scene {
    /**
     * Sprite drawn once for each particle position during the intro; drawParticles advances its
     * action 0 each frame.
     */
    private Animation ionLayer;
    /**
     * Menu artwork: drawAt is called with a different action for each page, and its slot 0 shows
     * the highlighted menu entry. It is null after hide().
     */
    private Animation coverLayer;
    /**
     * Source of the reset confirmation box: frame 25 supplies its text rectangle and action 20 is
     * animated behind it.
     */
    private Animation uiLayer;
    /**
     * Text area of the reset confirmation; it is set when the prompt opens and cleared when the
     * prompt closes.
     */
    private Anchor[] textRects;
    /**
     * Vertical pixel offset subtracted from the confirmation text so that it scrolls; it can go
     * negative after a wrap.
     */
    private int textScroll;
    /**
     * Help and about layout from cover frame 33: box 0 is the clipped text area and box 1 the
     * track for the round scroll marker.
     */
    private Anchor[] helpRects;
    /**
     * Load page layout from cover frame 38: the first saveCount boxes place the slot names, and
     * the boxes after them place the titles, the details and the selection marker.
     */
    private Anchor[] menuRects;
    private Image settingsImage;
    /**
     * 0 means music on and 1 means off, as applied on select in both sound pages; it also picks
     * which half of settingsImage is visible.
     */
    private int soundSide = 1;
    private Image backImage;
    private boolean exitConfirmed = false;
    private GameView game;
    // 0 loading, 1 intro text, 2 sound prompt, 3 main menu
    public int state = 0;
    /**
     * Page of the main menu while state is 3: 0 cursor, 1 load list, 2 external-page dialog, 3
     * sound, 4 help, 5 about, 6 exit prompt.
     */
    public int subState;
    /**
     * Only indices 0 and 2 are read or written: 2 is the position in cursorPositions and 0 is the
     * mapped menu value.
     */
    private int[] menuCursor = new int[5];
    /**
     * While set, tick handles only the confirm and cancel keys, and paint draws the warning over
     * the cover and returns early.
     */
    private boolean confirmingReset = false;
    /**
     * Menu values in cursor order; slot 0 of coverLayer shows frame value + 1 for the entry under
     * the cursor.
     */
    private int[] cursorPositions = {0, 1, 3, 5, 6, 7, 8};
    private String[] introLines = {"这里是修真成仙的世界", "仙修者与魔修者分庭抗争", "被天界授予“天兵”之名的天兵族中", "一场惊天骗局悄然展开", "我们是棋子，也是棋手"};
    /**
     * Pixel distances from the bottom edge at which the sound page draws its two hint lines.
     */
    private int soundAdviceOffsetY = 60;
    private int soundHintOffsetY = 85;
    private String[] dialogLabels = {"更多精彩游戏", "尽在游戏频道", "wap.gamechannel.example", "确定", "取消"};
    /**
     * Public so other code can see or reset the cover intro; show() clears it and paint sets it.
     */
    public boolean introDone;
    /**
     * Chosen save slot on the load page; it goes back to 0 whenever that page closes.
     */
    private int menuSel;
    /**
     * Drawn for the first GameState.saveCount slots only.
     */
    private String[] saveSlotNames = {"存档一", "存档二", "自动存档"};
    private int helpTitleY = 20;
    private String[] helpLines;
    private int helpScroll;
    private String[] aboutLines;
    private int aboutScroll;
    /**
     * Declared above the particle arrays on purpose, because field initialisers run in textual
     * order and the arrays need its value of 20 when they are built.
     */
    private int particleCount = 20;
    private int[] particleX = new int[particleCount];
    private int[] particleY = new int[particleCount];
    private int[] particleSpeedX = new int[particleCount];
    private int[] particleSpeedY = new int[particleCount];

    /**
     * Only stores the view; assets are loaded in show(), not here.
     */
    public GameScreen(GameView game) {
        this.game = game;
    }

    /**
     * Splits the help text on '|' and wraps each part to the width of helpRects[0] using the small
     * font, then flattens the pieces into one array of display lines. helpRects must be set before
     * the call, which the help and about branches of tick do.
     */
    private String[] buildGuideLines() {
        String[] parts = ImageLoader.split("游戏介绍：|您将扮演一位失忆的复仇者，在紧张刺激的冒险中展开弑神杀魔的复仇之旅。||操作方法：|左软键：确定和查看菜单界面|右软键：返回和查看天书界面|2、4、6、8键和导航键：控制主角移动|5键：确定和释放普通攻击|1、7、9、0键：释放技能||战斗说明：|屏幕左上角的红色条表示主角的生命，受到怪物攻击会减少，当为0时，游戏结束。在游戏中使用恢复血量药品可以恢复生命值。|屏幕左上角的蓝色条表示主角的法力，释放技能时会减少，当法力不足时，将无法释放技能。在游戏中，使用恢复法力药品可以恢复法力值。|菜单里的技能界面中可以提升技能等级，获得更加强大的破坏力。|菜单里的任务界面中可以查看当前的剧情导向。|连击数达到20时，本级别经验增加5%|连击数达到50时，本级别经验增加20%|连击数达到70时，本级别经验增加30%|连击数达到100以上时，本级别经验增加40%||", "|");
        Vector out = new Vector();
        for (int i = 0; i < parts.length; i++) {
            String[] lines = ImageLoader.wrapText(GameConfig.smallFont, parts[i], helpRects[0].width);
            for (int j = 0; j < lines.length; j++) out.addElement(lines[j]);
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    /**
     * Same splitting and wrapping as buildGuideLines, applied to the about text, and it depends on
     * helpRects in the same way.
     */
    private String[] buildCreditLines() {
        String[] parts = ImageLoader.split("示例游戏中国|地区独家发行|示例游戏是示例网旗|下知名手机游戏品牌|示例网|是中国手机娱乐先锋|门户和中国领先的2.5G|无线增值服务提供商|www.publisher.example|客服电话：|010-00000000 |service@publisher.example|北京样例科技有限公司为|乱世天劫-仙剑邪尊游戏的软|件著作权人。北京样例科|技有限公司授权北京示例|信息技术有限公司在|中国大陆从事本游戏的商|业运营。北京示例信息技|术有限公司同时负责|处理本游戏运营的相关客|户服务及技术支持。|", "|");
        Vector out = new Vector();
        for (int i = 0; i < parts.length; i++) {
            String[] lines = ImageLoader.wrapText(GameConfig.smallFont, parts[i], helpRects[0].width);
            for (int j = 0; j < lines.length; j++) out.addElement(lines[j]);
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    /**
     * Prepares the menu: it shows the splash scene, builds the three animations, starts the title
     * music, then fills Tables and MagicTable from their binary resources and loads the two
     * images.
     */
    public final void show() {
        game.splashScene.show();
        ionLayer = new Animation("/U_ion", false);
        coverLayer = new Animation("/Cover", false);
        uiLayer = new Animation("/U_01");
        game.stopMusic();
        game.loadMusic(-1, "0.mid", 0);
        String path = "/EnemyPrate.bin";
        // A read failure is only printed and loading goes on, so the static tables can be left
        // with a sized array whose later entries are still null.
        try {
            DataInputStream in = ImageLoader.openStream(path);
            // The lookup table is an int count followed by that many signed bytes, each widened to
            // int.
            Tables.lookup = new int[in.readInt()];
            for (int i = 0; i < Tables.lookup.length; i++) {
                Tables.lookup[i] = in.readByte();
            }
            int itemCount;
            // Next comes an int record count, then for each record an int and a UTF string that
            // are discarded, followed by nine ints in the order assigned below.
            Tables.entries = new EnemyData[itemCount = in.readInt()];
            for (int i = 0; i < itemCount; i++) {
                EnemyData enemy = new EnemyData();
                // record id and name are skipped
                in.readInt(); in.readUTF();
                enemy.level = in.readInt(); enemy.hp = in.readInt();
                enemy.mp = in.readInt(); enemy.attack = in.readInt();
                enemy.defense = in.readInt(); enemy.speed = in.readInt();
                enemy.exp = in.readInt(); enemy.money = in.readInt();
                enemy.dropRate = in.readInt();
                Tables.entries[i] = enemy;
            }
            in.close();
        } catch (Exception error) { error.printStackTrace(); }

        String magicPath = "/Magic.bin";
        try {
            DataInputStream in = ImageLoader.openStream(magicPath);
            // Same prefix layout as the enemy file: an int count, then that many signed bytes.
            MagicTable.ints = new int[in.readInt()];
            for (int i = 0; i < MagicTable.ints.length; i++) {
                MagicTable.ints[i] = in.readByte();
            }
            int itemCount;
            MagicTable.entries = new ItemData[itemCount = in.readInt()];
            // Each record is an int, name, upgrade cost, cooldown, gauge cost, cost scale, power,
            // then description, read in exactly this order.
            for (int i = 0; i < itemCount; i++) {
                ItemData item = new ItemData();
                in.readInt();
                item.name = in.readUTF();
                item.upgradeCost = in.readInt();
                item.cooldown = in.readInt(); item.gaugeCost = in.readInt();
                item.costScale = in.readInt(); item.power = in.readInt();
                item.description = in.readUTF();
                MagicTable.entries[i] = item;
            }
            in.close();
        } catch (Exception error) { error.printStackTrace(); }

        settingsImage = ImageLoader.loadImage("/u_muic.png");
        backImage = ImageLoader.loadImage("/last.png");
        // Cleared so that the cover intro plays again on the next visit to the menu.
        introDone = false;
    }

    /**
     * Handles one frame of input for the current state. Most paths end with GameState.endFrame(),
     * and the early returns in the menu call it themselves before leaving.
     */
    public final void tick() {
        switch (state) {
            case 0:
                game.splashScene.tick();
                break;
            case 1:
                // Skipping the intro goes straight to the menu page, with the text page and colour
                // counters cleared.
                if (GameState.isCancel()) {
                    state = 3;
                    subState = 0;
                    GameState.textPage = 0;
                    GameState.colorHold = 0;
                    GameState.colorPhase = 0;
                }
                break;
            case 2:
                // Up picks on and down picks off; the choice only takes effect on select or
                // cancel.
                if (GameState.isUp()) {
                    soundSide = 0;
                } else if (GameState.isDown()) {
                    soundSide = 1;
                } else if (GameState.isSelect()) {
                    if (soundSide == 0) {
                        GameState.musicOn = true;
                        game.playMusic();
                    } else {
                        GameState.musicOn = false;
                        game.pauseMusic();
                    }
                    // Either choice continues to the intro, seeds the particle positions and
                    // clears pending events before the first intro frame.
                    state = 1;
                    initParticles();
                    GameState.clearEvents();
                } else if (GameState.isCancel()) {
                    GameState.musicOn = false;
                    game.pauseMusic();
                    state = 1;
                    initParticles();
                    GameState.clearEvents();
                }
                break;
            case 3:
                // Menu input is ignored, and dropped, until the cover intro animation in paint has
                // finished.
                if (!introDone) {
                    GameState.endFrame();
                    return;
                }
                // playMusic is called on every menu frame while musicOn is set.
                if (GameState.musicOn) game.playMusic();
                if (confirmingReset) {
                    // Confirming overwrites the auto save: the game restarts and slot 2 is marked
                    // empty with its placeholder title.
                    if (GameState.isSelect()) {
                        restartGame();
                        confirmingReset = false;
                        textRects = null;
                        GameState.saveExists[2] = false;
                        GameState.saveTitles[2] = "无记录";
                        GameState.endFrame();
                        return;
                    }
                    if (GameState.isCancel()) {
                        confirmingReset = false;
                        textRects = null;
                        GameState.endFrame();
                    }
                    // Any other input leaves the prompt open and skips the page handling below.
                    return;
                }
                switch (subState) {
                    case 0:
                        // Example: at index 0, up moves to index 6, which maps to value 8 (exit),
                        // and slot 0 then shows frame 9.
                        if (GameState.isUp() || GameState.isLeft()) {
                            menuCursor[2]--;
                            // menuCursor[2] is an index into cursorPositions and wraps at both
                            // ends. menuCursor[0] holds the mapped value that the select switch
                            // and configureSlot use. Values 2 and 4 are never reachable.
                            if (menuCursor[2] < 0) menuCursor[2] = cursorPositions.length - 1;
                            menuCursor[0] = cursorPositions[menuCursor[2]];
                            coverLayer.configureSlot(coverLayer.slots, 0, menuCursor[0] + 1, 0, 0, 1, 0, 1, -1, 1, -1, coverLayer, 0);
                        } else if (GameState.isDown() || GameState.isRight()) {
                            menuCursor[2]++;
                            if (menuCursor[2] > cursorPositions.length - 1) menuCursor[2] = 0;
                            menuCursor[0] = cursorPositions[menuCursor[2]];
                            coverLayer.configureSlot(coverLayer.slots, 0, menuCursor[0] + 1, 0, 0, 1, 0, 1, -1, 1, -1, coverLayer, 0);
                        } else if (GameState.isSelect()) {
                            System.out.println(new StringBuffer().append("  button_state[0] ================= ").append(menuCursor[0]).toString());
                            switch (menuCursor[0]) {
                                case 0:
                                    // an existing auto save must be confirmed before it is overwritten
                                    if (GameState.saveExists[2]) {
                                        confirmingReset = true;
                                        textRects = null;
                                        // Fetches the warning box and starts its text scroll from
                                        // the top.
                                        textRects = uiLayer.getFrame(25).getBoxes();
                                        textScroll = 0;
                                        GameState.endFrame();
                                        return;
                                    }
                                    restartGame();
                                    break;
                                case 1:
                                    // Opens the load list: action 11 looping, with the layout
                                    // boxes from frame 38.
                                    subState = 1;
                                    coverLayer.setActionIndex(11);
                                    coverLayer.setLoopCount(-1);
                                    menuRects = null;
                                    menuRects = coverLayer.getFrame(38).getBoxes();
                                    break;
                                case 3:
                                    subState = 2;
                                    break;
                                case 5:
                                    subState = 3;
                                    // The sound page opens with the switch on the current music
                                    // setting.
                                    soundSide = GameState.musicOn ? 0 : 1;
                                    coverLayer.setActionIndex(9);
                                    coverLayer.setLoopCount(-1);
                                    break;
                                case 6:
                                    subState = 4;
                                    coverLayer.setActionIndex(10);
                                    coverLayer.setLoopCount(-1);
                                    helpRects = null;
                                    helpRects = coverLayer.getFrame(33).getBoxes();
                                    // The lines are built after helpRects is assigned, because the
                                    // wrapping reads helpRects[0].width.
                                    helpLines = buildGuideLines();
                                    break;
                                case 7:
                                    subState = 5;
                                    coverLayer.setActionIndex(10);
                                    coverLayer.setLoopCount(-1);
                                    helpRects = null;
                                    helpRects = coverLayer.getFrame(33).getBoxes();
                                    aboutLines = buildCreditLines();
                                    break;
                                case 8:
                                    subState = 6;
                                    break;
                            }
                        }
                        break;
                    case 1:
                        // Slot selection wraps over the number of save flags; with 3 slots, left
                        // from slot 0 selects slot 2.
                        if (GameState.isLeft()) {
                            menuSel--;
                            if (menuSel < 0) menuSel = GameState.saveExists.length - 1;
                        } else if (GameState.isRight()) {
                            menuSel++;
                            if (menuSel > GameState.saveExists.length - 1) menuSel = 0;
                        } else if (GameState.isSelect()) {
                            // A filled slot releases the menu assets, resets progress and loads
                            // that slot; an empty slot only queues a message. The page closes in
                            // both cases.
                            if (GameState.saveExists[menuSel]) {
                                hide();
                                GameState.resetProgress(GameState.slotIndices);
                                SceneUtil.loadGame(game, menuSel);
                            } else {
                                SceneUtil.queueMessage("无记录", true);
                            }
                            menuSel = 0;
                            subState = 0;
                        } else if (GameState.isCancel()) {
                            menuSel = 0;
                            subState = 0;
                            // Returning to subState 0 re-applies the cursor frame to slot 0, and
                            // the other pages repeat this when they close.
                            coverLayer.configureSlot(coverLayer.slots, 0, menuCursor[0] + 1, 0, 0, 1, 0, 1, -1, 1, -1, coverLayer, 0);
                        }
                        break;
                    case 2:
                        if (GameState.isSelect()) {
                            try {
                                // Asks the platform to open the page and then quits; if this
                                // throws, the error is only printed and the dialog stays open.
                                MainLet.instance.platformRequest("http://wap.gamechannel.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentID=YOUR_CONTENT_ID");
                                MainLet.quitApp();
                            } catch (Exception e) {
                                System.out.println(new StringBuffer().append("caseScreen_MoreGame === ").append(e).toString());
                            }
                        } else if (GameState.isCancel()) {
                            subState = 0;
                            coverLayer.configureSlot(coverLayer.slots, 0, menuCursor[0] + 1, 0, 0, 1, 0, 1, -1, 1, -1, coverLayer, 0);
                        }
                        break;
                    case 3:
                        if (GameState.isUp()) soundSide = 0;
                        else if (GameState.isDown()) soundSide = 1;
                        // Up and down are checked first, so a direction and a select in the same
                        // frame apply the new side.
                        if (GameState.isAltSelect() || GameState.isSelect()) {
                            if (soundSide == 0) {
                                GameState.musicOn = true;
                                game.playMusic();
                            } else {
                                GameState.musicOn = false;
                                game.pauseMusic();
                            }
                            subState = 0;
                            coverLayer.configureSlot(coverLayer.slots, 0, menuCursor[0] + 1, 0, 0, 1, 0, 1, -1, 1, -1, coverLayer, 0);
                        } else if (GameState.isCancel()) {
                            subState = 0;
                            coverLayer.configureSlot(coverLayer.slots, 0, menuCursor[0] + 1, 0, 0, 1, 0, 1, -1, 1, -1, coverLayer, 0);
                        }
                        break;
                    case 4:
                        // Scrolling stops at the last line, so that line can reach the top of the
                        // box but no further.
                        if (GameState.isLeft() || GameState.isUp()) {
                            if (helpScroll > 0) helpScroll--;
                        } else if (GameState.isRight() || GameState.isDown()) {
                            if (helpScroll < helpLines.length - 1) helpScroll++;
                        } else if (GameState.isSelect() || GameState.isCancel()) {
                            helpScroll = 0;
                            subState = 0;
                            coverLayer.configureSlot(coverLayer.slots, 0, menuCursor[0] + 1, 0, 0, 1, 0, 1, -1, 1, -1, coverLayer, 0);
                        }
                        break;
                    case 5:
                        // The about page scrolls only with left and right, unlike help, which also
                        // takes up and down.
                        if (GameState.isLeft()) {
                            if (aboutScroll > 0) aboutScroll--;
                        } else if (GameState.isRight()) {
                            if (aboutScroll < aboutLines.length - 1) aboutScroll++;
                        } else if (GameState.isSelect() || GameState.isCancel()) {
                            aboutScroll = 0;
                            subState = 0;
                            coverLayer.configureSlot(coverLayer.slots, 0, menuCursor[0] + 1, 0, 0, 1, 0, 1, -1, 1, -1, coverLayer, 0);
                        }
                        break;
                    case 6:
                        if (GameState.isSelect()) {
                            // Select quits through the shared GameView instance; cancel returns to
                            // the cursor.
                            GameView.instance.quitGame();
                        } else if (GameState.isCancel()) {
                            exitConfirmed = false;
                            subState = 0;
                            coverLayer.configureSlot(coverLayer.slots, 0, menuCursor[0] + 1, 0, 0, 1, 0, 1, -1, 1, -1, coverLayer, 0);
                        }
                        break;
                }
                break;
        }
        GameState.endFrame();
    }

    /**
     * Starts a new game: menu assets are released first, then the default map is set up, progress
     * is reset and the start map is loaded.
     */
    private void restartGame() {
        hide();
        game.gameplayScene.startDefaultMap();
        GameState.resetProgress(GameState.slotIndices);
        game.gameplayScene.loadStartMap();
    }

    /**
     * Draws the current state. It also changes state when the intro text ends and sets introDone
     * when the cover intro finishes.
     */
    public final void paint(Graphics graphics) {
        switch (state) {
            case 0:
                game.splashScene.paint(graphics);
                break;
            case 1:
                // 16777215 is 0xFFFFFF, white; anchor 40 is BOTTOM|RIGHT, so the skip label sits
                // in the bottom-right corner.
                graphics.setColor(16777215);
                graphics.drawString("跳过", GameState.screenWidth, GameState.screenHeight, 40);
                game.drawTextPage(graphics, introLines, GameState.textPage, 15, 50, GameState.screenWidth, GameState.screenHeight);
                // Once the page counter passes the last intro line, the intro ends and the menu
                // opens.
                if (GameState.textPage > introLines.length - 1) {
                    GameState.textPage = 0;
                    state = 3;
                    subState = 0;
                }
                drawParticles(graphics);
                break;
            case 2:
                drawSoundSettings(graphics);
                break;
            case 3:
                switch (subState) {
                    case 0:
                        if (!introDone) {
                            // Action 10 advances one step per frame until it finishes.
                            coverLayer.drawAt(graphics, 10, GameState.offsetX, GameState.offsetY);
                            coverLayer.advance(10, 1);
                            if (coverLayer.isFinished()) introDone = true;
                            // This runs on every intro frame and sets the starting cursor: index 1
                            // (value 1, load) when an auto save exists, otherwise index 0 (value
                            // 0, new game).
                            if (GameState.saveExists[2]) {
                                menuCursor[2] = 1;
                                menuCursor[0] = cursorPositions[menuCursor[2]];
                            } else {
                                menuCursor[2] = 0;
                                menuCursor[0] = cursorPositions[menuCursor[2]];
                            }
                            coverLayer.configureSlot(coverLayer.slots, 0, menuCursor[0] + 1, 0, 0, 1, 0, 1, -1, 1, -1, coverLayer, 0);
                        } else {
                            // After the intro, action 0 loops and slot 0 is drawn on top to show
                            // the highlighted entry.
                            coverLayer.advance(0, -1);
                            coverLayer.drawAt(graphics, 0, GameState.offsetX, GameState.offsetY);
                            Animation.drawSlot(coverLayer.slots[0], GameState.offsetX, GameState.offsetY, graphics, coverLayer);
                        }
                        // The warning overlay returns early, so nothing after the page switch is
                        // drawn in that frame.
                        if (confirmingReset) {
                            uiLayer.advance(20, -1);
                            uiLayer.draw(graphics, GameState.offsetX, GameState.offsetY);
                            graphics.setClip(textRects[0].x + GameState.offsetX, textRects[0].y + GameState.offsetY, textRects[0].width, textRects[0].height);
                            graphics.setColor(0);
                            String[] lines = ImageLoader.wrapText(GameState.font, "重新开始游戏会覆盖原有“自动存档”是否继续！", textRects[0].width);
                            for (int i = 0; i < lines.length; i++) {
                                graphics.drawString(lines[i], textRects[0].x + GameState.offsetX, textRects[0].y + GameState.offsetY + i * GameState.lineHeight - textScroll, 0);
                            }
                            graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                            // scroll the warning upwards and restart it from below the box
                            textScroll++;
                            // Example: with 3 lines of height 16, the text moves up until
                            // textScroll reaches 48, then jumps to minus the box height and comes
                            // back in from the bottom.
                            if (textScroll >= lines.length * GameState.lineHeight) textScroll = -textRects[0].height;
                            return;
                        }
                        break;
                    case 1:
                        coverLayer.drawAt(graphics, 13, GameState.offsetX, GameState.offsetY);
                        for (int i = 0; i < GameState.saveCount; i++) {
                            DrawUtil.drawText(graphics, saveSlotNames[i], menuRects[i].x + GameState.offsetX, menuRects[i].y + GameState.offsetY, 14, 14, 10, 0, 0, 0);
                        }
                        // Frame 39 is the selection marker, placed on the row box for menuSel.
                        coverLayer.getFrame(39).paint(graphics, menuRects[menuSel + GameState.saveCount].x + GameState.offsetX, menuRects[menuSel + GameState.saveCount].y + GameState.offsetY);
                        graphics.setFont(GameState.font);
                        graphics.setColor(0);
                        for (int i = 0; i < GameState.saveCount; i++) {
                            // An empty slot shows only its title; a filled one adds its details
                            // one line height lower. Anchor 17 is HCENTER|TOP.
                            if (!GameState.saveExists[i]) {
                                graphics.drawString(GameState.saveTitles[i], GameState.offsetX, menuRects[i + GameState.saveCount].y + GameState.offsetY, 17);
                            } else {
                                graphics.drawString(GameState.saveTitles[i], GameState.offsetX, menuRects[i + GameState.saveCount].y + GameState.offsetY, 17);
                                graphics.drawString(GameState.saveDetails[i], GameState.offsetX, menuRects[i + GameState.saveCount].y + GameState.offsetY + GameState.lineHeight, 17);
                            }
                        }
                        break;
                    case 2:
                        graphics.setColor(0);
                        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                        // The back image is centred horizontally and vertically on the screen.
                        graphics.drawImage(backImage, GameState.screenWidth >> 1, (GameState.screenHeight >> 1) - backImage.getHeight() / 2, 17);
                        graphics.setColor(16777215);
                        // The first three labels are centred 30 px apart, starting 20 px above the
                        // middle; the last two are drawn as soft-key labels.
                        for (int i = 0; i < dialogLabels.length - 2; i++) {
                            graphics.drawString(dialogLabels[i], GameState.screenWidth >> 1, (GameState.screenHeight >> 1) + i * 30 - 20, 17);
                        }
                        graphics.drawString(dialogLabels[3], 3, GameState.screenHeight - GameState.lineHeight, 20);
                        // The right label is placed by its string width so that it ends at the
                        // right edge.
                        graphics.drawString(dialogLabels[4], GameState.screenWidth - GameState.font.stringWidth(dialogLabels[4]), GameState.screenHeight - GameState.lineHeight, 20);
                        break;
                    case 3:
                        drawSoundSettings(graphics);
                        break;
                    case 4:
                        coverLayer.drawAt(graphics, 12, GameState.offsetX, GameState.offsetY);
                        graphics.setFont(GameState.font);
                        graphics.setColor(-1);
                        graphics.drawString("帮助", GameState.offsetX, helpTitleY, 17);
                        // The text is clipped to box 0 and moved up by one line height per scroll
                        // step.
                        graphics.setClip(helpRects[0].x + GameState.offsetX, helpRects[0].y + GameState.offsetY, helpRects[0].width, helpRects[0].height);
                        for (int i = 0; i < helpLines.length; i++) {
                            graphics.drawString(helpLines[i], helpRects[0].x + GameState.offsetX, helpRects[0].y + GameState.offsetY + i * GameState.lineHeight - helpScroll * GameState.lineHeight, 0);
                        }
                        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                        graphics.setColor(16776960);
                        // The yellow marker moves down the track in proportion to the scroll; for
                        // example, a 100 px track, 40 lines and a scroll of 20 put it 50 px down.
                        graphics.fillArc(helpRects[1].x + GameState.offsetX, helpRects[1].y + GameState.offsetY + helpRects[1].height * helpScroll / helpLines.length, helpRects[1].width - 1, helpRects[1].width - 1, 0, 360);
                        break;
                    case 5:
                        coverLayer.drawAt(graphics, 12, GameState.offsetX, GameState.offsetY);
                        graphics.setFont(GameState.font);
                        graphics.setColor(-1);
                        graphics.drawString("关于", GameState.offsetX, helpTitleY, 17);
                        graphics.setClip(helpRects[0].x + GameState.offsetX, helpRects[0].y + GameState.offsetY, helpRects[0].width, helpRects[0].height);
                        for (int i = 0; i < aboutLines.length; i++) {
                            graphics.drawString(aboutLines[i], helpRects[0].x + GameState.offsetX, helpRects[0].y + GameState.offsetY + i * GameState.lineHeight - aboutScroll * GameState.lineHeight, 0);
                        }
                        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                        graphics.setColor(16776960);
                        // Same proportional marker as help, driven by aboutScroll.
                        graphics.fillArc(helpRects[1].x + GameState.offsetX, helpRects[1].y + GameState.offsetY + helpRects[1].height * aboutScroll / aboutLines.length, helpRects[1].width - 1, helpRects[1].width - 1, 0, 360);
                        break;
                    case 6:
                        graphics.setColor(16777215);
                        // The question sits one line above the anchor point; yes and no are drawn
                        // at the bottom-left (36) and bottom-right (40) corners.
                        graphics.drawString("是否退出游戏？", GameState.offsetX, GameState.offsetY - GameState.lineHeight, 17);
                        graphics.drawString("是", 0, GameState.screenHeight, 36);
                        graphics.drawString("否", GameState.screenWidth, GameState.screenHeight, 40);
                        break;
                }
                break;
        }
    }

    /**
     * Draws every particle with the ion sprite, then moves each one up and to the left by its own
     * speed.
     */
    public final void drawParticles(Graphics graphics) {
        for (int i = 0; i < particleX.length; i++) {
            ionLayer.drawAt(graphics, 0, particleX[i], particleY[i]);
        }
        ionLayer.advance(0, -1);
        // move each particle up-left and respawn it once it leaves the screen
        for (int i = 0; i < particleX.length; i++) {
            particleX[i] -= particleSpeedX[i];
            particleY[i] -= particleSpeedY[i];
            // A particle that crosses the left or top edge is placed again in its column with a
            // new random height, keeping its speed.
            if (particleX[i] < 0 || particleY[i] < 0) {
                particleX[i] = (GameState.offsetX >> 1) + i * 14;
                particleY[i] = 40 + Math.abs(ImageLoader.randomInt()) % (GameState.screenHeight - 40);
            }
        }
    }

    private void drawSoundSettings(Graphics graphics) {
        // -16777216 is 0xFF000000; setColor uses only the low 24 bits, so this fills the screen
        // black.
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        coverLayer.drawAt(graphics, 11, GameState.offsetX, GameState.offsetY);
        coverLayer.advance(11, -1);
        graphics.setFont(GameState.font);
        // the image holds both switch states side by side; show the selected half
        graphics.setClip(GameState.offsetX - 11, GameState.offsetY + 49, settingsImage.getWidth() / 2, settingsImage.getHeight());
        // soundSide 1 moves the image left by half its width, so the second half shows through the
        // clip window.
        graphics.drawImage(settingsImage, GameState.offsetX - 11 - soundSide * settingsImage.getWidth() / 2, GameState.offsetY + 49, 0);
        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        graphics.setColor(15931693);
        graphics.drawString("左右开启关闭音乐", GameState.offsetX, GameState.screenHeight - soundHintOffsetY, 17);
        graphics.setColor(16171852);
        graphics.drawString("（非常建议您开启音乐）", GameState.offsetX, GameState.screenHeight - soundAdviceOffsetY, 17);
        // The soft-key labels sit 8 px above the bottom edge, at the left and right corners.
        graphics.drawString("确定", 0, GameState.screenHeight - 8, 36);
        graphics.drawString("关闭", GameState.screenWidth, GameState.screenHeight - 8, 40);
    }

    /**
     * Switches to the menu and ignores the argument; subState is left as it was.
     */
    public final void enterMenu(int i) {
        state = 3;
    }

    /**
     * Releases the menu assets used by the cover, help and sound pages. ionLayer, uiLayer,
     * backImage and textRects are kept.
     */
    public final void hide() {
        if (coverLayer != null) coverLayer.unload();
        coverLayer = null;
        if (helpRects != null) {
            for (int i = 0; i < helpRects.length; i++) {
                helpRects[i] = null;
            }
        }
        helpRects = null;
        settingsImage = null;
        helpLines = null;
        aboutLines = null;
    }

    /**
     * Example: particle 3 starts at half offsetX plus 42, with a height from 40 up to screenHeight
     * - 1, an x speed of 1 to 4 and a y speed of 1 to 8.
     */
    public final void initParticles() {
        for (int i = 0; i < particleX.length; i++) {
            particleX[i] = (GameState.offsetX >> 1) + i * 14;
            particleY[i] = 40 + Math.abs(ImageLoader.randomInt()) % (GameState.screenHeight - 40);
            particleSpeedX[i] = 1 + Math.abs(ImageLoader.randomInt()) % 4;
            particleSpeedY[i] = 1 + Math.abs(ImageLoader.randomInt()) % 8;
        }
    }

    /**
     * This method and the three that follow have empty bodies, so nothing is read, written or
     * handled through them.
     */
    public final void readFrom(DataInputStream stream) {
    }

    public final void writeTo(InputEvent out) {
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void dispose() {
    }
}
