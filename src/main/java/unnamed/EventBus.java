/*
 * Runs the in-map play scene. tick advances sprites, fires map triggers and warps, handles
 * automatic and manual potion use, and maps keys to hero moves, attacks, skills and menus. paint
 * draws the map, recent recovery hints, the weather effect chosen by setEffect, the combo counter
 * and the enemy HP bar, while paintHud draws the player's bars and icons. The field state picks
 * between normal play (0) and the revive prompt (1) in both tick and paint. show loads the UI
 * resources that both paint calls read, and hide releases them. initHeroes builds the party,
 * setMainHero links the other heroes as followers, and writeTo and readFrom save and restore that
 * choice together with the map.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EventBus implements Scene
{

	/**
	 * Newest recovery hints, shared by every instance. addMessage keeps at most three, and paint
	 * ages and removes them.
	 */
	public static Vector recentMessages = new Vector();

	public PathFinder pathFinder;
	/**
	 * Main UI animation. Its frames give the HUD boxes, and its frames 10 and 11 draw the enemy
	 * bar.
	 */
	public Animation uiAnimation;
	public Image barImage;
	/**
	 * Icon sheets. paintHud draws the skill icons, the cooldown shade and the potion icons from
	 * iconAnimation1.
	 */
	public Animation iconAnimation0,iconAnimation1;
	public TileMap map;
	/**
	 * 0 runs normal play and 1 runs the revive prompt, in both tick and paint. Other values make
	 * both do nothing.
	 */
	public int state;
	public GameView game;
	// The hero's tile as kept in a save record.
	public int playerTileX, playerTileY;
	
	/**
	 * Index into heroes of the party member the player steers. setMainHero keeps
	 * GameState.mainHeroIndex in step with it.
	 */
	private int mainHeroIndex;
	/**
	 * Number of heroes initHeroes builds. With 1, the follow chain in setMainHero has no links.
	 */
	private int heroCount = 1;
	private Hero[] heroes;
	/**
	 * Reset to zero together with the entity list by clearEntities.
	 */
	private int enemyMaxHpTotal;
	/**
	 * Creatures counted by the enemy HP bar, added through addEntity and emptied by clearEntities.
	 * This list is separate from map.sprites, which updateEntities moves.
	 */
	private Vector entities = new Vector();

	/**
	 * Drops the oldest hints until fewer than three remain, then appends. After the call the
	 * vector holds at most three hints, with the newest last.
	 */
	public static void addMessage(RecoveryHint hint) {
		while (recentMessages.size() >= 3) {
			recentMessages.removeElementAt(0);
		}
		recentMessages.addElement(hint);
	}

	// shows the enemy HP bar while a living monster is on screen
	private void updateEnemyBarVisibility()
	{
		// Counts living creatures whose position lies inside the screen once the map scroll is
		// subtracted. A creature exactly on an edge still counts.
		int alertCount = 0;
		for (int i = 0; i < entities.size(); ++i)
		{
			Creature monster = (Creature)entities.elementAt(i);
			if (monster.health[0] <= 0)
			{
				continue;
			}
			if (monster.x - map.scrollX < 0 || monster.x - map.scrollX > GameState.screenWidth)
			{
				continue;
			}
			if (monster.y - map.scrollY < 0 || monster.y - map.scrollY > GameState.screenHeight)
			{
				continue;
			}
			alertCount++;
		}
		if (alertCount > 0)
		{
			// enemyBarRect is refreshed here, and the enemy bar in paint reads it in the same frame.
			// The bar is painted only after this call has set showEnemyHpBar.
			enemyBarRect = uiAnimation.getFrame(10).getBox(0);
			GameState.showEnemyHpBar = true;
		}
		else
		{
			GameState.showEnemyHpBar = false;
		}
	}

	public final void addEntity(Actor actor)
	{
		// enemyMaxHpTotal is the sum of health[1] over all added entities and is the denominator of the
		// enemy HP bar. The actor must be a Creature, or the cast throws.
		enemyMaxHpTotal += ((Creature)actor).health[1];
		entities.addElement(actor);
	}

	public final void clearEntities()
	{
		enemyMaxHpTotal = 0;
		entities.removeAllElements();
	}
	
	/**
	 * Boxes of the current UI frame. paintHud reloads them every frame from whichever frame the
	 * animation shows and reads them by fixed position: 0 HP bar, 1 gauge bar, 5 experience bar, 6
	 * to 9 skill icons, 10 and 11 potion icons, 12 to 17 key labels.
	 */
	private Anchor layoutRects[];
	/**
	 * Box from UI frame 10 that bounds the enemy HP bar. updateEnemyBarVisibility sets it only
	 * while a creature is in view.
	 */
	private Anchor enemyBarRect;

	/**
	 * Loads the UI animation, bar images and icon animations that paintHud and paint read, reloads
	 * the map and lays out the revive text. It has to run before those paint calls, and again
	 * after hide has cleared the animations.
	 */
	public final void show()
	{
		uiAnimation = new Animation("/U_00");
		layoutRects = uiAnimation.getFrame(0).getBoxes();
		barImage = ImageLoader.loadImage("/u_04.png");
		expBarImage = ImageLoader.loadImage("/ui_18.png");
		iconAnimation0 = new Animation("/icon_0");
		iconAnimation1 = new Animation("/icon_1");
		map.reload();
		// the revive prompt's layout
		initReviveLayout();
	}
	
	/**
	 * Draws the HUD only while the main hero's tile row lies strictly between 3 and mapHeight - 3.
	 * With a 20-row map it shows for rows 4 to 16 and hides near the top and bottom edges.
	 */
	public final void paintHud(Graphics g)
	{
		if (GameState.mainHero.tileY < map.mapHeight - 3)
		{
			if (GameState.mainHero.tileY > 3)
			{
				// hudSide picks which looping action follows the intro: action 0 for side 0,
				// action 3 otherwise. hudAnimState 0 plays the intro once, then moves to state 1,
				// where the chosen action loops forever (loop count -1).
				if (GameState.hudSide == 0)
				{
					if(GameState.hudAnimState == 0) {
				        uiAnimation.draw(g, GameState.originX, GameState.originY);
				        uiAnimation.update();
				        if(uiAnimation.isFinished()) {
				        	GameState.hudAnimState = 1;
				        	uiAnimation.setActionIndex(0);
				        	uiAnimation.setLoopCount(-1);
				        }
				    }
				    else if(GameState.hudAnimState == 1) {
				    	uiAnimation.draw(g, GameState.originX, GameState.originY);
				        uiAnimation.update();
				    }

				}
				else
				{

					if(GameState.hudAnimState == 0) {
				        uiAnimation.draw(g, GameState.originX, GameState.originY);
				        uiAnimation.update();
				        if(uiAnimation.isFinished()) {
				        	GameState.hudAnimState = 1;
				        	uiAnimation.setActionIndex(3);
				        	uiAnimation.setLoopCount(-1);
				        }
				    }
				    else if(GameState.hudAnimState == 1) {
				    	uiAnimation.draw(g, GameState.originX, GameState.originY);
				        uiAnimation.update();
				    }
				}

				layoutRects = null;
				// The boxes come from the frame that the current action item points at, so the HUD
				// layout follows the animation while it moves.
				layoutRects = uiAnimation.getFrame(uiAnimation.data.actions[uiAnimation.actionIndex].items[uiAnimation.frameIndex].index).getBoxes();
					
				// Labels, bars and icons are drawn on every animation frame except the last frame
				// in the animation data.
				if (uiAnimation.data.actions[uiAnimation.actionIndex].items[uiAnimation.frameIndex].index < (uiAnimation.data.frames.length - 1))
				{
					DrawUtil.drawText(g, "\u83DC\u5355", (layoutRects[3].x + GameState.originX), (layoutRects[3].y + GameState.originY), 14, 14, 10, 0, 0, layoutRects[3].width);
					DrawUtil.drawText(g, "\u5929\u4E66", (layoutRects[4].x + GameState.originX), layoutRects[4].y + GameState.originY, 14, 14, 10, 0, 0, layoutRects[4].width);
					// Main hero level, drawn in box 2.
					DrawUtil.drawText(g, "" + GameState.mainHero.level, (layoutRects[2].x + GameState.originX), layoutRects[2].y + GameState.originY, 8, 9, 10, 4, 0, layoutRects[2].width);
					
					// The experience image is clipped to the box width times experience over the
					// experience needed for the next level. For example, width 80 with 30 of 120
					// shows 20 pixels.
					g.setClip(layoutRects[5].x + GameState.originX, layoutRects[5].y + GameState.originY, layoutRects[5].width * GameState.experience / GameState.mainHero.nextLevelExp(), layoutRects[5].height);
					g.drawImage(expBarImage, layoutRects[5].x + GameState.originX, layoutRects[5].y + GameState.originY, 0);
										
					// Every clipped draw is followed by a reset of the clip to the full screen, so
					// later drawing is not cut off.
					g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
					
					// Skill icon with a cooldown shade. The frame-22 overlay is clipped to the top
					// skillTimers[n][0] / skillTimers[n][1] of the icon height, so a height of 20
					// at 5 of 10 covers the top 10 pixels. The same pattern repeats for boxes 6 to
					// 9 with icon frames 14 to 17.
					iconAnimation1.drawAt(g, 14, layoutRects[6].x + GameState.originX, layoutRects[6].y + GameState.originY);
					int offY = layoutRects[6].height * GameState.skillTimers[0][0] / GameState.skillTimers[0][1];
					g.setClip(layoutRects[6].x + GameState.originX, layoutRects[6].y + GameState.originY, layoutRects[6].width, offY);
					iconAnimation1.drawAt(g, 22, layoutRects[6].x + GameState.originX, layoutRects[6].y + GameState.originY);
					g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
					
					iconAnimation1.drawAt(g, 15, layoutRects[7].x + GameState.originX, layoutRects[7].y + GameState.originY);
					offY = layoutRects[7].height * GameState.skillTimers[1][0] / GameState.skillTimers[1][1];
					g.setClip(layoutRects[7].x + GameState.originX, layoutRects[7].y + GameState.originY, layoutRects[7].width, offY);
					iconAnimation1.drawAt(g, 22, layoutRects[7].x + GameState.originX, layoutRects[7].y + GameState.originY);
					g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

					
					iconAnimation1.drawAt(g, 16, layoutRects[8].x + GameState.originX, layoutRects[8].y + GameState.originY);
					offY = layoutRects[8].height * GameState.skillTimers[2][0] / GameState.skillTimers[2][1];
					g.setClip(layoutRects[8].x + GameState.originX, layoutRects[8].y + GameState.originY, layoutRects[8].width, offY);
					iconAnimation1.drawAt(g, 22, layoutRects[8].x + GameState.originX, layoutRects[8].y + GameState.originY);
					g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

					
					iconAnimation1.drawAt(g, 17, layoutRects[9].x + GameState.originX, layoutRects[9].y + GameState.originY);
					offY = layoutRects[9].height * GameState.skillTimers[3][0] / GameState.skillTimers[3][1];
					g.setClip(layoutRects[9].x + GameState.originX, layoutRects[9].y + GameState.originY, layoutRects[9].width, offY);
					iconAnimation1.drawAt(g, 22, layoutRects[9].x + GameState.originX, layoutRects[9].y + GameState.originY);
					g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
					
					// A slot of -1 means no quick potion is set, so its icon is left out.
					if (hpPotionSlot != -1)
					{	
						iconAnimation1.drawAt(g, hpPotionSlot, layoutRects[10].x + GameState.originX, layoutRects[10].y + GameState.originY);
					}
					if (mpPotionSlot != -1)
					{
						iconAnimation1.drawAt(g, mpPotionSlot, layoutRects[11].x + GameState.originX, layoutRects[11].y + GameState.originY);
					}
					// Fixed key characters, one drawn in each of boxes 12 to 17.
					DrawUtil.drawText(g, "1", layoutRects[12].x+GameState.originX, layoutRects[12].y+GameState.originY, 9, 10, 6, 1, 0, layoutRects[12].width);
					DrawUtil.drawText(g, "7", layoutRects[13].x+GameState.originX, layoutRects[13].y+GameState.originY, 9, 10, 6, 1, 0, layoutRects[13].width);
					DrawUtil.drawText(g, "9", layoutRects[14].x+GameState.originX, layoutRects[14].y+GameState.originY, 9, 10, 6, 1, 0, layoutRects[14].width);
					DrawUtil.drawText(g, "0", layoutRects[15].x+GameState.originX, layoutRects[15].y+GameState.originY, 9, 10, 6, 1, 0, layoutRects[15].width);
					DrawUtil.drawText(g, "*", layoutRects[16].x+GameState.originX, layoutRects[16].y+GameState.originY, 9, 10, 6, 1, 0, layoutRects[16].width);
					DrawUtil.drawText(g, "#", layoutRects[17].x+GameState.originX, layoutRects[17].y+GameState.originY, 9, 10, 6, 1, 0, layoutRects[17].width);

					// HP bar. The clip width is the box width times current over max health, so 60
					// wide at 30 of 120 HP shows 15 pixels.
					g.setClip(layoutRects[0].x + GameState.originX, layoutRects[0].y + GameState.originY, layoutRects[0].width * GameState.mainHero.health[0] / GameState.mainHero.health[1], layoutRects[0].height);
					g.drawImage(barImage, layoutRects[0].x + GameState.originX, layoutRects[0].y + GameState.originY, 0);
					g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
					// The gauge bar uses the same image drawn half its height higher. The clipped
					// box therefore shows the image's lower half, while the HP bar shows its upper
					// half.
					g.setClip(layoutRects[1].x + GameState.originX, layoutRects[1].y + GameState.originY, layoutRects[1].width * GameState.mainHero.gauge[0] / GameState.mainHero.gauge[1], layoutRects[1].height);
					g.drawImage(barImage, layoutRects[1].x + GameState.originX, (layoutRects[1].y + GameState.originY -  (barImage.getHeight() >> 1)) , 0);
					g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

				}

			}
		}
	}

	/**
	 * Experience bar image, loaded by show.
	 */
	private Image expBarImage;

	/**
	 * Runs one game step chosen by state. Inside state 0, any break out of the switch skips the
	 * clearKeys call at the end of the key chain.
	 */
	public final void tick()
	{
		switch (state)
		{
			case 0:
			{
				// After a revive, protection lasts 50 ticks and then clears along with its
				// counter.
				if (GameState.reviveProtected)
				{
					if(++GameState.reviveTicks >= 50)
					{
						GameState.reviveProtected = false;
						GameState.reviveTicks = 0;
					}
				}
				// The camera follows the hero only while no camera offset is set. A non-zero
				// offset leaves the scroll as it is.
				if (GameState.cameraOffsetX != 0 || GameState.cameraOffsetY != 0)
				{
					
				}
				else
				{
					map.centerCamera();
				}
				updateEntities();
				if (GameState.controlsEnabled)
				{	
                    // Triggers are tried in order while the main hero is enabled. The first one
                    // that reports it fired stops the loop, so at most one trigger fires per tick.
                    for(int i = 0; i < map.triggers.size(); i++)
                    {
                        ScriptEvent script = (ScriptEvent)map.triggers.elementAt(i);
                        if(getMainHero().isEnabled())
                        {
                            if(script.trigger(this))
                                break;
                        }                     
                    }      
					Actor hero = GameState.mainHero;
					// Warps are checked only on the tick the hero enters a new tile.
					if (hero.tileChanged)
					{
						map.checkWarp(hero.x, hero.y);
					}
					// automatic potion use once HP or MP stays below half for 500 ms
					if (GameState.autoPotionEnabled)
					{
						// A dead hero resets both timers and all flags, so after a revive the 500
						// ms wait starts over.
						if (GameState.mainHero.health[0] <= 0)
						{
							hpLow = false;
							hpPotionDue = false;
							hpLowSince = 0;
							mpLow = false;
							mpPotionDue = false;
							mpLowSince = 0;
						}
						else
						{
							if (hpPotionSlot != -1)
							{
								// Below half of max (health[1] >> 1, so 49 of 100 against a half
								// of 50) the low flag is set once and its time is stamped. Later
								// ticks keep that first stamp.
								if (GameState.mainHero.health[0] < (GameState.mainHero.health[1] >> 1))
								{
									if (!hpLow)
									{
										hpLow = true;
										hpLowSince = System.currentTimeMillis();
									}
								}
								else
								{
									// HP back at half or more (a potion key, a drop) ends the wait.
									hpLow = false;
									hpLowSince = 0;
								}
								// Once HP has stayed low for 500 ms the potion becomes due. It
								// stays due until a potion is actually taken.
								if (hpLowSince != 0 && (System.currentTimeMillis() - hpLowSince) >= 500)
								{
									if (!hpPotionDue)
									{
										hpPotionDue = true;
									}
								}
								if (hpPotionDue)
								{
									// The heal uses the potion actually taken, before any fallback.
									int potion = -1;
									// Takes one from the slot's count. When the slot runs out it
									// falls back to item 0 if any remain, or to -1, which also
									// stops further automatic HP use.
									if (Stats.itemCounts[hpPotionSlot] > 0)
									{
										potion = hpPotionSlot;
										Stats.itemCounts[hpPotionSlot]--;
										if (Stats.itemCounts[hpPotionSlot] <= 0)
										{
											int i = 0;
											if (Stats.itemCounts[i] > 0)
											{
												hpPotionSlot = i;
											}
											else
											{
												hpPotionSlot = -1;
											}
										}
									}
									if (potion != -1)
									{
										GameState.mainHero.health[0] += MenuScreen.supplies[potion].hpRestore;
										// If the heal reaches half, all HP flags clear. Otherwise
										// only the due flag clears and the timer restarts, so
										// another potion follows 500 ms later. With max 100 and HP
										// 40, a heal of 30 gives 70 and ends the wait, while a
										// heal of 5 gives 45 and waits again.
										if (GameState.mainHero.health[0] >= (GameState.mainHero.health[1] >> 1))
										{
											hpLow = false;
											hpPotionDue = false;
											hpLowSince = 0;
										}
										else
										{
											hpPotionDue = false;
											hpLowSince = System.currentTimeMillis();
										}
										// HP is capped at max only after the half check.
										if (GameState.mainHero.health[0] >= GameState.mainHero.health[1])
										{
											GameState.mainHero.health[0] = GameState.mainHero.health[1];
										}
  								        addMessage(new RecoveryHint(103,-1));

									}
								}
							}
							if (mpPotionSlot != -1)
							{
								// MP follows the same rules as HP, using the gauge, with item 4 as
								// the fallback when the slot runs out.
								if (GameState.mainHero.gauge[0] < (GameState.mainHero.gauge[1] >> 1))
								{
									if (!mpLow)
									{
										mpLow = true;
										mpLowSince = System.currentTimeMillis();
									}
								}
								else
								{
									mpLow = false;
									mpLowSince = 0;
								}
								if (mpLowSince != 0 && (System.currentTimeMillis() - mpLowSince) >= 500)
								{
									if (!mpPotionDue)
									{
										mpPotionDue = true;
									}
								}
								if (mpPotionDue)
								{
									int potion = -1;
									if (Stats.itemCounts[mpPotionSlot] > 0)
									{
										potion = mpPotionSlot;
										Stats.itemCounts[mpPotionSlot]--;
										if (Stats.itemCounts[mpPotionSlot] <= 0)
										{
											int i = 4;
											if (Stats.itemCounts[i] > 0)
											{
												mpPotionSlot = i;
											}
											else
											{
												mpPotionSlot = -1;
											}
										}
									}
									if (potion != -1)
									{
										GameState.mainHero.gauge[0] += MenuScreen.supplies[potion].gaugeRestore;
										if (GameState.mainHero.gauge[0] >= (GameState.mainHero.gauge[1] >> 1))
										{
											mpLow = false;
											mpPotionDue = false;
											mpLowSince = 0;
										}
										else
										{
											mpPotionDue = false;
											mpLowSince = System.currentTimeMillis();
										}
										if (GameState.mainHero.gauge[0] >= GameState.mainHero.gauge[1])
										{
											GameState.mainHero.gauge[0] = GameState.mainHero.gauge[1];
										}
  								        addMessage(new RecoveryHint(103,-1));
									}
								}
							}
						}
					}
					if (GameState.isUpPressed())
					{
						// Walking is allowed only while the hero state is at most 3. The break skips
						// clearKeys, so a held direction keeps walking.
						if(GameState.mainHero.state <= 3) heroes[mainHeroIndex].moveUp(map, true); 
						break;
					}
					else if (GameState.isDownPressed())
					{
						if(GameState.mainHero.state <= 3)  heroes[mainHeroIndex].moveDown(map, true); 
						break;
					}
					else if (GameState.isLeftPressed())
					{
						if(GameState.mainHero.state <= 3) heroes[mainHeroIndex].moveLeft(map, true);
						break;
					}
					else if (GameState.isRightPressed())
					{
						if(GameState.mainHero.state <= 3)  heroes[mainHeroIndex].moveRight(map, true);
						break;
					}
					// 5 beside a closed chest opens it instead of attacking.
					else if (GameState.isAttackPressed() && heroes[mainHeroIndex].openNearbyChest())
					{
						break;
					}
					else if (GameState.isAttackPressed()) {
						// Attack is refused in states 2 and 3 and above 10, with the keys cleared.
						// When the hero is not busy, the normal attack fires and the key stays
						// held for the next tick. When the hero is busy, control falls through to
						// clearKeys.
						if (GameState.mainHero.state == 2 || GameState.mainHero.state == 3
								|| GameState.mainHero.state > 10) {
							GameState.clearKeys();
							break;
						} else {
							if (!heroes[mainHeroIndex].isBusy()) {
								heroes[mainHeroIndex].fireNormal();
								break;
							}
						}
					}
					else if (GameState.isSkill1Pressed()) {
						// Skills are refused in states 2 and 3 and above 15. Otherwise the skill
						// is cast and the keys are cleared at the end, so one press casts once.
						if (GameState.mainHero.state == 2 || GameState.mainHero.state == 3
								|| GameState.mainHero.state > 15) {
							GameState.clearKeys();
							break;
						} else {
							heroes[mainHeroIndex].castSkill0();
								}
					}
					else if (GameState.isSkill2Pressed()) {
						if (GameState.mainHero.state == 2 || GameState.mainHero.state == 3
								|| GameState.mainHero.state > 15) {
							GameState.clearKeys();
							break;
						} else {
							heroes[mainHeroIndex].castSkill1();
								}
					}
					else if (GameState.isSkill3Pressed()) {
						if (GameState.mainHero.state == 2 || GameState.mainHero.state == 3
								|| GameState.mainHero.state > 15) {
							GameState.clearKeys();
							break;
						} else {
							heroes[mainHeroIndex].castSkill2();
								}
					}
					else if (GameState.isSkill4Pressed()) {
						if (GameState.mainHero.state == 2 || GameState.mainHero.state == 3
								|| GameState.mainHero.state > 15) {
							GameState.clearKeys();
							break;
						} else {
							heroes[mainHeroIndex].castSkill3();
								}
					}
					else if (GameState.isReservedKeyPressed())
					{
						
					}
					else if( GameState.isLeftSoftKeyPressed()) {
					    // Menus and potion keys work only while the hero state is below 99. menuTab
					    // selects which tab the opened menu starts on.
					    if(GameState.mainHero.state < 99) {
					        GameState.state = 0;
					        game.setGameState(game.menuScene , -1, false, true, false);
					    }
					}
					else if( GameState.isRightSoftKeyPressed()) {
					    if(GameState.mainHero.state < 99) {
					        GameState.state = 2;
					        game.setGameState(game.menuScene , -1, false, true, false);
					    }
					}
					else if( GameState.isHpPotionKeyPressed()) {
					    // Without a quick slot, a message is queued. With full HP, hint 101 is
					    // shown and the method returns after clearing keys. Otherwise one potion
					    // is taken and HP is capped at max, with the same fallback to item 0 as
					    // automatic use.
					    if(GameState.mainHero.state < 99) {
					        if(hpPotionSlot != -1) {
					            if(GameState.mainHero.health[0] >= GameState.mainHero.health[1])
					            {
					                addMessage(new RecoveryHint(101,-1));
					                GameState.clearKeys();
					                return;
					            } else {
					                // The heal uses the potion actually taken, before any fallback.
					                int potion = -1;
					                if(Stats.itemCounts[hpPotionSlot] > 0) {
					                    potion = hpPotionSlot;
					                    Stats.itemCounts[hpPotionSlot]--;
   					                    if (Stats.itemCounts[hpPotionSlot] <= 0)
										{
											int i = 0;
											if (Stats.itemCounts[i] > 0)
											{
												hpPotionSlot = i;
											}
											else
											{
												hpPotionSlot = -1;
											}
										}
					                }
					                if(potion != -1) GameState.mainHero.health[0] += MenuScreen.supplies[potion].hpRestore;
					                if(GameState.mainHero.health[0] >= GameState.mainHero.health[1]) {
					                    GameState.mainHero.health[0] = (GameState.mainHero.health[1]);
					                }
					            }
					        } else {
					            SceneUtil.queueMessage("未设置快捷药品", true);
					        }
					    }
					}
					
					else if( GameState.isMpPotionKeyPressed()) {
					    // MP key. With no slot set a message is queued, and with a full gauge hint
					    // 102 is shown. Otherwise one potion is used, with fallback to item 4, and
					    // the gauge is capped.
					    if(GameState.mainHero.state < 99) {
			                if(mpPotionSlot == -1)SceneUtil.queueMessage("未设置快捷药品", true);
					        else if(GameState.mainHero.gauge[0] >= GameState.mainHero.gauge[1]) {
					            addMessage(new RecoveryHint(102,-1));
					        } else {
					            int potion = -1;
					            if(Stats.itemCounts[mpPotionSlot] > 0) {
					                potion = mpPotionSlot;
					                --Stats.itemCounts[mpPotionSlot];
					                if(Stats.itemCounts[mpPotionSlot] <= 0) {
							            if (Stats.itemCounts[4] > 0)
							            {
							            	mpPotionSlot = 4;
							            }
							            else
							            {
							            	mpPotionSlot = -1;
							            }
					                }
					            }
					            if(potion != -1) GameState.mainHero.gauge[0] += MenuScreen.supplies[potion].gaugeRestore;
					            if(GameState.mainHero.gauge[0] >= GameState.mainHero.gauge[1]) {
					                GameState.mainHero.gauge[0] = GameState.mainHero.gauge[1];
					            }
					        }
					    }
					}
					else
					{
						break;
					}
					GameState.clearKeys();
				}
				break;
			}
			// Revive prompt. Sprites keep moving while the step waits for an answer.
			case 1:
			{
				if (GameState.cameraOffsetX != 0 || GameState.cameraOffsetY != 0)
				{
				}
				else
				{
					map.centerCamera();
				}
				updateEntities();
				if (GameState.isConfirmPressed())
				{
					// Confirming with at least 6000 merit spends it, turns on revive protection,
					// clears dead, sets state 0x43 and rebuilds health and gauge from buildHpStats
					// and buildGaugeStats before returning to play. With less merit it returns to
					// the title scene.
					if(GameState.merit >= 6000) {
						GameState.merit -= 6000;
						GameState.reviveProtected = true;
						GameState.mainHero.dead = false;
						GameState.mainHero.setState((byte)0x43);
                        GameState.mainHero.health = GameState.mainHero.buildHpStats();
                        GameState.mainHero.gauge = GameState.mainHero.buildGaugeStats();
                        this.state = 0;
                       
					} else {
				    	this.state = 0;
						game.setGameState(game.titleScene,-1,true,true,false);
					}
					GameState.clearKeys();
					
				}
				else if (GameState.isRightSoftKeyPressed())
				{
					// The right soft key declines and goes to the title scene. Only this path
					// passes true as the last argument.
					this.state = 0;
					game.setGameState(game.titleScene,-1,true,true,true);
					GameState.clearKeys();
				}

				break;
			}
			default:
			{
				break;
			}
		}
	}

	/**
	 * Moves every sprite in the map's linked list, following next links from head until null.
	 */
	private void updateEntities()
	{
		for (Actor actor = map.sprites.head; actor != null; actor = actor.next)
		{
			actor.move(map);
		}
	}

	/**
	 * Lines of the revive screen, drawn one per row by paintRevivePrompt.
	 */
	private String reviveLines[] = {"逝于仙界异变之中...","过去种种无不令人赞叹","最难割舍莫过佳人知己","今有两世的孤独与痛苦","能否再次不顾一切","只因...不想留下遗憾"};

	/**
	 * Left edge and top of the revive text, and the spacing between its lines, all set by
	 * initReviveLayout.
	 */
	private int textX;
	private int textY;
	private int lineHeight;

	/**
	 * Centres the widest revive line horizontally. It must run before paintRevivePrompt so textX, textY
	 * and lineHeight are set.
	 */
	public final void initReviveLayout()
	{
		int maxWidth = 0;
		for (int i = 0; i < reviveLines.length; ++i)
		{
			if (maxWidth < GameState.font.stringWidth(reviveLines[i]))
			{
				maxWidth = GameState.font.stringWidth(reviveLines[i]);
			}
		}
		// A screen 240 wide with a widest line of 180 gives textX 30. Lines sit 3 pixels further
		// apart than the font's line height.
		textX = (GameState.screenWidth - maxWidth) >> 1;
		textY = 15;
		lineHeight = GameState.lineHeight + 3;
	}

	/**
	 * Draws one frame for the current state. In state 0 the layers go map, hints, weather effect,
	 * debug trigger boxes, effect animation, combo counter, then enemy HP bar, each drawn over the
	 * last.
	 */
	public final void paint(Graphics g)
	{
		switch (state)
		{
			case 0:
			{
				g.setColor(0x000000);
                g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
				map.render(g, 0, 0, true);
				
                // Shows at most three hints. Each frame a hint is active adds one to elapsed; at
                // 20 it goes inactive and is removed the next time the loop reaches it. Row i is
                // drawn right-aligned, 50 pixels above the bottom and one line higher per index.
                for(int i = 0; i < (recentMessages.size()>=3?3:recentMessages.size()); i++) {
                	
                	RecoveryHint msg = (RecoveryHint)recentMessages.elementAt(i);

					if (msg.active)
					{
						msg.elapsed++;
						if (msg.elapsed >= 20)
						{
							msg.active = false;
						}
					}
					if (msg.active)
					{
						String text = msg.description;
						final int textLen = GameState.font.stringWidth(text);
						ImageLoader.drawBorderedString(text, GameState.screenWidth - textLen, GameState.screenHeight - (GameState.lineHeight + 1) * i - 50, 36, g, 0x4a1100, 0xffe082, 4 );
					}
					else
					{
						// the next hint moves into i, so i is looked at again
						recentMessages.removeElementAt(i--);
					}
                }

                // effectType 1 to 3 picks the weather drawn. 0, negative or other values draw
                // nothing.
                if (effectType > 0)
				{
					switch (this.effectType)
					{
						case 1:
						{
							g.setColor(0xffffff);
							// Type 1: each streak gets a fresh random position and length every
							// frame, slanted by particleSlant / 10 of its length. When a
							// particle's timer hits 0, its splash is placed at the streak's lower
							// end and the timer is set to 3. Otherwise the timer counts down.
							for (int i = 0; i < particleCount; i++)
							{
								int x = (ImageLoader.randomInt() % GameState.screenWidth);
								int y = (ImageLoader.randomInt() % GameState.screenHeight);
								final int length = (ImageLoader.randomInt() % particleLengthRange) + particleMinLength;
								g.drawLine((x - length * particleSlant / 10), y, x, y + length);
								if(particleTimers[i] == 0)
								{
									particleX[(i)] = x;
									particleY[(i)] = y + length;
									particleTimers[(i)] = 3;
								}
								else
								{
									particleTimers[i]--;
								}
							}
							// Splashes are sized from the timer: timer 3 gives an arc 10 wide and
							// 6 high, and timer 1 gives one 4 wide and 2 high. The side strokes
							// show only while the timer is above 1.
							for (int i = 0; i < particleCount; i++)
							{
								if (particleTimers[i] > 1)
								{
									g.drawLine(particleX[(i)] - 3 - particleTimers[(i)], particleY[i] - 3, particleX[(i)] - 3 - particleTimers[(i)], particleY[i] - 3);
									g.drawLine(particleX[(i)] + 3 + particleTimers[(i)], particleY[i] - 3, particleX[(i)] + 3 + particleTimers[(i)], particleY[i] - 3);
								}
								g.drawArc(particleX[(i)] - particleTimers[(i)], particleY[i] + (6 - particleTimers[i]), 10 - (3 - particleTimers[(i)]) * 3, 6 - ((3 - particleTimers[(i)] << 1)), 0, 360);
							}
							break;
						}
						case 2:
						{
							// Type 2: while driftTimer runs, all flakes shift one pixel per frame
							// in driftDirection (0 down, 1 up, 2 left, 3 right). When it reaches
							// 0, a chance(1, 100) roll either starts a new 120-frame drift in a
							// random direction or leaves it at 0.
							if (driftTimer > 0)
							{
								driftTimer--;
								switch (driftDirection)
								{
									case 0:
									{
										for (int i = 0; i < fogY.length; i++)
										{
											fogY[i]++;
										}

										break;
									}
									case 1:
									{
										for (int i = 0; i < fogY.length; i++)
										{
											fogY[i]--;
										}
										break;
									}
									case 2:
									{
										for (int i = 0; i < fogX.length; i++)
										{
											fogX[i]--;
										}
										break;
									}
									case 3:
									{
										for (int i = 0; i < fogX.length; i++)
										{
											fogX[i]++;
										}
										break;
									}
									default:
									{
										
									}
								}
							}
							else
							{
								driftTimer = ImageLoader.chance(1, 100) ? 120 : 0;
								if (driftTimer > 0)
								{
									driftDirection = ImageLoader.randomInt() % 4;
								}
							}

							g.setColor(0xffffff);
							for (int i = 0; i < fogX.length; i++)
							{
								g.drawRect(fogX[i], fogY[i], fogSize[i], fogSize[i]);
							}
							// Adding 20 modulo 19 adds one each frame (0, 1, 2 up to 18, then 0
							// again). So every 19th frame, a subset picked by a random start and
							// stride gets a new direction and new speeds.
							fogTick = (fogTick + 20) % 19;
							if (fogTick == 0)
							{
								int beg = ImageLoader.randomInt() % 10;
								int step = ImageLoader.randomInt() % 10 + 1;
								for (int i = beg; i < fogX.length; i += step)
								{
									fogFlipDirection[(i)] = (ImageLoader.randomInt() % 2) == 0;
									fogSpeedX[(i)] = (ImageLoader.randomInt() % 2 + effectLevel);
									fogSpeedY[(i)] = 1 + ImageLoader.randomInt() % 2;
								}
							}
							// Each flake falls by its Y speed and moves left or right by its X
							// speed, wrapped with % screenWidth. On reaching the bottom it
							// restarts at the top with new random values.
							for (int i = 0; i < fogX.length; i++)
							{
								fogY[(i)] += fogSpeedY[i];
								fogX[(i)] = fogFlipDirection[(i)] ? fogX[(i)] - fogSpeedX[(i)] : fogX[(i)] + fogSpeedX[(i)];
								fogX[i] = fogX[i] % GameState.screenWidth;
								if (fogY[(i)] >= GameState.screenHeight)
								{
									fogY[(i)] = 0;
									fogX[i] = (ImageLoader.randomInt() % GameState.screenWidth);
									fogFlipDirection[(i)] = (ImageLoader.randomInt() % 2) == 0;
									fogSpeedX[(i)] = ImageLoader.randomInt() % 2 + effectLevel;
									fogSpeedY[(i)] = 1 + (ImageLoader.randomInt() % 2);
									fogSize[(i)] = (ImageLoader.randomInt() % 3) < 1 ? 1 : 0;
								}
							}
							break;
						}
						case 3:
						{
							// Type 3: the fog tile is repeated screen size over tile size plus one
							// times in each direction, so partial tiles cover the right and bottom
							// edges. A screen 240 wide with 64-pixel tiles draws 4 columns
							// covering 256 pixels.
							for (int i = 0; i < (GameState.screenWidth / fogTile.getWidth()) + 1; i++)
							{
								for (int s = 0; s < (GameState.screenHeight / fogTile.getHeight()) + 1; s++)
								{
									g.drawImage(fogTile, i * fogTile.getWidth(), s * fogTile.getHeight(), Graphics.TOP | Graphics.LEFT);
								}
							}
							// Clouds move by cloudSpeed each frame. One that passes the right edge
							// restarts just left of the screen, and one fully past the left edge
							// restarts at the right edge, each at a new random height, so either
							// sign of speed keeps them cycling.
							for (int i = 0; i < particleCount; i++)
							{
								g.drawImage(cloudIsDark[i] ? cloudImageDark : cloudImageLight, cloudX[i], cloudY[i], Graphics.TOP|Graphics.LEFT);
								cloudX[i] += cloudSpeed;
								if (cloudX[i] > GameState.screenWidth)
								{
									cloudX[i] = -(cloudIsDark[i] ? cloudImageDark.getWidth() : cloudImageLight.getWidth());
									cloudY[i] = ImageLoader.random(GameState.screenHeight);
								}
								else if ((cloudX[i] + (cloudIsDark[i] ? cloudImageDark.getWidth() : cloudImageLight.getWidth())) < 0)
								{
									cloudX[i] = GameState.screenWidth;
									cloudY[i] = ImageLoader.random(GameState.screenHeight);
								}
							}
							break;
						}
						default:
						{
							
						}
					}
				}

                // In debug builds, each trigger rectangle is outlined in blue in screen
                // coordinates.
                if(GameConfig.debugOn) {
   
                	for(int i = 0; i < map.triggers.size(); i++)
                    {
                		final ScriptEvent sc = (ScriptEvent)map.triggers.elementAt(i);
              	        final int x = map.scrollX;
     			        final int y = map.scrollY;
     			        {
     			        	g.setColor(0x0000ff);
     			   	        g.drawRect((sc.rect.x - x), (sc.rect.y - y), sc.rect.width, sc.rect.height);
     			        }
                    }
                }
                
                // Effect animation state 1 plays until the animation finishes, then returns to 0,
                // which stops drawing it.
                if(GameState.effectAnimState != 0)
                {
                	if(GameState.effectAnimState == 1)
                    {
                		GameState.effectAnim.draw(g,GameState.originX,GameState.originY);
                		GameState.effectAnim.update();  
                		if(GameState.effectAnim.isFinished()) {
                			
                			GameState.effectAnimState = 0; 
                		}
                    }
                }
                // comboState -1 hides the counter. Digits are right-aligned to the right edge of
                // comboAnchor, 17 pixels apart: for count 12, '1' sits 34 pixels and '2' sits 17
                // pixels left of that edge.
                if(GameState.comboState != -1)
                {       
                    int x = GameState.originX+GameState.comboAnchor.x+GameState.comboAnchor.width ;
                    int y = GameState.originY+GameState.comboAnchor.y+GameState.comboAnchor.height/2;
        	    	String digits = GameState.comboCount+"";
        	    	// State 0 plays the intro. Each digit animation switches to its looping action
        	    	// num + 47 once its intro ends. When the main combo animation ends, it loops
        	    	// action 57 and the state moves to 1.
        	    	if(GameState.comboState == 0) {
        	    		
	    	    	    GameState.comboAnim.draw(g,GameState.originX,GameState.originY);
	     	        	GameState.comboAnim.update();
	     	        	for(int i = 0; i < digits.length(); i++) {
				    	    
	     	        		int num = Integer.parseInt(new Character(digits.charAt(i)).toString()) ;
	     	        		GameState.comboDigits[num].draw(g,x-(digits.length()-i)*17,y);
	     	        		GameState.comboDigits[num].update();
			     	        
			     	        if(GameState.comboDigits[num].isFinished()) {
			     	          
			     	            GameState.comboDigits[num].setActionIndex(num+47);
		  			            GameState.comboDigits[num].setLoopCount(-1); 
			     	        }
	     	        	}
	     	        	
			     	    if(GameState.comboAnim.isFinished()) {
				      	    GameState.comboAnim.setActionIndex(57);
				      	    GameState.comboAnim.setLoopCount(-1);
				        	GameState.comboState = 1;
				        }
        	    	        
        	    	} else if(GameState.comboState == 1) {
        	        
        	        
			            GameState.comboAnim.draw(g,GameState.originX,GameState.originY);
			            GameState.comboAnim.update(); 
			            for(int i = 0; i < digits.length(); i++) {
			        	
			        	    int num = Integer.parseInt(new Character(digits.charAt(i) ).toString());
			                GameState.comboDigits[num].draw(g,x-(digits.length()-i)*17,y);
			        	    GameState.comboDigits[num].update();
			            }
			        
        	        }
			        // The counter clears 4000 ms after comboStartTime, in either state.
			        GameState.comboCurrentTime = System.currentTimeMillis();
				    if(GameState.comboCurrentTime-GameState.comboStartTime > 4000) {
 				    	
 				    	GameState.comboState = -1 ;
				    	GameState.comboCount = 0;
				    	GameState.comboStartTime = 0 ;
				    	GameState.comboCurrentTime = 0;
				    }
                }
                updateEnemyBarVisibility();

				// The fill is clipped to the box width times the summed current HP of all listed
				// creatures over enemyMaxHpTotal, so 100 wide at 150 of 600 shows 25 pixels. Frame
				// 10 draws the bar frame and frame 11 the fill.
				if (GameState.showEnemyHpBar)
				{
					uiAnimation.getFrame(10).paint(g, GameState.originX, GameState.originY);
					int curHp = 0;
					for (int i = 0; i < entities.size(); i++)
					{
						Creature monster = ((Creature)entities.elementAt(i));
						curHp += monster.health[0];
					}
					int clipW = enemyBarRect.width * curHp / enemyMaxHpTotal;
					g.setClip(enemyBarRect.x + GameState.originX, enemyBarRect.y + GameState.originY, clipW, enemyBarRect.height);
					uiAnimation.getFrame(11).paint(g, GameState.originX, GameState.originY);
					g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
				}
				break;
			}

			case 1:
			{
				paintRevivePrompt(g);
				break;
			}
			default:
			{
				
			}
		}
	}
	
    /**
     * effectType picks the weather kind and effectParam scales its particle count. effectLevel
     * sets the slant, the drift speed or the cloud speed, depending on the type.
     */
    private int effectType;
    private int effectParam;
    private int effectLevel;
    /**
     * Count for the current effect: 10 per param for type 1, 64 per param for type 2 and 2 per
     * param for type 3.
     */
    private int particleCount;
    private int particleMinLength;
    private int particleLengthRange;
    private int particleSlant;
    
    private int[] particleX;
    private int[] particleY;
    /**
     * Splash countdown for each streak, running from 3 down to 0.
     */
    private int[] particleTimers; 
    private boolean[] fogFlipDirection;
    private int[] fogX;
    private int[] fogY;
    private int[] fogSpeedX;
    private int[] fogSpeedY;
    private int[] fogSize;
	/**
	 * Frame counter from 0 to 18 that times the fog reshuffles.
	 */
	private int fogTick;
	private Image fogTile;
	private Image cloudImageDark;
    private Image cloudImageLight;
    private int[] cloudX;
    private int[] cloudY ;   
	private boolean[] cloudIsDark;
	private int cloudSpeed;
	/**
	 * Frames left in the current fog drift, and that drift's direction from 0 to 3.
	 */
	private int driftTimer;
	private int driftDirection;
    
    /**
     * Tears down the arrays of the current effect type before storing the new values, so it must
     * read effectType first. Calling it with type 0 just clears the old effect.
     */
    public final void setEffect(int val, int val1, int val2)
    {
    	switch (effectType)
    	{
    		case 1:
			{
				particleX = null;
		        particleY = null;
		        particleTimers = null;
				break;
			}
            case 2:
			{
				fogX = null;
		        fogY = null;
		        fogSpeedX = null;
		        fogSpeedY = null;
		        fogSize = null;
				break;
			}
            case 3:
			{
            	cloudX = null;
            	cloudY = null;
            	cloudIsDark = null;
            	fogTile = null;
            	cloudImageDark = null;
            	cloudImageLight = null;
				break;
			}
    	}
    	
    	effectType = val;
    	effectParam = val1;
    	effectLevel = val2;
    	
    	switch (effectType)
    	{
    		case 1:
			{
				// Param 2 and level 2 give 20 streaks, a minimum length of 10, a length range of
				// 20 and a slant of 2. Timers start at random values so the splashes are
				// staggered.
				particleCount = effectParam * 10;
		        particleMinLength = 10;
		        particleLengthRange =  (30 - Math.abs(effectLevel) * 5);
		        particleSlant = effectLevel;
		        particleX = new int[particleCount];
		        particleY = new int[particleCount];
		        particleTimers = new int[particleCount];  
		        

		        for (int i = 0; i < particleCount; i++)
		        {
		        	particleTimers[i] = ImageLoader.randomInt() % 3;
		        }
		        break;
			}
            case 2:
			{
				// param << 6 is param times 64, so 2 gives 128 flakes, each with a random
				// position, direction, speeds and size.
				particleCount = effectParam << 6;
		        fogX = new int[particleCount];
		        fogY = new int[particleCount];
		        fogFlipDirection = new boolean[particleCount];
		        fogSpeedX = new int[particleCount];
		        fogSpeedY = new int[particleCount];
		        fogSize = new int[particleCount ];

		        for (int i = 0; i < fogX.length; i++)
		        {
		            fogX[i] = (ImageLoader.randomInt() % GameState.screenWidth);
		            fogY[i] = (ImageLoader.randomInt() % GameState.screenHeight);
		            fogFlipDirection[i] = ((ImageLoader.random.nextInt()) % 2) == 0;
		            fogSpeedX[i] = (ImageLoader.randomInt() % 2 + effectLevel);
		            fogSpeedY[i] = 1 + (ImageLoader.randomInt() % 2);
		            fogSize[i] = (ImageLoader.randomInt() % 3) < 1 ? 1 : 0;
		        }
				break;
			}
            case 3:
			{
				fogTile = ImageLoader.loadImage("/fog.png");
	            cloudImageDark = ImageLoader.loadImage("/fog01.png");
	            cloudImageLight = ImageLoader.loadImage("/fog02.png");
	            // param << 1 is twice param. Each cloud gets a random position and either the dark
	            // or the light image.
	            particleCount = effectParam << 1;
	            cloudSpeed = effectLevel;
	            cloudX = new int[particleCount]; 
	            cloudY = new int[particleCount];
	            cloudIsDark = new boolean[particleCount];
	            for (int i = 0; i < particleCount; i++)
	            {
	            	cloudX[i] = ImageLoader.random(GameState.screenWidth);
	            	cloudY[i] = ImageLoader.random(GameState.screenHeight);
	            	cloudIsDark[i] = ImageLoader.randomBoolean();
	            }  
				break;
			}
    	}
    }
	
	/**
	 * Draws the revive screen. It resets any scroll transform so the text lands at screen
	 * coordinates and clears to black. It then draws the lines in white from textX and textY, the
	 * hero sprite 60 pixels below them, the prompt, and the two answer labels in the lower
	 * corners.
	 */
	private void paintRevivePrompt(Graphics g)
	{
		if(GameState.scrollX > 0)
		{
			GameView.restoreScrollTransform(g);
	        GameState.scrollX = 0;
	        GameState.scrollY = 0;
		}
        g.setColor(0x000000);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        g.setFont(GameState.font);
        g.setColor(0x00ffffff);
        for (int i = 0; i < reviveLines.length; ++i)
        {
        	g.drawString(reviveLines[i], textX, textY + (i * lineHeight), Graphics.TOP | Graphics.LEFT);
        }
        int x = GameState.originX;
        int y = textY + reviveLines.length * lineHeight + 60;
        {
        	GameState.mainHero.sprite.advance(105, -1);
        	GameState.mainHero.sprite.draw(g, x, y);
        }
        String message = "是否消耗6000功德水晶复活";
        // Assumes 14 pixels per character to centre the prompt horizontally.
        final int textWidth = message.length() * 14;
        DrawUtil.drawText(g, message, (GameState.screenWidth - textWidth) >> 1, GameState.screenHeight - 50, 14, 14, 10, 0, 0, 0);
        DrawUtil.drawText(g, "是", 5, (GameState.screenHeight - 14 - 5), 14, 14, 10, 0, 0, 0);
        DrawUtil.drawText(g, "否", GameState.screenWidth - 15, (GameState.screenHeight - 14 - 5), 14, 14, 10, 0, 0, 0);
	}

	/**
	 * Item indexes used by the quick HP and MP keys and by automatic use. -1 means none is set.
	 */
	public int hpPotionSlot = -1;
	public int mpPotionSlot = -1;

	/**
	 * Time at which HP or MP first dropped below half, or 0 when not waiting.
	 */
	private long hpLowSince = 0;
	private long mpLowSince = 0;

	/**
	 * Whether HP or MP is currently below half of its max.
	 */
	private boolean hpLow = false;
	private boolean mpLow = false;

	/**
	 * Set after the 500 ms wait, and cleared only when a potion is taken or the hero dies.
	 */
	private boolean hpPotionDue = false;
	private boolean mpPotionDue = false;

	public final void dispose()
	{
		
	}
	
	public final void pointerPressed(int x, int y)
	{
	
	}

	/**
	 * Builds a fresh party, then runs the configured start script with the main hero as its actor.
	 */
	public final void startDefaultMap()
	{
		if (GameConfig.debugMode)
		{
			System.out.println("MapManager.initDefaultStart()");
		}
		initHeroes();
		ScriptContext map = MusicPlayer.createContext("/" + GameConfig.initScript, heroes[mainHeroIndex], true);
		MusicPlayer.execute(map);
	}
	
	public final void initHeroes()
	{
		// Nothing is owned or worn before the seeding below (the heroes built here carry no
		// equipment bonus); a load reads both arrays back afterwards.
		for (int i = 0; i < Stats.itemCounts.length; i++)
		{
			Stats.itemCounts[i] = 0;
		}
		for (int i = 0; i < Stats.equipped.length; i++)
		{
			Stats.equipped[i] = -1;
		}
		{
			// New games start with 10 of item 0 as the HP quick potion and 10 of item 4 as the MP
			// one.
			Stats.itemCounts[(0)] = 10;
			hpPotionSlot = 0;
		}
		{
			Stats.itemCounts[(4)] = 10;
			mpPotionSlot = 4;
		}
		// Story flags, mission progress, script state, status effects and merit are reset along
		// with the party.
		GameState.storyFlags.clear();
		game.menuScene.missionIndex = 0;
        MusicPlayer.reset();
 		
		// All heroes start hidden with behaviour 0. setMainHero then shows only the main hero and
		// links the rest to follow.
		heroes = new Hero[heroCount];
		for (int s = 0; s < heroCount; ++s)
		{
			heroes[s] = new Hero(s, null, pathFinder, map);
			heroes[s].setBehaviorType(0);
			heroes[s].visible = false;
		}
		GameState.mainHero = heroes[0];		
		for (int i = 0; i < heroes.length; i++)
		{
	        heroes[i].visible = false;
		}
		setMainHero(mainHeroIndex);
		for(int i = 0;i < GameState.statusEffects.length; i++) 
		{
		    if(GameState.statusEffects[i] != null)GameState.statusEffects[i].active = false;
		}
		GameState.merit = 0;
		
		
	}
	
	/**
	 * Enters the configured start map at its configured start position.
	 */
	public final void loadStartMap()
	{
		SceneUtil.enterMap(game, GameConfig.startMap, GameConfig.initX, GameConfig.initY);	
	}
	
	/**
	 * Writes the main hero index, one visibility flag per hero, and then the map. readFrom must
	 * read back in the same order.
	 */
	public final void writeTo(InputEvent out)
	{
		out.writeInt(mainHeroIndex);
		for (int i = 0; i < heroes.length; ++i)
		{
			Hero hero = heroes[i];
			out.writeBoolean(hero.visible);
		}
		map.writeTo(out);
	}

	/**
	 * Expects heroes to exist with the same count as when the data was written, so initHeroes must
	 * run first. setMainHero rebuilds the follow chain before the map is read.
	 */
	public final void readFrom(DataInputStream dis) throws IOException
	{
		mainHeroIndex = dis.readInt();
		for (int h = 0; h < heroes.length; ++h)
		{
			Hero hero = heroes[h];
			hero.visible = dis.readBoolean();
		}
		setMainHero(mainHeroIndex);
		map.readFrom(dis);
	}
	
	/**
	 * Starts in play state with no quick potions set. The map and the path finder get this bus as
	 * their owner.
	 */
	public EventBus(GameView game)
	{
		hpPotionSlot = -1;
		mpPotionSlot = -1;
		hpLowSince = 0;
		mpLowSince = 0;
		hpLow = false;
		mpLow = false;
		hpPotionDue = false;
		mpPotionDue = false;
		
		this.game = game;
		pathFinder = new PathFinder(this);
		map = new TileMap(this);
		state = 0;
	}
	
	/**
	 * Clears each hero's prev and next links first, so links left from an earlier list are not
	 * carried into this one. It then loads sprites and adds each hero.
	 */
	public final void addHeroesTo(SpriteList layer)
	{
		for (int i = 0; i < heroes.length; ++i)
		{
			heroes[i].prev = null;
			heroes[i].next = null;
		}
		for (int i = 0; i < heroes.length; ++i)
		{
			heroes[i].loadSprites();
			layer.add(heroes[i]);
		}
	}

	public final void setMainHero(int heroIndex)
	{
		if (GameConfig.debugMode)
		{
			System.out.println("==================setMainHero " + heroIndex);
		}
		// The main hero is shown and gets behaviour 0 and no parent. Every other hero gets
		// behaviour 4 and follows the hero before it in the chain: with 3 heroes and main hero 1,
		// hero 0 follows 1 and hero 2 follows 0.
		mainHeroIndex = heroIndex;
		Hero mainHero = heroes[mainHeroIndex];
		Actor host = mainHero;
		mainHero.visible = true;
		host.setBehaviorType(0);
		host.setParent(null);
		for (int i = 0; i < heroes.length; ++i)
		{
			if (mainHeroIndex == i)
			{
				continue;
			}
			if (GameConfig.debugMode)
			{
				System.out.println(heroes[i].name + " follow " + host.name);
			}
			heroes[i].setBehaviorType(4);
			heroes[i].setParent(host);
			host = heroes[i];
		}
		GameState.mainHeroIndex = mainHeroIndex;
		GameState.mainHero = heroes[mainHeroIndex];
	}
	
	public final void setHeroPosition(int x, int y)
	{
		for (int i = 0; i < heroes.length; ++i)
		{
			heroes[i].setPosition(x, y);
		}
	}

	/**
	 * Returns null until initHeroes has built the party.
	 */
	public final Actor getMainHero()
	{
		if (heroes == null)
		{
			return null;
		}
		return heroes[mainHeroIndex];
	}

	/**
	 * Resets the game view, clears the map cache and unloads the UI and icon animations. show must
	 * run again before painting, since uiAnimation is then null.
	 */
	public final void hide()
	{
		game.reset();
		map.clearCache();
		uiAnimation.unload();
		uiAnimation = null;
		iconAnimation0.unload();
		iconAnimation1.unload();
		iconAnimation0 = null;
		iconAnimation1 = null;
	}

	/**
	 * Clears each hero's history, and does nothing before the party exists.
	 */
	public final void resetHeroes()
	{
		if (heroes != null)
		{
			for (int i = 0; i < heroes.length; ++i)
			{
				heroes[i].clearHistory();
			}
		}
	}
}
