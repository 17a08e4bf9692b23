package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class CombatTest {
    private static Creature enemy(EventBus bus, int slot, int defense) {
        Creature enemy = new Creature(slot, null, bus.inputHandler, bus.map);
        enemy.type = 3;
        enemy.health = new int[] {500, 500};
        enemy.defense = defense;
        enemy.ratio = 50;
        bus.map.sprites.add(enemy);
        return enemy;
    }

    @Test
    public void aHeroHitDealsAttackLessDefenceScaledByRatioPlusTheRollAndAtLeastTen() throws Exception {
        EventBus bus = Midp.view().gameplayScene;
        GameState.startGame();
        GameState.unitTypes = new String[] {"A_00", "A_00", "A_00"};
        // a new game's hero, joined to the map as TileMap.load joins it
        bus.initHeroes();
        bus.releaseHeroImages(bus.map.sprites);
        Hero hero = GameState.mainHero;
        // all stand on one spot, so the hero's attack box (type 1) covers their body boxes (type 0)
        Creature weak = enemy(bus, 1, 21);
        Creature armoured = enemy(bus, 2, 1000);
        Random random = ImageLoader.random;
        // every roll random(n) gives 10 % n: the bonus random(1, 21) is 11, and no double hit
        ImageLoader.random = new Random() {
            public int nextInt() {
                return 20;
            }
        };
        try {
            hero.updateSprite(bus.map);
        } finally {
            ImageLoader.random = random;
        }
        assertEquals(500 - ((hero.attack - 21) * 50 / 100 + 11), weak.health[0]);
        assertEquals(500 - 10, armoured.health[0]);
        assertEquals(2, weak.state);
    }
}
