/*
 * Executes one script command against the game view and the static GameState and Stats. runCommand
 * reads the opcode from resolveValue(0), takes its arguments from indexes 1 to 3 and its text from
 * textAt(0), and then changes music, HUD, camera, dialog, equipment, flags, items or the current
 * scene. Command 8 calls placeEffect, which sets the offset and text rectangle that slot 0 is
 * placed with. Command 9 undoes a command 8 effect that was loaded from its own file. The actor
 * field keeps the last actor looked up by command 10 or by placeEffect.
 */
package unnamed;

public final class ScriptHandler
{	public Actor actor;
	public GameView view;
	
	public ScriptHandler(GameView view)
	{	this.view = view;
	}
	
	/**
	 * Opcode 30 and any unlisted opcode do nothing; since nothing follows the switch, break and
	 * return end the method alike.
	 */
	public final void runCommand(ScriptContext ctx)
	{	switch(ctx.resolveValue(0))
		{	case 1:
			{	if((GameState.hudSide = ctx.resolveValue(1)) == 0)
				{	view.gameplayScene.uiAnimation.setActionIndex(1);
					view.gameplayScene.uiAnimation.setLoopCount(1);
				}
				else if(GameState.hudSide == 1)
				{	view.gameplayScene.uiAnimation.setActionIndex(2);
					view.gameplayScene.uiAnimation.setLoopCount(1);
				}
				GameState.hudAnimState = 0;
				return;
			}
			case 4:
			{	SceneUtil.removeEnemies(view);
				return;
			}
			case 5:
			{	view.stopMusic();
				int track = ctx.resolveValue(1);
				// Track 3 loads "3.mid"; the track is loaded even with music off and is played
				// only when musicOn is set.
				view.loadMusic(-1, track+".mid", 0);
				if(GameState.musicOn)
				{	view.playMusic();
					return;
				}
			} break;
			case 7:
			{	view.stopMusic();
				return;
			}
			case 8:
			{	int index = ctx.resolveValue(1);
				GameState.effectId = ctx.resolveValue(2);
				//0 plays the shared animation, otherwise the sprite's own file is loaded
				if((GameState.effectSource = ctx.resolveValue(3)) == 0)
				{	GameState.activeAnim = GameState.sharedAnim;
				}
				else
				{	String name = GameState.spriteInfos[index];
					// The file name is spriteInfos[index] with a leading slash, and the same index
					// picks the actor in placeEffect.
					GameState.activeAnim = new Animation("/"+name);
				}
				// placeEffect must run before configureSlot, because it sets the offsetX and
				// offsetY that slot 0 is placed at.
				placeEffect(index, GameState.effectId, GameState.effectSource);
				GameState.activeAnim.configureSlot(GameState.activeAnim.slots, 0, GameState.effectId, GameState.offsetX, GameState.offsetY,
				                          0, 0, 1, -1, 0, 1, GameState.activeAnim, 0);
				GameState.effectActive = 1;
				return;
			}
			case 9:
			{	GameState.effectActive = 0;
				// Only an animation that command 8 loaded from its own file (source 1) is unloaded
				// and dropped; the shared animation stays loaded and only effectActive is cleared.
				if(GameState.effectSource == 1 && GameState.activeAnim != null)
				{	GameState.activeAnim.slots[0][7] = 0;
					GameState.activeAnim.unload();
					GameState.activeAnim = null;
					return;
				}
			} break;
			case 10:
			{	int index = ctx.resolveValue(1);
				// The id must name a sprite on the current map, since the actor's position is used
				// at once.
				this.actor = view.gameplayScene.map.sprites.findById(index);
				SceneUtil.centerCamera(view, this.actor.x, this.actor.y);
				GameState.focusId = index;
				view.gameplayScene.map.cameraDirty = true;
				return;
			}
			case 11:
			{	GameState.equipIndex = ctx.resolveValue(1);
				GameState.equipChanged = 1;
				GameState.updateEquipment();
				GameState.mainHero.loadSkillAnims();
				if(Stats.equipped[0] != -1)
				{	MenuScreen.removeEquipBonus(Stats.equipped[0]-14);
					Stats.itemCounts[Stats.equipped[0]] = 1;
				}
				Stats.equipped[0] = 36+GameState.equipIndex;
				MenuScreen.applyEquipBonus(Stats.equipped[0]-14);
				Stats.itemCounts[36+GameState.equipIndex] = 0;
				return;
			}
			case 13:
			{	GameState.dialogText = ctx.textAt(0);
				GameState.textMode = 1;
				view.setDialogActive(true);
				view.titleScene.initParticles();
				// The dialog is split into pages at each '|'.
				view.pageLines = ImageLoader.split(GameState.dialogText, "|");
				return;
			}
			case 15:
			{	// The bubble stands at its speaker on screen: the speaker's position less the map's scroll.
				// It draws from the speaker's own animation, and leaves a command 8 effect's alone.
				Actor speaker = view.gameplayScene.map.sprites.findById(ctx.resolveValue(1));
				GameState.bubbleAnim = speaker.sprite;
				GameState.bubbleX = speaker.x - view.gameplayScene.map.scrollX;
				GameState.bubbleY = speaker.y - view.gameplayScene.map.scrollY;
				int frame = ctx.resolveValue(2);
				GameState.speechLines = ImageLoader.split(ctx.textAt(0), "|");
				GameState.bubbleAnim.configureSlot(GameState.bubbleAnim.slots, 0, frame, GameState.bubbleX, GameState.bubbleY,
				                          0, 0, 1, -1, 0, -1, GameState.bubbleAnim, 0);
				// Only the first box of item 0 of the chosen action is read; if it is not type 4,
				// bubbleRect keeps its earlier values.
				Anchor[] anchors = GameState.bubbleAnim.data.actions[frame].items[0].getBoxes();
				Anchor anchor = anchors[0];
				if(anchor.type == 4)
				{	GameState.bubbleRect[0] = GameState.bubbleX+anchor.x;
					GameState.bubbleRect[1] = GameState.bubbleY+anchor.y;
					GameState.bubbleRect[2] = anchor.width;
					GameState.bubbleRect[3] = anchor.height;
				}
				// Slot 1 shows action 104 at the top-left corner of the rectangle.
				GameState.bubbleAnim.configureSlot(GameState.bubbleAnim.slots, 1, 104, GameState.bubbleRect[0], GameState.bubbleRect[1],
				                          0, 0, 1, -1, 0, -1, GameState.bubbleAnim, 0);
				GameState.bubbleShown = true;
				return;
			}
			case 16:
			{	GameState.mainHero.level = ctx.resolveValue(1);
				GameState.mainHero.recalcStats();
				GameState.mainHero.refillStats();
				GameState.experience = 0;
				return;
			}
			case 17:
			{	int slot = ctx.resolveValue(1);
				int item = ctx.resolveValue(2);
				if(Stats.equipped[slot] != -1)
				{	MenuScreen.removeEquipBonus(Stats.equipped[slot]-14);
				}
				Stats.equipped[slot] = item;
				MenuScreen.applyEquipBonus(Stats.equipped[slot]-14);
				return;
			}
			case 18:
			{	if((GameState.difficulty = ctx.resolveValue(1)) == 0)
				{	GameState.mainHero.sprite.slots[21][7] = 0;
					return;
				}
				GameState.mainHero.sprite.configureSlot(GameState.mainHero.sprite.slots, 21, 103, 0, 0, 1, 1, 1, -1, 1, -1,
				                              GameState.mainHero.sprite, 0);
				return;
			}
			case 19:
			{	view.setGameState(view.worldMapScene, -1, true, true, false);
				// saveSlot counts from 1, so slot 1 saves to index 0.
				SceneUtil.saveGame(view, GameState.saveSlot-1);
				SceneUtil.queueMessage("\u81ea\u52a8\u4fdd\u5b58\u6210\u529f", true);
				return;
			}
			case 20:
			{	int flag = ctx.resolveValue(1);
				GameState.flags[flag] = 1;
				return;
			}
			case 21:
			{	GameState.storyStage = ctx.resolveValue(1);
				return;
			}
			case 22:
			{	int target = ctx.resolveValue(1);
				int amount = ctx.resolveValue(2);
				// A target of -1 adds to merit; any other target adds to experience, so target 2
				// with amount 50 raises experience by 50.
				if(target == -1)
				{	GameState.merit += amount;
					return;
				}
				GameState.experience += amount;
				return;
			}
			case 23:
			{	// With no weapon worn (-1) there is no count to clear.
				if(Stats.equipped[0] != -1)
				{	Stats.itemCounts[Stats.equipped[0]] = 0;
				}
				Stats.equipped[0] = -1;
				GameState.mainHero.attackBonus = 0;
				// Attack is worked out again once the bonus is 0.
				GameState.mainHero.attack = GameState.mainHero.calcAttack();
				return;
			}
			case 24:
			{	GameState.state = 1;
				view.setGameState(view.menuScene, -1, false, true, false);
				return;
			}
			case 25:
			{	view.menuScene.missionIndex = ctx.resolveValue(1);
				return;
			}
			case 26:
			{	int skill = ctx.resolveValue(1);
				// The value is cast to byte, so 300 is stored as 44.
				byte value = (byte) ctx.resolveValue(2);
				GameState.skillLevels[skill] = value;
				// Only skills 0 to 3 reload their animation.
				if(skill<4)
				{	GameState.mainHero.loadSkillAnim(skill);
					return;
				}
			} break;
			case 27:
			{	int flag = ctx.resolveValue(1);
				GameState.flags[flag] = 0;
				return;
			}
			case 28:
			{	GameState.state = 3;
				view.setGameState(view.menuScene, -1, false, true, false);
				return;
			}
			case 29:
			{	int item = ctx.resolveValue(1);
				int amount = ctx.resolveValue(2);
				// Only itemCounts[item] gains the amount; an item outside the array matches no
				// index, so nothing changes and nothing is thrown.
				for(int i = 0; i<Stats.itemCounts.length; i++)
				{	if(i == item)
					{	Stats.itemCounts[i] += amount;
						return;
					}
				}
				return;
			}
			case 30:
				return;
			case 31:
			{	GameState.resumed = true;
				view.setGameState(view.gameplayScene, -1, false, false, false);
				return;
			}
			case 32:
			{	GameState.rewardItem = ctx.resolveValue(1);
				GameState.rewardActor = ctx.resolveValue(2);
				Actor npc = view.gameplayScene.map.sprites.findById(GameState.rewardActor);
				npc.visible = false;
				GameState.equipIndex = GameState.rewardItem;
				GameState.equipChanged = 1;
				GameState.updateEquipment();
				GameState.mainHero.loadSkillAnims();
				if(Stats.equipped[0] != -1)
				{	MenuScreen.removeEquipBonus(Stats.equipped[0]-14);
					Stats.itemCounts[Stats.equipped[0]] = 1;
				}
				Stats.equipped[0] = 36+GameState.equipIndex;
				MenuScreen.applyEquipBonus(Stats.equipped[0]-14);
				Stats.itemCounts[36+GameState.equipIndex] = 0;
				// Actor ids 56, 57, 68 and 19 set heroFlags 0 to 3; any other id sets none.
				if(GameState.rewardActor == 56)
				{	GameState.heroFlags[0] = true;
					return;
				}
				if(GameState.rewardActor == 57)
				{	GameState.heroFlags[1] = true;
					return;
				}
				if(GameState.rewardActor == 68)
				{	GameState.heroFlags[2] = true;
					return;
				}
				if(GameState.rewardActor == 19)
				{	GameState.heroFlags[3] = true;
					return;
				}
			} break;
			case 33:
			{	Actor.aiEnabled = ctx.resolveValue(1) == 0;
			} break;
			case 34:
			{	// The game is cleared: the ending screen shows until a key returns to the title.
				view.setGameState(view.endingScene, 0, true, true, false);
				return;
			}
			default:
				break;
		}			
	}
	
	/**
	 * Works out the effect's screen origin and the view rectangle from anchor type 4. Source 0
	 * anchors at the actor's type 3 point, made relative to the map scroll; any other source centres
	 * on the screen. Action effectId+1 is read, so the animation must hold that many actions.
	 */
	public final void placeEffect(int index, int effectId, int source)
	{	actor = view.gameplayScene.map.sprites.findById(index);
		if(source == 0)
		{	Anchor[] anchors = actor.sprite.getCurrentAction().pick(0).getBoxes();
			// Only the first type 3 anchor counts; if there is none, offsetX and offsetY keep
			// earlier values. With actor.x 100, anchor.x 8 and scrollX 40, offsetX is 68.
			for(int i = 0; i<anchors.length; i++)
			{	Anchor anchor = anchors[i];
				if(anchor.type == 3)
				{	GameState.offsetX = actor.x+anchor.x-view.gameplayScene.map.scrollX;
					GameState.offsetY = actor.y+anchor.y-view.gameplayScene.map.scrollY;
					break;
				}
			}
			
			Anchor[] anchors2 = GameState.sharedAnim.data.actions[effectId+1].items[0].getBoxes();
			// Each type 4 anchor calls setTextRect, so the last one decides the text rectangle.
			for(int i = 0; i<anchors2.length; i++)
			{	Anchor anchor = anchors2[i];
				if(anchor.type == 4)
				{	GameState.rectX = GameState.offsetX+anchor.x;
					GameState.rectY = GameState.offsetY+anchor.y;
					GameState.rectW = anchor.width;
					GameState.rectH = anchor.height;
					
					GameView.setTextRect(GameState.rectX, GameState.rectY, GameState.rectW, GameState.rectH);
				}
			}
		}
		else
		{	GameState.offsetX = GameState.screenWidth>>1;
			GameState.offsetY = GameState.screenHeight>>1;
			Anchor[] anchors = GameState.activeAnim.data.actions[effectId+1].items[0].getBoxes();

			for(int i = 0; i<anchors.length; i++)
			{	Anchor anchor = anchors[i];
				if(anchor.type == 4)
				{	GameState.rectX = GameState.offsetX+anchor.x;
					GameState.rectY = GameState.offsetY+anchor.y;
					GameState.rectW = anchor.width;
					GameState.rectH = anchor.height;
					
					GameView.setTextRect(GameState.rectX, GameState.rectY, GameState.rectW, GameState.rectH);
				}
			}
		}
	}
}
