/*
 * Runs the in-game menu screens on top of the gameplay view: the four-tab character menu (status,
 * inventory and equipment, skill upgrades, mission), the shop, the system menu with its settings,
 * and the save menu. GameState.state picks which screen paint() and tick() serve (0 tabbed menu, 1
 * shop, 2 system menu, 3 save menu), and subState steps each screen through its list, detail,
 * panel and confirm stages. show() must run before paint() or tick(), because it loads
 * uiAnimation, and every draw method reads its boxes through layoutRects, panelRects or
 * dialogRects. tick() reads keys from GameState, changes the shared item counts, equipped slots,
 * hero stats and merit, and ends every call by clearing input. The supply, equipment and mission
 * tables are static and are read from binary resources by the first constructor that finds them
 * null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Scene, Stats
{
  /**
   * Host view. It provides the gameplay scene (background repaint, icon animations, potion
   * shortcut slots, current map), the title scene, setGameState for leaving the menu, and music
   * control.
   */
  private GameView game;
  /**
   * Loaded from the "/U_01" resource in show(). getFrame(n).getBoxes() supplies every layout used
   * here, its sequences play the menu backgrounds, and its slots hold the hero preview and the
   * skill level icons.
   */
  private Animation uiAnimation;
  /**
   * Boxes of the frame for the current screen or tab. Indexes such as [0] through [16] are
   * positions inside that frame, so the array must be reloaded whenever the tab or screen changes.
   */
  private Anchor[] layoutRects;
  /**
   * Boxes of the shop dialogs: frame 17 for the quantity dialog, frame 25 for the result dialog
   * and drawMessage.
   */
  private Anchor[] dialogRects;
  /**
   * Values of introPhase. paint() moves from INTRO_NONE to INTRO_OPEN when the opening sequence
   * ends. tick() sets INTRO_CLOSE, and paint() returns to INTRO_NONE after the closing sequence.
   */
  private static final byte INTRO_NONE = 0;
  private static final byte INTRO_OPEN = 1;
  private static final byte INTRO_CLOSE = 2;
  /**
   * Values of subState, shared by every screen. Their meaning depends on the screen: in tab 1,
   * MENU_DETAIL browses the item grid, while in the shop it browses the buy or sell grid and
   * MENU_CONFIRM shows the trade result.
   */
  private static final byte MENU_OPEN = 0;
  private static final byte MENU_DETAIL = 1;
  private static final byte MENU_PANEL = 2;
  private static final byte MENU_CONFIRM = 3;
  /**
   * Frame index per tab for layoutRects. Tab n currently maps to frame n.
   */
  private int[] tabFrames = { 0, 1, 2, 3 };
  private int introPhase = INTRO_NONE;
  private byte subState = MENU_OPEN;
  /**
   * A byte cursor with two uses: the shop's buy/sell row (0 or 1) and the entry in the system
   * menu.
   */
  private byte cursorIndex = 0;
  /**
   * Current tab, 0 to 3. It wraps in both directions, and paint() plays background sequence 2 +
   * tabIndex, so tab 3 uses sequence 5.
   */
  private int tabIndex = 0;
  private Animation cursorAnimation;
  /**
   * Inventory category row in tab 1, 0 to 4. It indexes categoryRanges and equipped. Rows 0 to 3
   * are equipment slots and row 4 holds supplies, which have no equipped slot.
   */
  private int slotIndex = 0;
  /**
   * Columns of the tab 1 item grid. An item at index i is drawn at column i % 4, row i / 4.
   */
  private int columnCount = 4;
  /**
   * Item id boundaries: ids 0 to 13 are supplies and ids from equipmentStart (14) upward are
   * equipment. The equipment ranges are 14 to 20, 21 to 28, 29 to 35, and weapons from 36. An
   * equipment id maps to equipments[id - equipmentStart].
   */
  private int weaponStart = 10 + 26;
  private int equipmentStart = 10 + 4;
  private int accessoryStart = 10 + 11;
  private int shoesStart = 10 + 19;
  private int tick = 0;
  // Item id ranges [from, to) shown for each inventory slot
  private int[][] categoryRanges = new int[][] {
      { weaponStart, itemCounts.length }, { equipmentStart, accessoryStart },
      { shoesStart, weaponStart }, { accessoryStart, shoesStart },
      { 0, equipmentStart } };
  /**
   * Boxes of the pop-up panel that is currently open (equip prompt, supply options, skill upgrade,
   * settings or save overwrite). Set to null when the panel closes.
   */
  private Anchor[] panelRects;
  /**
   * Ids in the current category that have a positive count, in ascending order. Rebuilt by
   * buildItemList after any change to the counts, so a grid index always refers to an item still
   * held.
   */
  private Integer[] itemIds;
  /**
   * Skill cursor row inside the visible page. The absolute skill index is selectedRow +
   * pageOffset.
   */
  private int selectedRow = 0;
  /**
   * Index of the first skill on the visible page. With 8 skills and 4 visible rows it ranges from
   * 0 to 4.
   */
  private int pageOffset = 0;
  /**
   * Skill rows per page. This is also the number of rows that buildSkillSprites and
   * drawSkillUpgrade walk from pageOffset.
   */
  private int visibleRows = 4;
  /**
   * Running slot number while buildSkillSprites fills slots. It is reset to 0 afterwards, so the
   * next build starts at slot 0.
   */
  private int spriteCount = 0;
  /**
   * Experience bar image, loaded in show() for state 0 and released in hide().
   */
  private Image expBarImage;
  /**
   * Pixel offset for scrolling description text. Each draw adds 1 per paint. Once the whole text
   * has passed (lines × lineHeight), it jumps back to minus the box height so the text re-enters
   * from below. Key presses reset it to 0.
   */
  private int textScroll = 0;
  /**
   * Chosen option in the supply panel. Option 0 consumes the supply and option optionCount - 1
   * binds it to a shortcut key.
   */
  private int optionIndex = 0;
  private int optionCount = 2;

  /**
   * Names of the 8 skills drawn in tab 2. The array length also bounds paging and the scroll thumb
   * position.
   */
  private String[] skillNames = new String[] {
      "\u767e\u88c2",
      "\u706d\u5730",
      "\u5584\u5ff5",
      "\u8bdb\u4ed9",
      "\u9759\u6c14",
      "\u51dd\u795e",
      "\u84c4\u529b",
      "\u5165\u5fae"
  };

  /**
   * Index into missions for the text shown in tab 3.
   */
  public int missionIndex = 0;
  /**
   * Shop page: 0 is the buy grid and 1 is the sell grid. It is kept equal to cursorIndex while the
   * buy/sell row is being chosen.
   */
  private byte shopPage = MENU_OPEN;
  /**
   * Columns of the shop grids. Up and Down move selectedIndex by 1, and Left and Right move it by
   * 6.
   */
  private byte gridColumns = 6;
  /**
   * Byte cursor shared by the tab 1 item grid and both shop grids. In the shop buy grid it is the
   * item id itself.
   */
  private byte selectedIndex;
  /**
   * In the shop, grid indexes below 14 are supplies and draw from iconAnimation1. Indexes from 14
   * upward are equipment and draw from iconAnimation0 at index - 14.
   */
  private byte itemListBoundary = 14;
  /**
   * Number of ids in the shop: the buy grid shows ids 0 to 35, and buildOwnedList scans the same
   * range.
   */
  private byte itemCount = 36;
  /**
   * First shop grid row on screen. Every grid y position subtracts scrollRow row heights.
   */
  private byte scrollRow = 0;
  /**
   * Rows the shop keeps above the cursor before scrolling. The draw loops show visibleGridRows + 1
   * = 4 rows.
   */
  private int visibleGridRows = 3;
  /**
   * Unit price of the selected shop item. drawShop sets it on each paint (halved on the sell
   * page), and tick() multiplies it by quantity when a trade is confirmed.
   */
  private int price;
  /**
   * Rows in the current shop grid, at least 1. drawShop divides the thumb track height by it.
   */
  private int gridRows = 0;
  /**
   * Amount in the shop quantity dialog. Kept at 1 or more and reset to 1 whenever a dialog closes.
   */
  private int quantity = 1;
  /**
   * Upper limit for buying, set in drawShop as 99 minus the count owned. At 0 the buy dialog does
   * not open.
   */
  private int maxQuantity;
  /**
   * Outcome shown in the shop result dialog: 0 purchase made, 1 not enough merit, 3 sale made.
   */
  private int tradeResult = 0;
  /**
   * Text colors as RGB ints, indexed by equipment colorIndex. Entry 8 is the plain text color the
   * shop uses for supplies and descriptions.
   */
  private int[] colorPalette = new int[] { 16777215, 393024, 215046, 450553,
      2702312, 16711896, 8061585, 5837587, 16777215 };
  /**
   * Name of the selected shop item, cached by drawShop so the quantity and result dialogs can show
   * it without looking it up again.
   */
  private String selectedItemName;
  private int drawColor;
  /**
   * Every equipment id the shop sells, 14 to 35. Filled by buildEquipList whatever the player
   * owns.
   */
  private Integer[] equipIdList;
  /**
   * Ids 0 to 35 with a positive count: the sell grid. Rebuilt after each sale so sold-out items
   * drop out.
   */
  private Integer[] sellableIds;
  /**
   * System menu entry that was confirmed, copied from cursorIndex. Only choice 1 (settings) has
   * further stages.
   */
  private int menuChoice = 0;
  /**
   * True while the system menu's opening sequence plays. tick() ignores all state 2 input until
   * drawSystemMenu clears it.
   */
  private boolean introPlaying;
  private String[] systemMenuItems = new String[] { "\u4fdd\u5b58\u6e38\u620f", // 保存游戏
      "\u7cfb\u7edf\u8bbe\u7f6e" // 系统设置
  };
  /**
   * Settings entry 0 to 3, wrapping: 0 opens the shop, 1 music, 2 help, 3 quit to title.
   */
  private int settingsIndex;
  private String[] settingsItems;
  private Image musicImage;
  /**
   * 0 means music on and 1 means off. Initialised from GameState.musicOn when the panel opens and
   * applied only on confirm.
   */
  private int musicSetting;
  /**
   * Help text already wrapped to the panel width, one string per screen line. Built when help
   * opens and set to null when it closes.
   */
  private String[] helpLines;
  /**
   * Number of help lines scrolled past, from 0 to helpLines.length - 1.
   */
  private int helpScroll;
  /**
   * Selected save slot. It wraps over 0 to saveCount - 2, so the last of the saveCount slots
   * cannot be chosen here.
   */
  private int saveSlot;
  private String[] saveSlotNames;
  /**
   * Maps where saving is refused. isSpecialScene appends ".map" to each name before comparing.
   */
  private final String[] mapFileNames = { "Map_00", "Map_07", "Map_11",
      "Map_21", "Map_24", "Map_29", "Map_30", "Map_39", "Map_58", "Map_61",
      "Map_65", "Map_66" };
  /**
   * Leading byte block of Supply.bin, read before the records so the stream is positioned at the
   * record count.
   */
  private static int[] supplyBytes;
  /**
   * Supply records indexed by supply id. Ids below 4 restore HP, 4 to 7 restore MP, and 8 and
   * above add stats.
   */
  public static UnitStats[] supplies;
  private static int[] equipmentBytes;
  /**
   * Equipment records, indexed by item id minus 14.
   */
  public static Equipment[] equipments;
  private static int[] missionBytes;
  private static Mission[] missions;

  /**
   * Builds the screen for one game view. Loading is deferred to show(); here only the static
   * tables are filled.
   */
  public MenuScreen(GameView game) {
    this.settingsItems = new String[] {
        "\u968f\u8eab\u5546\u5e97", // 随身商店
        "\u97f3\u91cf\u8bbe\u7f6e", // 音量设置
        "\u6e38\u620f\u5e2e\u52a9", // 游戏帮助
        "\u56de\u4e3b\u83dc\u5355" // 回主菜单
    };
    new Vector();
    this.saveSlotNames = new String[] {
        "\u5b58\u6863\u4e00", // 存档一
        "\u5b58\u6863\u4e8c", // 存档二
        "\u81ea\u52a8\u5b58\u6863" // 自动存档
    };
    this.game = game;
    // Each table is read only while it is still null, so the first MenuScreen pays the load and
    // later ones share it. If the resource cannot be opened the table stays null and the next
    // constructor tries again.
    if (supplies == null) {
      loadSupplies();
    }
    if (equipments == null) {
      loadEquipments();
    }
    if (missions == null) {
      loadMissions();
    }
  }

  /**
   * Draws one frame of whichever screen GameState.state selects, on top of the gameplay scene. In
   * state 0 this method also runs the opening and closing sequences, so those phases advance with
   * painting rather than with tick().
   */
  public final void paint(Graphics g) {
    // The gameplay scene is painted first so every menu appears over the live game view.
    this.game.gameplayScene.paint(g);
    g.setFont(GameState.font);
    if (GameState.state == 0) {
      // The opening sequence 0 plays until isFinished. When it does, the phase is set to open in
      // the same paint, and the INTRO_OPEN check below draws the tab background straight away.
      if (this.introPhase == INTRO_NONE) {
        this.uiAnimation.advance(0, 1);
        this.uiAnimation.draw(g, GameState.offsetX,
            GameState.offsetY);
        // When the opening sequence finishes, the phase moves to INTRO_OPEN and the hero preview
        // starts playing with the hero's animation.
        if (this.uiAnimation.isFinished()) {
          this.introPhase = INTRO_OPEN;
          // Slot 0 is bound to the hero's sprite, and case 0 below draws it at layoutRects[10] as
          // the status preview.
          this.uiAnimation.configureSlot(this.uiAnimation.slots, 0, 0, 0, 0, 0, 0, 1,
              -1, 1, -1, GameState.mainHero.sprite, 0);
        }
      }
      if (this.introPhase == INTRO_OPEN) {
        this.uiAnimation.advance(2 + this.tabIndex, -1);
        this.uiAnimation.draw(g, GameState.offsetX,
            GameState.offsetY);
      }
      // While closing, the INTRO_OPEN tab content below is skipped. When sequence 1 ends, control
      // returns to gameplay, and the phase and tab are reset so the next opening starts from the
      // first tab.
      if (this.introPhase == INTRO_CLOSE) {
        this.uiAnimation.advance(1, 1);
        this.uiAnimation.draw(g, GameState.offsetX,
            GameState.offsetY);
        if (this.uiAnimation.isFinished()) {
          this.game.setGameState(this.game.gameplayScene, -1, true, false,
              false);
          this.introPhase = INTRO_NONE;
          this.tabIndex = 0;
        }
      }
      // The tab content is drawn after the background sequence so it sits on top. The layout
      // indexes below refer to the frame loaded for that tab.
      if (this.introPhase == INTRO_OPEN) {
        switch (this.tabIndex) {
        case 0:
          // The preview is centred horizontally in box 10 and stands on its bottom edge.
          Animation.drawSlot(
              this.uiAnimation.slots[0],
              GameState.offsetX + layoutRects[10].x
                  + layoutRects[10].width / 2,
              GameState.offsetY + layoutRects[10].y
                  + layoutRects[10].height, g,
              GameState.mainHero.sprite);
          DrawUtil.drawText(g, "\u7b49\u7ea7", // 等级
              layoutRects[11].x + GameState.offsetX, layoutRects[11].y
                  + GameState.offsetY, 14, 14, 10, 0, 0, layoutRects[11].width);
          DrawUtil.drawText(g, new StringBuffer().append("")
              .append(GameState.mainHero.level).toString(), layoutRects[12].x
              + GameState.offsetX, layoutRects[12].y + GameState.offsetY, 9,
              13, 12, 2, 0, layoutRects[12].width);
          DrawUtil.drawText(g, "\u751f\u547d", // 生命
              layoutRects[9].x + GameState.offsetX, layoutRects[9].y
                  + GameState.offsetY, 14, 14, 13, 0, 0, layoutRects[9].width);
          // The clip width scales the bar to current over maximum HP. A 60-pixel bar at 30 of 120
          // HP shows 15 pixels. The clip is half the image height because the image stacks two
          // bars, and the top half is the HP bar.
          g.setClip(layoutRects[0].x + GameState.offsetX,
              layoutRects[0].y + GameState.offsetY, layoutRects[0].width
                  * GameState.mainHero.health[0] / GameState.mainHero.health[1],
              this.game.gameplayScene.barImage.getHeight() >> 1);
          g.drawImage(this.game.gameplayScene.barImage,
              layoutRects[0].x + GameState.offsetX, layoutRects[0].y
                  + GameState.offsetY, 0);
          // The clip is restored to the full screen before the number is drawn, otherwise the text
          // would be cut to the bar.
          g.setClip(0, 0, GameState.screenWidth,
              GameState.screenHeight);
          DrawUtil.drawText(g, new StringBuffer().append("")
              .append(GameState.mainHero.health[0]).toString(), layoutRects[0].x
              + GameState.offsetX, layoutRects[0].y + GameState.offsetY, 6, 7,
              11, 3, 2, layoutRects[0].width);
          DrawUtil.drawText(g, "\u6cd5\u529b", // 法力
              layoutRects[9].x + GameState.offsetX, layoutRects[9].y
                  + layoutRects[9].height + GameState.offsetY, 14, 14, 10, 0,
              0, layoutRects[9].width);
          // The MP bar is clipped one box height lower. The image is drawn half its height higher,
          // so its lower half falls inside the clip.
          g.setClip(layoutRects[0].x + GameState.offsetX,
              layoutRects[0].y + layoutRects[0].height + GameState.offsetY,
              layoutRects[0].width * GameState.mainHero.gauge[0]
                  / GameState.mainHero.gauge[1],
              this.game.gameplayScene.barImage.getHeight() >> 1);
          g.drawImage(this.game.gameplayScene.barImage,
              layoutRects[0].x + GameState.offsetX, layoutRects[0].y
                  + layoutRects[0].height + GameState.offsetY
                  - this.game.gameplayScene.barImage.getHeight() / 2, 0);
          g.setClip(0, 0, GameState.screenWidth,
              GameState.screenHeight);
          DrawUtil.drawText(g, new StringBuffer().append("")
              .append(GameState.mainHero.gauge[0]).toString(), layoutRects[0].x
              + GameState.offsetX, layoutRects[0].y + layoutRects[0].height
              + GameState.offsetY, 6, 7, 11, 3, 2, layoutRects[0].width);
          DrawUtil.drawText(g, "\u7ecf\u9a8c", // 经验
              layoutRects[8].x + GameState.offsetX, layoutRects[8].y
                  + GameState.offsetY, 14, 14, 10, 0, 0, layoutRects[8].width);
          // This bar scales experience against nextLevelExp() and uses the same partial-clip
          // technique as the HP and MP bars.
          g.setClip(layoutRects[1].x + GameState.offsetX,
              layoutRects[1].y + GameState.offsetY, layoutRects[1].width
                  * GameState.experience / GameState.mainHero.nextLevelExp(),
              layoutRects[1].height);
          // The experience bar image is drawn in full and shows only as far as the clip allows.
          g.drawImage(expBarImage,
              layoutRects[1].x + GameState.offsetX, layoutRects[1].y
                  + GameState.offsetY, 0);
          g.setClip(0, 0, GameState.screenWidth,
              GameState.screenHeight);
          DrawUtil.drawText(g, new StringBuffer().append("")
              .append(GameState.experience).toString(), layoutRects[1].x
              + GameState.offsetX, layoutRects[1].y + GameState.offsetY, 6, 7,
              11, 3, 2, layoutRects[1].width);
          DrawUtil.drawText(g, "\u653b\u51fb", // 攻击
              layoutRects[6].x + GameState.offsetX, layoutRects[6].y
                  + GameState.offsetY, 14, 14, 10, 0, 0, layoutRects[6].width);
          // Each stat value is drawn one box width to the right of its label, so the label box
          // also positions the number.
          DrawUtil.drawText(g, new StringBuffer().append("")
              .append(GameState.mainHero.attack).toString(), layoutRects[6].x
              + layoutRects[6].width + GameState.offsetX, layoutRects[6].y
              + GameState.offsetY, 9, 13, 12, 2, 0, layoutRects[6].width);
          DrawUtil.drawText(g, "\u66b4\u51fb", // 暴击
              layoutRects[6].x + GameState.offsetX, layoutRects[6].y
                  + layoutRects[6].height + GameState.offsetY, 14, 14, 10, 0, 0,
              layoutRects[6].width);
          DrawUtil.drawText(g, new StringBuffer().append("")
              .append(GameState.mainHero.hitRate).toString(), layoutRects[6].x
              + layoutRects[6].width + GameState.offsetX, layoutRects[6].y
              + layoutRects[6].height + GameState.offsetY, 9, 13, 12, 2, 0,
              layoutRects[6].width);
          DrawUtil.drawText(g, "\u9632\u5fa1", // 防御
              layoutRects[7].x + GameState.offsetX, layoutRects[7].y
                  + GameState.offsetY, 14, 14, 10, 0, 0, layoutRects[7].width);
          DrawUtil.drawText(g, new StringBuffer().append("")
              .append(GameState.mainHero.defense).toString(),
              layoutRects[7].x + layoutRects[7].width + GameState.offsetX,
              layoutRects[7].y + GameState.offsetY, 9, 13, 12, 2, 0,
              layoutRects[6].width);
          DrawUtil.drawText(g, "\u95ea\u907f", // 闪避
              layoutRects[7].x + GameState.offsetX, layoutRects[7].y
                  + layoutRects[7].height + GameState.offsetY, 14, 14, 10, 0, 0,
              layoutRects[7].width);
          DrawUtil.drawText(g, new StringBuffer().append("")
              .append(GameState.mainHero.dodgeRate).toString(), layoutRects[7].x
              + layoutRects[7].width + GameState.offsetX, layoutRects[7].y
              + layoutRects[7].height + GameState.offsetY, 9, 13, 12, 2, 0,
              layoutRects[7].width);
          DrawUtil.drawText(g, "\u8865\u8840", // 补血
              layoutRects[13].x + GameState.offsetX, layoutRects[13].y
                  + GameState.offsetY, 14, 14, 10, 0, 0, layoutRects[13].width);
          // hpPotionSlot and mpPotionSlot are -1 when no supply is bound to that shortcut key. They
          // are set in the tab 1 panel.
          if (this.game.gameplayScene.hpPotionSlot != -1) {
            this.game.gameplayScene.iconAnimation1.drawAt(g,
                this.game.gameplayScene.hpPotionSlot, layoutRects[5].x
                    + GameState.offsetX, layoutRects[5].y + GameState.offsetY);
          }
          // The "*" and "#" keys are the HP and MP potion shortcuts that tab 1 binds.
          DrawUtil.drawText(g, "*", layoutRects[15].x
              + GameState.offsetX, layoutRects[15].y + GameState.offsetY, 9,
              10, 6, 1, 0, layoutRects[15].width);
          DrawUtil.drawText(g, "\u8865\u84dd", // 补蓝
              layoutRects[14].x + GameState.offsetX, layoutRects[14].y
                  + GameState.offsetY, 14, 14, 10, 0, 0, layoutRects[14].width);
          if (this.game.gameplayScene.mpPotionSlot != -1) {
            this.game.gameplayScene.iconAnimation1.drawAt(g,
                this.game.gameplayScene.mpPotionSlot, layoutRects[4].x
                    + GameState.offsetX, layoutRects[4].y + GameState.offsetY);
          }
          DrawUtil.drawText(g, "#", layoutRects[16].x
              + GameState.offsetX, layoutRects[16].y + GameState.offsetY, 9,
              10, 6, 1, 0, layoutRects[16].width);
          // Current merit, the currency for shop trades and skill upgrades.
          DrawUtil.drawText(g, new StringBuffer().append("")
              .append(GameState.merit).toString(), layoutRects[3].x
              + GameState.offsetX, layoutRects[3].y + GameState.offsetY, 9, 13,
              12, 2, 0, layoutRects[3].width);
          DrawUtil.drawText(g, "\u786e\u5b9a", // 确定
              layoutRects[2].x + GameState.offsetX, layoutRects[2].y
                  + GameState.offsetY, 14, 14, 10, 0, 0, layoutRects[2].width);
          DrawUtil.drawText(g, "\u8fd4\u56de", // 返回
              layoutRects[2].x + layoutRects[2].width + GameState.offsetX,
              layoutRects[2].y + GameState.offsetY, 14, 14, 10, 0, 0,
              layoutRects[2].width);
          break;
        // Tabs 1 to 3 each have their own draw method using the layoutRects loaded for that tab.
        case 1:
          drawEquipmentTab(g);
          break;
        case 2:
          drawSkillUpgrade(g);
          break;
        case 3:
          drawMissionDetail(g);
          break;
        }
        return;
      }
    } else if (GameState.state == 1) {
      drawShop(g);
    } else if (GameState.state == 2) {
      drawSystemMenu(g);
    } else if (GameState.state == 3) {
      drawSaveMenu(g);
    }
  }

  /**
   * Handles one frame of input for the current screen. Each branch acts on at most one key, and
   * every call ends with GameState.clearInput() so a press is handled only once.
   */
  public final void tick() {
    if (GameState.state == 0) {
      // Up and Down switch tabs only at the top stage. In tab 1's grid the same keys move the item
      // cursor instead.
      if (this.subState == MENU_OPEN) {
        if (GameState.isUp()) {
          this.tabIndex -= 1;
          if (this.tabIndex < 0) {
            this.tabIndex = 3;
          }
          // On any tab change the boxes are reloaded from the tab's frame and all list cursors are
          // reset. Keeping the old indexes would point into a different layout.
          this.layoutRects = null;
          this.layoutRects = this.uiAnimation.getFrame(
              this.tabFrames[this.tabIndex]).getBoxes();
          this.slotIndex = 0;
          this.selectedRow = 0;
          this.pageOffset = 0;
          // Tab 2 needs its level icon slots rebuilt. Tab 0 rebinds slot 0 to the hero, because
          // buildSkillSprites clears every slot. Tab 1 lists the current category.
          if (this.tabIndex == 2) {
            buildSkillSprites();
            this.textScroll = 0;
            this.subState = MENU_OPEN;
          } else if (this.tabIndex == 0) {
            this.uiAnimation.configureSlot(this.uiAnimation.slots, 0, 0, 0,
                0, 0, 0, 1, -1, 1, -1, GameState.mainHero.sprite, 0);
          } else if (this.tabIndex == 1) {
            buildItemList(this.slotIndex);
            this.textScroll = 0;
          } else if (this.tabIndex == 3) {
            this.textScroll = 0;
          }
        } else if (GameState.isDown()) {
          this.tabIndex += 1;
          if (this.tabIndex > 3) {
            this.tabIndex = 0;
          }
          this.layoutRects = null;
          this.layoutRects = this.uiAnimation.getFrame(
              this.tabFrames[this.tabIndex]).getBoxes();
          this.slotIndex = 0;
          this.selectedRow = 0;
          this.pageOffset = 0;
          if (this.tabIndex == 2) {
            buildSkillSprites();
            this.textScroll = 0;
            this.subState = MENU_OPEN;
          } else if (this.tabIndex == 0) {
            this.uiAnimation.configureSlot(this.uiAnimation.slots, 0, 0, 0,
                0, 0, 0, 1, -1, 1, -1, GameState.mainHero.sprite, 0);
          } else if (this.tabIndex == 1) {
            buildItemList(this.slotIndex);
            this.textScroll = 0;
          } else if (this.tabIndex == 3) {
            this.textScroll = 0;
          }
        } else if (GameState.isCancel()) {
          this.introPhase = INTRO_CLOSE;
        }
      }
      switch (this.tabIndex) {
      case 1:
        if (this.subState == MENU_OPEN) {
          // Left and Right move between the five categories, clamped to 0 to 4 without wrapping,
          // and rebuild the list for the new row.
          if (GameState.isLeft()) {
            this.slotIndex -= 1;
            if (this.slotIndex <= 0) {
              this.slotIndex = 0;
            }
            buildItemList(this.slotIndex);
            this.textScroll = 0;
          } else if (GameState.isRight()) {
            this.slotIndex += 1;
            if (this.slotIndex > 4) {
              this.slotIndex = 4;
            }
            buildItemList(this.slotIndex);
            this.textScroll = 0;
          } else if (GameState.isConfirm()) {
            // Confirm enters the item grid. selectedIndex keeps its value, which is 0 after any
            // earlier cancel.
            this.subState = MENU_DETAIL;
            this.textScroll = 0;
          }
        } else if (this.subState == MENU_DETAIL) {
          // Left and Right move by columnCount. With index % columnCount as the column on screen,
          // that moves a whole row. Up and Down move by one.
          if (GameState.isLeft()) {
            if (this.selectedIndex >= this.columnCount) {
              this.selectedIndex -= this.columnCount;
            }
            this.textScroll = 0;
          } else if (GameState.isRight()) {
            // Right moves only if an item exists columnCount places further. With 6 items, index 1
            // moves to 5 (6 - 1 - 1 = 4), while index 2 stays (3 < 4).
            if (this.itemIds.length - 1 - this.selectedIndex >= this.columnCount) {
              this.selectedIndex += this.columnCount;
            }
            this.textScroll = 0;
          } else if (GameState.isUp()) {
            this.selectedIndex -= 1;
            if (this.selectedIndex <= 0) {
              this.selectedIndex = 0;
            }
            this.textScroll = 0;
          } else if (GameState.isDown()) {
            this.selectedIndex += 1;
            // Down stops at the last item, or at 0 when the list is empty.
            if (this.selectedIndex >= this.itemIds.length) {
              this.selectedIndex = (byte) (this.itemIds.length - 1 < 0 ? 0
                  : this.itemIds.length - 1);
            }
            this.textScroll = 0;
          } else if (GameState.isConfirm()) {
            // Equipment slots open the equip prompt (frame 25) after the level check. Supplies
            // open the two-option panel (frame 7) with the first option chosen. An empty list only
            // shows a message.
            if ((this.itemIds != null) && (this.itemIds.length > 0)) {
              this.panelRects = null;
              if (this.slotIndex < 4) {
                // The hero's level is compared against requiredLevel. If it is too low,
                // equipping is refused and the cursor resets.
                if (GameState.mainHero.level >= equipments[this.itemIds[this.selectedIndex]
                    .intValue() - this.equipmentStart].requiredLevel) {
                  this.panelRects = this.uiAnimation.getFrame(25)
                      .getBoxes();
                  this.subState = MENU_PANEL;
                } else {
                  this.selectedIndex = 0;
                  SceneUtil.queueMessage("\u7b49\u7ea7\u4e0d\u591f", true);
                }
                this.textScroll = 0;
              } else {
                this.panelRects = this.uiAnimation.getFrame(7)
                    .getBoxes();
                this.subState = MENU_PANEL;
                this.textScroll = 0;
                this.optionIndex = 0;
              }
            } else {
              SceneUtil.queueMessage("无道具", true);
              GameState.clearInput();
            }
          } else if (GameState.isCancel()) {
            this.subState = MENU_OPEN;
            this.selectedIndex = 0;
            this.textScroll = 0;
          }
        } else if (this.subState == MENU_PANEL) {
          // Equipping takes one copy out of the inventory. Any item already in the slot goes back
          // to the inventory and loses its bonuses before the new id is stored.
          if (this.slotIndex < 4) {
            if (GameState.isConfirm()) {
              if (itemCounts[this.itemIds[this.selectedIndex].intValue()] > 0) {
                itemCounts[this.itemIds[this.selectedIndex].intValue()]--;
              }
              if (equipped[this.slotIndex] != -1) {
                itemCounts[equipped[this.slotIndex]]++;
                // removeEquipBonus does not recalculate. The applyEquipBonus call further down
                // recalculates once for both changes.
                removeEquipBonus(equipped[this.slotIndex]
                    - this.equipmentStart);
              }
              // Ids at or past weaponStart are weapons: GameState.equipIndex becomes id - weaponStart
              // and the weapon takes effect at once.
              if (this.itemIds[this.selectedIndex].intValue() >= this.weaponStart) {
                GameState.equipChanged = 1;
                GameState.equipIndex = this.itemIds[this.selectedIndex]
                    .intValue()
                    - this.weaponStart;
                GameState.updateEquipment();
                GameState.mainHero.loadSkillAnims();
              }
              equipped[this.slotIndex] = this.itemIds[this.selectedIndex].intValue();
              // When the last copy was just equipped, the rebuilt list loses that entry, so the
              // cursor goes back to 0 to stay inside the list.
              if (itemCounts[this.itemIds[this.selectedIndex].intValue()] <= 0) {
                this.selectedIndex = 0;
              }
              // The list is rebuilt after the count change so a used-up item disappears from the
              // grid.
              buildItemList(this.slotIndex);
              applyEquipBonus(equipped[this.slotIndex]
                  - this.equipmentStart);
              this.subState = MENU_DETAIL;
              this.panelRects = null;
              this.textScroll = 0;
              SceneUtil.queueMessage("\u88c5\u5907\u6210\u529f", true);
            } else if (GameState.isCancel()) {
              this.subState = MENU_DETAIL;
              this.panelRects = null;
              this.selectedIndex = 0;
              this.textScroll = 0;
            }
          } else if (GameState.isLeft()) {
            this.optionIndex += 1;
            if (this.optionIndex > this.optionCount - 1) {
              this.optionIndex = 0;
            }
          } else if (GameState.isRight()) {
            this.optionIndex -= 1;
            if (this.optionIndex < 0) {
              this.optionIndex = this.optionCount - 1;
            }
          } else if (GameState.isConfirm()) {
            if (this.optionIndex == 0) {
              int i = this.itemIds[this.selectedIndex].intValue();
              // Supply ids 0..3 restore HP by their hpRestore, 4..7 restore MP by their
              // gaugeRestore, and 8 and above add permanent stats.
              if (i < 4) {
                // A potion is used only when below maximum, and the result is capped. At 80 of 100
                // HP a 50-point potion leaves 100, not 130.
                if (GameState.mainHero.health[0] < GameState.mainHero.health[1]) {
                  if (itemCounts[i] > 0) {
                    itemCounts[i]--;
                  }
                  GameState.mainHero.health[0] += supplies[i].hpRestore;
                  if (GameState.mainHero.health[0] >= GameState.mainHero.health[1]) {
                    GameState.mainHero.health[0] = GameState.mainHero.health[1];
                  }
                  buildItemList(this.slotIndex);
                  this.subState = MENU_DETAIL;
                  this.panelRects = null;
                  if (itemCounts[i] <= 0) {
                    this.selectedIndex = 0;
                  }
                  this.textScroll = 0;
                } else {
                  this.subState = MENU_DETAIL;
                  this.panelRects = null;
                  this.textScroll = 0;
                  SceneUtil.queueMessage("无需补血", true);
                }
              } else if ((i >= 4) && (i < 8)) {
                // Same flow for MP: the gauge is restored by the supply's amount, capped at the
                // maximum, and nothing is spent at full gauge.
                if (GameState.mainHero.gauge[0] < GameState.mainHero.gauge[1]) {
                  if (itemCounts[i] > 0) {
                    itemCounts[i]--;
                  }
                  GameState.mainHero.gauge[0] += supplies[i].gaugeRestore;
                  if (GameState.mainHero.gauge[0] >= GameState.mainHero.gauge[1]) {
                    GameState.mainHero.gauge[0] = GameState.mainHero.gauge[1];
                  }
                  buildItemList(this.slotIndex);
                  this.subState = MENU_DETAIL;
                  this.panelRects = null;
                  if (itemCounts[i] <= 0) {
                    this.selectedIndex = 0;
                  }
                  this.textScroll = 0;
                } else {
                  this.subState = MENU_DETAIL;
                  this.panelRects = null;
                  this.textScroll = 0;
                  SceneUtil.queueMessage("无需补蓝", true);
                }
              } else if (i >= 8) {
                // Item 13 is refused once the level exceeds 9989, so it cannot raise the level past
                // the cap.
                if ((i == 13) && (GameState.mainHero.level > 9989)) {
                  SceneUtil.queueMessage("等级已满", true);
                } else {
                  if (itemCounts[i] > 0) {
                    itemCounts[i]--;
                  }
                  // Permanent supplies add every bonus field, most of them zero for a given item,
                  // then recalcStats applies them.
                  GameState.mainHero.level += supplies[i].levelBonus;
                  GameState.mainHero.attackBonus += supplies[i].attackBonus;
                  GameState.mainHero.defenseBonus += supplies[i].defenseBonus;
                  GameState.mainHero.dodgeBonus += supplies[i].dodgeBonus;
                  GameState.mainHero.hitRateBonus += supplies[i].hitRateBonus;
                  GameState.mainHero.recalcStats();
                  buildItemList(this.slotIndex);
                  this.subState = MENU_DETAIL;
                  this.panelRects = null;
                  if (itemCounts[i] <= 0) {
                    this.selectedIndex = 0;
                  }
                  this.textScroll = 0;
                  // The supply's description is also its use message.
                  SceneUtil.queueMessage(supplies[i].description, true);
                }
              }
            } else if (this.optionIndex == this.optionCount - 1) {
              // Binding stores the supply id in the gameplay scene's shortcut slot: ids 0 to 3 to
              // the HP key, 4 to 7 to the MP key. For ids 8 and above nothing changes and the
              // panel stays open.
              int i = this.itemIds[this.selectedIndex].intValue();
              if (i < 4) {
                this.game.gameplayScene.hpPotionSlot = i;
                this.subState = MENU_DETAIL;
                this.panelRects = null;
                this.selectedIndex = 0;
                this.textScroll = 0;
                SceneUtil.queueMessage("*键设置成功", true);
              } else if (i < 8) {
                this.game.gameplayScene.mpPotionSlot = i;
                this.subState = MENU_DETAIL;
                this.panelRects = null;
                this.selectedIndex = 0;
                this.textScroll = 0;
                SceneUtil.queueMessage("#键设置成功", true);
              }
            }
          } else if (GameState.isCancel()) {
            this.subState = MENU_DETAIL;
            this.panelRects = null;
            this.selectedIndex = 0;
            this.textScroll = 0;
          }
        } else if ((this.subState == MENU_CONFIRM)
            && ((GameState.isCancel()) || (GameState.isConfirm()))) {
          this.subState = MENU_DETAIL;
          this.panelRects = null;
          this.selectedIndex = 0;
          this.textScroll = 0;
        }
        break;
      case 2:
        // Tab 2: skill list with level icons. Confirm first checks the level cap and the cost,
        // then opens the upgrade panel.
        if (this.subState == MENU_OPEN) {
          if (GameState.isConfirm()) {
            // Skill level 4 is the cap, and it is checked before the merit check.
            if (GameState.skillLevels[(this.selectedRow + this.pageOffset)] >= 4) {
              SceneUtil.queueMessage("\u5df2\u5347\u5230\u6700\u9ad8\u7ea7", true);
              GameState.clearInput();
              break;
            }
            // The upgrade cost grows with the current level: type (the cost) * (level + 1). For
            // example, cost 50 at level 2 needs 150 merit.
            if (GameState.merit < MagicTable.entries[(this.selectedRow + this.pageOffset)].upgradeCost
                * (GameState.skillLevels[(this.selectedRow + this.pageOffset)] + 1)) {
              SceneUtil.queueMessage("\u529f\u5fb7\u4e0d\u591f", true);
              GameState.clearInput();
              break;
            }
            this.panelRects = null;
            // The panel's boxes come from frame 22, and drawSkillUpgrade draws the cost there.
            this.panelRects = this.uiAnimation.getFrame(22).getBoxes();
            this.subState = MENU_DETAIL;
          }
          // With 8 skills and 4 rows the paging branch applies. At the top row Left scrolls the
          // page up; at the bottom row Right scrolls down until skill 7 is selected (pageOffset 4,
          // selectedRow 3). Every page change rebuilds the level icons.
          int j = this.skillNames.length;
          if (GameState.isLeft()) {
            if ((j > 0) && (j <= this.visibleRows)) {
              if (this.selectedRow > 0) {
                this.selectedRow -= 1;
              }
            } else if (j > this.visibleRows) {
              if (this.selectedRow > 0) {
                this.selectedRow -= 1;
              } else if (this.pageOffset > 0) {
                this.pageOffset -= 1;
                buildSkillSprites();
              }
              this.textScroll = 0;
            }
          } else if (GameState.isRight()) {
            if ((j > 0) && (j <= this.visibleRows)) {
              if (this.selectedRow < j - 1) {
                this.selectedRow += 1;
              }
            } else if (j > this.visibleRows) {
              if (this.selectedRow < this.visibleRows - 1) {
                this.selectedRow += 1;
              } else if (this.pageOffset + this.selectedRow < j - 1) {
                this.pageOffset += 1;
                buildSkillSprites();
              }
              this.textScroll = 0;
            }
          }
        } else if (this.subState == MENU_DETAIL) {
          // The cost is taken at the current level before the level goes up, matching the figure
          // the panel showed. Level 2 with a cost of 50 deducts 150.
          if (GameState.isConfirm()) {
            GameState.merit -= 
                MagicTable.entries[(this.selectedRow + this.pageOffset)].upgradeCost
                    * (GameState.skillLevels[(this.selectedRow + this.pageOffset)] + 1);
            (GameState.skillLevels[(this.selectedRow + this.pageOffset)])++;
            buildSkillSprites();
            // Skills 0 to 3 get their animations reloaded for the new level, and skills 4 to 7
            // change hero stats through upgradeStat.
            if (this.selectedRow + this.pageOffset < 4) {
              GameState.mainHero.loadSkillAnim(this.selectedRow
                  + this.pageOffset);
            } else {
              GameState.mainHero.upgradeStat(this.selectedRow
                  + this.pageOffset);
            }
            this.subState = MENU_OPEN;
            this.panelRects = null;
            this.textScroll = 0;
            // The message is built after the increment, from the new stored level.
            String str = new StringBuffer()
                .append(
                    MagicTable.entries[(this.selectedRow + this.pageOffset)].name)
                .append("\u5df2\u8fbe\u5230")
                .append(
                    GameState.skillLevels[(this.selectedRow + this.pageOffset)] + 1)
                .append("\u7ea7").toString(); // 已达到...级
            SceneUtil.queueMessage(str, true);
          } else if (GameState.isCancel()) {
            this.subState = MENU_OPEN;
            this.panelRects = null;
            this.textScroll = 0;
          }
        }
        break;
      case 3:
        // The mission tab has no cursor; Confirm closes the whole menu.
        if (GameState.isConfirm()) {
          this.introPhase = INTRO_CLOSE;
        }
        break;
      default:
        break;
      }
    } else if (GameState.state == 1) {
      // Shop top stage: Up selects buy and rebuilds the fixed buy list, Down selects sell and
      // rebuilds the owned list. Both are clamped to rows 0 and 1.
      if (this.subState == MENU_OPEN) {
        if (GameState.isUp()) {
          // Shop row 0 is buy and row 1 is sell. Moving the cursor rebuilds the matching list, and
          // shopPage follows cursorIndex.
          this.cursorIndex -= 1;
          if (this.cursorIndex <= 0) {
            this.cursorIndex = 0;
          }
          this.shopPage = this.cursorIndex;
          buildEquipList();
        } else if (GameState.isDown()) {
          this.cursorIndex += 1;
          if (this.cursorIndex > 1) {
            this.cursorIndex = 1;
          }
          this.shopPage = this.cursorIndex;
          buildOwnedList();
        } else if (GameState.isConfirm()) {
          // Confirm enters the chosen grid at its first cell.
          this.subState = MENU_DETAIL;
          this.selectedIndex = 0;
          this.textScroll = 0;
        } else if (GameState.isCancel()) {
          this.cursorIndex = 0;
          this.shopPage = this.cursorIndex;
          // Cancel resets the shop row and returns straight to gameplay.
          this.game.setGameState(this.game.gameplayScene, -1, true, false,
              false);
        }
      } else {
        switch (this.shopPage) {
        case 0:
          // Buy grid over ids 0 to 35: 14 supplies followed by equipIdList. Each move recomputes
          // scrollRow so the cursor stays on screen.
          if (this.subState == MENU_DETAIL) {
            if (GameState.isUp()) {
              this.selectedIndex -= 1;
              if (this.selectedIndex <= 0) {
                this.selectedIndex = 0;
              }
              updateScrollRow();
              this.textScroll = 0;
            } else if (GameState.isDown()) {
              this.selectedIndex += 1;
              // The bound is itemListBoundary + equipIdList.length = 14 + 22 = 36 cells, so the
              // last valid index is 35.
              if (this.selectedIndex >= this.itemListBoundary
                  + this.equipIdList.length) {
                this.selectedIndex = (byte) (this.itemListBoundary
                    + this.equipIdList.length - 1 < 0 ? 0
                    : this.itemListBoundary + this.equipIdList.length - 1);
              }
              updateScrollRow();
              this.textScroll = 0;
            } else if (GameState.isLeft()) {
              if (this.selectedIndex >= this.gridColumns) {
                this.selectedIndex -= this.gridColumns;
              }
              updateScrollRow();
              this.textScroll = 0;
            } else if (GameState.isRight()) {
              if (this.itemListBoundary + this.equipIdList.length - 1
                  - this.selectedIndex >= this.gridColumns) {
                this.selectedIndex += this.gridColumns;
              }
              updateScrollRow();
              this.textScroll = 0;
            } else if (GameState.isCancel()) {
              this.selectedIndex = 0;
              this.scrollRow = 0;
              this.subState = MENU_OPEN;
              this.textScroll = 0;
            } else if ((GameState.isConfirm()) && (this.maxQuantity > 0)) {
              // An item already owned 99 times opens no buy dialog.
              this.subState = MENU_PANEL;
              this.dialogRects = this.uiAnimation.getFrame(17)
                  .getBoxes();
            }
          } else if (this.subState == MENU_PANEL) {
            if (GameState.isUp()) {
              // Quantity is kept between 1 and maxQuantity.
              this.quantity -= 1;
              if (this.quantity <= 1) {
                this.quantity = 1;
              }
            } else if (GameState.isDown()) {
              this.quantity += 1;
              if (this.quantity >= this.maxQuantity) {
                this.quantity = this.maxQuantity;
              }
            } else if (GameState.isCancel()) {
              this.quantity = 1;
              this.subState = MENU_DETAIL;
            } else if (GameState.isConfirm()) {
              // The total is quantity × price, with price set by the last drawShop. Buying 3 at 40
              // needs 120 merit. Supplies are indexed directly by grid index, and equipment ids
              // come from equipIdList.
              if (GameState.merit >= this.quantity * this.price) {
                this.tradeResult = 0;
                if (this.selectedIndex < this.itemListBoundary) {
                  itemCounts[this.selectedIndex] += this.quantity;
                } else {
                  itemCounts[this.equipIdList[(this.selectedIndex - this.itemListBoundary)]
                      .intValue()] += this.quantity;
                  buildEquipList();
                }
                GameState.merit -= this.quantity * this.price;
                this.selectedIndex = 0;
                updateScrollRow();
              } else {
                this.tradeResult = 1;
                this.textScroll = 0;
              }
              this.dialogRects = null;
              // Both outcomes go on to the result dialog, which uses frame 25's boxes.
              this.dialogRects = this.uiAnimation.getFrame(25)
                  .getBoxes();
              this.subState = MENU_CONFIRM;
            }
          } else if (this.subState == MENU_CONFIRM) {
            // Any key returns from the result to the grid with quantity reset. After a shortage
            // Cancel also drops the dialog boxes, and the next panel reloads them.
            if (this.tradeResult == 0) {
              if ((GameState.isCancel()) || (GameState.isConfirm())) {
                this.subState = MENU_DETAIL;
                this.quantity = 1;
              }
            } else if (this.tradeResult == 1) {
              if (GameState.isConfirm()) {
                this.subState = MENU_DETAIL;
                this.quantity = 1;
              } else if (GameState.isCancel()) {
                this.subState = MENU_DETAIL;
                this.quantity = 1;
                this.dialogRects = null;
              }
            }
          }
          break;
        case 1:
          // Sell grid over sellableIds, with the same key mapping as the buy grid.
          if (this.subState == MENU_DETAIL) {
            if (GameState.isUp()) {
              this.selectedIndex -= 1;
              if (this.selectedIndex <= 0) {
                this.selectedIndex = 0;
              }
              updateSellScroll();
              this.textScroll = 0;
            } else if (GameState.isDown()) {
              this.selectedIndex += 1;
              if (this.selectedIndex >= this.sellableIds.length) {
                this.selectedIndex = (byte) (this.sellableIds.length - 1 < 0 ? 0
                    : this.sellableIds.length - 1);
              }
              updateSellScroll();
              this.textScroll = 0;
            } else if (GameState.isLeft()) {
              if (this.selectedIndex >= this.gridColumns) {
                this.selectedIndex -= this.gridColumns;
              }
              updateSellScroll();
              this.textScroll = 0;
            } else if (GameState.isRight()) {
              if (this.sellableIds.length - 1 - this.selectedIndex >= this.gridColumns) {
                this.selectedIndex += this.gridColumns;
              }
              updateSellScroll();
              this.textScroll = 0;
            } else if (GameState.isCancel()) {
              this.selectedIndex = 0;
              this.scrollRow = 0;
              this.subState = MENU_OPEN;
              this.textScroll = 0;
            } else if (GameState.isConfirm() && this.sellableIds.length > 0) {
              // With nothing owned there is nothing to sell, so no quantity panel opens.
              this.subState = MENU_PANEL;
              this.dialogRects = this.uiAnimation.getFrame(17)
                  .getBoxes();
            }
          } else if (this.subState == MENU_PANEL) {
            if (GameState.isUp()) {
              this.quantity -= 1;
              if (this.quantity <= 1) {
                this.quantity = 1;
              }
            } else if (GameState.isDown()) {
              // A sale cannot exceed the count owned. With 5 held, Down stops at 5.
              this.quantity += 1;
              if (this.quantity >= itemCounts[this.sellableIds[this.selectedIndex]
                  .intValue()]) {
                this.quantity = itemCounts[this.sellableIds[this.selectedIndex]
                    .intValue()];
              }
            } else if (GameState.isCancel()) {
              this.quantity = 1;
              this.subState = MENU_DETAIL;
            } else if (GameState.isConfirm()) {
              this.tradeResult = 3;
              // Selling pays quantity × price, where price is already halved in drawShop. The
              // owned list is rebuilt because a sold-out item disappears.
              itemCounts[this.sellableIds[this.selectedIndex].intValue()] -= 
                  this.quantity;
              GameState.merit += this.quantity * this.price;
              this.selectedIndex = 0;
              buildOwnedList();
              updateSellScroll();
              this.dialogRects = null;
              this.dialogRects = this.uiAnimation.getFrame(25)
                  .getBoxes();
              this.subState = MENU_CONFIRM;
            }
          } else if ((GameState.isCancel()) || (GameState.isConfirm())) {
            this.subState = MENU_DETAIL;
            this.quantity = 1;
          }
          break;
        default:
          break;
        }
      }
    } else if (GameState.state == 2) {
      // Input is ignored while the opening sequence plays; drawSystemMenu clears introPlaying when
      // it ends.
      if (!this.introPlaying) {
        if (this.subState == MENU_OPEN) {
          if (GameState.isLeft()) {
            this.cursorIndex -= 1;
            if (this.cursorIndex < 0) {
              this.cursorIndex = (byte) (this.systemMenuItems.length - 1);
            }
          } else if (GameState.isRight()) {
            this.cursorIndex += 1;
            if (this.cursorIndex > this.systemMenuItems.length - 1) {
              this.cursorIndex = 0;
            }
          } else if (GameState.isConfirm()) {
            // Choice 0 moves to the save screen: state 3 is set before show(), so show() loads
            // frame 23 and resets the cursors. Choice 1 opens the settings list with frame 14's
            // boxes.
            this.menuChoice = this.cursorIndex;
            switch (this.menuChoice) {
            case 0:
              this.layoutRects = null;
              GameState.state = 3;
              show();
              this.subState = MENU_OPEN;
              this.settingsIndex = 0;
              this.cursorIndex = 0;
              break;
            case 1:
              this.cursorIndex = 1;
              this.subState = MENU_DETAIL;
              this.layoutRects = null;
              this.layoutRects = this.uiAnimation.getFrame(14)
                  .getBoxes();
              this.settingsIndex = 0;
              break;
            default:
              break;
            }
          } else if (GameState.isCancel()) {
            this.cursorIndex = 0;
            this.game.setGameState(this.game.gameplayScene, -1, true, false,
                false);
          }
        } else if (this.subState == MENU_DETAIL) {
          // The settings list has its own handler. At this stage only choice 1 leads anywhere.
          switch (this.menuChoice) {
          case 1:
            updateSettings();
            break;
          default:
            break;
          }
        } else if (this.subState == MENU_PANEL) {
          switch (this.menuChoice) {
          case 1:
            // Keys in an open settings panel depend on the entry: music toggle, help scrolling, or
            // quit confirmation.
            if (this.settingsIndex == 1) {
              if (GameState.isUp()) {
                // In the music panel, musicSetting uses 0 for on and 1 for off. This field also selects
                // which half of the toggle image is drawn.
                this.musicSetting = 0;
              } else if (GameState.isDown()) {
                this.musicSetting = 1;
              } else if (GameState.isConfirm()) {
                // The choice is applied only on Confirm. Cancel leaves GameState.musicOn as it
                // was.
                if (this.musicSetting == 0) {
                  GameState.musicOn = true;
                  this.game.playMusic();
                } else {
                  GameState.musicOn = false;
                  this.game.pauseMusic();
                }
                this.panelRects = null;
                this.subState = MENU_DETAIL;
              } else if (GameState.isCancel()) {
                this.panelRects = null;
                this.subState = MENU_DETAIL;
              }
            } else if (this.settingsIndex == 2) {
              if ((GameState.isLeft()) || (GameState.isUp())) {
                if (this.helpScroll > 0) {
                  this.helpScroll -= 1;
                }
              } else if ((GameState.isRight()) || (GameState.isDown())) {
                // Scrolling stops when the last help line reaches the top of the panel.
                if (this.helpScroll < this.helpLines.length - 1) {
                  this.helpScroll += 1;
                }
              } else if ((GameState.isConfirm()) || (GameState.isCancel())) {
                this.panelRects = null;
                this.helpLines = null;
                this.helpScroll = 0;
                this.subState = MENU_DETAIL;
              }
            } else if (this.settingsIndex == 3) {
              // Quitting resets this screen's stage and cursors first, then switches to the title
              // scene and sets its introDone, state and subState.
              if (GameState.isConfirm()) {
                this.layoutRects = null;
                this.panelRects = null;
                this.cursorIndex = 0;
                this.subState = MENU_OPEN;
                this.settingsIndex = 0;
                this.game.setGameState(this.game.titleScene, -1, true, true,
                    true);
                this.game.titleScene.introDone = false;
                this.game.titleScene.state = 3;
                this.game.titleScene.subState = 0;
              } else if (GameState.isCancel()) {
                this.panelRects = null;
                this.subState = MENU_DETAIL;
              }
            }
            break;
          default:
            break;
          }
        }
      }
    } else if (GameState.state == 3) {
      // Save screen. Left and Right wrap over slots 0 to saveCount - 2. With saveCount 3 only
      // slots 0 and 1 can be chosen.
      if (this.subState == MENU_OPEN) {
        if (GameState.isLeft()) {
          this.saveSlot -= 1;
          if (this.saveSlot < 0) {
            this.saveSlot = (GameState.saveCount - 2);
          }
        } else if (GameState.isRight()) {
          this.saveSlot += 1;
          if (this.saveSlot > GameState.saveCount - 2) {
            this.saveSlot = 0;
          }
        } else if (GameState.isConfirm()) {
          // An occupied slot asks for confirmation first (frame 25). An empty slot is written at
          // once unless the current map is in mapFileNames.
          if (GameState.saveExists[this.saveSlot]) {
            this.panelRects = this.uiAnimation.getFrame(25).getBoxes();
            this.subState = MENU_DETAIL;
          } else if (isSpecialScene()) {
            SceneUtil.queueMessage("特殊场景不能保存", true);
            GameState.clearInput();
          } else {
            SceneUtil.saveGame(this.game, this.saveSlot);
            SceneUtil.queueMessage("存档成功", true);
          }
        } else if (GameState.isCancel()) {
          this.game.setGameState(this.game.gameplayScene, -1, true, false,
              false);
        }
      } else if (this.subState == MENU_DETAIL) {
        // The map check runs again on confirming an overwrite, since the prompt alone does not
        // block a save.
        if (GameState.isConfirm()) {
          if (isSpecialScene()) {
            SceneUtil.queueMessage("特殊场景不能保存", true);
            GameState.clearInput();
          } else {
            SceneUtil.saveGame(this.game, this.saveSlot);
            this.panelRects = null;
            this.subState = MENU_OPEN;
            SceneUtil.queueMessage("存档成功", true);
          }
        } else if (GameState.isCancel()) {
          this.panelRects = null;
          this.subState = MENU_OPEN;
          this.saveSlot = 0;
        }
      }
    }
    // Clearing the input here means each key press acts only once, even when the screen stays the
    // same.
    GameState.clearInput();
  }

  /**
   * Prepares the screen for the current GameState.state. It loads the two animations once, from
   * the same resource, as separate instances so the cursor's sequence runs independently of the
   * background. It then picks the layout frame: 0 for state 0, 4 for the shop, 39 for the system
   * menu, 23 for saves. The system menu and settings call it again after changing state.
   */
  public final void show() {
    if (this.uiAnimation == null) {
      this.uiAnimation = new Animation("/U_01");
    }
    if (this.cursorAnimation == null) {
      this.cursorAnimation = new Animation("/U_01");
    }
    // The status tab's boxes come from frame 0, which matches tabFrames[0], since tabIndex is
    // reset to 0 below.
    if (GameState.state == 0) {
      this.layoutRects = this.uiAnimation.getFrame(0).getBoxes();
      if (this.expBarImage == null) {
        this.expBarImage = ImageLoader.loadImage("/ui_23.png");
      }
    } else if (GameState.state == 1) {
      this.layoutRects = this.uiAnimation.getFrame(4).getBoxes();
      // The shop opens on the buy page, so the buy list and its row count are built here.
      buildEquipList();
    } else if (GameState.state == 2) {
      this.introPlaying = true;
      // State 2 starts with its intro sequence. drawSystemMenu switches to the idle sequence when
      // this one finishes.
      this.uiAnimation.setActionIndex(26);
      this.uiAnimation.setLoopCount(1);
      this.layoutRects = this.uiAnimation.getFrame(39).getBoxes();
    } else if (GameState.state == 3) {
      this.layoutRects = this.uiAnimation.getFrame(23).getBoxes();
    }
    // Every entry starts at the first row and first tab.
    this.cursorIndex = 0;
    this.tabIndex = 0;
  }

  /**
   * Releases the animations and the image. The layout and dialog boxes are cleared together with
   * uiAnimation because they come from its frames, so show() must run again before the next paint.
   */
  public final void hide() {
    if (this.uiAnimation != null) {
      this.uiAnimation.unload();
      this.uiAnimation = null;
      this.layoutRects = null;
      this.dialogRects = null;
    }
    if (this.cursorAnimation != null) {
      this.cursorAnimation.unload();
      this.cursorAnimation = null;
    }
    this.expBarImage = null;
  }

  public final void pointerPressed(int x, int y) {
  }

  public final void dispose() {
  }

  public final void readFrom(DataInputStream in) {
  }

  public final void writeTo(InputEvent out) {
  }

  /**
   * Paints one frame of an animation at a position. The clip is reset to the full screen first, so
   * a clip left from earlier text does not cut the frame.
   */
  private static void drawAnimation(Graphics g, int x, int y, int frameIndex,
      Animation anim) {
    g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    anim.getFrame(frameIndex).paint(g, x, y);
  }

  /**
   * Reads Supply.bin: an int count and that many bytes, then an int record count and one record
   * each. Each record holds a skipped int, name, description, another skipped int, seven effect
   * ints, the price and a final skipped int. The skipped ints are still read so the next field
   * lines up. On an exception the trace is printed and the array keeps whatever records were read.
   */
  private static void loadSupplies() {
    String path = "/Supply.bin";
    try {
      DataInputStream stream = ImageLoader.openStream(path);
      supplyBytes = new int[stream.readInt()];
      for (int i = 0; i < supplyBytes.length; i++) {
        supplyBytes[i] = stream.readByte();
      }
      supplies = new UnitStats[stream.readInt()];
      for (int i = 0; i < supplies.length; i++) {
        UnitStats supply = new UnitStats();
        stream.readInt();
        supply.name = stream.readUTF();
        supply.description = stream.readUTF();
        stream.readInt();
        supply.hpRestore = stream.readInt();
        supply.gaugeRestore = stream.readInt();
        supply.attackBonus = stream.readInt();
        supply.defenseBonus = stream.readInt();
        supply.dodgeBonus = stream.readInt();
        supply.hitRateBonus = stream.readInt();
        supply.levelBonus = stream.readInt();
        supply.price = stream.readInt();
        stream.readInt();
        supplies[i] = supply;
      }
      stream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads Equipment.bin in the same layout. Each record holds a skipped int, name, description,
   * level, color index, price, a skipped int, required level, then attack, dodge, hit rate, HP and
   * gauge bonuses.
   */
  private static void loadEquipments() {
    String path = "/Equipment.bin";
    try {
      DataInputStream stream = ImageLoader.openStream(path);
      equipmentBytes = new int[stream.readInt()];
      for (int i = 0; i < equipmentBytes.length; i++) {
        equipmentBytes[i] = stream.readByte();
      }
      equipments = new Equipment[stream.readInt()];
      for (int i = 0; i < equipments.length; i++) {
        Equipment equipment = new Equipment();
        stream.readInt();
        equipment.name = stream.readUTF();
        equipment.description = stream.readUTF();
        equipment.level = stream.readInt();
        equipment.colorIndex = stream.readInt();
        equipment.price = stream.readInt();
        stream.readInt();
        equipment.requiredLevel = stream.readInt();
        equipment.attackBonus = stream.readInt();
        equipment.dodgeBonus = stream.readInt();
        equipment.hitRateBonus = stream.readInt();
        equipment.hpBonus = stream.readInt();
        equipment.gaugeBonus = stream.readInt();
        equipments[i] = equipment;
      }
      stream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads MissionGuild.bin in the same layout. Each record holds a skipped int, then the
   * description and target strings.
   */
  private static void loadMissions() {
    String path = "/MissionGuild.bin";
    try {
      DataInputStream stream = ImageLoader.openStream(path);
      missionBytes = new int[stream.readInt()];
      for (int i = 0; i < missionBytes.length; i++) {
        missionBytes[i] = stream.readByte();
      }
      missions = new Mission[stream.readInt()];
      for (int i = 0; i < missions.length; i++) {
        Mission mission = new Mission();
        stream.readInt();
        mission.description = stream.readUTF();
        mission.target = stream.readUTF();
        missions[i] = mission;
      }
      stream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Adds one piece of equipment's bonuses to the hero, where the index is item id minus 14, then
   * recalculates derived stats. The equip flow removes the previous item's bonuses before this
   * call.
   */
  public static void applyEquipBonus(int equipmentIndex) {
    GameState.mainHero.attackBonus += equipments[equipmentIndex].attackBonus;
    GameState.mainHero.dodgeBonus += equipments[equipmentIndex].dodgeBonus;
    GameState.mainHero.hitRateBonus += equipments[equipmentIndex].hitRateBonus;
    GameState.mainHero.hpBonus += equipments[equipmentIndex].hpBonus;
    GameState.mainHero.gaugeBonus += equipments[equipmentIndex].gaugeBonus;
    GameState.mainHero.recalcStats();
  }

  /**
   * Subtracts the bonuses without recalculating. Callers must follow with applyEquipBonus or
   * recalcStats().
   */
  public static void removeEquipBonus(int equipmentIndex) {
    GameState.mainHero.attackBonus -= equipments[equipmentIndex].attackBonus;
    GameState.mainHero.dodgeBonus -= equipments[equipmentIndex].dodgeBonus;
    GameState.mainHero.hitRateBonus -= equipments[equipmentIndex].hitRateBonus;
    GameState.mainHero.hpBonus -= equipments[equipmentIndex].hpBonus;
    GameState.mainHero.gaugeBonus -= equipments[equipmentIndex].gaugeBonus;
  }

  /**
   * Collects the held items of one category. It walks the range [from, to) in categoryRanges and
   * keeps ids with a positive count, in ascending order. For category 1 (ids 14 to 20) with only
   * 15 and 18 held, the result is [15, 18]. With nothing held the array is empty, not null.
   */
  private void buildItemList(int categoryIndex) {
    this.itemIds = null;
    Vector itemVector = new Vector();
    for (int itemId = this.categoryRanges[categoryIndex][0];
        itemId < this.categoryRanges[categoryIndex][1]; 
            ++itemId) {
      if (itemCounts[itemId] > 0) {
        itemVector.addElement(new Integer(itemId));
      }
    }
    this.itemIds = new Integer[itemVector.size()];
    itemVector.copyInto(this.itemIds);
  }

  /**
   * Builds the level icons for the visible skills. It clears all slots, then adds level + 1 icons
   * per skill in a row across layoutRects[2]. A skill on visible row 1 at level 2 gets three icons
   * at box.x plus 0, 1 and 2 widths and box.y plus one height. layoutRects must already hold tab
   * 2's boxes.
   */
  private void buildSkillSprites() {
    this.uiAnimation.clearSlots();
    for (int i = this.pageOffset; i < this.pageOffset + this.visibleRows; 
        ++i) {
      for (int j = 0; j < GameState.skillLevels[i] + 1; ++j) {
        this.uiAnimation
            .configureSlot(
                this.uiAnimation.slots,
                this.spriteCount,
                14,
                GameState.offsetX + this.layoutRects[2].x
                    + j * this.layoutRects[2].width,
                GameState.offsetY + this.layoutRects[2].y
                    + (i - this.pageOffset) * this.layoutRects[2].height, 0, 0,
                1, -1, 0, -1, GameState.mainHero.sprite, 0);
        ++this.spriteCount;
      }
    }
    this.spriteCount = 0;
  }

  /**
   * Draws tab 1: merit, the category column with a highlight on the current row, the held items
   * with counts, the equipped icon per slot, then extra information that depends on subState.
   */
  private void drawEquipmentTab(Graphics g) {
    DrawUtil.drawText(g, new StringBuffer().append("")
        .append(GameState.merit).toString(),
        this.layoutRects[7].x + GameState.offsetX, this.layoutRects[7].y
            + GameState.offsetY, 9, 13, 12, 2, 0, this.layoutRects[7].width);
    drawAnimation(g, this.layoutRects[2].x + GameState.offsetX,
        this.layoutRects[2].y + this.slotIndex * this.layoutRects[2].height
            + GameState.offsetY, 6, this.uiAnimation);
    // Category row 4 (supplies) gets no slot marker because it has no equipped slot.
    if (this.slotIndex != 4) {
      drawAnimation(g, this.layoutRects[1].x + GameState.offsetX,
          this.layoutRects[1].y + this.slotIndex * this.layoutRects[2].height
              + GameState.offsetY, 5, this.uiAnimation);
    }
    DrawUtil.drawText(g, "\u6b66\u5668", this.layoutRects[2].x  // 武器
        + GameState.offsetX, this.layoutRects[2].y + GameState.offsetY, 14, 14,
        10, 0, 0, this.layoutRects[2].width);
    // The five category labels stack one box height apart. << 1 and << 2 give 2 and 4 heights.
    DrawUtil.drawText(g, "\u8863\u670d", this.layoutRects[2].x  // 衣服
        + GameState.offsetX, this.layoutRects[2].y + GameState.offsetY
        + this.layoutRects[2].height, 14, 14, 10, 0, 0,
        this.layoutRects[2].width);
    DrawUtil.drawText(g, "\u978b\u5b50", this.layoutRects[2].x  // 鞋子
        + GameState.offsetX, this.layoutRects[2].y + GameState.offsetY
        + (this.layoutRects[2].height << 1), 14, 14, 10, 0, 0,
        this.layoutRects[2].width);
    DrawUtil.drawText(g, "\u9970\u54c1", this.layoutRects[2].x  // 饰品
        + GameState.offsetX, this.layoutRects[2].y + GameState.offsetY
        + this.layoutRects[2].height * 3, 14, 14, 10, 0, 0,
        this.layoutRects[2].width);
    DrawUtil.drawText(g, "\u836f\u54c1", this.layoutRects[2].x  // 药品
        + GameState.offsetX, this.layoutRects[2].y + GameState.offsetY
        + (this.layoutRects[2].height << 2), 14, 14, 10, 0, 0,
        this.layoutRects[2].width);
    for (int itemIdx = 0; itemIdx < this.itemIds.length; itemIdx++) {
      // Ids below equipmentStart use iconAnimation1. Equipment ids use iconAnimation0 offset by
      // equipmentStart.
      if (this.itemIds[itemIdx].intValue() < this.equipmentStart) {
        // Grid cell position: column index % 4, row index / 4. Index 5 sits at column 1, row 1.
        drawAnimation(
            g,
            this.layoutRects[0].x + GameState.offsetX
                + itemIdx % this.columnCount * this.layoutRects[0].width,
            this.layoutRects[0].y
                + itemIdx / this.columnCount * this.layoutRects[0].height
                + GameState.offsetY, this.itemIds[itemIdx].intValue(),
            this.game.gameplayScene.iconAnimation1);
      } else {
        drawAnimation(
            g,
            this.layoutRects[0].x + GameState.offsetX
                + itemIdx % this.columnCount * this.layoutRects[0].width,
            this.layoutRects[0].y
                + itemIdx / this.columnCount * this.layoutRects[0].height
                + GameState.offsetY,
            this.itemIds[itemIdx].intValue() - this.equipmentStart,
            this.game.gameplayScene.iconAnimation0);
      }
      DrawUtil.drawText(g, new StringBuffer().append("")
          .append(itemCounts[(this.itemIds[itemIdx].intValue())]).toString(),
          this.layoutRects[9].x + GameState.offsetX
              + itemIdx % this.columnCount * this.layoutRects[9].width,
          this.layoutRects[9].y + GameState.offsetY + itemIdx
              / this.columnCount * this.layoutRects[9].height, 6, 7, 11, 3, 1,
          this.layoutRects[9].width);
    }
    // Each equipment slot shows its item's icon in a column beside the categories. -1 marks an
    // empty slot.
    for (int slotIdx = 0; slotIdx < equipped.length; slotIdx++) {
      if (equipped[slotIdx] != -1) {
        drawAnimation(g, this.layoutRects[1].x + GameState.offsetX,
            this.layoutRects[1].y + slotIdx * this.layoutRects[1].height
                + GameState.offsetY, equipped[slotIdx] - this.equipmentStart,
            this.game.gameplayScene.iconAnimation0);
      }
    }
    // At the top stage the item already equipped in the current slot is described: its name in its
    // palette color and its description scrolling inside box 3.
    if ((this.slotIndex != 4) && (this.subState == MENU_OPEN)
        && (equipped[this.slotIndex] != -1)) {
      this.drawColor = this.colorPalette[(equipments[(equipped[this.slotIndex]
          - this.equipmentStart)]).colorIndex];
      g.setColor(this.drawColor);
      g.drawString(
          equipments[(equipped[this.slotIndex] - this.equipmentStart)].name,
          this.layoutRects[8].x + GameState.offsetX, this.layoutRects[8].y
              + GameState.offsetY, 0);
      g.setClip(this.layoutRects[3].x + GameState.offsetX,
          this.layoutRects[3].y + GameState.offsetY, this.layoutRects[3].width,
          this.layoutRects[3].height);
      g.setColor(16777215);
      String[] textLines = ImageLoader
          .wrapText(
              GameState.font,
              equipments[(equipped[this.slotIndex] - this.equipmentStart)].description,
              this.layoutRects[3].width);
      for (int lineIdx = 0; lineIdx < textLines.length; lineIdx++) {
        g.drawString(textLines[lineIdx], this.layoutRects[3].x
            + GameState.offsetX, this.layoutRects[3].y + GameState.offsetY
            + lineIdx * GameState.lineHeight - this.textScroll, 0);
      }
      g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
      // Scrolling goes one pixel per paint. With 3 lines of 16 pixels it reaches 48 and restarts
      // at minus the box height, so the text re-enters from below.
      this.textScroll += 1;
      if (this.textScroll >= textLines.length * GameState.lineHeight) {
        this.textScroll = -this.layoutRects[3].height;
      }
    }
    DrawUtil.drawText(g, "\u786e\u5b9a", this.layoutRects[4].x  // 确定
        + GameState.offsetX, this.layoutRects[4].y + GameState.offsetY, 14, 14,
        10, 0, 0, this.layoutRects[4].width);
    DrawUtil.drawText(g, "\u8fd4\u56de", this.layoutRects[5].x  // 返回
        + GameState.offsetX, this.layoutRects[5].y + GameState.offsetY, 14, 14,
        10, 0, 0, this.layoutRects[5].width);
    // In the grid the cursor is drawn on the selected cell, and the selected item's name and
    // description are shown. Equipment uses equipments[id - 14], supplies use supplies[id].
    if (this.subState == MENU_DETAIL) {
      this.cursorAnimation.advance(21, -1);
      this.cursorAnimation.draw(g,
          this.layoutRects[0].x + this.selectedIndex % this.columnCount
              * this.layoutRects[0].width + GameState.offsetX,
          this.layoutRects[0].y + this.selectedIndex / this.columnCount
              * this.layoutRects[0].height + GameState.offsetY
              - this.scrollRow * this.layoutRects[0].height);
      if (this.itemIds.length > 0) {
        if (this.slotIndex < 4) {
          this.drawColor = this.colorPalette[(equipments[(this.itemIds[this.selectedIndex]
              .intValue() - this.equipmentStart)]).colorIndex];
          g.setColor(this.drawColor);
          g.drawString(
              equipments[(this.itemIds[this.selectedIndex].intValue() - this.equipmentStart)].name,
              this.layoutRects[8].x + GameState.offsetX, this.layoutRects[8].y
                  + GameState.offsetY, 0);
          g.setClip(this.layoutRects[3].x + GameState.offsetX,
              this.layoutRects[3].y + GameState.offsetY,
              this.layoutRects[3].width, this.layoutRects[3].height);
          g.setColor(16777215);
          String[] textLines = ImageLoader
              .wrapText(
                  GameState.font,
                  equipments[(this.itemIds[this.selectedIndex].intValue() - this.equipmentStart)].description,
                  this.layoutRects[3].width);
          for (int lineIdx = 0; lineIdx < textLines.length; lineIdx++) {
            g.drawString(textLines[lineIdx], this.layoutRects[3].x
                + GameState.offsetX, this.layoutRects[3].y + GameState.offsetY
                + lineIdx * GameState.lineHeight - this.textScroll, 0);
          }
          g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
          this.textScroll += 1;
          if (this.textScroll >= textLines.length * GameState.lineHeight) {
            this.textScroll = -this.layoutRects[3].height;
          }
          return;
        }
        g.setColor(16777215);
        g.drawString(supplies[(this.itemIds[this.selectedIndex].intValue())].name,
            this.layoutRects[8].x + GameState.offsetX, this.layoutRects[8].y
                + GameState.offsetY, 0);
        g.setClip(this.layoutRects[3].x + GameState.offsetX,
            this.layoutRects[3].y + GameState.offsetY,
            this.layoutRects[3].width, this.layoutRects[3].height);
        g.setColor(16777215);
        String[] textLines = ImageLoader.wrapText(GameState.font, 
            supplies[(this.itemIds[this.selectedIndex].intValue())].description,
            this.layoutRects[3].width);
        for (int lineIdx = 0; lineIdx < textLines.length; lineIdx++) {
          g.drawString(textLines[lineIdx], this.layoutRects[3].x
              + GameState.offsetX, this.layoutRects[3].y + GameState.offsetY
              + lineIdx * GameState.lineHeight - this.textScroll, 0);
        }
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        this.textScroll += 1;
        if (this.textScroll >= textLines.length * GameState.lineHeight) {
          this.textScroll = -this.layoutRects[3].height;
        }
        return;
      }
    } else if (this.subState == MENU_PANEL) {
      // The equip prompt warns when the item already equipped has a higher level than the one
      // chosen. Otherwise it shows the plain prompt, which is also used for an empty slot.
      if (this.slotIndex < 4) {
        drawAnimation(g, GameState.offsetX, GameState.offsetY, 25,
            this.uiAnimation);
        g.setColor(0);
        if (equipped[this.slotIndex] == -1) {
          g.drawString("\u662f\u5426\u88c5\u5907", GameState.offsetX, // 是否装备
              GameState.offsetY, 33);
          return;
        }
        if (equipments[(equipped[this.slotIndex] - this.equipmentStart)].level > (equipments[(this.itemIds[this.selectedIndex]
            .intValue() - this.equipmentStart)]).level) {
          g.setClip(this.panelRects[0].x + GameState.offsetX,
              this.panelRects[0].y + GameState.offsetY,
              this.panelRects[0].width, this.panelRects[0].height);
          String[] textLines = ImageLoader.wrapText(GameState.font, "此装备等级较低，是否继续装备", this.panelRects[0].width);
          for (int lineIdx = 0; lineIdx < textLines.length; lineIdx++) {
            g.drawString(textLines[lineIdx],
                this.panelRects[0].x + GameState.offsetX, this.panelRects[0].y
                    + GameState.offsetY + lineIdx * GameState.lineHeight, 0);
          }
          g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
          return;
        }
        g.drawString("\u662f\u5426\u88c5\u5907", GameState.offsetX, // 是否装备
            GameState.offsetY, 33);
        return;
      }
      // The supply panel draws its frame, then the option cursor at panelRects[optionIndex + 3],
      // so option 0 sits on box 3 and option 1 on box 4.
      drawAnimation(g, GameState.offsetX, GameState.offsetY, 7,
          this.uiAnimation);
      drawAnimation(g, this.panelRects[(this.optionIndex + 3)].x
          + GameState.offsetX, this.panelRects[(this.optionIndex + 3)].y
          + GameState.offsetY, 8, this.uiAnimation);
      DrawUtil.drawText(g, "\u836f\u54c1", this.panelRects[0].x  // 药品
          + GameState.offsetX, this.panelRects[0].y + GameState.offsetY, 14,
          14, 10, 0, 0, this.panelRects[0].width);
      DrawUtil.drawText(g, "\u6d88\u8017", this.panelRects[1].x  // 消耗
          + GameState.offsetX, this.panelRects[1].y + GameState.offsetY, 14,
          14, 10, 0, 0, this.panelRects[1].width);
      DrawUtil.drawText(g, "\u8bbe\u7f6e", this.panelRects[2].x  // 设置
          + GameState.offsetX, this.panelRects[2].y + GameState.offsetY, 14,
          14, 10, 0, 0, this.panelRects[2].width);
    }
  }

  /**
   * Draws tab 2: merit, one row per visible skill with name, icon, upgrade label and level icons,
   * a scroll thumb, the selected skill's scrolling description, and the upgrade panel when it is
   * open.
   */
  private void drawSkillUpgrade(Graphics g) {
    DrawUtil.drawText(g, new StringBuffer().append("")
        .append(GameState.merit).toString(),
        this.layoutRects[8].x + GameState.offsetX, this.layoutRects[8].y
            + GameState.offsetY, 9, 13, 12, 2, 0, this.layoutRects[8].width);
    for (int skillIdx = this.pageOffset; skillIdx < this.pageOffset
        + this.visibleRows; skillIdx++) {
      DrawUtil.drawText(g, this.skillNames[skillIdx], this.layoutRects[7].x
          + GameState.offsetX, this.layoutRects[7].y
          + this.layoutRects[7].height * (skillIdx - this.pageOffset)
          + GameState.offsetY, 14, 14, 10, 0, 0, this.layoutRects[7].width);
      // Skill icons are frames skillIdx + 14 of iconAnimation1.
      drawAnimation(g, this.layoutRects[0].x + GameState.offsetX,
          this.layoutRects[0].y
              + (skillIdx - this.pageOffset) * this.layoutRects[0].height
              + GameState.offsetY, skillIdx + 14, this.game.gameplayScene.iconAnimation1);
    }
    drawAnimation(g, this.layoutRects[1].x + GameState.offsetX,
        this.layoutRects[1].y + this.selectedRow * this.layoutRects[1].height
            + GameState.offsetY, 6, this.uiAnimation);
    int i = 0;
    while (i < this.visibleRows) {
      DrawUtil.drawText(g, "\u5347\u7ea7", this.layoutRects[1].x  // 升级
          + GameState.offsetX, this.layoutRects[1].y
          + this.layoutRects[1].height * i + GameState.offsetY, 14, 14, 10, 0,
          0, this.layoutRects[1].width);
      i += 1;
    }
    this.cursorAnimation.advance(22, -1);
    this.cursorAnimation.draw(g, this.layoutRects[1].x + GameState.offsetX,
        this.layoutRects[1].y + this.selectedRow * this.layoutRects[1].height
            + GameState.offsetY);
    // The thumb moves over box 3 in proportion to the absolute skill index. The product is taken
    // before the division, so a height of 80 at skill 5 of 8 gives 400 / 8 = 50 pixels.
    drawAnimation(g, this.layoutRects[3].x + GameState.offsetX,
        this.layoutRects[3].y
            + GameState.offsetY
            + (this.selectedRow + this.pageOffset) * this.layoutRects[3].height
            / this.skillNames.length, 21, this.uiAnimation);
    i = 0;
    // Draws the slots filled by buildSkillSprites, skipping those that fail the checks on entries
    // [7] and [0].
    while (i < this.uiAnimation.slots.length) {
      if ((this.uiAnimation.slots[i][7] > 0)
          && (this.uiAnimation.slots[i][0] == 0)) {
        Animation.drawSlot(this.uiAnimation.slots[i], 0, 0, g,
            this.uiAnimation);
      }
      ++i;
    }
    g.setClip(this.layoutRects[4].x + GameState.offsetX,
        this.layoutRects[4].y + GameState.offsetY, this.layoutRects[4].width,
        this.layoutRects[4].height);
    g.setColor(16777215);
    String[] descLines = ImageLoader
        .wrapText(
            GameState.font,
            MagicTable.entries[(this.pageOffset + this.selectedRow)].description,
            this.layoutRects[4].width);
    for (i = 0; i < descLines.length; i++) {
      g.drawString(descLines[i], this.layoutRects[4].x + GameState.offsetX,
          this.layoutRects[4].y + i * GameState.lineHeight + GameState.offsetY
              - this.textScroll, 0);
    }
    g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    this.textScroll += 1;
    if (this.textScroll >= descLines.length * GameState.lineHeight) {
      this.textScroll = -this.layoutRects[4].height;
    }
    DrawUtil.drawText(g, "\u786e\u5b9a", this.layoutRects[5].x  // 确定
        + GameState.offsetX, this.layoutRects[5].y + GameState.offsetY, 14, 14, 10,
        0, 0, this.layoutRects[5].width);
    DrawUtil.drawText(g, "\u8fd4\u56de", this.layoutRects[6].x  // 返回
        + GameState.offsetX, this.layoutRects[6].y + GameState.offsetY, 14, 14, 10,
        0, 0, this.layoutRects[6].width);
    if (this.subState == MENU_DETAIL) {
      drawAnimation(g, GameState.offsetX, GameState.offsetY, 22,
          this.uiAnimation);
      DrawUtil.drawText(g, "\u6280\u80fd", this.panelRects[0].x  // 技能
          + GameState.offsetX, this.panelRects[0].y + GameState.offsetY, 14,
          14, 10, 0, 0, this.panelRects[0].width);
      g.setClip(this.panelRects[1].x + GameState.offsetX,
          this.panelRects[1].y + GameState.offsetY, this.panelRects[1].width,
          this.panelRects[1].height);
      String[] upgradeLines = ImageLoader.wrapText(GameState.font, "是否升级该技能", this.panelRects[1].width);
      // Centring offset: the subtraction binds before >> 1, so a 100-pixel box and a 60-pixel
      // first line give 20. Every line uses the offset measured from the first line.
      int copyOffset = this.panelRects[1].width
          - GameState.font.stringWidth(upgradeLines[0]) >> 1;
      for (int lineIdx = 0; lineIdx < upgradeLines.length; lineIdx++) {
        g.drawString(upgradeLines[lineIdx], this.panelRects[1].x
            + GameState.offsetX + copyOffset, this.panelRects[1].y
            + GameState.offsetY + lineIdx * GameState.lineHeight, 0);
      }
      g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
      // The cost shown uses the same formula as the check and the deduction in tick(): upgradeCost
      // × (level + 1).
      DrawUtil
          .drawText(
              g,
              new StringBuffer()
                  .append("")
                  .append(MagicTable.entries[(this.selectedRow + this.pageOffset)].upgradeCost
                      * (GameState.skillLevels[(this.selectedRow + this.pageOffset)] + 1))
                  .toString(), this.panelRects[2].x + GameState.offsetX,
              this.panelRects[2].y + GameState.offsetY, 9, 13, 12, 2, 0,
              this.panelRects[2].width);
    }
  }

  /**
   * Draws tab 3 for missions[missionIndex]: the description scrolls inside box 4, and the target
   * is drawn fixed inside box 5. Both are centred on the width of their first line.
   */
  private void drawMissionDetail(Graphics g) {
    DrawUtil.drawText(g, "\u63cf\u8ff0", this.layoutRects[0].x  // 描述
        + GameState.offsetX, this.layoutRects[0].y + GameState.offsetY, 14, 14,
        10, 0, 0, this.layoutRects[0].width);
    g.setClip(this.layoutRects[4].x + GameState.offsetX,
        this.layoutRects[4].y + GameState.offsetY, this.layoutRects[4].width,
        this.layoutRects[4].height);
    String[] descLines = ImageLoader.wrapText(GameState.font, missions[this.missionIndex].description, this.layoutRects[4].width);
    int offsetForRender = this.layoutRects[4].width
        - GameState.font.stringWidth(descLines[0]) >> 1;
    for (int i = 0; i < descLines.length; i++) {
      g.drawString(descLines[i], this.layoutRects[4].x + GameState.offsetX
          + offsetForRender, this.layoutRects[4].y + GameState.offsetY
          + i * GameState.lineHeight - this.textScroll, 0);
    }
    g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    this.textScroll += 1;
    if (this.textScroll >= descLines.length * GameState.lineHeight) {
      this.textScroll = -this.layoutRects[4].height;
    }
    DrawUtil.drawText(g, "\u76ee\u6807", this.layoutRects[1].x  // 目标
        + GameState.offsetX, this.layoutRects[1].y + GameState.offsetY, 14, 14,
        10, 0, 0, this.layoutRects[1].width);
    g.setClip(this.layoutRects[5].x + GameState.offsetX,
        this.layoutRects[5].y + GameState.offsetY, this.layoutRects[5].width,
        this.layoutRects[5].height);
    String[] targetLines = ImageLoader.wrapText(GameState.font, missions[this.missionIndex].target, this.layoutRects[5].width);
    int targetOffset = this.layoutRects[5].width
        - GameState.font.stringWidth(targetLines[0]) >> 1;
    for (int i = 0; i < targetLines.length; i++) {
      g.drawString(targetLines[i], this.layoutRects[5].x + GameState.offsetX
          + targetOffset, this.layoutRects[5].y + GameState.offsetY
          + i * GameState.lineHeight, 0);
    }
    g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    DrawUtil.drawText(g, "\u786e\u5b9a", this.layoutRects[2].x  // 确定
        + GameState.offsetX, this.layoutRects[2].y + GameState.offsetY, 14, 14, 10,
        0, 0, this.layoutRects[2].width);
    DrawUtil.drawText(g, "\u8fd4\u56de", this.layoutRects[3].x  // 返回
        + GameState.offsetX, this.layoutRects[3].y + GameState.offsetY, 14, 14, 10,
        0, 0, this.layoutRects[3].width);
  }

  /**
   * Draws the shop: background sequence 6, merit, the buy/sell row with its highlight, then the
   * buy or sell grid and the stage-specific detail, quantity dialog or result. In the detail stage
   * it also sets price, maxQuantity and selectedItemName for tick().
   */
  private void drawShop(Graphics g) {
    this.uiAnimation.advance(6, -1);
    this.uiAnimation.draw(g, GameState.offsetX, GameState.offsetY);
    DrawUtil.drawText(g, new StringBuffer().append("")
        .append(GameState.merit).toString(),
        this.layoutRects[5].x + GameState.offsetX, this.layoutRects[5].y
            + GameState.offsetY, 9, 13, 12, 2, 0, this.layoutRects[5].width);
    DrawUtil.drawText(g, "\u786e\u5b9a", this.layoutRects[3].x  // 确定
        + GameState.offsetX, this.layoutRects[3].y + GameState.offsetY, 14, 14, 10,
        0, 0, this.layoutRects[3].width);
    DrawUtil.drawText(g, "\u8fd4\u56de", this.layoutRects[4].x  // 返回
        + GameState.offsetX, this.layoutRects[4].y + GameState.offsetY, 14, 14, 10,
        0, 0, this.layoutRects[4].width);
    // The highlight moves one box width to the right for the sell row (cursorIndex 1).
    drawAnimation(g, this.layoutRects[7].x + this.layoutRects[7].width
        * this.cursorIndex + GameState.offsetX, this.layoutRects[7].y
        + GameState.offsetY, 6,
        this.uiAnimation);
    DrawUtil.drawText(g, "\u8d2d\u4e70", this.layoutRects[7].x  // 购买
        + GameState.offsetX, this.layoutRects[7].y + GameState.offsetY, 14, 14, 10,
        0, 0, this.layoutRects[7].width);
    DrawUtil.drawText(g, "\u8d29\u5356", this.layoutRects[7].x  // 贩卖
        + this.layoutRects[7].width + GameState.offsetX,
        this.layoutRects[7].y + GameState.offsetY, 14, 14, 10, 0, 0,
        this.layoutRects[7].width);
    if (this.shopPage == 0) {
      // The thumb moves by height / gridRows per grid row. gridRows is kept at 1 or more so
      // this division is never by zero.
      drawAnimation(g, this.layoutRects[1].x + GameState.offsetX,
          this.layoutRects[1].y + GameState.offsetY
              + this.layoutRects[1].height / this.gridRows
              * (this.selectedIndex / this.gridColumns), 21, this.uiAnimation);
      // Only the visible window is drawn: from scrollRow × 6 for 4 rows, capped at itemCount. With
      // scrollRow 1 that is indexes 6 to 29.
      for (int itemIndex = this.scrollRow * this.gridColumns; itemIndex < ((this.scrollRow
          * this.gridColumns + (this.visibleGridRows + 1) * this.gridColumns > this.itemCount) ? this.itemCount
          : this.scrollRow * this.gridColumns
              + (this.visibleGridRows + 1)
              * this.gridColumns); itemIndex++) {
        if (itemIndex < this.itemListBoundary) {
          drawAnimation(g, this.layoutRects[0].x + itemIndex % this.gridColumns
              * this.layoutRects[0].width + GameState.offsetX,
              this.layoutRects[0].y + itemIndex / this.gridColumns
                  * this.layoutRects[0].height + GameState.offsetY
                  - this.scrollRow * this.layoutRects[0].height, itemIndex,
              this.game.gameplayScene.iconAnimation1);
        } else {
          drawAnimation(g, this.layoutRects[0].x + itemIndex % this.gridColumns
              * this.layoutRects[0].width + GameState.offsetX,
              this.layoutRects[0].y + itemIndex / this.gridColumns
                  * this.layoutRects[0].height + GameState.offsetY
                  - this.scrollRow * this.layoutRects[0].height,
              itemIndex - this.itemListBoundary,
              this.game.gameplayScene.iconAnimation0);
        }
      }
      if (this.subState == MENU_DETAIL) {
        this.cursorAnimation.advance(21, -1);
        this.cursorAnimation.draw(g, this.layoutRects[0].x
            + this.selectedIndex % this.gridColumns * this.layoutRects[0].width
            + GameState.offsetX, this.layoutRects[0].y
            + this.selectedIndex / this.gridColumns
            * this.layoutRects[0].height + GameState.offsetY - this.scrollRow
            * this.layoutRects[0].height);
        this.drawColor = this.colorPalette[8];
        g.setColor(this.drawColor);
        // Supplies are indexed by grid position. The price shown is the buy price, and the
        // description follows it in one wrapped string.
        if (this.selectedIndex < this.itemListBoundary) {
          this.selectedItemName = supplies[this.selectedIndex].name;
          g.drawString(this.selectedItemName,
              this.layoutRects[6].x + GameState.offsetX, this.layoutRects[6].y
                  + GameState.offsetY, 0);
          this.price = supplies[this.selectedIndex].price;
          g.setClip(this.layoutRects[2].x + GameState.offsetX,
              this.layoutRects[2].y + GameState.offsetY,
              this.layoutRects[2].width, this.layoutRects[2].height);
          String[] descLines = ImageLoader.wrapText(GameState.font,
              new StringBuffer().append("\u4ef7\u683c\uff1a").append(this.price)
                  .append("\uff0c").append(supplies[this.selectedIndex].description).toString(),
              this.layoutRects[2].width); // 价格：
          for (int k = 0; k < descLines.length; k++) {
            g.drawString(descLines[k], this.layoutRects[2].x
                + GameState.offsetX, this.layoutRects[2].y
                + k * GameState.lineHeight + GameState.offsetY - this.textScroll,
                0);
          }
          g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
          this.textScroll += 1;
          if (this.textScroll >= descLines.length * GameState.lineHeight) {
            this.textScroll = -this.layoutRects[2].height;
          }
          // The buy limit keeps the count at 99 or below. Holding 95 allows up to 4; holding 99
          // gives 0, and the dialog does not open.
          this.maxQuantity = (99 - itemCounts[this.selectedIndex]);
          return;
        }
        // Equipment in the buy grid is looked up through equipIdList, with the id minus 14 as the
        // equipments index.
        this.drawColor = this.colorPalette[equipments[this.equipIdList[(this.selectedIndex - this.itemListBoundary)]
            .intValue() - this.itemListBoundary].colorIndex];
        g.setColor(this.drawColor);
        this.selectedItemName = equipments[this.equipIdList[(this.selectedIndex - this.itemListBoundary)]
            .intValue() - this.itemListBoundary].name;
        g.drawString(this.selectedItemName, this.layoutRects[6].x
            + GameState.offsetX, this.layoutRects[6].y + GameState.offsetY, 0);
        this.price = equipments[this.equipIdList[(this.selectedIndex - this.itemListBoundary)]
            .intValue() - this.itemListBoundary].price;
        g.setColor(this.colorPalette[8]);
        g.setClip(this.layoutRects[2].x + GameState.offsetX,
            this.layoutRects[2].y + GameState.offsetY, this.layoutRects[2].width,
            this.layoutRects[2].height);
        String[] descLines = ImageLoader
            .wrapText(
                GameState.font,
                new StringBuffer()
                    .append("\u4ef7\u683c\uff1a") // 价格：
                    .append(this.price)
                    .append("\uff0c")
                    .append(
                        equipments[this.equipIdList[(this.selectedIndex - this.itemListBoundary)]
                            .intValue() - this.itemListBoundary].description)
                    .toString(), this.layoutRects[2].width);
        for (int k = 0; k < descLines.length; k++) {
          g.drawString(descLines[k], this.layoutRects[2].x + GameState.offsetX,
              this.layoutRects[2].y + k * GameState.lineHeight
                  + GameState.offsetY - this.textScroll, 0);
        }
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        this.textScroll += 1;
        if (this.textScroll >= descLines.length * GameState.lineHeight) {
          this.textScroll = -this.layoutRects[2].height;
        }
        this.maxQuantity = (99 - itemCounts[this.selectedIndex]);
        return;
      }
      // The quantity dialog shows the item name in its color, the chosen quantity and the total,
      // quantity × price.
      if (this.subState == MENU_PANEL) {
        drawAnimation(g, GameState.offsetX, GameState.offsetY, 17,
            this.uiAnimation);
        DrawUtil.drawText(g, "\u8d2d\u4e70", this.dialogRects[0].x  // 购买
            + GameState.offsetX, this.dialogRects[0].y + GameState.offsetY, 14,
            14, 10, 0, 0, this.dialogRects[0].width);
        g.setColor(this.drawColor);
        g.drawString(this.selectedItemName, this.dialogRects[1].x
            + GameState.offsetX, this.dialogRects[1].y + GameState.offsetY, 0);
        DrawUtil.drawText(g, "\u6570\u91cf", this.dialogRects[4].x  // 数量
            + GameState.offsetX, this.dialogRects[4].y + GameState.offsetY, 14,
            14, 10, 0, 0, this.dialogRects[4].width);
        DrawUtil.drawText(g, "\u4ef7\u683c", this.dialogRects[5].x  // 价格
            + GameState.offsetX, this.dialogRects[5].y + GameState.offsetY, 14,
            14, 10, 0, 0, this.dialogRects[5].width);
        DrawUtil.drawText(g, new StringBuffer().append("")
            .append(this.quantity).toString(), this.dialogRects[2].x
            + GameState.offsetX, this.dialogRects[2].y + GameState.offsetY, 9,
            11, 12, 2, 2, this.dialogRects[2].width);
        DrawUtil.drawText(
            g,
            new StringBuffer().append("").append(this.quantity * this.price)
                .toString(),
            this.dialogRects[3].x + GameState.offsetX, this.dialogRects[3].y
                + GameState.offsetY, 9, 11, 12, 2, 2, this.dialogRects[3].width);
        return;
      }
      if (this.subState == MENU_CONFIRM) {
        drawAnimation(g, GameState.offsetX, GameState.offsetY, 25,
            this.uiAnimation);
        g.setColor(this.colorPalette[8]);
        // Result 0 summarises the purchase and its total. Result 1 shows the shortage message
        // through drawMessage.
        if (this.tradeResult == 0) {
          g.drawString(
              new StringBuffer().append("\u8d2d\u4e70").append(this.selectedItemName) // 购买
                  .append("x").append(this.quantity).toString(),
              GameState.offsetX, this.dialogRects[0].y + GameState.offsetY, 17);
          g.drawString(
              new StringBuffer().append("\u5171\u82b1\u8d39") // 共花费
                  .append(this.quantity * this.price)
                  .append("\u529f\u5fb7").toString(), // 功德
              GameState.offsetX, this.dialogRects[0].y + GameState.offsetY
                  + GameState.lineHeight + 2, 17);
          return;
        }
        if (this.tradeResult == 1) {
          drawMessage(g, "\u529f\u5fb7\u4e0d\u8db3");
          return;
        }
      }
    } else {
      // The sell window uses the same 4-row range, capped at the number of owned ids. Each cell
      // also shows the count held.
      for (int itemIndex = this.scrollRow * this.gridColumns; itemIndex < ((this.scrollRow
          * this.gridColumns + (this.visibleGridRows + 1) * this.gridColumns > this.sellableIds.length) ? this.sellableIds.length
          : this.scrollRow * this.gridColumns
              + (this.visibleGridRows + 1)
              * this.gridColumns); itemIndex++) {
        if ((this.sellableIds[itemIndex]).intValue() < this.itemListBoundary) {
          drawAnimation(
              g,
              this.layoutRects[0].x + itemIndex % this.gridColumns
                  * this.layoutRects[0].width + GameState.offsetX,
              this.layoutRects[0].y + itemIndex / this.gridColumns
                  * this.layoutRects[0].height + GameState.offsetY
                  - this.scrollRow * this.layoutRects[0].height,
              (this.sellableIds[itemIndex]).intValue(),
              this.game.gameplayScene.iconAnimation1);
        } else {
          drawAnimation(
              g,
              this.layoutRects[0].x + itemIndex % this.gridColumns
                  * this.layoutRects[0].width + GameState.offsetX,
              this.layoutRects[0].y + itemIndex / this.gridColumns
                  * this.layoutRects[0].height + GameState.offsetY
                  - this.scrollRow * this.layoutRects[0].height,
              (this.sellableIds[itemIndex]).intValue() - this.itemListBoundary,
              this.game.gameplayScene.iconAnimation0);
        }
        DrawUtil
            .drawText(
                g,
                new StringBuffer().append("")
                    .append(itemCounts[(this.sellableIds[itemIndex]).intValue()])
                    .toString(), this.layoutRects[9].x + GameState.offsetX
                    + itemIndex % this.gridColumns
                    * this.layoutRects[9].width, this.layoutRects[9].y
                    - this.scrollRow * this.layoutRects[9].height
                    + GameState.offsetY + itemIndex / this.gridColumns
                    * this.layoutRects[9].height, 6, 7, 11, 3, 1,
                this.layoutRects[9].width);
      }
      drawAnimation(g, this.layoutRects[1].x + GameState.offsetX,
          this.layoutRects[1].y + GameState.offsetY
              + this.layoutRects[1].height / this.gridRows
              * (this.selectedIndex / this.gridColumns), 21, this.uiAnimation);
      if (this.subState == MENU_DETAIL) {
        this.cursorAnimation.advance(21, -1);
        this.cursorAnimation.draw(g, this.layoutRects[0].x
            + this.selectedIndex % this.gridColumns * this.layoutRects[0].width
            + GameState.offsetX, this.layoutRects[0].y
            + this.selectedIndex / this.gridColumns
            * this.layoutRects[0].height + GameState.offsetY - this.scrollRow
            * this.layoutRects[0].height);
        // With nothing owned only the cursor is drawn, since there is no item to describe.
        if (this.sellableIds.length <= 0) {
          return;
        }
        if ((this.sellableIds[this.selectedIndex]).intValue() < this.itemListBoundary) {
          this.drawColor = this.colorPalette[8];
          g.setColor(this.drawColor);
          g.drawString(
              supplies[(this.sellableIds[this.selectedIndex]).intValue()].name,
              this.layoutRects[6].x + GameState.offsetX, this.layoutRects[6].y
                  + GameState.offsetY, 0);
          // Selling pays half the list price, rounded down by integer division: a price of 25
          // sells for 12.
          this.price = (supplies[(this.sellableIds[this.selectedIndex]).intValue()]).price / 2;
          g.setClip(this.layoutRects[2].x + GameState.offsetX,
              this.layoutRects[2].y + GameState.offsetY,
              this.layoutRects[2].width, this.layoutRects[2].height);
          String[] descLines = ImageLoader.wrapText(GameState.font,
              new StringBuffer().append("\u4ef7\u683c\uff1a").append(this.price)
                  .append("\uff0c")
                  .append(supplies[(this.sellableIds[this.selectedIndex]).intValue()].description)
                  .toString(),
              this.layoutRects[2].width);
          for (int k = 0; k < descLines.length; k++) {
            g.drawString(descLines[k], this.layoutRects[2].x
                + GameState.offsetX, this.layoutRects[2].y
                + k * GameState.lineHeight + GameState.offsetY - this.textScroll,
                0);
          }
          g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
          this.textScroll += 1;
          if (this.textScroll >= descLines.length * GameState.lineHeight) {
            this.textScroll = -this.layoutRects[2].height;
          }
          this.selectedItemName = 
              supplies[(this.sellableIds[this.selectedIndex]).intValue()].name;
          return;
        }
        // Equipment in the sell grid uses its id minus 14 for the record, and its color for the
        // name.
        this.drawColor = this.colorPalette[(equipments[(this.sellableIds[this.selectedIndex]
            .intValue()- this.itemListBoundary)]).colorIndex];
        g.setColor(this.drawColor);
        g.drawString(
            equipments[(this.sellableIds[this.selectedIndex].intValue() - this.itemListBoundary)].name,
            this.layoutRects[6].x + GameState.offsetX, this.layoutRects[6].y
                + GameState.offsetY, 0);
        g.setColor(this.colorPalette[8]);
        this.price = (equipments[(this.sellableIds[this.selectedIndex]
            .intValue() - this.itemListBoundary)]).price / 2;
        g.setClip(this.layoutRects[2].x + GameState.offsetX,
            this.layoutRects[2].y + GameState.offsetY, this.layoutRects[2].width,
            this.layoutRects[2].height);
        String[] descLines = ImageLoader
            .wrapText(
                GameState.font,
                new StringBuffer()
                    .append("\u4ef7\u683c\uff1a").append(this.price) // 价格
                    .append("\uff0c")
                    .append(
                        equipments[(this.sellableIds[this.selectedIndex].intValue() - this.itemListBoundary)].description)
                    .toString(), this.layoutRects[2].width);
        for (int k = 0; k < descLines.length; k++) {
          g.drawString(descLines[k], this.layoutRects[2].x + GameState.offsetX,
              this.layoutRects[2].y + k * GameState.lineHeight
                  + GameState.offsetY - this.textScroll, 0);
        }
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        this.textScroll += 1;
        if (this.textScroll >= descLines.length * GameState.lineHeight) {
          this.textScroll = -this.layoutRects[2].height;
        }
        this.selectedItemName = equipments[(this.sellableIds[this.selectedIndex]
            .intValue() - this.itemListBoundary)].name;
        return;
      }
      // The sell quantity dialog has the same layout as the buy dialog, with the sell label.
      if (this.subState == MENU_PANEL) {
        drawAnimation(g, GameState.offsetX, GameState.offsetY, 17,
            this.uiAnimation);
        DrawUtil.drawText(g, "\u8d29\u5356", this.dialogRects[0].x // 贩卖
            + GameState.offsetX, this.dialogRects[0].y + GameState.offsetY, 14,
            14, 10, 0, 0, this.dialogRects[0].width);
        g.setColor(this.drawColor);
        g.drawString(this.selectedItemName, this.dialogRects[1].x
            + GameState.offsetX, this.dialogRects[1].y + GameState.offsetY, 0);
        DrawUtil.drawText(g, "\u6570\u91cf", this.dialogRects[4].x // 数量
            + GameState.offsetX, this.dialogRects[4].y + GameState.offsetY, 14,
            14, 10, 0, 0, this.dialogRects[4].width);
        DrawUtil.drawText(g, "\u4ef7\u683c", this.dialogRects[5].x // 价格
            + GameState.offsetX, this.dialogRects[5].y + GameState.offsetY, 14,
            14, 10, 0, 0, this.dialogRects[5].width);
        DrawUtil.drawText(g, new StringBuffer().append("")
            .append(this.quantity).toString(), this.dialogRects[2].x
            + GameState.offsetX, this.dialogRects[2].y + GameState.offsetY, 9,
            11, 12, 2, 2, this.dialogRects[2].width);
        DrawUtil.drawText(
            g,
            new StringBuffer().append("").append(this.quantity * this.price)
                .toString(),
            this.dialogRects[3].x + GameState.offsetX, this.dialogRects[3].y
                + GameState.offsetY, 9, 11, 12, 2, 2, this.dialogRects[3].width);
        return;
      }
      // After a sale the result shows the item, the quantity and the merit gained at the halved
      // price.
      if (this.subState == MENU_CONFIRM) {
        drawAnimation(g, GameState.offsetX, GameState.offsetY, 25,
            this.uiAnimation);
        g.setColor(this.colorPalette[8]);
        g.drawString(
            new StringBuffer().append("\u51fa\u552e").append(this.selectedItemName)// 出售
                .append("x").append(this.quantity).toString(),
            GameState.offsetX, this.dialogRects[0].y + GameState.offsetY, 17);
        g.drawString(
            new StringBuffer().append("\u83b7\u5f97").append(this.quantity * this.price) // 获得
                .append("\u529f\u5fb7").toString() // 功德
            , GameState.offsetX, this.dialogRects[0].y + GameState.offsetY
                + GameState.lineHeight + 2, 17);
      }
    }
  }

  /**
   * Lists the equipment ids the shop sells, 14 to 35 inclusive, and sets the buy grid's row count.
   */
  private void buildEquipList() {
    Vector itemVector = new Vector();
    for (int i = this.itemListBoundary; i < this.itemCount; i++) {
      itemVector.addElement(new Integer(i));
    }
    this.equipIdList = new Integer[itemVector.size()];
    itemVector.copyInto(this.equipIdList);
    // The row count is ceil(count / gridColumns) over supplies plus equipment. For example, 14 + 22 =
    // 36 with 6 columns gives 6.
    this.gridRows = ((supplies.length + this.equipIdList.length)
        / this.gridColumns + ((supplies.length + this.equipIdList.length)
        % this.gridColumns == 0 ? 0 : 1));
    // gridRows never drops below 1, because drawShop divides by it.
    if (this.gridRows < 1) {
      this.gridRows = 1;
    }
  }

  /**
   * Scrolls only when the cursor's row is more than visibleGridRows below the top. Index 25 is row
   * 4, giving 4 - 3 = 1, so rows 1 to 4 are drawn. Results below 0 are clamped to 0.
   */
  private void updateScrollRow() {
    this.scrollRow = (byte) (this.selectedIndex / this.gridColumns - this.visibleGridRows);
    if (this.scrollRow <= 0) {
      this.scrollRow = 0;
    }
  }

  /**
   * Lists every id from 0 to 35 with a positive count, for the sell grid.
   */
  private void buildOwnedList() {
    Vector itemVector = new Vector();
    for (int k = 0; k < this.itemCount; k++) {
      if (itemCounts[k] > 0) {
        itemVector.addElement(new Integer(k));
      }
    }
    this.sellableIds = new Integer[itemVector.size()];
    itemVector.copyInto(this.sellableIds);
    // Row count rounds up: 7 owned items in 6 columns give 2 rows, and an empty list is raised to
    // 1.
    this.gridRows = (this.sellableIds.length / this.gridColumns + (this.sellableIds.length
        % this.gridColumns == 0 ? 0 : 1));
    if (this.gridRows < 1) {
      this.gridRows = 1;
    }
  }

  /**
   * Same scroll rule as updateScrollRow, skipped when nothing is owned.
   */
  private void updateSellScroll() {
    if (this.sellableIds.length <= 0) {
      return;
    }
    this.scrollRow = (byte) (this.selectedIndex / this.gridColumns - this.visibleGridRows);
    if (this.scrollRow <= 0) {
      this.scrollRow = 0;
    }
  }

  /**
   * Draws the system menu. While the opening plays, it draws and advances the current sequence;
   * when that ends, it starts sequence 27 and unlocks input. After that it draws frame 39 with the
   * entries and cursor, or the settings screens for choice 1.
   */
  private void drawSystemMenu(Graphics g) {
    if (this.subState == MENU_OPEN) {
      if (!this.introPlaying) {
        drawAnimation(g, GameState.offsetX, GameState.offsetY, 39, this.uiAnimation);
        int i = 0;
        while (i < this.systemMenuItems.length) {
          // Entries are spaced two box heights apart, 20 pixels below box 0. The cursor frame 45
          // uses the same formula so it lines up with its entry.
          DrawUtil.drawText(g, this.systemMenuItems[i], this.layoutRects[0].x
              + GameState.offsetX, 20 + this.layoutRects[0].y + (i * this.layoutRects[0].height << 1)
              + GameState.offsetY, 14, 14, 10, 0, 0, 0);
          i += 1;
        }
        DrawUtil.drawText(g, "确定", this.layoutRects[1].x + GameState.offsetX, // 确定
            this.layoutRects[1].y + GameState.offsetY, 14, 14, 10, 0, 0, 0);
        DrawUtil.drawText(g, "\u8fd4\u56de", this.layoutRects[2].x  // 返回
            + GameState.offsetX, this.layoutRects[2].y + GameState.offsetY, 14, 14, 10,
            0, 0, 0);
        drawAnimation(g, this.layoutRects[0].x + GameState.offsetX, 20
            + this.layoutRects[0].y
            + GameState.offsetY
            + (this.cursorIndex * this.layoutRects[0].height << 1), 45,
            this.uiAnimation);
        return;
      }
      this.uiAnimation.draw(g, GameState.offsetX, GameState.offsetY);
      this.uiAnimation.update();
      if (this.uiAnimation.isFinished()) {
        this.uiAnimation.setActionIndex(27);
        this.uiAnimation.setLoopCount(1);
        this.introPlaying = false;
      }
    } else if (this.subState == MENU_DETAIL) {
      switch (this.menuChoice) {
      case 1:
        drawSettingsMenu(g);
        break;
      default:
        break;
      }
    } else if (this.subState == MENU_PANEL) {
      switch (this.menuChoice) {
      case 1:
        drawSettingsMenu(g);
        break;
      default:
        break;
      }
    }
  }

  /**
   * Shows a wrapped message over cursor sequence 20 inside dialogRects[0], scrolling it the same
   * way as the item descriptions.
   */
  private void drawMessage(Graphics g, String msg) {
    this.cursorAnimation.advance(20, -1);
    this.cursorAnimation.draw(g, GameState.offsetX, GameState.offsetY);
    g.setClip(this.dialogRects[0].x + GameState.offsetX,
        this.dialogRects[0].y + GameState.offsetY, this.dialogRects[0].width,
        this.dialogRects[0].height);
    g.setColor(0);
    String[] msgLines = ImageLoader.wrapText(GameState.font, msg,
        this.dialogRects[0].width);
    for (int i = 0; i < msgLines.length; i++) {
      g.drawString(msgLines[i], this.dialogRects[0].x + GameState.offsetX,
          this.dialogRects[0].y + GameState.offsetY + i * GameState.lineHeight
              - this.textScroll, 0);
    }
    g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    this.textScroll += 1;
    if (this.textScroll >= msgLines.length * GameState.lineHeight) {
      this.textScroll = -this.dialogRects[0].height;
    }
  }

  /**
   * Draws the settings list (frame 14) with a highlight on the current entry, then the panel for
   * the open entry: music toggle, help text, or quit prompt.
   */
  private void drawSettingsMenu(Graphics g) {
    drawAnimation(g, GameState.offsetX, GameState.offsetY, 14,
        this.uiAnimation);
    drawAnimation(g, this.layoutRects[this.settingsIndex].x
        + GameState.offsetX, this.layoutRects[this.settingsIndex].y
        + GameState.offsetY, 13, this.uiAnimation);
    for (int i = 0; i < this.settingsItems.length; i++) {
      DrawUtil.drawText(g, this.settingsItems[i], this.layoutRects[i].x
          + GameState.offsetX, this.layoutRects[i].y + GameState.offsetY, 14,
          14, 10, 0, 0, 0);
    }
    DrawUtil.drawText(g, "确定", this.layoutRects[5].x  // 确定
        + GameState.offsetX, this.layoutRects[5].y + GameState.offsetY, 14, 14, 10,
        0, 0, 0);
    DrawUtil.drawText(g, "\u8fd4\u56de", this.layoutRects[6].x // 返回
        + GameState.offsetX, this.layoutRects[6].y + GameState.offsetY, 14, 14, 10,
        0, 0, 0);
    if (this.subState == MENU_PANEL) {
      switch (this.settingsIndex) {
      case 1: {
        drawAnimation(g, GameState.offsetX, GameState.offsetY, 33, this.uiAnimation);
        g.setFont(GameState.font);
        DrawUtil.drawText(g, "音量", this.panelRects[0].x + GameState.offsetX, // 音量
            this.panelRects[0].y + GameState.offsetY, 14, 14, 10, 0, 0, 0);
        // The clip is half the image width, so only one of its two halves shows.
        int i = this.musicImage.getWidth() / 2;
        int j = this.musicImage.getHeight();
        g.setClip(this.panelRects[2].x + GameState.offsetX, this.panelRects[2].y
            + GameState.offsetY, i, j);
        // The toggle image holds both states side by side. Shifting it left by musicSetting × half its
        // width shows the matching half through the clip.
        g.drawImage(this.musicImage, this.panelRects[2].x + GameState.offsetX - this.musicSetting
            * i, this.panelRects[2].y + GameState.offsetY, 0);
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        g.setColor(15931693);
        String[] settingsLabel = ImageLoader.wrapText(GameState.font, "左右开启关闭音乐", this.panelRects[1].width);
        g.setClip(
            this.panelRects[1].x + GameState.offsetX,
            this.panelRects[1].y + GameState.offsetY,
            this.panelRects[1].width, this.panelRects[1].height);
        i = 0;
        while (i < settingsLabel.length) {
          g.drawString(settingsLabel[i], GameState.offsetX, this.panelRects[1].y
              + GameState.offsetY + i * GameState.lineHeight, 17);
          i += 1;
        }
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        return;
      }
      case 2: {
        drawAnimation(g, GameState.offsetX, GameState.offsetY, 16, this.uiAnimation);
        g.setFont(GameState.font);
        g.setColor(16777215);
        DrawUtil.drawText(g, "\u5e2e\u52a9", this.panelRects[0].x  // 帮助
            + GameState.offsetX, this.panelRects[0].y + GameState.offsetY, 14, 14, 10,
            0, 0, 0);
        g.setClip(this.panelRects[1].x + GameState.offsetX, this.panelRects[1].y
            + GameState.offsetY, this.panelRects[1].width,
            this.panelRects[1].height);
        int i = 0;
        while (i < this.helpLines.length) {
          g.drawString(this.helpLines[i], this.panelRects[1].x
              + GameState.offsetX, this.panelRects[1].y + GameState.offsetY
              + i * GameState.lineHeight - this.helpScroll
              * GameState.lineHeight, 0);
          i += 1;
        }
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        g.setColor(16776960);
        // The help scroll marker is a circle the width of box 2, moved down in proportion to
        // helpScroll. With height 100, 50 lines and scroll 10, it sits 20 pixels down.
        g.fillArc(this.panelRects[2].x + GameState.offsetX, this.panelRects[2].y
            + GameState.offsetY + this.panelRects[2].height * this.helpScroll
            / this.helpLines.length, this.panelRects[2].width - 1,
            this.panelRects[2].width - 1, 0, 360);
        return;
      }
      case 3: {
        drawAnimation(g, GameState.offsetX, GameState.offsetY, 25, this.uiAnimation);
        g.setFont(GameState.font);
        g.setColor(0);
        g.setClip(this.panelRects[0].x + GameState.offsetX, this.panelRects[0].y
            + GameState.offsetY, this.panelRects[0].width,
            this.panelRects[0].height);
        String[] exitMessage = ImageLoader.wrapText(GameState.font, "是否退出游戏", this.panelRects[0].width);
        for (int i = 0; i < exitMessage.length; i++) {
          g.drawString(exitMessage[i], GameState.offsetX, this.panelRects[0].y
              + GameState.offsetY + i * GameState.lineHeight, 17);
        }
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        break;
      }
      default:
        break;
      }
    }
  }

  /**
   * Handles the settings list: Left and Right wrap over the four entries, Confirm opens the
   * entry's panel, and Cancel returns to the system menu with frame 39's boxes.
   */
  private void updateSettings() {
    if (GameState.isLeft()) {
      this.settingsIndex -= 1;
      if (this.settingsIndex < 0) {
        // Settings entries wrap in both directions over settingsItems.
        this.settingsIndex = (this.settingsItems.length - 1);
      }
    } else if (GameState.isRight()) {
      this.settingsIndex += 1;
      if (this.settingsIndex > this.settingsItems.length - 1) {
        this.settingsIndex = 0;
      }
    } else if (GameState.isConfirm()) {
      switch (this.settingsIndex) {
      case 0:
        this.panelRects = null;
        // The shop entry leaves the system menu for state 1. show() then loads the shop layout and
        // the buy list, and the shop opens at its buy/sell row.
        GameState.state = 1;
        show();
        this.subState = MENU_OPEN;
        this.settingsIndex = 0;
        break;
      case 1:
        this.panelRects = null;
        this.panelRects = this.uiAnimation.getFrame(33).getBoxes();
        try {
          // The toggle image is loaded each time the panel opens. On failure the trace is printed
          // and the previous image, if any, is kept.
          this.musicImage = Image.createImage("/u_muic.png");
        } catch (IOException e) {
          e.printStackTrace();
        }
        // The toggle starts from the current setting, so opening and cancelling changes nothing.
        this.musicSetting = (GameState.musicOn ? 0 : 1);
        this.textScroll = 0;
        this.subState = MENU_PANEL;
        break;
      case 2:
        this.panelRects = null;
        this.panelRects = this.uiAnimation.getFrame(16).getBoxes();
        String helpContent = "游戏介绍：|您将扮演一位失忆的复仇者，在紧张刺激的冒险中展开弑神杀魔的复仇之旅。||操作方法：|左软键：确定和查看菜单界面|右软键：返回和查看天书界面|2、4、6、8键和导航键：控制主角移动|5键：确定和释放普通攻击|1、7、9、0键：释放技能||战斗说明：|屏幕左上角的红色条表示主角的生命，受到怪物攻击会减少，当为0时，游戏结束。在游戏中使用恢复血量药品可以恢复生命值。|屏幕左上角的蓝色条表示主角的法力，释放技能时会减少，当法力不足时，将无法释放技能。在游戏中，使用恢复法力药品可以恢复法力值。|菜单里的技能界面中可以提升技能等级，获得更加强大的破坏力。|菜单里的任务界面中可以查看当前的剧情导向。|连击数达到20时，本级别经验增加5%|连击数达到50时，本级别经验增加20%|连击数达到70时，本级别经验增加30%|连击数达到100以上时，本级别经验增加40%||";
        // The help text is split at each "|", and each piece is wrapped to the panel width. Every
        // string in helpLines is one screen line, which lets helpScroll count lines.
        String[] originalHelpLines = ImageLoader.split(helpContent, "|");
        Vector helpVector = new Vector();
        for (int i = 0; i < originalHelpLines.length; i++) {
          String[] wrapped = ImageLoader.wrapText(GameState.font,
              originalHelpLines[i], this.panelRects[1].width);
          for (int k = 0; k < wrapped.length; k++) {
            helpVector.addElement(wrapped[k]);
          }
        }
        this.helpLines = new String[helpVector.size()];
        helpVector.copyInto(this.helpLines);
        this.subState = MENU_PANEL;
        break;
      case 3:
        this.panelRects = null;
        this.panelRects = this.uiAnimation.getFrame(25).getBoxes();
        this.subState = MENU_PANEL;
        break;
      default:
        break;
      }
    } else if (GameState.isCancel()) {
      this.layoutRects = null;
      this.layoutRects = this.uiAnimation.getFrame(39)
          .getBoxes();
      this.subState = MENU_OPEN;
      this.settingsIndex = 0;
    }
  }

  /**
   * Draws the save menu: the slot names at boxes 0 to saveCount - 1, and each slot's title (plus
   * its detail when saved) at box saveCount + i. The cursor frame 24 sits on box saveCount +
   * saveSlot. saveSlotNames has three entries, so saveCount must not exceed 3.
   */
  private void drawSaveMenu(Graphics g) {
    drawAnimation(g, GameState.offsetX, GameState.offsetY, 23, this.uiAnimation);
    for (int i = 0; i < GameState.saveCount; i++) {
      DrawUtil.drawText(g, this.saveSlotNames[i], this.layoutRects[i].x
          + GameState.offsetX, this.layoutRects[i].y + GameState.offsetY, 14,
          14, 10, 0, 0, 0);
    }
    drawAnimation(g, this.layoutRects[(this.saveSlot + GameState.saveCount)].x
        + GameState.offsetX, this.layoutRects[(this.saveSlot + GameState.saveCount)].y
        + GameState.offsetY, 24, this.uiAnimation);
    g.setFont(GameState.font);
    g.setColor(0);
    for (int i = 0; i < GameState.saveCount; i++) {
      if (!GameState.saveExists[i]) {
        g.drawString(GameState.saveTitles[i], GameState.offsetX, this.layoutRects[(i + GameState.saveCount)].y
            + GameState.offsetY, 17);
      } else {
        // 存档标题和条目详情渲染
        g.drawString(GameState.saveTitles[i], GameState.offsetX, 
            this.layoutRects[(i + GameState.saveCount)].y + GameState.offsetY, 17);
        g.drawString(GameState.saveDetails[i], GameState.offsetX,
            this.layoutRects[(i + GameState.saveCount)].y + GameState.offsetY + GameState.lineHeight, 17);
      }
    }
    // The overwrite prompt for an occupied slot is drawn over the list using frame 25's panel
    // boxes.
    if (this.subState == MENU_DETAIL) {
      drawAnimation(g, GameState.offsetX, GameState.offsetY, 25, this.uiAnimation);
      g.setFont(GameState.font);
      g.setColor(0);
      g.setClip(this.panelRects[0].x + GameState.offsetX,
          this.panelRects[0].y + GameState.offsetY, this.panelRects[0].width,
          this.panelRects[0].height);
      String[] saveMessage = ImageLoader.wrapText(GameState.font, "是否继续存档", this.panelRects[0].width);
      for (int i = 0; i < saveMessage.length; i++) {
        g.drawString(saveMessage[i], GameState.offsetX, this.panelRects[0].y
            + GameState.offsetY + i * GameState.lineHeight, 17);
      }
      g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    }
  }

  /**
   * Reports whether the current map forbids saving, by comparing its name exactly with each entry
   * of mapFileNames plus ".map".
   */
  private boolean isSpecialScene() {
    for (int i = 0; i < this.mapFileNames.length; i++) {
      String specialMapName = new StringBuffer().append(this.mapFileNames[i])
          .append(".map").toString();
      if (specialMapName.equals(this.game.gameplayScene.map.mapName)) {
        return true;
      }
    }
    return false;
  }
}
