/*
 * Static helpers that connect scripts to the shared GameState. They look up counted items, menu
 * items and script variables by name, and lay out text with colour codes and [name] substitution.
 * They also carry out script actions: queuing messages, adding triggers, spawning or removing
 * enemies, effects, camera centring and map changes. loadGame reads a save record back into
 * GameState, the stage map, the heroes and the layers in a fixed field order. loadScene parses a
 * .scene resource into the cut-scene Level and switches the view to it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class SceneUtil {
    /**
     * Linear scan that returns the first non-null entry whose name matches exactly, or null; null
     * slots are skipped.
     */
    public static NamedCount findItem(String name) {
        for (int i = 0; i < GameState.namedCounts.length; i++) {
            if (GameState.namedCounts[i] != null && GameState.namedCounts[i].name.equals(name)) {
                return GameState.namedCounts[i];
            }
        }
        return null;
    }

    /**
     * Unlike findItem, there is no null check here, so every slot of menuItems must hold an item.
     */
    public static MenuItem findByKey(String key) {
        for (int i = 0; i < GameState.menuItems.length; i++) {
            if (GameState.menuItems[i].text.equals(key)) {
                return GameState.menuItems[i];
            }
        }
        return null;
    }

    /**
     * Only the upper bound is checked; an index at or past the length gives null.
     */
    public static MenuItem getItem(int index) {
        if (index < GameState.menuItems.length) {
            return GameState.menuItems[index];
        }
        return null;
    }

    public static Variable getVariable(String key) {
        return (Variable) GameState.variableMap.get(key);
    }

    /**
     * Search order is variableMap first, then the context's globals, then its locals, and the
     * first exact match wins. A name in variableMap therefore hides same-named script variables,
     * and with a null context only variableMap is searched.
     */
    protected static Variable findVariable(ScriptContext ctx, String name) {
        Variable entry;
        if ((entry = getVariable(name)) == null && ctx != null) {
            for (int i = 0; i < ctx.globals.size(); i++) {
                if (((Variable) ctx.globals.elementAt(i)).name.equals(name)) {
                    return (Variable) ctx.globals.elementAt(i);
                }
            }
            for (int i = 0; i < ctx.locals.size(); i++) {
                if (((Variable) ctx.locals.elementAt(i)).name.equals(name)) {
                    return (Variable) ctx.locals.elementAt(i);
                }
            }
        }
        return entry;
    }

    /**
     * Variables take priority over counted items of the same name; the result is null when neither
     * has it.
     */
    public static Named resolve(ScriptContext ctx, String name) {
        Named record;
        if ((record = findVariable(ctx, name)) == null) {
            record = findItem(name);
        }
        return record;
    }

    // Control characters are removed from the text and remembered with their positions; the rest is wrapped into lines.
    public static void layoutText(ScriptContext ctx, String str, int width) {
        String text = expandBrackets(ctx, str);
        // The first pass counts the colour codes, so the two parallel arrays are sized exactly
        // before the second pass fills them.
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (ColorCodes.indexOfCode(text.charAt(i)) != -1) {
                count++;
            }
        }
        GameState.lineColors = new int[count];
        GameState.lineThresholds = new int[count];
        int index = 0;
        StringBuffer buffer = new StringBuffer();
        for (int src = 0; src < text.length(); src++) {
            char c = text.charAt(src);
            int cmd = ColorCodes.indexOfCode(c);
            if (cmd != -1) {
                GameState.lineColors[index] = ColorCodes.COLORS[cmd];
                // The threshold is the code's position in the stripped text, because each earlier
                // removed code shifts it back by one. Codes at 3 and 7 in the original give
                // thresholds 3 and 6.
                GameState.lineThresholds[index] = src - index;
                index++;
            } else {
                buffer.append(c);
            }
        }
        // The thresholds were computed against this unwrapped stripped string, not against
        // positions inside the wrapped lines.
        GameState.textLines = ImageLoader.wrapText(GameConfig.smallFont, buffer.toString(), width);
        if (GameConfig.debugMode) {
            for (int i = 0; i < GameState.textLines.length; i++) {
                System.out.println(GameState.textLines[i]);
            }
        }
    }

    // Replaces every [name] with the value of the variable of that name.
    public static String expandBrackets(ScriptContext ctx, String str) {
        // 91 is the character code of '['; text without it is returned unchanged.
        if (str.indexOf(91) == -1) return str;
        StringBuffer buffer = new StringBuffer();
        int openPos = str.indexOf(91);
        int closePos = 0;
        buffer.append(str.substring(0, openPos));
        // Each ']' emits the substitution for the name since the last '[', and each later '['
        // emits the literal text since the previous ']'. For "a[x]b[y]c" with x = 1 and no y, the
        // result is "a1b[y]c".
        for (int i = openPos + 1; i < str.length(); i++) {
            if (str.charAt(i) == ']') {
                closePos = i;
                // A name with no matching variable is kept as it stands, brackets and all.
                Variable entry = findVariable(ctx, str.substring(openPos + 1, closePos));
                buffer.append(entry == null ? str.substring(openPos, closePos + 1) : String.valueOf(entry.getValue()));
            }
            if (str.charAt(i) == '[') {
                openPos = i;
                buffer.append(str.substring(closePos + 1, openPos));
            }
        }
        // Text after the last ']' is appended, or from a last '[' that no ']' closes.
        buffer.append(str.substring(closePos <= openPos ? openPos : closePos + 1));
        return buffer.toString();
    }

    public static void queueMessage(String text, boolean modal) {
        GameState.messageQueue.addElement(new Background(text, modal));
    }

    /**
     * Text is laid out only for a non-negative idx, which must then index nameEntries. With a
     * negative idx, the box shows the textLines laid out earlier. In both cases the reveal counter
     * restarts at zero and the pending key is consumed.
     */
    public static void openTextBox(ScriptContext ctx, int idx, String label) {
        if (idx > -1) {
            String name = GameState.nameEntries[idx].name;
            name.equals("");
            layoutText(ctx, label, GameView.textWrapWidth);
        }
        GameState.textActive = true;
        GameView.charsShown = 0;
        GameState.consumeKey();
    }

    /**
     * The script is preloaded for the actor found by idx before the trigger is built. In debug
     * mode that actor must be non-null, because its slot is printed.
     */
    public static void addTrigger(TileMap map, int x, int y, int width, int height, int kind, boolean visible, String label, int idx, boolean flag) {
        Actor role;
        MusicPlayer.preloadScript(label, role = map.sprites.findById(idx), flag);
        if (GameConfig.debugMode) {
            System.out.println("find role " + role.slot);
        }
        ScriptEvent entry;
        (entry = new ScriptEvent(visible, role)).script = label;
        entry.rect = new Rect(x, y, width, height);
        entry.repeatable = flag;
        entry.stype = kind;
        map.triggers.addElement(entry);
    }

    /**
     * The sprite goes into bus.map's sprite list; the map parameter is only handed to the
     * NpcSprite constructor. sortDirty marks that list's order as needing an update.
     */
    public static void spawnEnemy(PathFinder finder, EventBus bus, int idx, int unused, int x, int y, TileMap map) {
        MapInfo info = GameState.loadMapInfo(idx);
        NpcSprite sprite;
        (sprite = new NpcSprite(bus, idx, finder, bus.map, map, info)).setPosition(x, y);
        bus.map.sprites.add(sprite);
        bus.map.sortDirty = true;
    }

    public static void removeEnemies(GameView view) {
        // Each actor of type 3 is hidden and has collision and attacking switched off before it is
        // removed from the sprite list.
        for (Actor runner = view.gameplayScene.map.sprites.head; runner != null; runner = runner.next) {
            if (runner.type == 3) {
                runner.visible = false;
                runner.collidable = false;
                runner.attacking = false;
                view.gameplayScene.map.sprites.remove(runner);
            }
        }
    }

    /**
     * The shake timer becomes twice ticks (5 gives 10), and power is stored truncated to a byte.
     */
    public static void setScale(int ticks, int power) {
        GameView.shakeTimer = ticks << 1;
        GameView.shakeMode = (byte) power;
    }

    /**
     * An effect whose name equals key is reused: it is moved to tx, ty and its animation is
     * advanced by frame and duration. Otherwise a new effect is appended. An empty key skips the
     * search, so it always adds a new effect.
     */
    public static AnimatedEffect getOrCreateSprite(String path, String key, int duration, int tx, int ty, int frame) {
        Animation anim = new Animation(new StringBuffer().append("/").append(path).toString());
        for (int i = 0; i < GameState.effects.size(); i++) {
            if (key.equals("")) break;
            AnimatedEffect ex = (AnimatedEffect) GameState.effects.elementAt(i);
            if (key.equals(ex.name)) {
                ex.posX = tx;
                ex.posY = ty;
                ex.animation.advance(frame, duration);
                return ex;
            }
        }
        AnimatedEffect effect;
        (effect = new AnimatedEffect(anim, tx, ty, frame, duration)).name = key;
        GameState.effects.addElement(effect);
        return effect;
    }

    public static void centerCamera(GameView view, int cx, int cy) {
        // The view origin is set so that cx, cy sit at the screen centre, after subtracting half
        // of screen size plus one tile and then the map scroll. For screenWidth 240, tile 16,
        // scrollX 0 and cx 500, viewX = 500 - 128 = 372.
        GameState.viewX = cx - (GameState.screenWidth + TileMap.getTileSize() >> 1) - view.gameplayScene.map.scrollX;
        GameState.viewY = cy - (GameState.screenHeight + TileMap.getTileSizeValue() >> 1) - view.gameplayScene.map.scrollY;
    }

    public static void enterMap(GameView view, String mapName, int heroX, int heroY) {
        // Map changes are ignored past stage index 4.
        if (view.stageMap.stageIndex > 4) return;
        MusicPlayer.flushQueue();
        view.gameplayScene.map.load(mapName, heroX, heroY, false, true);
    }

    /**
     * The record for slot index is read as one byte array, and its fields must be read in exactly
     * the order they were written; adding, removing or reordering a read shifts every later field.
     * initHeroes runs first, so the stats read below overwrite the newly built heroes.
     */
    public static void loadGame(GameView view, int index) {
        StageMap part = view.stageMap;
        InputEvent record = new InputEvent(new StringBuffer().append(GameState.savePrefix).append(index).toString());
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(record.getBytes()));
        try {
            part.view.gameplayScene.initHeroes();
            // The two leading strings are read and discarded.
            is.readUTF();
            is.readUTF();
            part.playTime = is.readInt();
            GameState.savedX = is.readInt();
            GameState.savedY = is.readInt();
            part.view.gameplayScene.playerTileX = is.readInt();
            part.view.gameplayScene.playerTileY = is.readInt();
            GameState.hasSave = is.readBoolean();
            GameState.savedMap = is.readInt();
            // mode first holds the mission index; it is reused below as the number of saved
            // variables.
            int mode = is.readInt();
            part.view.menuScene.missionIndex = mode;
            for (int i = 0; i < Stats.itemCounts.length; i++) {
                Stats.itemCounts[i] = is.readInt();
            }
            for (int i = 0; i < Stats.equipped.length; i++) {
                Stats.equipped[i] = is.readInt();
                // The worn item's bonuses go onto the hero initHeroes built without them.
                if (Stats.equipped[i] != -1) MenuScreen.applyEquipBonus(Stats.equipped[i] - 14);
                // Only slot 0 also sets equipIndex (item id minus 36) and calls updateEquipment.
                if (i == 0 && Stats.equipped[i] != -1) {
                    GameState.equipChanged = 1;
                    GameState.equipIndex = Stats.equipped[i] - 36;
                    GameState.updateEquipment();
                }
            }
            for (int i = 0; i < GameState.flags.length; i++) {
                GameState.flags[i] = is.readInt();
            }
            GameState.savedTime = is.readInt();
            GameState.mainHero.health[0] = is.readInt();
            GameState.mainHero.gauge[0] = is.readInt();
            GameState.mainHero.health[1] = is.readInt();
            GameState.mainHero.gauge[1] = is.readInt();
            GameState.mainHero.attack = is.readInt();
            GameState.mainHero.defense = is.readInt();
            part.equipIds[0] = is.readInt();
            part.equipIds[1] = is.readInt();
            GameState.skillLevels[0] = (byte) is.readInt();
            GameState.skillLevels[1] = (byte) is.readInt();
            for (int i = 0; i < GameState.savedSkillLevels.length; i++) {
                // Each skill level is stored as a full int and truncated back to a byte, so values
                // outside -128..127 would not survive.
                GameState.savedSkillLevels[i] = (byte) is.readInt();
            }
            GameState.experience = is.readInt();
            GameState.mainHero.level = is.readInt();
            part.skillPoints = is.readInt();
            GameState.merit = is.readInt();
            // positions is filled column by column: the first four ints are entry 0 of rows 0 to
            // 3, and the next four are entry 1.
            GameState.positions[0][0] = is.readInt();
            GameState.positions[1][0] = is.readInt();
            GameState.positions[2][0] = is.readInt();
            GameState.positions[3][0] = is.readInt();
            GameState.positions[0][1] = is.readInt();
            GameState.positions[1][1] = is.readInt();
            GameState.positions[2][1] = is.readInt();
            GameState.positions[3][1] = is.readInt();
            GameState.heroFlags[0] = is.readBoolean();
            GameState.heroFlags[1] = is.readBoolean();
            GameState.heroFlags[2] = is.readBoolean();
            GameState.heroFlags[3] = is.readBoolean();
            mode = is.readInt();
            // Clearing first drops variables set before loading; a repeated saved name keeps its
            // last value.
            GameState.variableMap.clear();
            for (int i = 0; i < mode; i++) {
                String name = is.readUTF();
                int value = is.readInt();
                Variable var = new Variable(name, value);
                GameState.variableMap.put(name, var);
            }
            for (int i = 0; i < GameState.chests.length; i++) {
                GameState.chests[i].setOpened(is.readBoolean());
            }
            // Each layer reads its own state in list order, so the layer list must match the one
            // present when the save was written.
            for (int i = 0; i < part.layers.size(); i++) {
                ((SaveableObject) part.layers.elementAt(i)).readFrom(is);
            }
            is.close();
        } catch (IOException e) {
            ErrorLogger.logError(e);
        }
        // The last slot (saveCount - 1) resumes on the world map; every other slot resumes in the
        // gameplay scene.
        if (index == GameState.saveCount - 1) {
            view.setGameState(view.worldMapScene, -1, true, true, false);
        } else {
            view.gameplayScene.equals(view.previousState);
            view.setGameState(view.gameplayScene, -1, false, false, false);
        }
    }

    public static void saveGame(GameView view, int slot) {
        // -1 saves to every unused slot; any other value saves to just that slot.
        if (slot == -1) {
            for (int i = 0; i < GameState.saveExists.length; i++) {
                if (!GameState.saveExists[i]) {
                    view.stageMap.saveToSlot(i);
                }
            }
            return;
        }
        view.stageMap.saveToSlot(slot);
    }

    /**
     * The layout is a duration short, a map name (empty for none), a byte count of path
     * animations, a byte count of type-tagged actions, then the element list. A missing .scene
     * suffix is added, and the file is read from the resource root.
     */
    public static Level loadScene(GameView view, String name) {
        Level loader = view.cutScene;
        String fileName = name;
        if (!fileName.endsWith(".scene")) {
            fileName = new StringBuffer().append(fileName).append(".scene").toString();
        }
        try {
            DataInputStream stream = ImageLoader.openStream(new StringBuffer().append("/").append(fileName).toString());
            loader.duration = stream.readShort();
            String map;
            // An empty name gives mode 0 with no map. Otherwise mode 1 reuses the current gameplay
            // map when the names match, or loads a separate TileMap and sets mapChanged.
            if ((map = stream.readUTF()).equals("")) {
                loader.mode = 0;
                loader.mapChanged = false;
            } else {
                loader.mode = 1;
                if (!map.endsWith(".map")) {
                    map = new StringBuffer().append(map).append(".map").toString();
                }
                if (loader.view.gameplayScene.map != null && map.equals(loader.view.gameplayScene.map.mapName)) {
                    loader.activeMap = loader.view.gameplayScene.map;
                    loader.mapChanged = false;
                } else {
                    loader.activeMap = new TileMap(loader.view.gameplayScene);
                    loader.activeMap.load(map, 0, 0, true, false);
                    loader.mapChanged = true;
                }
            }
            // Animations are counted per kind first so the three kind arrays can be sized exactly.
            // Any kind other than 0 or 1 is put in the type-two group.
            byte count = stream.readByte();
            PathAnimation[] anims = new PathAnimation[count];
            int typeZero = 0;
            int typeOne = 0;
            int typeTwo = 0;
            for (int i = 0; i < count; i++) {
                PathAnimation anim;
                (anim = new PathAnimation(i, loader)).read(stream);
                anims[i] = anim;
                if (anim.kind == 0) {
                    typeZero++;
                } else if (anim.kind == 1) {
                    typeOne++;
                } else {
                    typeTwo++;
                }
            }
            loader.objects = anims;
            loader.typeOneObjects = new PathAnimation[typeOne];
            loader.typeZeroObjects = new PathAnimation[typeZero];
            loader.typeTwoObjects = new PathAnimation[typeTwo];
            int p0 = 0;
            int p1 = 0;
            int p2 = 0;
            // Here p0 fills the kind-1 array and p1 the kind-0 array; each group keeps the file's
            // order.
            for (int j = 0; j < count; j++) {
                if (anims[j].kind == 1) {
                    loader.typeOneObjects[p0] = anims[j];
                    p0++;
                } else if (anims[j].kind == 0) {
                    loader.typeZeroObjects[p1] = anims[j];
                    p1++;
                } else {
                    loader.typeTwoObjects[p2] = anims[j];
                    p2++;
                }
            }
            // Only scenes with a map attach their objects to it, one group per kind 0, 1 and 2.
            if (loader.mode == 1) {
                loader.activeMap.addObjects(loader.typeZeroObjects, 0);
                loader.activeMap.addObjects(loader.typeOneObjects, 1);
                loader.activeMap.addObjects(loader.typeTwoObjects, 2);
            }
            byte actionCount = stream.readByte();
            loader.actions = new SerialRecord[actionCount];
            for (int j = 0; j < actionCount; j++) {
                SerialRecord ev = null;
                // Type 1 gives a RestorePositionRecord and type 0 a TextAction. Any other type
                // reads no body and leaves a null entry in actions.
                switch (stream.readByte()) {
                    case 1:
                        ev = new RestorePositionRecord();
                        ev.read(stream);
                        break;
                    case 0:
                        ev = new TextAction();
                        ev.read(stream);
                        break;
                }
                loader.actions[j] = ev;
            }
            loader.elementLoader = new ElementListLoader();
            loader.elementLoader.load(stream, loader);
            stream.close();
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        Level result;
        (result = view.cutScene).started = true;
        result.sceneTime = 0;
        if (result.mapChanged) {
            result.view.setGameState(result.view.cutScene, 0, true, true, true);
        } else {
            result.view.setGameState(result.view.cutScene, -1, false, true, false);
        }
        GameConfig.animationStep = 50;
        return view.cutScene;
    }
}
