package unnamed;

/**
 * The inventory, one shared store. MenuScreen implements it and uses the arrays unqualified; the
 * save writes and reads both arrays whole, so their lengths are part of the save layout.
 */
public interface Stats {

	/**
	 * Owned count per item id, capped at 99: 0..13 supplies (MenuScreen.supplies), 14.. equipment
	 * (MenuScreen.equipments[id - 14]): 14..20 clothes, 21..28 accessories, 29..35 shoes, 36..
	 * weapons (36 + weapon index). One entry per supply plus one per /Equipment.bin record.
	 */
	int[] itemCounts = new int[40];

	/**
	 * Item id worn in each slot, -1 when empty: 0 weapon, 1 clothes, 2 shoes, 3 accessory.
	 */
	int[] equipped = { -1, -1, -1, -1 };
}
