package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The game's static state: screen geometry, fonts, input, text boxes, combo/HUD state, the
 * script-visible globals and the save data. Everything is static; the layouts are fixed to a
 * 240x320 screen and read while GameView's class loads, so the values below are final at class
 * initialisation.
 */
public final class GameState {
	// screen and UI origin
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	/**
	 * Half of 240x320 (120 = 240 / 2, 160 = 320 / 2), so these must change with screenWidth and
	 * screenHeight.
	 */
	public static int originX = 120;
	public static int originY = 160;
	public static int offsetX = 120;
	public static int offsetY = 160;
	public static int viewX, viewY;
	public static int savedWidth, savedHeight;
	public static int hitMargin = 40;
	public static int hitWidth = 80;

	// fonts
	public static Font font = GameConfig.smallFont;
	public static int lineHeight = GameConfig.fontHeight;

	// input
	public static int currentKey;
	public static int pendingKey;
	public static boolean deferKeys;
	public static boolean lockInput;
	public static boolean controlsEnabled = true;
	public static boolean pointerActive;
	/**
	 * -1 means no pointer position. clearInput puts both coordinates back to it.
	 */
	public static int pointerX = -1;
	public static int pointerY = -1;

	// heroes and combat
	public static Hero mainHero;
	public static int mainHeroIndex;
	public static String[] heroes = GameConfig.defaultSprites;
	public static String[] unitTypes;
	public static String[] spriteInfos;
	public static int heroType;
	public static int heroX, heroY;
	public static boolean inBattle = true;
	// nothing turns the refill at half health (Creature's melee hit on the hero) on
	public static boolean autoHeal;
	// nothing turns the automatic potion (EventBus.tick) off
	public static boolean autoPotionEnabled = true;
	public static boolean cutscene;
	public static boolean casting;
	public static int damageMultiplier;
	public static int pendingDamage;
	public static int refreshFlag;
	public static int tintColor;
	public static int[] colorSlots = {};
	public static int[] tintSlots = {};
	/**
	 * One slot per skill key (1, 7, 9 and 0).
	 */
	public static boolean[] skillBusy = new boolean[4];
	public static int[][] skillTimers = new int[4][2];
	public static byte[] skillLevels = new byte[8];
	public static byte selectedSkill;
	public static int skillLength, skillStep;
	public static boolean reviveProtected;
	public static int reviveTicks;
	public static boolean showEnemyHpBar;
	public static Actor[] statusEffects = new Actor[0];
	public static int merit;
	public static int experience;

	// combo and HUD
	public static int comboState = -1;
	public static int comboCount;
	public static long comboStartTime;
	public static long comboCurrentTime;
	public static Animation comboAnim;
	public static Animation[] comboDigits = new Animation[10];
	public static Anchor comboAnchor;
	public static Animation effectAnim;
	public static int effectAnimState;
	public static int hudAnimState;
	public static int hudSide;

	// script state
	public static Animation activeAnim;
	public static Animation sharedAnim;
	public static int effectId, effectSource, effectActive;
	// the speaker's animation that a speech bubble (script command 15) draws from
	public static Animation bubbleAnim;
	public static int[] bubbleRect = new int[4];
	public static boolean bubbleShown;
	public static int bubbleX, bubbleY;
	public static int rectX, rectY, rectW, rectH;
	public static int focusId = -1;
	public static int equipChanged, equipIndex;
	public static int rewardActor, rewardItem;
	public static boolean[] heroFlags = new boolean[4];
	public static int[] flags = new int[100];
	public static int storyStage;
	public static Hashtable storyFlags = new Hashtable();
	public static int difficulty;
	public static boolean resumed;
	public static int scriptValue, scriptReadValue, scriptExtraValue;
	public static String dialogText;
	public static String[] speechLines;
	public static NamedCount[] namedCounts = new NamedCount[0];
	public static MenuItem[] menuItems = new MenuItem[0];
	public static Hashtable variableMap = new Hashtable();
	public static MapInfo[] nameEntries = new MapInfo[0];

	// map and camera
	public static int cameraOffsetX, cameraOffsetY;
	public static int sceneMode;
	public static boolean overlayMode;
	public static int currentMapIndex, selectedMap;
	// The world map's places: place i is open while flag i is set (script commands 20/27 set and
	// clear flags, which nothing else reads; the save keeps them).
	public static int[] mapUnlocked = flags;
	public static int transitionState;
	public static TreasureChest[] chests = new TreasureChest[0];
	public static Vector effects = new Vector();
	public static Animation textRenderer;
	public static int textX, textY;
	public static int scrollX, scrollY;
	public static byte[] scrollDelta = new byte[2];

	// text boxes, choices, scroll lists, messages
	public static boolean textActive;
	public static int textMode;
	/**
	 * These start with one entry each, so reading index 0 works before any text has been set.
	 */
	public static String[] textLines = {""};
	public static int[] lineColors = {0};
	public static int[] lineThresholds = {0};
	public static int textPage, colorHold, colorPhase;
	public static int textScrollY;
	public static boolean choiceMode;
	public static String[] choiceLines;
	public static boolean scrollMode;
	public static String[] scrollLines;
	public static int[] scrollRect = new int[4];
	public static int menuIndex;
	public static boolean skipMode;
	public static Animation messageBox;
	public static Animation loadingAnim;
	public static int messageState;
	public static int messageAction, messageY, messageCenterX, messageDrawX, messageDrawY;
	public static Vector messageQueue = new Vector();
	public static MessageQueueItem currentMessage;
	public static boolean hasMessage;

	// menus, sound and saves
	public static int state;
	public static boolean musicOn;
	/**
	 * saveExists, saveTitles and saveDetails hold three entries, and startGame indexes them up to
	 * saveCount, so these must agree.
	 */
	public static int saveCount = 3;
	public static int saveSlot = 3;
	public static boolean[] saveExists = new boolean[3];
	public static String[] saveTitles = {"无记录", "无记录", "无记录"};
	public static String[] saveDetails = {"", "", ""};
	public static int[] slotIndices;
	/**
	 * Record store names are savePrefix plus the slot number, from save0 to save2.
	 */
	public static String savePrefix = "save";
	public static int savedX, savedY, savedMap, savedTime;
	public static boolean hasSave;
	// The save record's byte array (each kept as an int): the eight skill levels, which the record
	// has no other place for.
	public static byte[] savedSkillLevels = skillLevels;
	public static int[][] positions = new int[4][2];

	/*
	 * Keys. CanvasBase stores the code of the key held last in currentKey (MIDP codes as
	 * MicroEmulator sends them: arrows -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft,
	 * -7 right soft, '0'..'9', '*', '#'). The tests below look at currentKey and do not clear it,
	 * so a held direction keeps acting; a key is spent by clearKeys/clearInput/endFrame/
	 * consumeKey. In-game help: 2/4/6/8 and the arrows move, 5 attacks and confirms, 1/7/9/0
	 * cast the skills, * and # use potions, the left soft key confirms or opens the menu, the
	 * right soft key goes back.
	 */
	public static int mapKey(int keyCode) {
		// Codes pass through unchanged, so every test below compares the raw codes (53 is '5').
		return keyCode;
	}

	private static boolean isKey(int a, int b) {
		return currentKey == a || currentKey == b;
	}

	// 5, fire or the left soft key
	private static boolean isAccept() {
		return isKey(-5, 53) || currentKey == -6;
	}

	public static void clearKeys() {
		currentKey = 0;
	}

	/** Set when the last held key is released; applyRelease clears the key once a tick has seen it. */
	public static boolean releasePending;

	/** Set after each tick, cleared by a key press: a release after a tick has seen the key ends it at once. */
	public static boolean keySeen;

	/** Called after each tick, so a press released before the next tick still reaches that tick. */
	public static void applyRelease() {
		// keySeen is set before the release is handled. The key is cleared only when no other key
		// is still held.
		keySeen = true;
		if (releasePending) {
			releasePending = false;
			if (CanvasBase.heldKeys.isEmpty()) {
				clearKeys();
			}
		}
	}

	public static void clearInput() {
		clearKeys();
		pointerActive = false;
		pointerX = pointerY = -1;
	}

	public static void endFrame() {
		clearInput();
	}

	public static void clearEvents() {
		clearInput();
	}

	// Keys held before are forgotten too; their release may never arrive.
	public static void clearPadState() {
		// Held keys go first, so clearInput leaves nothing behind that could set currentKey again.
		CanvasBase.heldKeys.removeAllElements();
		clearInput();
	}

	public static void onHide() {
		clearPadState();
	}

	// Called once a key has been acted on, so it acts only once.
	public static void consumeKey() {
		clearKeys();
	}

	public static void resetTextState() {
		textActive = choiceMode = scrollMode = skipMode = false;
		textMode = textPage = colorPhase = colorHold = messageState = 0;
		hasMessage = false;
		currentMessage = null;
		// Emptying the queue keeps an old message from showing after the reset.
		messageQueue.removeAllElements();
	}

	public static void resetMenuState() {
		state = menuIndex = 0;
	}

	// Runs once when the title menu first shows: the HUD's combo and skill effect animations, the
	// text box, the unit table and the title of each save slot (the two strings at the head of the
	// save record).
	public static void startGame() {
		comboAnim = new Animation("/U_00");
		effectAnim = new Animation("/U_00");
		// The text box sheet (MusicPlayer.showText, GameView): action messageAction opens it, messageAction + 1
		// holds it; a scroll list takes its list and bar actions from the script.
		messageBox = new Animation("/U_02");
		for (int i = 0; i < comboDigits.length; i++) {
			comboDigits[i] = new Animation("/U_00");
		}
		// This needs comboAnim, which is loaded above.
		comboAnchor = comboAnim.getAction(57).items[0].getBox(0);
		loadUnits();
		// Until this runs, chests is empty and resetProgress resets no chest.
		loadChests();
		for (int i = 0; i < saveCount; i++) {
			// An empty array means there is no save in that slot. The record starts with the title
			// and then the details, read in that order.
			byte[] record = new InputEvent(savePrefix + i).getBytes();
			saveExists[i] = record.length > 0;
			if (saveExists[i]) {
				try {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
					saveTitles[i] = in.readUTF();
					saveDetails[i] = in.readUTF();
				} catch (IOException e) {
					ErrorLogger.logError(e);
				}
			}
		}
	}

	/*
	 * The unit table (/Npc.bin, GameConfig.npcPrefix): the table header the other tables have (an
	 * int count, that many bytes, an int record count), then per unit type id: an int, the UTF
	 * sprite name (unitTypes: the actor's animation, spriteInfos: its own effect file) and the
	 * MapInfo record (nameEntries: the name NpcSprite and a speaker take).
	 */
	private static void loadUnits() {
		try {
			// A missing file gives null here. The first read then throws into the catch, and the
			// tables keep their earlier values.
			DataInputStream in = ImageLoader.openStream("/" + GameConfig.npcPrefix + ".bin");
			// This skips the header's byte block: an int length, then that many bytes.
			in.skipBytes(in.readInt());
			// spriteInfos and unitTypes are one array.
			spriteInfos = unitTypes = new String[in.readInt()];
			nameEntries = new MapInfo[unitTypes.length];
			for (int i = 0; i < unitTypes.length; i++) {
				// The per-record int is read and dropped.
				in.readInt();
				unitTypes[i] = in.readUTF();
				(nameEntries[i] = new MapInfo(i)).readFrom(in);
			}
			in.close();
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
	}

	/*
	 * The chests (/Treasure.bin, GameConfig.treasurePrefix): the table header, then one
	 * TreasureChest.readState record per chest; a chest shows on the maps whose name starts with
	 * its label.
	 */
	private static void loadChests() {
		try {
			DataInputStream in = ImageLoader.openStream("/" + GameConfig.treasurePrefix + ".bin");
			in.skipBytes(in.readInt());
			chests = new TreasureChest[in.readInt()];
			for (int i = 0; i < chests.length; i++) {
				(chests[i] = new TreasureChest()).readState(in);
			}
			in.close();
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
	}

	// Each map load ends any combo, skill effect and screen shake of the map before.
	public static void initScene() {
		comboState = -1;
		comboCount = effectAnimState = 0;
		skillLength = scrollX = scrollY = 0;
		showEnemyHpBar = false;
	}

	// Before a new game or a load: the per-game values go back to their new-game state (slots is
	// not used; nothing fills slotIndices).
	public static void resetProgress(int[] slots) {
		for (int i = 0; i < flags.length; i++) {
			flags[i] = 0;
		}
		for (int i = 0; i < skillLevels.length; i++) {
			skillLevels[i] = 0;
		}
		for (int i = 0; i < heroFlags.length; i++) {
			heroFlags[i] = false;
		}
		merit = experience = 0;
		for (int i = 0; i < chests.length; i++) {
			chests[i].setOpened(false);
		}
	}

	// The weapon in equipIndex (item id - 36) takes effect: its number is the tint the hero's
	// parts get on the next paint.
	public static void updateEquipment() {
		// The equipment index is used as the tint value as it stands.
		tintColor = equipIndex;
		refreshFlag = 1;
		equipChanged = 0;
	}

	// A refused skill cast has no feedback of its own.
	public static void playDenied() {
	}

	public static void closePopup() {
		clearInput();
	}

	public static boolean canInteract() {
		return isKey(-5, 53);
	}

	public static MapInfo loadMapInfo(int index) {
		// There is no bounds check, so index must be below nameEntries.length.
		return nameEntries[index];
	}

	// The menus' key tests (MenuScreen, the title): isUp/isDown move across (tabs, on/off, counts,
	// one grid cell) and isLeft/isRight move down the lists, so the left/right keys (4/6) reach
	// isUp/isDown and the up/down keys (2/8) reach isLeft/isRight ("左右开启关闭音乐").
	public static boolean isUp() { return isKey(-3, 52); }
	public static boolean isDown() { return isKey(-4, 54); }
	public static boolean isLeft() { return isKey(-1, 50); }
	public static boolean isRight() { return isKey(-2, 56); }
	public static boolean isConfirm() { return isAccept(); }
	public static boolean isCancel() { return currentKey == -7; }
	public static boolean isSelect() { return isAccept(); }
	public static boolean isAltSelect() { return isAccept(); }
	public static boolean isFire() { return isAccept(); }
	public static boolean isSoundYes() { return isAccept(); }
	public static boolean isSoundNo() { return currentKey == -7; }
	/**
	 * Any held code counts here, including the soft keys.
	 */
	public static boolean isAnyKeyPressed() { return currentKey != 0; }
	// Walking, the text choices and the world map: the keys' own directions.
	public static boolean isUpPressed() { return isKey(-1, 50); }
	public static boolean isDownPressed() { return isKey(-2, 56); }
	public static boolean isLeftPressed() { return isKey(-3, 52); }
	public static boolean isRightPressed() { return isKey(-4, 54); }
	public static boolean isAttackPressed() { return isKey(-5, 53); }
	public static boolean isSkill1Pressed() { return currentKey == 49; }
	public static boolean isSkill2Pressed() { return currentKey == 55; }
	public static boolean isSkill3Pressed() { return currentKey == 57; }
	public static boolean isSkill4Pressed() { return currentKey == 48; }
	public static boolean isReservedKeyPressed() { return currentKey == 51; }
	public static boolean isLeftSoftKeyPressed() { return currentKey == -6; }
	public static boolean isRightSoftKeyPressed() { return currentKey == -7; }
	public static boolean isHpPotionKeyPressed() { return currentKey == 42; }
	public static boolean isMpPotionKeyPressed() { return currentKey == 35; }
	public static boolean isConfirmPressed() { return isAccept(); }
	// Accepts: closes a message or the scroll list.
	public static boolean isDismissPressed() { return isAccept(); }
	public static boolean isFirePressed() { return isAccept(); }
	public static boolean isAdvancePressed() { return currentKey == -7; }
}
