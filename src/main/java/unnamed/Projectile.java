/*
 * Builds a projectile of a given kind at a start point and heading, drawn from one shared
 * animation file. Each call to move first travels straight for lifespan ticks with a stride that
 * grows with age, then re-aims every tick at GameState.mainHero at a fixed speed. setOutcome
 * stores a reward chosen by kind, which the four getters report.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Projectile
extends Creature {
    public int kind;
    
    private int[] velocity;
    
    private int speed;
    private int homingSpeed;
    
    private int heading;
    private int age;
    private int lifespan;
    private int[] directionStep;
    private int hpPercent;
    private int mpPercent;
    private int money;
    private int exp;
    
    private static int[][] directionTable;

    private int[] stepVector;

    /**
     * Directions 0 to 3 move straight along the axes at speed. Directions 4 to 7 scale speed by a
     * 16.16 fixed-point table row, then divide by 65536, and negate y so positive table y points
     * up on screen.
     */
    public Projectile(int kind, int initX, int initY, int direction) {
        // Defaults are set before kind and direction are applied; speed and homingSpeed are both
        // 2, and lifespan is 9 ticks of straight travel.
        this.velocity = new int[2];
        this.speed = 2;
        this.homingSpeed = 2;
        this.heading = 0;
        this.age = 0;
        this.lifespan = 9;
        this.directionStep = new int[]{0, 0};
        this.hpPercent = 0;
        this.mpPercent = 0;
        this.money = 0;
        this.exp = 0;
        this.kind = -1;
        this.stepVector = new int[]{0, 0, 0};
        
        this.kind = kind;
        // kind must be set first; it later selects the sequence drawn from the shared animation
        // file.
        this.reloadResource();
        
        this.heading = direction;
        // A direction outside 0 to 7 matches no case and leaves velocity at (0, 0), so the
        // projectile holds still until homing starts.
        switch (this.heading) {
            case 0: {
                this.velocity[0] = this.speed;
                this.velocity[1] = 0;
                this.directionStep[0] = 1;
                this.directionStep[1] = 0;
                break;
            }
            case 1: {
                this.velocity[0] = 0;
                this.velocity[1] = -this.speed;
                this.directionStep[0] = 0;
                this.directionStep[1] = -1;
                break;
            }
            case 2: {
                this.velocity[0] = -this.speed;
                this.velocity[1] = 0;
                this.directionStep[0] = -1;
                this.directionStep[1] = 0;
                break;
            }
            case 3: {
                this.velocity[0] = 0;
                this.velocity[1] = this.speed;
                this.directionStep[0] = 0;
                this.directionStep[1] = 1;
                break;
            }
            case 4: {
                // With speed 2 and 46341, 2 * 46341 / 65536 = 1, so diagonal steps shrink to 1 per
                // axis; the division truncates toward zero, so negative components are -1 too.
                this.velocity[0] = this.speed * directionTable[1][0] / 65536;
                this.velocity[1] = -(this.speed * directionTable[1][1]) / 65536;
                this.directionStep[0] = 1;
                this.directionStep[1] = -1;
                break;
            }
            case 5: {
                this.velocity[0] = this.speed * directionTable[3][0] / 65536;
                this.velocity[1] = -(this.speed * directionTable[3][1]) / 65536;
                this.directionStep[0] = 1;
                this.directionStep[1] = -1;
                break;
            }
            case 6: {
                this.velocity[0] = this.speed * directionTable[5][0] / 65536;
                this.velocity[1] = -(this.speed * directionTable[5][1]) / 65536;
                this.directionStep[0] = 1;
                this.directionStep[1] = -1;
                break;
            }
            case 7: {
                this.velocity[0] = this.speed * directionTable[7][0] / 65536;
                this.velocity[1] = -(this.speed * directionTable[7][1]) / 65536;
                this.directionStep[0] = 1;
                this.directionStep[1] = -1;
                break;
            }
        }
        this.x = initX;
        this.y = initY;
    }

    /**
     * Any earlier animation is unloaded and dropped before the file is loaded, so repeated calls
     * replace it rather than add another.
     */
    public final void reloadResource() {
        if (this.sprite != null) {
            this.sprite.unload();
            this.sprite = null;
        }
        this.sprite = new Animation("/A_19.bin");
    }

    /**
     * Only kinds 0, 5, 10 and 15 record an outcome; any other kind leaves all four unchanged.
     */
    public final void setOutcome(int money, int exp) {
        switch (this.kind) {
	        case 0: {
        		// The hp and mp cases store a fixed 5 and ignore both arguments.
        		this.hpPercent = 5;
	            break;
	        }
	        case 5: {
        		this.mpPercent = 5;
	            break;
	        }
	        case 10: {
	            this.money = money;
	            break;
	        }
	        case 15: {
                this.exp = exp;
	            break;
	        }
        }
    }

    /**
     * Each getter returns 0 unless setOutcome ran for the matching kind.
     */
    public final int getHpPercent() {
        return this.hpPercent;
    }
    
    public final int getMpPercent() {
        return this.mpPercent;
    }
    
    public final int getMoney() {
        return this.money;
    }
    
    public final int getExp() {
        return this.exp;
    }

    /**
     * kind is passed to advance on every paint, before drawing at the camera-relative position.
     */
    public final void paint(Graphics g, int camX, int camY) {
        this.sprite.advance(this.kind, -1);
        this.sprite.draw(g, this.x - camX, this.y - camY);
    }

    public final void move() {
        // Continue our existing course
        if (this.age < this.lifespan) {
        	// Stride is age times velocity and age starts at 0, so the first nine ticks move 0, 1,
        	// ... 8 times velocity; with velocity (2, 0) that totals 72 units along x.
        	this.x+=this.age*this.velocity[0];
            this.y=this.y+this.age*this.velocity[1];
            ++this.age;
            return;
        }
        // Steer towards the player
        int dx = GameState.mainHero.x - this.x;
        int dy = GameState.mainHero.y - this.y;
        int speed = this.homingSpeed;
        // distance is ImageLoader.sqrt of the squared length, cast to int; at 0 only the third
        // slot is set and the previous step is reused.
        int distance = (int)ImageLoader.sqrt(dx * dx + dy * dy);
        if (distance == 0) {
        	this.stepVector[2] = 1;
        } else {
            // Each component is speed scaled by its share of distance, e.g. dx 3, dy 4, distance 5
            // gives (2*3/5, 2*4/5) = (1, 1); axis-aligned cases are overwritten below.
            if (dy != 0) {
            	this.stepVector[0] = speed * dx / distance;
            }
            if (dx != 0) {
            	this.stepVector[1] = speed * dy / distance;
            }
            if (dx == 0) {
            	this.stepVector[0] = 0;
            	// (dy & 0x80000000) >> 31 is -1 for negative dy and 0 otherwise, so the step is
            	// -speed or speed; dy -5 gives 2 + 4*(-1) = -2.
            	this.stepVector[1] = speed + 2 * speed * ((dy & 0x80000000) >> 31);
            }
            if (dy == 0) {
            	this.stepVector[1] = 0;
            	this.stepVector[0] = speed + 2 * speed * ((dx & 0x80000000) >> 31);
            }
        }
        this.velocity[0] = this.stepVector[0];
        this.velocity[1] = this.stepVector[1];
        // Homing strides are still multiplied by age, now 9, so a step of (2, 0) moves 18 units
        // per tick.
        this.x+=this.age*this.velocity[0];
        this.y=this.y+this.age*this.velocity[1];
    }

    static {
        // Eight unit vectors at 45-degree steps in 16.16 fixed point: 65536 is 1.0 and 46341 is
        // about 1/sqrt 2; index 2 points along positive y.
        int[][] table = new int[8][2];
        table[0][0] = 65536;
        table[0][1] = 0;
        table[1][0] = 46341;
        table[1][1] = 46341;
        table[2][0] = 0;
        table[2][1] = 65536;
        table[3][0] = -46341;
        table[3][1] = 46341;
        table[4][0] = -65536;
        table[4][1] = 0;
        table[5][0] = -46341;
        table[5][1] = -46341;
        table[6][0] = 0;
        table[6][1] = -65536;
        table[7][0] = 46341;
        table[7][1] = -46341;
        directionTable = table;
    }
}
