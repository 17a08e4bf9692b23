package unnamed;

/**
 * An actor spawned from a map's spawn list (SceneUtil.spawnObject): the unit type id picks its
 * sprite as for any map actor, and the spawn record's MapInfo gives its name.
 */
public final class NpcSprite extends Actor {
    public NpcSprite(EventBus bus, int id, PathFinder finder, TileMap world, TileMap map, MapInfo info) {
        super(id, bus.getMainHero(), finder, world);
        this.name = info.name;
    }
}
