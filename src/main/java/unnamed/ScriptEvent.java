/*
 * Holds one map trigger whose trigger method runs its script through MusicPlayer.createContext and
 * execute, in a way chosen by stype. Types 1 and 3 fire at once and take themselves off the map's
 * trigger list. Types 0 and 4 fire while the main hero stands inside rect; type 0 also needs the
 * hero active, and type 4 then removes itself. Type 2 fires when the hero's isAhead check on a
 * visible npc passes and GameState allows interaction. Only types 0, 2 and 4 return true after
 * firing.
 */
package unnamed;

public final class ScriptEvent
{	public String script;
	public Rect rect;
	public boolean repeatable;
  	public int stype;

  	private Actor npc;

  	public final String toString()
	{	return "event[script="+script+" npc="+npc.slot+" rect="+rect+" stype="+stype+"]";
  	}
	
	public ScriptEvent(boolean repeatable, Actor npc)
	{	this.npc = npc;
	}

	public final boolean trigger(EventBus bus) 
	{	Actor actor = bus.getMainHero();
		TileMap map = bus.map;
		if(this.stype == 1) 
		{	ScriptContext ctx = MusicPlayer.createContext(this.script, this.npc, this.repeatable);
			MusicPlayer.execute(ctx);
			// Types 1 and 3 return false even after their script has run.
			removeFrom(map);
		}
		else if(this.stype == 0)
		{	if(actor.active)
			{	if(this.rect.contains(actor.x, actor.y))
				{	ScriptContext ctx = MusicPlayer.createContext(this.script, this.npc, this.repeatable);
					MusicPlayer.execute(ctx);
					return true;
				}
			}
		}
		else if(this.stype == 4)
		{	if(this.rect.contains(actor.x, actor.y))
			{	ScriptContext ctx = MusicPlayer.createContext(this.script, this.npc, this.repeatable);
				MusicPlayer.execute(ctx);
				removeFrom(map);
				return true;
			}
		}
		else if(this.stype == 2)
		{	// An npc that is hidden, or that is the current actor, cannot be talked to.
			if(!this.npc.visible || actor.equals(this.npc))
			{	return false;
			}
			if(actor.isAhead(this.npc))
			{	if(!GameState.canInteract())
				{	return false;
				}
				// The npc is turned to the hero's facing before its script starts.
				this.npc.setDirection(actor.getFacing());
				ScriptContext ctx = MusicPlayer.createContext(this.script, this.npc, this.repeatable);

				MusicPlayer.execute(ctx);
				GameState.clearInput();
				return true;
			}
		}
		else if(this.stype == 3)
		{	ScriptContext ctx = MusicPlayer.createContext(this.script, this.npc, this.repeatable);
			// Marks ctx as waiting before it runs, unlike the other types.
			ctx.waiting = true;
			MusicPlayer.execute(ctx);
			removeFrom(map);
		}
		return false;
	}
	
	/**
	 * Synchronized on this event; it takes this trigger out of the map's triggers with
	 * removeElement.
	 */
	private synchronized void removeFrom(TileMap map)
	{	map.triggers.removeElement(this);
	}
}
