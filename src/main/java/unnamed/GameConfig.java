/*
 * Holds the game's global settings as static fields that other code reads directly, with built-in
 * defaults that loadSettings can override from the resource "/setting.ini". Class initialisation
 * runs first: it picks the small and medium system fonts and measures text height and the width of
 * one CJK character from the small font. loadSettings reads the whole file, splits it into lines
 * and each line into space-separated tokens, then matches the first token against a fixed set of
 * keys. Two-token lines with any other key go into a private table. Nothing in this class calls
 * loadSettings, so its values apply only once a caller runs it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * 游戏配置类
 * 
 * 管理游戏的配置参数，包括调试设置、游戏状态、资源名称等
 */
public class GameConfig {
    // 调试模式
    /** 调试模式 */
    public static boolean debugMode = false;
    
    /** 调试开关 */
    public static boolean debugOn = false;

    // 图片格式
    /** 是否使用PNG格式图片 */
    public static boolean usePng = true;

    // 配置
    /** 动画每次更新前进的时间 */
    public static int animationStep = 100;
    /** 每帧的毫秒数 */
    public static int frameMillis = 80;

    // 游戏状态
    /** 是否正在加载 */
    public static boolean isLoading = false;
    /** 是否暂停 */
    public static boolean isPaused = false;
    /** 是否静音 */
    public static boolean isMuted = false;

    // 角色配置
    /** 默认移动速度 */
    public static int defaultSpeed = 20;
    /** 角色表情动作 */
    public static String roleEmote = "Emo00";
    /** 任务脚本名称 */
    public static String taskName = "task";
    /** 地图连接资源名称 */
    public static String mapLinkName = "fire";
    /** 初始化脚本名称 */
    public static String initScript = "init";
    
    // 配置设置
    public static String startMap = "map01";
    /** 宝箱精灵名称 */
    public static String boxSprite = "A_14";
    /**
     * Start coordinates, changed by the "initX"/"initY" keys through Integer.parseInt; a
     * non-numeric value throws NumberFormatException, which the IOException handler in
     * loadSettings does not catch.
     */
    public static int initX = 0;
    public static int initY = 0;
    public static String itemPrefix = "Item";
    public static String missionPrefix = "Mission";
    public static String npcPrefix = "Npc";
    public static String enemyPrefix = "Enemy";
    public static String treasurePrefix = "Treasure";

    // 默认角色精灵
    public static final String[] defaultSprites = {
        "A_00"
    };

    // 设置变量
    private static Hashtable settings = new Hashtable();
    
    // 字体设置
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Set in the static block below; static initialisers run in source order, so smallFont exists
     * before fontHeight and cjkCharWidth measure it.
     */
    public static Font baseFont;

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        baseFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    // 文本渲染设置
    public static int fontHeight = smallFont.getHeight();
    /**
     * Width of one CJK character in smallFont, which text layout can use as a per-character step.
     */
    public static int cjkCharWidth = smallFont.charWidth('\u554A');

    /* 从设置文件加载配置 */
    public static void loadSettings() {
        DataInputStream in;
        try {
            in = ImageLoader.openResource("/setting.ini");
            // The buffer is sized from available() and filled by a single read, so the file is
            // treated as one block of bytes.
            byte[] text = new byte[in.available()];
            in.read(text);
            // Lines are separated by CR LF, and each line is then cut at single spaces.
            String[] setting = ImageLoader.split(
                    new String(text), "\r\n");
            for (int j = 0; j < setting.length; j++) {
                String[] tokens = ImageLoader.split(setting[j], " ");
                // Lines with fewer than two tokens are skipped; known keys use tokens[1] and
                // ignore extra tokens, e.g. "map map03" sets startMap to "map03".
                if (tokens.length >= 2) {
                    if (tokens[0].equals("item")) {
                        itemPrefix = tokens[1];
                    } else if (tokens[0].equals("enemy")) {
                        enemyPrefix = tokens[1];
                    } else if (tokens[0].equals("mission")) {
                        missionPrefix = tokens[1];
                    } else if (tokens[0].equals("npc")) {
                        npcPrefix = tokens[1];
                    } else if (tokens[0].equals("box")) {
                        treasurePrefix = tokens[1];
                    } else if (tokens[0].equals("task")) {
                        taskName = tokens[1];
                    } else if (tokens[0].equals("mapLink")) {
                        mapLinkName = tokens[1];
                    } else if (tokens[0].equals("roleEmo")) {
                        roleEmote = tokens[1];
                    } else if (tokens[0].equals("map")) {
                        startMap = tokens[1];
                    } else if (tokens[0].equals("initScript")) {
                        initScript = tokens[1];
                    } else if (tokens[0].equals("initX")) {
                        initX = Integer.parseInt(tokens[1]);
                    } else if (tokens[0].equals("initY")) {
                        initY = Integer.parseInt(tokens[1]);
                    } else if (tokens[0].equals("boxSpr")) {
                        boxSprite = tokens[1];
                    } else if (tokens[0].equals("debug")) {
                        // One value sets both debug flags; anything other than exactly "true"
                        // clears both.
                        if (tokens[1].equals("true")) {
                            debugMode = true;
                            debugOn = true;
                        } else {
                            debugMode = false;
                            debugOn = false;
                        }
                    } else if (tokens[0].equals("usePng")) {
                        usePng = tokens[1].equals("true");
                    } else if (tokens.length == 2) {
                        settings.put(tokens[0], tokens[1]);
                    }
                }
            }
        } catch (IOException ex) {
            // Fields keep the values assigned before the failure, and the rest use their defaults.
            ErrorLogger.logError(ex);
        }
    }

}
