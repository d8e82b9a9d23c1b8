/*
 * Runs one enemy sprite, boss or not, on a MainCanvas stage. loadFromBytes sets ranges, hp and a
 * companion effect actor. onTick then routes by stage state to stepState, a machine over mode (0
 * wait, 1 pause, 2 chase and roll attacks, 3 attack, 4 hit reaction through handleHit, 5 dying).
 * update integrates velocity, drags the effect along and refreshes distX and distY for the next
 * decision. Hits arrive through canHit, takeHit and startReaction. Non-boss enemies share the
 * static slots rows, where chase, pickMove and steer spread them over numbered moves, and the
 * static bossActive flag gates every enemy's attack rolls.
 */
package app.game;

/**
 * Positions, velocities and distances are 10-bit fixed point, so 1024 is one unit; for example
 * 10240 is ten units and 8192 is eight.
 */
public final class Enemy2 extends Sprite {
    private MainCanvas canvas;
    /**
     * 0 waits for stage.canActivate, 1 counts down pauseTicks, 2 chases and rolls for an attack, 3
     * plays an attack, 4 runs a hit reaction, 5 is dying; stepState switches on it.
     */
    public int mode;
    /**
     * Set to canvas.player at the end of loadFromBytes and read on nearly every tick, so it is
     * null until that load has run.
     */
    private PlayerShip target;
    /**
     * -1 when no reaction is running, otherwise the startReaction code 0–9 that handleHit
     * continues on each tick in mode 4.
     */
    private int reaction;
    /**
     * Shared counter: attack code counts it up, hit recovery counts it up, and the reaction-9 hold
     * counts it down from the spawnTable duration.
     */
    private int timer;
    /**
     * Counts down in mode 1 on ready ticks; once it drops below 0 the enemy returns to mode 2.
     */
    private int pauseTicks;
    /**
     * Counts ticks during stage state 3 so that each exit event starts its motion on the first
     * tick only.
     */
    private int stepTimer;
    /**
     * Horizontal range for the closest band and for attack dir 0. Like the other ranges it is
     * shifted to fixed point at the end of loadFromBytes.
     */
    private int nearRange;
    /**
     * Vertical closeness limit taken from maxHeightDiff (8, so 8192), used for attack alignment
     * and rangeBand.
     */
    private int farRange;
    /**
     * Bound passed to randomInt in mode 2. The attack path runs only when that roll returns 0, so
     * a smaller value gives more frequent attempts.
     */
    private int windupTicks;
    private int attackDist;
    private int yRange;
    /**
     * Set on the first ready freeze during stage state 1 so stepState stops running. Cleared on
     * any tick in another state.
     */
    private boolean wasActive;
    /**
     * Read from byte 7 for bosses only; for type 7 it selects the burst and ranged attacks, the
     * half-hp message and the idle animation in chase.
     */
    public int subtype;
    /**
     * Column into damageTable for getDamage and selector for the type 7 attack branches in mode 3.
     */
    private int attackType;
    /**
     * Index of this enemy's row in slots, claimed in loadFromBytes; bosses do not claim a row, so
     * it stays 0 for them.
     */
    private int slotRow;
    /**
     * Latch with two uses: in mode 3 it is true until the attack has landed or fired once, and in
     * mode 5 a boss sets it so its death event is queued once.
     */
    private boolean hasTarget;
    public int hp;
    /**
     * Set only for type 7, as half of its starting hp (50 gives 25).
     */
    private int halfHp;
    /**
     * Companion actor from allocActor(10, -1); update keeps its posX on the enemy and its posY
     * near homeY. It can be null when no actor was free.
     */
    public Enemy effect;
    /**
     * Absolute gaps to the target, refreshed at the end of update; distY compares homeY values
     * rather than posY.
     */
    public int distX;
    public int distY;
    /**
     * Copied from target.summonSlot in startReaction case 9. It picks the spawnTable row and how
     * handleHit runs the hold.
     */
    private int patternIndex;
    /**
     * Static and shared by all instances. Set when any boss loads and cleared when a boss reaches
     * 0 hp. Every enemy's attack roll in mode 2 requires it.
     */
    private static boolean bossActive;
    /**
     * Rows by patternIndex 0–3, columns by cellKey: 0 for types 5 and 6, 1 for type 7, 2
     * otherwise. Each entry is effect type, x offset, y offset, homeY offset, animation frame,
     * countdown.
     */
    private static final int[][][] spawnTable = {{{7, 3072, -2048, 5, 1, 5}, {7, 3072, -2048, 5, 1, 5}, {7, 5120, -2048, 5, 1, 5}}, {{6, 0, 0, 0, 0, 0}, {6, 0, 0, 0, 0, 0}, {6, 0, 0, 0, 0, 0}}, {{5, 3072, -24576, 5, 1, 20}, {5, 3072, -32768, 5, 1, 20}, {5, 5120, -20480, 5, 1, 20}}, {{9, 5120, -20480, 2, 1, 20}, {9, 5120, -28672, 2, 1, 20}, {9, 8192, -16384, 2, 1, 20}}};
    /**
     * Used in index pairs by the burst attack in stepState; spawnDy is added to both posY and
     * homeY.
     */
    private static final int[] spawnDx = {-15360, -51200, -15360, 15360, 51200, 15360};
    /**
     * Pairs run m = 0..5 as (-15,-15), (-50,0), (-15,15), (15,15), (50,0), (15,-15) units, six
     * points around the boss.
     */
    private static final int[] spawnDy = {-15360, 0, 15360, 15360, 0, -15360};
    /**
     * Indexed by type when a ranged shot spawns and ORed into its frame. Only indices 0–4 exist,
     * and type 3 gets 1.
     */
    private static final byte[] shotFlags = {0, 0, 0, 1, 0};
    /**
     * One value, 0 or 1, per type 0–7. It picks the speedTable row, the distances in loadFromBytes and the
     * pickMove strategy.
     */
    private static final byte[] kindFlags = {0, 0, 0, 1, 1, 0, 0, 1};
    /**
     * Indexed [type][attackType] by getDamage. Rows 5 and 6 hold one value, so those types must keep
     * attackType 0. A third column above 0 (rows 2–4) makes a fighter use the ranged
     * attack.
     */
    private static final byte[][] damageTable = {{}, {2, 3, 0}, {0, 0, 1}, {0, 0, 4}, {0, 0, 1}, {3}, {3}, {3, 4, 5}};
    /**
     * Indexed by type - 5 for the bosses, types 5–7.
     */
    public static final byte[] hpTable = {30, 40, 50};
    /**
     * Row picked by kindFlags: [0] horizontal speed, [1] vertical speed. Kind 0 moves 3 units per
     * tick across and 2 up or down; kind 1 moves 2.5 and 1.5.
     */
    private static final int[][] speedTable = {{3072, 2048}, {2560, 1536}};
    // Shared slot rows: [0] in use, [1] id, [2] kind, [3] current move, [4] move ticks, [5] stall counter
    public static int[][] slots = new int[12][6];
    /**
     * One counter per move code 0–12, rebuilt from slots by pickMove on each call.
     */
    public static int[] slotCount = new int[13];
    /**
     * Counts consecutive chase ticks spent on moves 0–3 and is reset whenever the current move is
     * above 3.
     */
    private int idleCount;
    /**
     * Indexed by move − 4: [0] is the band that ends the move and [1] is the move passed to steer
     * until then. For example, move 4 steers right with move 4 until band 0 is reached.
     */
    public static final int[][] dodgeMoves = {{0, 4}, {1, 5}, {2, 6}, {3, 7}};
    /**
     * Indexed by move − 8: [0] and [1] are bands that end the move once it has run more than 10
     * ticks, and [2] is the move passed to steer.
     */
    public static final int[][] jumpMoves = {{1, 3, 8}, {0, 2, 9}, {1, 3, 10}, {0, 2, 11}};
    /**
     * Row by band 0 or 1: [0] is the move tried by kind-1 enemies in view, and [1] and [2] are the
     * two alternatives pickMove balances by use.
     */
    public static final int[][] chaseMoves = {{6, 8, 10}, {7, 9, 11}};

    /**
     * Types 5, 6 and 7 are bosses; loadFromBytes, onTick, stepState and handleHit branch on this.
     */
    public static final boolean isBoss(int type) {
        if (type == 5 || type == 6 || type == 7) {
            return true;
        }
        return false;
    }

    /**
     * Types 1 to 4; type 0 and the bosses 5–7 return false.
     */
    public static final boolean isFighter(int type) {
        if (type >= 1 && type <= 4) {
            return true;
        }
        return false;
    }

    /**
     * Only stores the canvas. Ranges, hp, target and the slot row come from loadFromBytes, which
     * must run before onTick or update because both read target.
     */
    public Enemy2(int type, SpriteSet set, MainCanvas canvas) {
        super(type, set);
        this.canvas = canvas;
        this.flags = 1;
    }

    /**
     * Returns false without changing this class's fields when the base load fails. Non-boss
     * enemies take motion, home height and hp from the record; bosses take subtype from it and hp
     * from hpTable.
     */
    public final boolean loadFromBytes(byte[] data) {
        if (!super.loadFromBytes(data)) {
            return false;
        }
        this.maxHeightDiff = 8;
        this.effect = null;
        // allocActor can return null. The non-boss branch checks for that before spawning the
        // effect.
        this.effect = (Enemy)this.canvas.stage.allocActor(10, -1);
        if (!Enemy2.isBoss(this.type)) {
            this.windupTicks = 15;
            this.velX = GameMIDlet.bytesToInt(data, 9, 2);
            this.velY = GameMIDlet.bytesToInt(data, 11, 2);
            this.accelY = GameMIDlet.bytesToInt(data, 13, 2);
            this.hp = GameMIDlet.bytesToInt(data, 15, 1);
            this.homeY = GameMIDlet.bytesToInt(data, 7, 2);
            // Moves homeY into fixed point, so a stored 100 becomes 102400.
            this.homeY <<= 10;
            // Kind 0 gets near 20 and attack 40 units, kind 1 gets 30 and 60. After the shift
            // below these become 20480/40960 and 30720/61440.
            if (Enemy2.kindFlags[this.type] == 0) {
                this.nearRange = 20;
                this.attackDist = 40;
            } else if (Enemy2.kindFlags[this.type] == 1) {
                this.nearRange = 30;
                this.attackDist = 60;
            }
            this.yRange = 20;
            // pauseTicks is reset to 0 below, so the first ready tick in mode 1 takes it to -1 and
            // moves the enemy to mode 2.
            this.mode = 1;
            this.setPalette(-1);
            // Claims the first free shared row. If all twelve are in use, nothing is assigned and
            // slotRow keeps its old value (0 on a new object), so this enemy reads and writes that
            // row.
            int i = 0;
            while (i < slots.length) {
                if (slots[i][0] != 0) {
                    ++i;
                    continue;
                }
                slots[i][0] = 1;
                slots[i][1] = super.slot;
                slots[i][2] = Enemy2.kindFlags[this.type];
                // A new row starts on move 12, which chase handles by closing the gap to the
                // target directly.
                slots[i][3] = 12;
                slots[i][4] = 0;
                slots[i][5] = 0;
                this.slotRow = i;
                break;
            }
            if (this.effect != null) {
                this.effect.spawn(0, this.posX, this.posY, this.homeY, 0);
            }
        } else {
            this.nearRange = 40;
            this.attackDist = 60;
            this.yRange = 25;
            // Type 5 gets 30 hp, type 6 gets 40 and type 7 gets 50.
            this.hp = Enemy2.hpTable[this.type - 5];
            // Enables attack rolls for every enemy on the stage, not only this boss.
            Enemy2.bossActive = true;
            // Bosses wait in mode 0 until stage.canActivate accepts them.
            this.mode = 0;
            // Paired with adjustCount(2, -1) wherever a boss is released.
            this.canvas.stage.adjustCount(2, 1);
            this.subtype = GameMIDlet.bytesToInt(data, 7, 1);
            if (this.type == 5) {
                this.windupTicks = 6;
                this.effect.spawn(0, this.posX, this.posY, this.homeY, 0);
                this.setPalette(0);
            } else if (this.type == 6) {
                this.nearRange = 50;
                this.windupTicks = 18;
                this.effect.spawn(0, this.posX, this.posY, this.homeY, 0);
                this.setPalette(1);
            } else if (this.type == 7) {
                this.nearRange = 60;
                this.windupTicks = 6;
                this.halfHp = this.hp / 2;
                // Subtype 3 shows effect frame 2; the other type 7 subtypes show frame 1.
                int frame = this.subtype == 3 ? 2 : 1;
                this.effect.spawn(frame, this.posX, this.posY, this.homeY, 0);
            }
            // The same high bit that chase ORs into the frame when it turns the enemy.
            this.setFrame(Integer.MIN_VALUE);
        }
        // farRange must take maxHeightDiff before the shared shift. All four distances move to 10-bit
        // fixed point here, e.g. nearRange 20 becomes 20480 and farRange 8 becomes 8192.
        this.farRange = this.maxHeightDiff;
        this.attackDist <<= 10;
        this.yRange <<= 10;
        this.nearRange <<= 10;
        this.farRange <<= 10;
        this.wasActive = false;
        // Used as accelY when a knocked enemy bounces in handleHit.
        this.gravity = 8192;
        this.pauseTicks = 0;
        this.timer = 0;
        this.stepTimer = 0;
        this.comboCount = 0;
        this.hideTimer = 0;
        this.reaction = -1;
        this.target = this.canvas.player;
        return true;
    }

    /**
     * Maps the player's lastAction to a reaction: 3 or 9 gives 4, 8 gives 2, 5–7 give 8, 10 gives
     * 3 only during reaction 1, 12 gives 9, -1 gives 1, and any other action gives 0 or 2. A type
     * 10 actor in cell 4 or 10 gives 2. The return is true only where a takeHit result is stored,
     * so reaction 9 and type 10 hits still report false.
     */
    protected final boolean canHit(Sprite other) {
        // Hits are ignored while dying (mode 5), while held in a combo (reaction 9), when other
        // lacks flag 2, when out of view, or in stage states other than 0, 4 and 5.
        if (this.mode == 5 || this.reaction == 9 || !other.hasFlag(2) || !this.inView() || (this.canvas.stage.state != 0 && this.canvas.stage.state != 5 && this.canvas.stage.state != 4) || !this.isFreshFor(other)) {
            return false;
        }
        boolean result = false;
        if (other.type == 0) {
            PlayerShip player = (PlayerShip)other;
            switch (player.lastAction) {
                case 3: 
                case 9: {
                    result = this.takeHit(other, 4);
                    break;
                }
                case 8: {
                    result = this.takeHit(other, 2);
                    break;
                }
                case 5: 
                case 6: 
                case 7: {
                    // Only when the player faces the other way and shows cell 13.
                    if (player.flipFlags != this.flipFlags && player.cellIndex == 13) {
                        result = this.takeHit(other, 8);
                    }
                    break;
                }
                case 10: {
                    if (this.reaction != 1) break;
                    result = this.takeHit(other, 3);
                    break;
                }
                case 12: {
                    if (!this.ready) break;
                    this.takeHit(other, 9);
                    break;
                }
                case -1: {
                    // player.tryAction(11) sits last, so it is attempted only after every other
                    // check passes. The enemy must be more than 5 units away and in mode 1 or 2.
                    if (this.hp > 0 && this.ready && this.distX > 5120 && player.flipFlags != this.flipFlags && player.velY == 0 && this.isLeftOf(player) && player.cellIndex == 1 && (this.mode == 1 || this.mode == 2) && player.tryAction(11)) {
                        result = this.takeHit(other, 1);
                    }
                    break;
                }
                default: {
                    // A ready enemy not in cell 2 staggers with reaction 0; an airborne one or one
                    // in cell 2 is knocked with reaction 2.
                    result = this.takeHit(other, this.ready && this.cellIndex != 2 ? 0 : 2);
                }
            }
        } else if (other.type == 10 && (other.cellIndex == 4 || other.cellIndex == 10)) {
            this.takeHit(other, 2);
        }
        return result;
    }

    /**
     * hp falls by the attacker's getDamage before startReaction, so case 0 there already sees the
     * new hp. The result is startReaction's, which is true.
     */
    public final boolean takeHit(Sprite attacker, int reaction) {
        this.reaction = reaction;
        this.hp -= attacker.getDamage();
        this.looping = true;
        ++this.comboCount;
        return this.startReaction(attacker, reaction);
    }

    /**
     * Stage states 0, 4 and 5 run the full AI; state 1 freezes ready enemies; state 3 moves only
     * exiting bosses; any other state does nothing here.
     */
    public final void onTick() {
        switch (this.canvas.stage.state) {
            case 5: 
            case 0: 
            case 4: {
                this.stepState();
                break;
            }
            case 1: {
                // stepState runs only until wasActive is set. The freeze below runs on every tick
                // the enemy is ready and in modes 0–2, or mode 5 for a boss, and adds to
                // idleTime each time.
                if (!this.wasActive) {
                    this.stepState();
                }
                if (!this.ready || this.mode >= 3 && (this.mode != 5 || !Enemy2.isBoss(this.type))) break;
                this.wasActive = true;
                this.stepTimer = 0;
                this.timer = 0;
                this.pauseTicks = 0;
                this.accelY = 0;
                this.accelX = 0;
                this.velY = 0;
                this.velX = 0;
                ++this.canvas.stage.idleTime;
                // A chasing enemy drops back to mode 1. Because pauseTicks is now 0, it returns to
                // mode 2 on its first ready tick after the freeze ends.
                if (this.mode != 2) break;
                this.mode = 1;
                this.setFrame(0 | this.flipFlags);
                break;
            }
            case 3: {
                // State 3 moves only bosses. stepTimer 1 is the first tick, used to start
                // the exit motion once.
                if (!Enemy2.isBoss(this.type)) {
                    return;
                }
                ++this.stepTimer;
                // Events 1, 2 and 102 repeat showMessage on every state-3 tick at 60, 70 and 40
                // units above the boss.
                switch (this.canvas.stage.event) {
                    case 1: {
                        this.canvas.stage.showMessage(7, this.posX, this.posY - 61440);
                        break;
                    }
                    case 2: {
                        this.canvas.stage.showMessage(11, this.posX, this.posY - 71680);
                        break;
                    }
                    case 102: {
                        this.canvas.stage.showMessage(5, this.posX, this.posY - 40960);
                        break;
                    }
                    // The boss rises 10 units per tick and is released once its effect's posY is
                    // above -40 units. The count change pairs with the +1 from loadFromBytes.
                    case 11: {
                        if (this.stepTimer == 1) {
                            this.velY = -10240;
                            this.effect.setFrame(2);
                            break;
                        }
                        if (this.effect.posY >= -40960) break;
                        this.release();
                        this.canvas.stage.adjustCount(2, -1);
                        this.canvas.stage.triggerEvent(-2);
                        break;
                    }
                    // Starts the same rise as event 11 but does not release the boss here.
                    case 21: {
                        if (this.stepTimer != 1) break;
                        this.velY = -10240;
                        this.effect.setFrame(2);
                        break;
                    }
                    // The boss sinks 10 units per tick until its row is more than 40 units past
                    // the tile map height, and is then released.
                    case 31: {
                        if (this.stepTimer == 1) {
                            this.velY = 10240;
                            break;
                        }
                        if ((this.posY >> 10) <= this.canvas.tileMap.getHeight() + 40) break;
                        this.release();
                        this.canvas.stage.adjustCount(2, -1);
                        this.canvas.stage.triggerEvent(-2);
                        break;
                    }
                    // Only types 6 and 7 leave on this event. After releasing, event 102 follows
                    // when adjustCount(2, 0) returns 1.
                    case 101: {
                        if (this.type != 7 && this.type != 6) break;
                        if (this.stepTimer == 1) {
                            this.velY = -10240;
                            this.effect.setFrame(2);
                            break;
                        }
                        if (this.effect.posY >= -30720) break;
                        this.release();
                        this.canvas.stage.adjustCount(2, -1);
                        if (this.canvas.stage.adjustCount(2, 0) != 1) break;
                        this.canvas.stage.triggerEvent(102);
                    }
                }
                break;
            }
        }
        // Clearing the latch here lets each new state-1 period run stepState again until the next
        // freeze.
        if (this.canvas.stage.state != 1) {
            this.wasActive = false;
        }
    }

    /**
     * Advances the mode machine by one tick. Modes 0, 1 and 2 decide; mode 3 plays the chosen
     * attack until it returns to mode 1; mode 4 hands over to handleHit; mode 5 tears the enemy
     * down.
     */
    private void stepState() {
        switch (this.mode) {
            case 3: {
                switch (this.type) {
                    // The first tick starts a transition. timer then counts up, and (timer − 2) %
                    // 3 == 0 spawns a projectile at timer 5, 8 and 11, 20 units ahead and 17 units
                    // up. At timer 11 the attack ends.
                    case 6: {
                        ++this.timer;
                        if (this.hasTarget) {
                            this.looping = false;
                            this.hasTarget = false;
                            this.canvas.stage.startTransition(16711680, 16777215, 6, 4);
                            break;
                        }
                        if (this.timer <= 4) break;
                        if ((this.timer - 2) % 3 == 0) {
                            Enemy choice = (Enemy)this.canvas.stage.allocActor(10, -1);
                            if (choice != null) {
                                int dir = this.flipFlags == 0 ? 1 : -1;
                                choice.spawn(4 | this.flipFlags, this.posX + 20480 * dir, this.posY - 17408, this.homeY, 1);
                                choice.flags = 1;
                            }
                        }
                        if (this.timer < 11) break;
                        this.mode = 1;
                        break;
                    }
                    // A single contact hit per attack; mode 1 follows when the animation is done.
                    case 5: {
                        if (this.hasTarget && this.collidesWith(this.target)) {
                            this.hasTarget = false;
                            this.target.takeHit(this, 1);
                        }
                        if (!this.isAnimDone()) break;
                        this.mode = 1;
                        break;
                    }
                    case 7: {
                        // Contact hit as for type 5, then the attack ends on the tick where timer
                        // passes 6, which is the eighth tick.
                        if (this.attackType == 0) {
                            if (this.hasTarget && this.collidesWith(this.target)) {
                                this.hasTarget = false;
                                this.target.takeHit(this, 1);
                            }
                            if (this.timer++ <= 6) break;
                            this.mode = 1;
                            break;
                        }
                        if (this.attackType == 1) {
                            if (this.hasTarget) {
                                this.hasTarget = false;
                                this.canvas.stage.startTransition(65280, 16777215, 6, 4);
                                break;
                            }
                            // After the transition tick, timer counts 0 to 4 and the burst fires
                            // on the next tick. Each shot spawns 40 units above homeY plus its
                            // spawnDy, at posX plus its spawnDx.
                            if (this.timer++ <= 4) break;
                            for (int m = 0; m < 6; ++m) {
                                int my = this.posY + spawnDy[m];
                                // The row of this shot in whole units, compared with the tile map
                                // limits.
                                int mx = my >> 10;
                                // A shot is skipped when its row falls outside tileMap minY..maxY
                                // or allocActor gives null; the rest still spawn.
                                if (mx <= this.canvas.tileMap.minY || mx >= this.canvas.tileMap.maxY) continue;
                                Enemy shot = (Enemy)this.canvas.stage.allocActor(9, -1);
                                if (shot == null) continue;
                                shot.spawn(1, this.posX + spawnDx[m], this.homeY - 40960 + spawnDy[m], this.homeY + spawnDy[m], 1);
                                shot.flags = 1;
                            }
                            this.mode = 1;
                            break;
                        }
                        // Ranged type 7 strike. looping is cleared and damage is dealt once after
                        // the animation; the attack ends when timer passes 2.
                        if (this.attackType != 2) break;
                        this.looping = false;
                        if (this.frameTick == 1) {
                            this.canvas.stage.timeUsed = 10;
                        }
                        if (!this.isAnimDone()) break;
                        // Damage lands only after the animation ends and only if the target is
                        // ready; timeUsed is set on frame tick 1.
                        if (this.hasTarget && this.target.ready) {
                            this.hasTarget = false;
                            this.target.takeHit(this, 2);
                        }
                        if (this.timer++ <= 2) break;
                        this.mode = 1;
                        break;
                    }
                    // Non-boss attacks. attackType 2 spawns one shot 12 units ahead, raised by
                    // half of boxTop, and hasTarget stays set while allocActor returns null, so
                    // the shot is retried next tick. Other attack types deal one contact hit.
                    default: {
                        if (this.hasTarget) {
                            if (this.attackType == 2) {
                                Enemy shot = (Enemy)this.canvas.stage.allocActor(9, -1);
                                if (shot != null) {
                                    this.hasTarget = false;
                                    int my = this.posY + (this.boxTop << 9);
                                    shot.spawn(shotFlags[this.type] | this.flipFlags, this.posX + (this.flipFlags == 0 ? 12288 : -12288), my, this.homeY, 0);
                                    shot.flags = 1;
                                }
                            } else if (this.attackType != 2 && this.collidesWith(this.target)) {
                                this.hasTarget = false;
                                this.target.takeHit(this, 0);
                            }
                        }
                        if (!this.isAnimDone()) break;
                        // Stops the 10-unit dash of attackType 1 when the animation ends.
                        this.velX = 0;
                        this.mode = 1;
                        break;
                    }
                }
                // Any attack that ended this tick waits in mode 1 with pauseTicks 2: ticks 2→1 and
                // 1→0 hold, 0→-1 resumes, so three ready ticks pass.
                if (this.mode != 1) break;
                this.pauseTicks = 2;
                this.looping = true;
                this.setFrame(0 | this.flipFlags);
                break;
            }
            case 2: {
                // Reset on every tick in mode 1 or 2, so comboCount counts only hits taken without
                // a return to these modes.
                this.comboCount = 0;
                boolean attacking = false;
                choose: {
                    int chance;
                    // An attack is tried only on a roll of 0 from randomInt(windupTicks), while the
                    // target can act, a boss is active, the enemy is in view and the stage is in
                    // state 0.
                    if ((chance = GameMIDlet.randomInt(this.windupTicks)) == 0 && this.target.canAct() && Enemy2.bossActive && this.inView() && this.canvas.stage.state == 0) {
                        // dir 3 means out of range. For nearRange 20480, dir is 0 under 20 units,
                        // 1 under 30 units, 2 under 80 units and 3 beyond that.
                        int dir = 3;
                        // Only attack when roughly level with the target and facing it
                        if (this.distY < this.farRange && (this.flipFlags == 0 && this.target.posX - this.posX > 6144 || this.flipFlags != 0 && this.posX - this.target.posX > 6144)) {
                            if (this.distX < this.nearRange) {
                                dir = 0;
                            } else if (this.distX < this.nearRange + 10240) {
                                dir = 1;
                            } else if (this.distX < this.nearRange * 4) {
                                dir = 2;
                            }
                            switch (this.type) {
                                // Type 6 breaks to the shared strike after the switch at any dir,
                                // including 3, once it is level and facing the target.
                                case 6: {
                                    break;
                                }
                                case 5: {
                                    // Type 5 strikes only at dir 0; at other distances it calls
                                    // checkSpawn and skips the attack.
                                    if (dir != 0) {
                                        this.canvas.stage.checkSpawn();
                                        break choose;
                                    }
                                    break;
                                }
                                case 7: {
                                    // An even dice at dir 0 strikes. Dice 1 starts the burst for
                                    // subtype 3 or 5, and dice 3 starts attackType 2 for subtype 5
                                    // only. Except for subtype 3, checkSpawn sends two fighters
                                    // when none is alive, whether or not an attack started.
                                    int dice = GameMIDlet.randomInt(8);
                                    if (dice % 2 == 0 && dir == 0) {
                                        this.velX = 0;
                                        this.attackType = 0;
                                        attacking = true;
                                        this.setFrame(4 | this.flipFlags);
                                    } else if (dice == 1 && (this.subtype == 3 || this.subtype == 5)) {
                                        this.velX = 0;
                                        this.attackType = 1;
                                        attacking = true;
                                        this.setFrame(6 | this.flipFlags);
                                    } else if (dice == 3 && this.subtype == 5) {
                                        this.velX = 0;
                                        this.attackType = 2;
                                        attacking = true;
                                        this.setFrame(7 | this.flipFlags);
                                    }
                                    if (this.subtype != 3) {
                                        this.canvas.stage.checkSpawn();
                                    }
                                    break choose;
                                }
                                default: {
                                    // Shooters (damageTable column 2 above 0, types 2–4) fire only
                                    // at dir 1 or 2, on a coin flip. Others use dir as attackType:
                                    // 0 strikes standing and 1 dashes at 10 units per tick. For
                                    // type 1 these deal 2 and 3. Dir 2 starts nothing.
                                    if (chance == 0 && dir != 3) {
                                        if (Enemy2.damageTable[this.type][2] > 0) {
                                            if (dir != 0 && GameMIDlet.randomInt(2) == 0) {
                                                this.velX = 0;
                                                this.attackType = 2;
                                                attacking = true;
                                                this.setFrame(4 | this.flipFlags);
                                            }
                                        } else if (dir != 2) {
                                            this.attackType = dir;
                                            attacking = true;
                                            if (dir == 0) {
                                                this.velX = 0;
                                            } else {
                                                this.velX = this.flipFlags == 0 ? 10240 : -10240;
                                            }
                                            this.setFrame(4 | this.flipFlags);
                                        }
                                    }
                                    break choose;
                                }
                            }
                            this.velX = 0;
                            this.attackType = 0;
                            attacking = true;
                            this.setFrame(4 | this.flipFlags);
                            this.canvas.stage.checkSpawn();
                        }
                    }
                }
                // hasTarget arms the single hit or shot that mode 3 delivers. velY is zeroed so
                // the attack plays in place vertically.
                if (attacking) {
                    this.hasTarget = true;
                    this.timer = 0;
                    this.velY = 0;
                    this.mode = 3;
                    break;
                }
                // Reached whenever no attack starts, including every failed roll.
                this.chase();
                break;
            }
            case 5: {
                // Waits while hideTimer is above 1; hideTimer is 20 on death.
                if (this.hideTimer > 1) {
                    return;
                }
                if (Enemy2.isBoss(this.type)) {
                    // The latch makes each boss queue its event and count change only once.
                    if (this.hasTarget) {
                        return;
                    }
                    this.hasTarget = true;
                    // Type 7 only queues event 51 here; it is not released and the count is not
                    // lowered in this branch.
                    if (this.type == 7) {
                        this.canvas.stage.triggerEvent(51);
                        return;
                    }
                    if (this.type == 6) {
                        this.release();
                        this.canvas.stage.triggerEvent(41);
                        this.canvas.stage.adjustCount(2, -1);
                        return;
                    }
                    if (this.type != 5) break;
                    this.release();
                    this.canvas.stage.triggerEvent(-2);
                    this.canvas.stage.adjustCount(2, -1);
                    return;
                }
                // Non-boss enemies are released at once; their slot row was already freed in
                // handleHit.
                this.release();
                // Only a roll of 19 from randomInt(20) drops a piece.
                if (GameMIDlet.randomInt(20) != 19) break;
                Enemy piece = (Enemy)this.canvas.stage.allocActor(8, -1);
                if (piece == null) break;
                int[] drops = new int[]{0, 1, 2, 5, 6, 7, 8};
                // One of the seven drops entries is picked as the spawn frame, 2 units below the
                // enemy.
                piece.spawn(drops[GameMIDlet.randomInt(7)], this.posX, this.posY + 2048, this.homeY + 2048, 0);
                break;
            }
            case 4: {
                this.handleHit();
                return;
            }
            case 1: {
                this.comboCount = 0;
                // pauseTicks moves only on ready ticks, so an airborne enemy stays in mode 1.
                if (!this.ready) break;
                --this.pauseTicks;
                if (this.pauseTicks >= 0) break;
                this.mode = 2;
                break;
            }
            case 0: {
                // Bosses start here; return skips the rest of the tick once activated.
                if (this.canvas.stage.canActivate(this)) {
                    this.mode = 2;
                    return;
                }
                break;
            }
        }
    }

    /**
     * The first branch runs on ready ticks. Knock reactions clear ready through setState, so their
     * landing is handled here once ready is true again; the second branch runs while airborne.
     */
    private void handleHit() {
        if (this.ready) {
            switch (this.reaction) {
                case 0: {
                    this.accelX = 0;
                    this.velX = 0;
                    // Checked before hp <= 0: a type 7 of subtype 1 or 3 at or below halfHp, and
                    // more than 10 units inside both camera edges, goes back to mode 1 with a
                    // message even at 0 hp.
                    if (this.type == 7 && (this.subtype == 1 || this.subtype == 3) && this.hp <= this.halfHp && this.posX > MainCanvas.cameraX + 10240 && this.posX < MainCanvas.cameraX + MainCanvas.viewWidth - 10240) {
                        this.mode = 1;
                        this.setFrame(0 | this.flipFlags);
                        this.canvas.stage.showMessage(this.subtype == 3 ? 13 : 9, this.posX, this.posY - 71680);
                        break;
                    }
                    // Bosses clear bossActive, which stops all attack rolls. Other enemies free
                    // their slots row and lower count 1. Both then enter mode 5 with hideTimer 20.
                    if (this.hp <= 0) {
                        GameMIDlet.playSound(2, 1, 150);
                        if (Enemy2.isBoss(this.type)) {
                            this.hasTarget = false;
                            Enemy2.bossActive = false;
                            this.canvas.stage.startTransition(1118481, 1118481, 0, 0);
                        } else {
                            Enemy2.assignSlot(this, -1);
                            this.canvas.stage.adjustCount(1, -1);
                        }
                        this.hideTimer = 20;
                        this.mode = 5;
                        this.setFrame(3 | this.flipFlags);
                        this.clearOwner();
                        break;
                    }
                    // Recovery comes on the sixth ready tick (timer 5). Bosses go straight
                    // back to mode 2; others pause in mode 1 with pauseTicks 4.
                    if (this.timer++ <= 4) break;
                    if (Enemy2.isBoss(this.type)) {
                        this.mode = 2;
                    } else {
                        this.pauseTicks = 4;
                        this.mode = 1;
                    }
                    this.reaction = -1;
                    this.setFrame(0 | this.flipFlags);
                    break;
                }
                case 2: 
                case 3: 
                case 4: 
                case 5: 
                case 6: 
                case 7: {
                    // A knocked enemy bounces once on landing: velX halves (6144 becomes 3072) and
                    // velY is set to -8192. reaction 0 then handles the next landing.
                    this.timer = 0;
                    this.reaction = 0;
                    this.velX >>= 1;
                    this.velY = -8192;
                    this.accelY = this.gravity;
                    this.ready = false;
                    break;
                }
                case 1: {
                    // While the target shows cell 16 or 17 the enemy stays held. After that it
                    // goes to mode 1 with pauseTicks 0, so the next ready tick resumes mode 2.
                    if (this.target.cellIndex == 16 || this.target.cellIndex == 17) break;
                    this.pauseTicks = 0;
                    this.reaction = -1;
                    this.mode = 1;
                    this.setFrame(0 | this.flipFlags);
                    break;
                }
                case 9: {
                    // Pattern 3 floats up 3 units per tick with gravity off; the airborne branch
                    // then counts the hold down.
                    if (this.patternIndex == 3) {
                        this.velY = -3072;
                        this.gravity = 0;
                        this.accelY = 0;
                        this.ready = false;
                    } else if (this.timer-- < 0) {
                        this.startReaction(this.target, 2);
                        this.target.recordScore(1, this.comboCount);
                    } else if (this.patternIndex == 2) {
                        // Pattern 2 shakes the enemy by ±1.5 units across and ±3 units down on
                        // alternate ticks.
                        int dir = this.timer % 2 == 0 ? 1 : -1;
                        this.posX += 1536 * dir;
                        this.posY += 3072 * dir;
                    }
                    if (this.timer % 4 != 1) break;
                    this.target.recordScore(1, ++this.comboCount);
                    break;
                }
                case 8: {
                    // Held while the target shows cell 13 or 14, then knocked with reaction 7,
                    // which bounces on landing.
                    if (this.target.cellIndex == 13 || this.target.cellIndex == 14) break;
                    this.startReaction(this.target, 7);
                }
            }
        } else {
            // An airborne reaction-8 enemy whose target has left cells 13 and 14 slides sideways
            // with reaction 6.
            if (this.reaction == 8 && this.target.cellIndex != 13 && this.target.cellIndex != 14) {
                this.startReaction(this.target, 6);
            } else if (this.reaction == 9 && this.patternIndex == 3) {
                // Pattern 3 counts down while floating. Below 0 it drops with reaction 5 at 10
                // units per tick; from 20 it scores at 17, 13, 9, 5 and 1.
                --this.timer;
                if (this.timer < 0) {
                    this.startReaction(this.target, 5);
                } else if (this.timer % 4 == 1) {
                    this.target.recordScore(1, ++this.comboCount);
                }
            }
            if (this.hp <= 0 && Enemy2.isBoss(this.type)) {
                Enemy2.bossActive = false;
                // Keep a defeated boss inside the visible area
                if (this.velX < 0 && this.posX < MainCanvas.cameraX) {
                    this.velX = 10240;
                } else if (this.velX > 0 && this.posX > MainCanvas.cameraX + MainCanvas.viewWidth) {
                    this.velX = -10240;
                }
                // The transition starts on each airborne tick of a defeated boss, except during a
                // reaction-9 hold; for pattern 3 it starts once the boss is falling.
                if (this.reaction != 9 || this.patternIndex == 3 && this.velY > 0) {
                    this.canvas.stage.startTransition(16711680, 16777215, 1000, 5);
                }
            }
        }
    }

    /**
     * Turns the enemy toward the target when it is more than 8 units on the far side. It then
     * closes the larger gap directly, or follows the shared move in slots, and sets the walking
     * frame whenever velocity is nonzero.
     */
    private void chase() {
        int dir = GameMIDlet.randomInt(2);
        if (this.flipFlags == 0 && this.posX - this.target.posX > 8192) {
            this.setFrame(this.cellIndex | Integer.MIN_VALUE);
        } else if (this.flipFlags != 0 && this.target.posX - this.posX > 8192) {
            this.setFrame(this.cellIndex);
        }
        int band = this.rangeBand();
        if (this.distX >= this.attackDist) {
            // Far off horizontally: head straight at the target on x with a random vertical drift,
            // so kind 0 at 100 units to the right gets velX -3072 and velY ±2048.
            this.velX = this.posX < this.target.posX ? Enemy2.speedTable[Enemy2.kindFlags[this.type]][0] : -Enemy2.speedTable[Enemy2.kindFlags[this.type]][0];
            this.velY = dir == 0 ? Enemy2.speedTable[Enemy2.kindFlags[this.type]][1] : -Enemy2.speedTable[Enemy2.kindFlags[this.type]][1];
            Enemy2.assignSlot(this, band);
        } else if (this.distY >= this.yRange) {
            // Close horizontally but more than yRange apart vertically: random horizontal drift
            // and vertical speed toward the target.
            this.velX = dir == 0 ? Enemy2.speedTable[Enemy2.kindFlags[this.type]][0] : -Enemy2.speedTable[Enemy2.kindFlags[this.type]][0];
            this.velY = this.posY < this.target.posY ? Enemy2.speedTable[Enemy2.kindFlags[this.type]][1] : -Enemy2.speedTable[Enemy2.kindFlags[this.type]][1];
            Enemy2.assignSlot(this, band);
        } else {
            // Inside both ranges: nextMove adds one tick to this row's move timer and returns the
            // shared move.
            int move = this.nextMove();
            int moveTimer = slots[this.slotRow][4];
            if (move > 3) {
                this.idleCount = 0;
            }
            switch (move) {
                case 2: 
                case 3: {
                    // Moves 0–3 are bands stored by assignSlot, meaning the enemy is in position.
                    // It stands still until the sixth straight tick (idleCount 5) or until
                    // countMoves, which includes its own row, finds another enemy on the same
                    // move; then pickMove chooses a new move.
                    if (this.idleCount++ > 4 || Enemy2.countMoves(move) > 1) {
                        this.steer(Enemy2.pickMove(this));
                        break;
                    }
                    this.velY = 0;
                    this.velX = 0;
                    if (this.cellIndex == 0) break;
                    this.setFrame(0 | this.flipFlags);
                    break;
                }
                case 0: {
                    if (this.idleCount++ > 4 || Enemy2.countMoves(move) > 1) {
                        this.steer(Enemy2.pickMove(this));
                        break;
                    }
                    this.velY = 0;
                    this.velX = 0;
                    if (this.cellIndex == 0) break;
                    this.setFrame(0 | this.flipFlags);
                    break;
                }
                case 1: {
                    if (this.idleCount++ > 4 || Enemy2.countMoves(move) > 1) {
                        this.steer(Enemy2.pickMove(this));
                        break;
                    }
                    this.velY = 0;
                    this.velX = 0;
                    if (this.cellIndex == 0) break;
                    this.setFrame(0 | this.flipFlags);
                    break;
                }
                case 4: 
                case 5: 
                case 6: 
                case 7: {
                    // Steers until the target band is reached or the move has run more than 30
                    // ticks, then records the current band as the move.
                    if (band != Enemy2.dodgeMoves[move - 4][0] && Enemy2.slots[this.slotRow][4] <= 30) {
                        this.steer(Enemy2.dodgeMoves[move - 4][1]);
                        break;
                    }
                    Enemy2.assignSlot(this, band);
                    break;
                }
                case 8: 
                case 9: 
                case 10: 
                case 11: {
                    // Steers for the first 10 ticks. From tick 11 to 30 it stops early if the band
                    // is one of the two listed, and after 30 ticks it stops regardless.
                    if (moveTimer <= 30 && (moveTimer <= 10 || band != Enemy2.jumpMoves[move - 8][0] && band != Enemy2.jumpMoves[move - 8][1])) {
                        this.steer(Enemy2.jumpMoves[move - 8][2]);
                        break;
                    }
                    Enemy2.assignSlot(this, band);
                    break;
                }
                case 12: {
                    // Closes the vertical gap before the horizontal one, then records the band.
                    if (this.distY >= this.farRange) {
                        this.velY = this.posY < this.target.posY ? Enemy2.speedTable[Enemy2.kindFlags[this.type]][1] : -Enemy2.speedTable[Enemy2.kindFlags[this.type]][1];
                    } else if (this.distX >= this.attackDist) {
                        this.velX = this.posX < this.target.posX ? Enemy2.speedTable[Enemy2.kindFlags[this.type]][0] : -Enemy2.speedTable[Enemy2.kindFlags[this.type]][0];
                    }
                    Enemy2.assignSlot(this, band);
                }
            }
        }
        // Type 7 subtype 3 falls back to frame 0 after each animation instead of taking the
        // walking frame 5.
        if (this.type == 7 && this.subtype == 3) {
            if (this.isAnimDone()) {
                this.setFrame(0 | this.flipFlags);
            }
        } else if (this.cellIndex != 5 && (this.velX != 0 || this.velY != 0)) {
            this.setFrame(5 | this.flipFlags);
        }
    }

    /**
     * Moves by the velocity held at the start of the tick, so acceleration added here first shows
     * in position on the next tick. Velocity is clamped to maxVel only in the direction it is
     * accelerating.
     */
    public final void update() {
        this.advanceFrame();
        this.deltaX = this.velX;
        this.deltaY = this.velY;
        this.velX += this.accelX;
        if (this.accelX > 0 && this.velX > this.maxVelX) {
            this.velX = this.maxVelX;
        }
        if (this.accelX < 0 && this.velX < - this.maxVelX) {
            this.velX = - this.maxVelX;
        }
        this.velY += this.accelY;
        if (this.accelY > 0 && this.velY > this.maxVelY) {
            this.velY = this.maxVelY;
        }
        if (this.accelY < 0 && this.velY < - this.maxVelY) {
            this.velY = - this.maxVelY;
        }
        // In stage state 3 the map clamps and settleOnBase are skipped, so exiting bosses can
        // leave the map.
        if (this.canvas.stage.state != 3) {
            int cmd;
            if (this.mode != 4 && this.mode != 5) {
                // Hitting the top limit on jump move 8 or 9 turns it into a horizontal run, right
                // for 8 and left for 9. nextMove also counts a tick here, so the move timer
                // advances twice on such ticks.
                if (this.clampTop(this.canvas.tileMap)) {
                    cmd = this.nextMove();
                    if (cmd == 8) {
                        this.velX = Enemy2.speedTable[Enemy2.kindFlags[this.type]][0];
                    } else if (cmd == 9) {
                        this.velX = - Enemy2.speedTable[Enemy2.kindFlags[this.type]][0];
                    }
                } else if (this.clampBottom(this.canvas.tileMap)) {
                    // Hitting the bottom limit does the same for moves 10 and 11.
                    cmd = this.nextMove();
                    if (cmd == 10) {
                        this.velX = Enemy2.speedTable[Enemy2.kindFlags[this.type]][0];
                    } else if (cmd == 11) {
                        this.velX = - Enemy2.speedTable[Enemy2.kindFlags[this.type]][0];
                    }
                }
            }
            this.settleOnBase();
        }
        this.posX += this.deltaX;
        this.posY += this.deltaY;
        // homeY follows posY only while ready, so during a knock it keeps the last ground height
        // that distY and the effect use.
        if (this.ready) {
            this.homeY = this.posY;
        }
        if (this.effect != null) {
            this.effect.posX = this.posX;
            // In cell 2 the effect sits 5 units below homeY with its homeY 2 units below;
            // otherwise it sits at homeY with its homeY 2 units above.
            if (this.effect.cellIndex == 2) {
                this.effect.posY = this.homeY + 5120;
                this.effect.homeY = this.homeY + 2048;
            } else {
                this.effect.posY = this.homeY;
                this.effect.homeY = this.homeY - 2048;
            }
        }
        // Distances are refreshed last, so the next tick decides on this tick's final positions.
        // distY compares homeY, which follows posY only while ready, so a jump leaves it
        // unchanged.
        this.distX = Math.abs(this.posX - this.target.posX);
        this.distY = Math.abs(this.homeY - this.target.homeY);
    }

    /**
     * move -1 frees the row and returns false. Any other move marks the row in use, stores the
     * move and zeroes its timer. A slotRow outside the table changes nothing.
     */
    private static boolean assignSlot(Enemy2 enemy, int move) {
        if (enemy.slotRow >= 0 && enemy.slotRow < slots.length) {
            if (move != -1) {
                Enemy2.slots[enemy.slotRow][0] = 1;
                Enemy2.slots[enemy.slotRow][3] = move;
                Enemy2.slots[enemy.slotRow][4] = 0;
                return true;
            }
            Enemy2.slots[enemy.slotRow][0] = 0;
        }
        return false;
    }

    // Chooses a new move, preferring the ones fewest other enemies are using
    private static int pickMove(Enemy2 enemy) {
        // Clears the counts, then re-records the caller's current band so its own row is counted.
        // A count of 1 for the caller's band therefore means only the caller holds it.
        for (int i = 0; i < Enemy2.slotCount.length; ++i) {
            Enemy2.slotCount[i] = 0;
        }
        Enemy2.assignSlot(enemy, enemy.rangeBand());
        for (int i = 0; i < Enemy2.slots.length; ++i) {
            if (Enemy2.slots[i][0] == 0) continue;
            ++Enemy2.slotCount[Enemy2.slots[i][3]];
        }
        // Stays 12, a direct approach, when no branch below chooses another move.
        int move = 12;
        int band = enemy.rangeBand();
        boolean coin = GameMIDlet.randomInt(2) == 0;
        switch (band) {
            // Bands 0 and 1 (within nearRange): a kind-1 enemy in view takes chaseMoves[band][0]
            // on a coin flip if nobody uses it. Otherwise it takes the less used of the other two,
            // with the coin deciding ties; for band 0 with counts 2 on move 8 and 1 on move 10, it
            // takes 10.
            case 0: 
            case 1: {
                if (Enemy2.kindFlags[enemy.type] == 1 && enemy.inView() && Enemy2.slotCount[Enemy2.chaseMoves[band][0]] == 0 && coin) {
                    move = Enemy2.chaseMoves[band][0];
                    break;
                }
                if (Enemy2.slotCount[Enemy2.chaseMoves[band][1]] == Enemy2.slotCount[Enemy2.chaseMoves[band][2]]) {
                    move = coin ? Enemy2.chaseMoves[band][1] : Enemy2.chaseMoves[band][2];
                    break;
                }
                move = Enemy2.slotCount[Enemy2.chaseMoves[band][1]] < Enemy2.slotCount[Enemy2.chaseMoves[band][2]] ? Enemy2.chaseMoves[band][1] : Enemy2.chaseMoves[band][2];
                break;
            }
            // Band 2 (left of the target, within attackDist). Out of view it takes the less used
            // of jumps 8 and 10, and ties go to 10. Kind 0 dodges with move 4 while nobody holds
            // band 0, or jumps if band 2 is shared. Kind 1 jumps above two holders, dodges above
            // one, and otherwise jumps on a coin after its stall counter passes 20.
            case 2: {
                if (!enemy.inView()) {
                    move = Enemy2.slotCount[8] < Enemy2.slotCount[10] ? 8 : 10;
                    break;
                }
                if (Enemy2.kindFlags[enemy.type] == 0) {
                    if (Enemy2.slotCount[0] == 0) {
                        move = 4;
                        break;
                    }
                    if (Enemy2.slotCount[2] > 1) {
                        move = Enemy2.slotCount[8] < Enemy2.slotCount[10] ? 8 : 10;
                    }
                    break;
                }
                if (Enemy2.kindFlags[enemy.type] == 1) {
                    if (Enemy2.slotCount[2] > 2) {
                        move = Enemy2.slotCount[8] < Enemy2.slotCount[10] ? 8 : 10;
                        break;
                    }
                    if (Enemy2.slotCount[2] > 1) {
                        move = 4;
                        break;
                    }
                    if (Enemy2.slots[enemy.slotRow][5]++ > 20) {
                        Enemy2.slots[enemy.slotRow][5] = 0;
                        move = coin ? 8 : 10;
                    }
                }
                break;
            }
            // Band 3 mirrors band 2 for the right side with moves 5, 9 and 11 and band 1.
            case 3: {
                if (!enemy.inView()) {
                    move = Enemy2.slotCount[9] < Enemy2.slotCount[11] ? 9 : 11;
                    break;
                }
                if (Enemy2.kindFlags[enemy.type] == 0) {
                    if (Enemy2.slotCount[1] == 0) {
                        move = 5;
                        break;
                    }
                    if (Enemy2.slotCount[3] > 1) {
                        move = Enemy2.slotCount[9] < Enemy2.slotCount[11] ? 9 : 11;
                    }
                    break;
                }
                if (Enemy2.kindFlags[enemy.type] == 1) {
                    if (Enemy2.slotCount[3] > 2) {
                        move = Enemy2.slotCount[9] < Enemy2.slotCount[11] ? 9 : 11;
                        break;
                    }
                    if (Enemy2.slotCount[3] > 1) {
                        move = 5;
                        break;
                    }
                    if (Enemy2.slots[enemy.slotRow][5]++ > 20) {
                        Enemy2.slots[enemy.slotRow][5] = 0;
                        move = coin ? 9 : 11;
                    }
                }
                break;
            }
        }
        // Stores the choice with a fresh timer and returns it for steer.
        Enemy2.slots[enemy.slotRow][4] = 0;
        Enemy2.slots[enemy.slotRow][3] = move;
        return move;
    }

    /**
     * Counts one tick on the current move before returning it; slotRow must index a row of slots.
     */
    private int nextMove() {
        ++Enemy2.slots[this.slotRow][4];
        return Enemy2.slots[this.slotRow][3];
    }

    /**
     * Counts in-use rows on the given move, including the caller's own row.
     */
    private static int countMoves(int move) {
        int n2 = 0;
        for (int i = 0; i < slots.length; ++i) {
            if (Enemy2.slots[i][0] == 0 || Enemy2.slots[i][3] != move) continue;
            ++n2;
        }
        return n2;
    }

    /**
     * Sets only the axis each move needs and leaves the other velocity as it was.
     */
    private void steer(int move) {
        switch (move) {
            case 8: 
            case 10: {
                // If the vertical gap is at least half the horizontal one, moves 8 and 10 run
                // right at full speed. Otherwise, when left of the target with distX 40 and distY
                // 10 units, move 8 sets velY -2048 (up) and move 10 sets +2048 (down) for kind 0.
                if (this.distY >= this.distX / 2) {
                    this.velX = Enemy2.speedTable[Enemy2.kindFlags[this.type]][0];
                    break;
                }
                if (this.distX > this.distY) {
                    int dir = move == 8 ? -1 : 1;
                    if (this.posX < this.target.posX) {
                        this.velY = Enemy2.speedTable[Enemy2.kindFlags[this.type]][1];
                    } else {
                        this.velY = -Enemy2.speedTable[Enemy2.kindFlags[this.type]][1];
                    }
                    this.velY *= dir;
                }
                break;
            }
            case 5: 
            case 6: {
                // Moves 5 and 6 run left, and moves 4 and 7 below run right, at the row's
                // horizontal speed.
                this.velX = - Enemy2.speedTable[Enemy2.kindFlags[this.type]][0];
                break;
            }
            case 4: 
            case 7: {
                this.velX = Enemy2.speedTable[Enemy2.kindFlags[this.type]][0];
                break;
            }
            case 9: 
            case 11: {
                // Mirror of moves 8 and 10 for the right side: 9 goes up and 11 goes down when
                // right of the target.
                if (this.distY >= this.distX / 2) {
                    this.velX = - Enemy2.speedTable[Enemy2.kindFlags[this.type]][0];
                    break;
                }
                if (this.distX > this.distY) {
                    int dir = move == 9 ? -1 : 1;
                    if (this.posX > this.target.posX) {
                        this.velY = Enemy2.speedTable[Enemy2.kindFlags[this.type]][1];
                    } else {
                        this.velY = -Enemy2.speedTable[Enemy2.kindFlags[this.type]][1];
                    }
                    this.velY *= dir;
                }
                break;
            }
            case 12: {
                // Same priority as move 12 in chase: vertical gap first, then horizontal while at
                // or beyond attackDist.
                if (this.distY >= this.farRange) {
                    this.velY = this.posY < this.target.posY ? Enemy2.speedTable[Enemy2.kindFlags[this.type]][1] : - Enemy2.speedTable[Enemy2.kindFlags[this.type]][1];
                    break;
                }
                if (this.distX < this.attackDist) break;
                this.velX = this.posX < this.target.posX ? Enemy2.speedTable[Enemy2.kindFlags[this.type]][0] : - Enemy2.speedTable[Enemy2.kindFlags[this.type]][0];
            }
        }
    }

    /**
     * Returns 0 or 1 within nearRange and farRange, 2 or 3 within attackDist and farRange,
     * otherwise 12; the odd values mean the enemy is right of the target. For kind 0, 30 units
     * left of the target and 5 units off vertically gives 2.
     */
    private int rangeBand() {
        int result = 12;
        if (this.distX < this.nearRange && this.distY < this.farRange) {
            result = this.posX > this.target.posX ? 1 : 0;
        } else if (this.distX < this.attackDist && this.distY < this.farRange) {
            result = this.posX > this.target.posX ? 3 : 2;
        }
        return result;
    }

    /**
     * decel is stored into gravity and stepTimer into timer.
     */
    private void setState(int animFrame, int x, int y, int vx, int vy, int ay, int decel, boolean ready, int stepTimer) {
        this.setFrame(animFrame | this.flipFlags);
        this.posX = x;
        this.posY = y;
        this.velX = vx;
        this.velY = vy;
        this.accelY = ay;
        this.timer = stepTimer;
        this.gravity = decel;
        this.ready = ready;
    }

    /**
     * Every reaction zeroes velocity and timer and enters mode 4, and the method returns true in
     * every case. Each knock case moves the enemy at once by the given offset before its
     * velocities apply.
     */
    private boolean startReaction(Sprite attacker, int reaction) {
        this.velX = 0;
        this.velY = 0;
        this.timer = 0;
        this.reaction = reaction;
        this.mode = 4;
        // Knockback follows the attacker's facing: +1 when its flipFlags is 0, -1 otherwise.
        int dir = attacker.flipFlags == 0 ? 1 : -1;
        switch (reaction) {
            case 0: {
                // takeHit raises comboCount before calling here. The sixth hit without a return to
                // mode 1 or 2 (comboCount 6) therefore knocks the enemy away instead of staggering
                // it, and so does hp at or below 0.
                if (this.hp <= 0 || this.comboCount > 5) {
                    // Becomes a reaction-2 knock, 8 units along dir and 10 units up, so handleHit
                    // bounces it on landing.
                    int targetX = this.posX + 8192 * dir;
                    int targetY = this.posY - 10240;
                    this.reaction = 2;
                    this.setState(2, targetX, targetY, 5120 * dir, -10240, 8192, 8192, false, 0);
                    break;
                }
                this.setFrame(1 | this.flipFlags);
                break;
            }
            case 1: {
                // Places the enemy 10 units past the target plus its own box edge, on the side the
                // attacker faces.
                int targetX = (dir > 0 ? (this.boxRight << 10) : (this.boxLeft << 10)) + (this.target.posX + 10240 * dir);
                // Stays ready, with current gravity and accelY kept.
                this.setState(1, targetX, this.posY, 0, 0, this.accelY, this.gravity, true, 0);
                break;
            }
            case 2: {
                int targetX = this.posX + 8192 * dir;
                int targetY = this.posY - 10240;
                this.setState(2, targetX, targetY, 5120 * dir, -10240, 8192, 8192, false, 0);
                break;
            }
            case 3: {
                int targetX = this.posX + 20480 * dir;
                int targetY = this.posY - 40960;
                // Lifted 40 units at once, then moves 10 units per tick along dir with downward
                // velY 15360.
                this.setState(2, targetX, targetY, 10240 * dir, 15360, 12288, 8192, false, 0);
                break;
            }
            case 4: {
                int targetX = this.posX;
                int targetY = this.posY - 15360;
                // Lifted 15 units and thrown up at 16 units per tick with a 3-unit drift.
                this.setState(2, targetX, targetY, 3072 * dir, -16384, 8192, 8192, false, 0);
                break;
            }
            case 5: {
                int targetX = this.posX;
                int targetY = this.posY;
                // Drops straight down at 10 units per tick.
                this.setState(2, targetX, targetY, 0, 10240, 8192, 8192, false, 0);
                break;
            }
            case 6: {
                int targetX = this.posX + 6144 * dir;
                int targetY = this.posY;
                // Slides 6 units per tick along dir without vertical acceleration or rise.
                this.setState(2, targetX, targetY, 6144 * dir, 0, 0, 8192, false, 0);
                break;
            }
            case 7: {
                int targetX = this.posX + 6144 * dir;
                int targetY = this.posY - 10240;
                this.setState(2, targetX, targetY, 6144 * dir, -10240, 8192, 8192, false, 0);
                break;
            }
            case 8: {
                int shift = this.flipFlags == 0 ? 6 : -6;
                // For target.posX 100000, dir +1 and flipFlags 0 this gives 100000 + 8192 - 6144 =
                // 102048. ready is kept as it was, and gravity becomes 0.
                int targetX = this.target.posX + 8192 * dir - (shift << 10);
                this.setFrame(1 | this.flipFlags);
                this.setState(1, targetX, this.posY, 3072 * dir, 0, 0, 0, this.ready, 0);
                break;
            }
            case 9: {
                int cellKey;
                Enemy spellEffect = (Enemy)this.canvas.stage.allocActor(10, -1);
                // With no free effect the enemy is left in mode 4 with reaction 9 and timer 0.
                if (spellEffect == null) break;
                switch (this.type) {
                    case 5: 
                    case 6: {
                        cellKey = 0;
                        break;
                    }
                    case 7: {
                        cellKey = 1;
                        break;
                    }
                    default: {
                        cellKey = 2;
                    }
                }
                // target.summonSlot picks the spawnTable row and must be 0 to 3.
                this.patternIndex = this.target.summonSlot;
                int type2 = spawnTable[this.patternIndex][cellKey][0];
                // The x offset is mirrored, subtracted when facing with flipFlags 0. For a
                // non-boss on row 0 the effect spawns 5 units behind, 2 units up, with a hold of 5
                // ticks.
                int x = this.posX + spawnTable[this.patternIndex][cellKey][1] * (this.flipFlags == 0 ? -1 : 1);
                int y = this.posY + spawnTable[this.patternIndex][cellKey][2];
                int home_y = this.homeY + spawnTable[this.patternIndex][cellKey][3];
                int animation = spawnTable[this.patternIndex][cellKey][4];
                int duration = spawnTable[this.patternIndex][cellKey][5];
                spellEffect.spawn(type2 | this.flipFlags, x, y, home_y, 0);
                // Unlike the other actors spawned in this class, the effect gets flags 0.
                spellEffect.flags = 0;
                this.timer = duration;
                // Rows with effect type 6 end at once: the enemy is launched upward, and
                // reaction 7 makes handleHit bounce it on landing like other knocks.
                if (type2 == 6) {
                    this.reaction = 7;
                    int targetX = this.posX;
                    int targetY = this.posY - 30720;
                    // Launched up at about 23 units per tick with accelY 5120 after an immediate
                    // 30-unit lift, and scored once with the current combo.
                    this.setState(2, targetX, targetY, 0, -23893, 5120, 8192, false, 0);
                    this.target.recordScore(1, this.comboCount);
                    break;
                }
                // Other rows hold the enemy in the row's animation frame while handleHit runs the
                // timer.
                this.setFrame(animation | this.flipFlags);
            }
        }
        return true;
    }

    public final int getDamage() {
        // For example, type 1 with attackType 1 deals 3 and type 7 with attackType 2 deals 5.
        return Enemy2.damageTable[this.type][this.attackType];
    }
}
