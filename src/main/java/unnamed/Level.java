package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The cut-scene player (GameView.cutScene). SceneUtil.loadScene fills it from a .scene file
 * and switches to it. Each tick it runs the actions whose time has come, moves the camera along
 * the element list and advances sceneTime; the objects draw themselves along their keyframes.
 * After duration ticks it goes back to the state it came from.
 */
public final class Level implements Scene {
    public GameView view;
    // Scene length in ticks (the first short of the .scene file)
    public int duration;
    // 0 = no map (objects drawn on black in screen coordinates), 1 = drawn on activeMap
    public int mode;
    // activeMap was loaded for this scene and is not the gameplay map
    public boolean mapChanged;
    public TileMap activeMap;
    public PathAnimation[] objects;
    public PathAnimation[] typeZeroObjects;
    public PathAnimation[] typeOneObjects;
    public PathAnimation[] typeTwoObjects;
    // TextAction (text) and RestorePositionRecord (flash and shake), applied at their id tick
    public SerialRecord[] actions;
    public ElementListLoader elementLoader;
    public boolean started;
    public int sceneTime;

    private Scene returnState;
    private int savedStep;

    public Level(GameView view) {
        this.view = view;
    }

    /**
     * setGameState has already moved the state being left into previousState.
     */
    public final void show() {
        // This is read here because setGameState has already replaced the current state. Reading
        // it later would give the wrong state to return to.
        returnState = view.previousState;
        // Saved so that hide can undo the step loadScene changed.
        savedStep = GameConfig.animationStep;
    }

    /**
     * Takes the objects off the map again (removeObjects also releases their animations), lets the
     * game camera follow its focus again and restores the animation step that loadScene changed.
     */
    public final void hide() {
        if (mode == 1) {
            // Only non-empty lists are passed on.
            if (typeZeroObjects.length > 0) activeMap.removeObjects(typeZeroObjects, 0);
            if (typeOneObjects.length > 0) activeMap.removeObjects(typeOneObjects, 1);
            if (typeTwoObjects.length > 0) activeMap.removeObjects(typeTwoObjects, 2);
            // Makes the gameplay camera recompute its position from its focus.
            activeMap.cameraDirty = true;
            // Only a map loaded for this scene is released. The gameplay map stays loaded.
            if (mapChanged) activeMap.release();
        } else {
            for (int i = 0; i < objects.length; i++) {
                objects[i].unload();
            }
        }
        started = false;
        GameConfig.animationStep = savedStep;
    }

    public final void paint(Graphics g) {
        if (mode == 1) {
            activeMap.render(g, 0, 0, true);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            for (int i = 0; i < objects.length; i++) {
                objects[i].paint(g, 0, 0);
            }
        }
    }

    /**
     * The scene stands still while a text action's box is open. An element whose frame range
     * (x to y) holds the current tick centres the camera on its point.
     */
    public final void tick() {
        // sceneTime does not advance while the box is open, so no action tick is skipped.
        if (GameState.textActive) {
            return;
        }
        for (int i = 0; i < actions.length; i++) {
            // This is an exact match, so each action fires once, on its own tick. An action whose
            // id is past duration never fires.
            if (actions[i] != null && actions[i].id == sceneTime) {
                actions[i].apply();
            }
        }
        if (mode == 1) {
            for (int i = 0; i < elementLoader.elements.length; i++) {
                Element e = elementLoader.elements[i];
                // The frame range is inclusive. When ranges overlap, the last element in the list
                // sets the camera.
                if (sceneTime >= e.x && sceneTime <= e.y) {
                    Point p = e.frameAt(sceneTime);
                    // Subtracting half the screen centres the point. A point at (300, 200) puts
                    // the camera at (180, 40).
                    activeMap.setCamera(p.pointX - (GameState.screenWidth >> 1), p.pointY - (GameState.screenHeight >> 1));
                }
            }
        }
        // Ticks up to duration still run. The tick that pushes sceneTime past duration hands
        // control back.
        if (++sceneTime > duration) {
            view.setGameState(returnState, -1, true, mapChanged, false);
        }
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void dispose() {
    }

    // A scene is never saved; it is not in the save list.
    public final void writeTo(InputEvent out) {
    }

    public final void readFrom(DataInputStream in) throws IOException {
    }
}
