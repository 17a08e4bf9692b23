package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * TreasureChest class implements a treasure to be picked up by the player
 */
public final class TreasureChest extends Actor {
	private byte type = 0;

	// name of the treasure chest
	public String label;

	// whether the chest has been opened
	public boolean opened;

	// chest names
	private static String[] boxNames = { "\u5b9d\u7bb1", "\u5b9d\u7bb1", "\u5b9d\u7bb1" };

	public boolean collected = false;

	// sprite path
	private static String basePath = "/" + GameConfig.boxSprite;
	private int frame;

	// items in the chest
	private int equipmentType;
	private int supplyType;
	private int itemCount;
	private int moneyAmount;

	public TreasureChest() {
		super(-2, null, null, null);
		loadAnimation();
	}

	public final void onEnter() {

	}

	public final void loadAnimation() {
		// load animation sequence
		sprite = new Animation(basePath);
		sprite.advance(0, -1);
		updateSize();
	}

	/**
	 * Load treasure chest data from the given DataInputStream
	 * @param stream
	 * @throws IOException
	 */
	public final void readState(DataInputStream stream) throws IOException {
		// Leading int is read and discarded only to keep the stream aligned with the fields after
		// it.
		stream.readInt();
		// name
		label = stream.readUTF();
		// x, y positions
		this.tileX = stream.readInt();
		this.tileY = stream.readInt();
		this.equipmentType = stream.readInt();
		this.supplyType = stream.readInt();
		this.itemCount = stream.readInt();
		this.moneyAmount = stream.readInt();
	}

	/**
	 * Set chest opened status
	 * @param opened opened status
	 */
	public final void setOpened(boolean opened) {
		this.opened = opened;
		if (opened) {
			frame = 1;
		}
		else {
			frame = 0;
		}
	}

	/**
	 * Collecting items from the chest
	 */
	public final void collect() {
		// An already opened chest gives nothing and only closes the popup.
		if (opened) {
			GameState.closePopup();
			return;
		}
		TreasureChest treasureChest = this;
		int count = treasureChest.itemCount;
		Vector names = new Vector();
		Vector counts = new Vector();
		// An equipmentType or supplyType of 99 marks an empty slot; item stats start at index 14 of
		// Stats.itemCounts.
		if (treasureChest.equipmentType != 99) {
			Stats.itemCounts[14 + treasureChest.equipmentType] += treasureChest.itemCount;
			if (Stats.itemCounts[14 + treasureChest.equipmentType] >= 99) {
				// Clamp at 99 and shrink itemCount to what was actually added, e.g. stat 95 plus
				// 10 gives 105, so itemCount becomes 4 and the stat 99.
				treasureChest.itemCount -= Stats.itemCounts[14 + treasureChest.equipmentType] - 99;
				Stats.itemCounts[14 + treasureChest.equipmentType] = 99;
			}
			names.addElement(MenuScreen.equipments[treasureChest.equipmentType].name);
			counts.addElement(new Integer(treasureChest.itemCount));
		}
		if (treasureChest.supplyType != 99) {
			// The supply gets the chest's own count, whatever the item branch's clamp took off.
			treasureChest.itemCount = count;
			Stats.itemCounts[treasureChest.supplyType] += treasureChest.itemCount;
			if (Stats.itemCounts[treasureChest.supplyType] >= 99) {
				treasureChest.itemCount -= Stats.itemCounts[treasureChest.supplyType] - 99;
				Stats.itemCounts[treasureChest.supplyType] = 99;
			}
			names.addElement(MenuScreen.supplies[treasureChest.supplyType].name);
			counts.addElement(new Integer(treasureChest.itemCount));
		}
		if (treasureChest.moneyAmount != 0) {
			GameState.merit += treasureChest.moneyAmount;
			if (GameState.merit >= 9999999) {
				// Merit is capped at 9999999; moneyAmount is cut to the amount actually gained so
				// the dialog shows that figure.
				treasureChest.moneyAmount -= GameState.merit - 9999999;
				GameState.merit = 9999999;
			}
			names.addElement("\u529f\u5fb7");
			counts.addElement(new Integer(treasureChest.moneyAmount));
		}
		GameState.messageQueue.addElement(new ListDialog(names, counts, 10000, true));
		// Marking opened here makes a second collect call a no-op.
		treasureChest.setOpened(true);
		GameState.closePopup();
	}

	/**
	 * Draw the treasure chest at the given screen coordinates
	 * @param g
	 * @param offsetX horizontal view offset
	 * @param offsetY vertical view offset
	 */
	public final void paint(Graphics g, int offsetX, int offsetY) {
		// debug tile
		if (GameConfig.debugOn) {
			g.setColor(0x00ff00);
			g.fillRect(tileX * TileMap.tileSize - offsetX - 2, tileY * TileMap.tileSize - offsetY - 2, TileMap.tileSize + 4, TileMap.tileSize + 4);
		}

		TreasureChest treasureChest = this;
		if (treasureChest.visible) {
			treasureChest.sprite.advance(treasureChest.frame, -1);
			treasureChest.sprite.draw(g, treasureChest.x - offsetX, treasureChest.getExtent() - offsetY);
		}
	}

	/**
	 * Returns if the treasure chest can be triggered
	 * @param tileMap
	 * @return always true
	 */
	public final boolean canTrigger(TileMap tileMap) {
		return true;
	}

	/**
	 * Do any action when the treasure chest is touched
	 * @param tileMap
	 */
	public final void onTouch(TileMap tileMap) {

	}

}
