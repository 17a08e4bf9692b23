package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An enemy from a map's spawn list (SceneUtil.spawnEnemy): the unit type id picks its sprite as
 * for any map actor, its stats in /EnemyPrate.bin (Tables.entries) and its scripts in the enemy
 * file (GameConfig.enemyPrefix, ImageLoader.loadIntTables's layout); the spawn record's MapInfo
 * gives its name. Each tick it runs a script picked by the hero's distance: 1 when he is within
 * reach, now and then 2 while he is in sight, else 0 unless it still wanders. Hit, it staggers;
 * killed, it falls and drops its money and experience, and by its drop rate a potion, which fly
 * to the hero. Its sheet: 12-15 stagger and 20 fall besides the scripts' actions; the hit sparks
 * on it come from the hero's effect sheet.
 */
public final class NpcSprite extends Creature {
    /**
     * Shared by all enemies and read by the first constructor only.
     */
    private static int[][][] enemyScripts;
    private EnemyData data;

    public NpcSprite(EventBus bus, int id, PathFinder finder, TileMap world, TileMap map, MapInfo info) {
        super(id, bus.getMainHero(), finder, world);
        this.name = info.name;
        data = Tables.entries[id];
        health = new int[] {data.hp, data.hp};
        attack = data.attack;
        defense = data.defense;
        // hits land whole (Creature.updateCombat scales them by it; the record has no such field)
        ratio = 100;
        type = 3;
        // the particle records of the three missile groups (ParticleGroups.LAYOUTS)
        particles = new int[3][5][15];
        ready = true;
        if (enemyScripts == null) {
            enemyScripts = ImageLoader.loadIntTables("/" + GameConfig.enemyPrefix + ".bin");
        }
        bus.addEntity(this);
    }

    protected void updateSprite(TileMap map) {
        // Actor's constructor calls this before the sheets are loaded.
        if (!active) {
            return;
        }
        // Drops keep moving and painting after death, so the money and experience still reach the
        // hero.
        for (int i = 0; drops != null && i < drops.length; i++) {
            if (drops[i] != null) {
                drops[i].move();
            }
        }
        updateEffects(map, sprite);
        if (dead) {
            return;
        }
        // Falling: action 20 plays once, and then the enemy is dead.
        if (state == 1) {
            sprite.advance(20, 1);
            if (sprite.isFinished()) {
                dead = true;
                drops = new Projectile[] {drop(10), drop(15),
                        ImageLoader.random(100) < data.dropRate ? drop(ImageLoader.random(2) * 5) : null};
            }
            return;
        }
        if (state == 2) {
            // The stagger action per facing is 12 + facing (12..15). When it ends, control returns
            // to the scripts.
            sprite.advance(12 + getFacing(), 1);
            if (sprite.isFinished()) {
                state = 0;
            }
            return;
        }
        if (attacking || casting) {
            sprite.update();
            if (attacking) {
                updateCombat(map, sprite);
            }
            if (sprite.isFinished()) {
                attacking = casting = false;
            }
        } else {
            super.updateSprite(map);
        }
        Actor hero = GameState.mainHero;
        // -1 means no script is picked. 1 is within 24 px, 2 is a 1-in-16 chance within 120 px, 0
        // is otherwise, and -1 is kept while it wanders.
        if (scriptIndex < 0) {
            scriptIndex = isNear(hero, 24, 24) ? 1 : isNear(hero, 120, 120) && ImageLoader.random(16) == 0 ? 2
                    : behavior == null ? 0 : -1;
            // it wanders (round where it started) until it strikes or casts
            if (scriptIndex > 0) {
                setBehaviorType(0);
            }
        }
        runScript(enemyScripts, slot, hero.x, hero.y);
        spawnEffects(map, map.scrollX, map.scrollY, sprite);
    }

    // A save keeps a map actor's state as its behaviour type (TileMap.readFrom); an enemy comes
    // back from the spawn list as it was spawned, whatever it was doing.
    public void setState(byte state) {
    }

    private Projectile drop(int kind) {
        Projectile drop = new Projectile(kind, x, y, ImageLoader.random(8));
        drop.setOutcome(data.money, data.exp);
        return drop;
    }

    public void paint(Graphics g, int offsetX, int offsetY) {
        if (!dead) {
            super.paint(g, offsetX, offsetY);
        }
        drawEffects(g, offsetX, offsetY, effectGroup, sprite);
        for (int i = 0; i < sprite.slots.length; i++) {
            Animation.drawSlot(sprite.slots[i], x - offsetX, y - offsetY, g, sprite.children[i]);
        }
        for (int i = 0; i < floatingTexts.length; i++) {
            drawFloatingText(g, textSteps, offsetX, offsetY, floatingTexts[i]);
        }
        for (int i = 0; drops != null && i < drops.length; i++) {
            if (drops[i] != null) {
                drops[i].paint(g, offsetX, offsetY);
            }
        }
    }
}
