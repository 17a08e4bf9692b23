package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The save manager. saveToSlot writes the game to a slot's record in exactly the order
 * SceneUtil.loadGame reads it back, then each SaveableObject in layers. The slot flag and the two
 * summary lines the load and save screens show (GameState.saveExists, saveTitles, saveDetails)
 * are set for the saved slot; GameState.startGame reads them from the stored records at start-up.
 */
public final class StageMap {

	public GameView view;

	/** SaveableObjects, written and read in this order after the fixed fields. */
	public Vector layers = new Vector();

	/** Fields only the save record keeps. A map change is ignored while stageIndex is above 4. */
	public int stageIndex, playTime, skillPoints;
	public int[] equipIds = new int[2];

	public StageMap(GameView view) {
		this.view = view;
	}

	public final void saveToSlot(int slot) {
		Hero hero = GameState.mainHero;
		// The same strings go into the record and into saveTitles/saveDetails, so the screens
		// match without reading the record back.
		String title = "\u7b49\u7ea7 " + hero.level;
		String detail = "\u529f\u5fb7 " + GameState.merit;
		// The record is named by prefix plus slot, for example savePrefix + "2" for slot 2.
		InputEvent out = new InputEvent(GameState.savePrefix + slot);
		out.writeUTF(title);
		out.writeUTF(detail);
		out.writeInt(playTime);
		out.writeInt(GameState.savedX);
		out.writeInt(GameState.savedY);
		out.writeInt(view.gameplayScene.playerTileX);
		out.writeInt(view.gameplayScene.playerTileY);
		out.writeBoolean(GameState.hasSave);
		out.writeInt(GameState.savedMap);
		out.writeInt(view.menuScene.missionIndex);
		// Array lengths are part of the layout. Changing one shifts every later field.
		for (int i = 0; i < Stats.itemCounts.length; i++) {
			out.writeInt(Stats.itemCounts[i]);
		}
		for (int i = 0; i < Stats.equipped.length; i++) {
			out.writeInt(Stats.equipped[i]);
		}
		for (int i = 0; i < GameState.flags.length; i++) {
			out.writeInt(GameState.flags[i]);
		}
		out.writeInt(GameState.savedTime);
		// Current and maximum values are interleaved with the gauge, and the loader must read them
		// in this order.
		out.writeInt(hero.health[0]);
		out.writeInt(hero.gauge[0]);
		out.writeInt(hero.health[1]);
		out.writeInt(hero.gauge[1]);
		out.writeInt(hero.attack);
		out.writeInt(hero.defense);
		out.writeInt(equipIds[0]);
		out.writeInt(equipIds[1]);
		out.writeInt(GameState.skillLevels[0]);
		out.writeInt(GameState.skillLevels[1]);
		for (int i = 0; i < GameState.savedSkillLevels.length; i++) {
			out.writeInt(GameState.savedSkillLevels[i]);
		}
		out.writeInt(GameState.experience);
		out.writeInt(hero.level);
		out.writeInt(skillPoints);
		out.writeInt(GameState.merit);
		// The first element of all four entries goes first, then the second of all four.
		for (int i = 0; i < 4; i++) {
			out.writeInt(GameState.positions[i][0]);
		}
		for (int i = 0; i < 4; i++) {
			out.writeInt(GameState.positions[i][1]);
		}
		for (int i = 0; i < 4; i++) {
			out.writeBoolean(GameState.heroFlags[i]);
		}
		// Hashtable order is arbitrary, so the reader has to match variables by name.
		out.writeInt(GameState.variableMap.size());
		for (Enumeration e = GameState.variableMap.elements(); e.hasMoreElements();) {
			Variable var = (Variable) e.nextElement();
			out.writeUTF(var.name);
			out.writeInt(var.getValue());
		}
		for (int i = 0; i < GameState.chests.length; i++) {
			out.writeBoolean(GameState.chests[i].opened);
		}
		for (int i = 0; i < layers.size(); i++) {
			((SaveableObject) layers.elementAt(i)).writeTo(out);
		}
		out.save();
		// These are set after save(); if it throws, the slot's flag and summaries stay as they
		// were.
		GameState.saveExists[slot] = true;
		GameState.saveTitles[slot] = title;
		GameState.saveDetails[slot] = detail;
	}
}
