/*
 * Drives three kinds of simple actors chosen by type: type 8 is either a collectible item (variant
 * 0) or an actor that expires on a timer, type 9 is a projectile, and type 10 is a short-lived
 * effect. spawn clears motion and picks per-type, per-cell starting velocity, timers and looping,
 * and onTick then runs each tick until it calls release. Both read the canvas player as target,
 * and onTick uses the canvas stage for scroll limits and actor allocation. A ready type 9 cell 1
 * actor hands off to a newly allocated type 10 actor at its own position.
 */
package app.game;

/**
 * Items, shots and effects: types 8, 9 and 10. Damage and flags are looked up per type and
 * cell.
 */
public final class Enemy extends Sprite {
    /**
     * Row is type minus 8 and column is cellIndex, so each row's length limits the cells getDamage
     * may be called with; for example, type 10 cell 10 reads 5 and type 9 cell 1 reads 3.
     */
    private static final byte[][] damageTable = {{5, 10, 20}, {1, 3}, {0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 5, 0}};
    /**
     * Indexed by a type 10 actor's cellIndex in spawn to set looping; cells 2, 4, 5, 9 and 11
     * loop.
     */
    private static final boolean[] flagTable = {false, false, true, false, true, true, false, false, false, true, false, true};

    /**
     * Type 10 cells 5, 7, 9 and 11 and type 8 timed variants count this down to expiry, while a
     * ready type 9 cell 1 actor counts it up as a delay before its handoff.
     */
    public int timer;
    /**
     * For type 8, 0 makes a collectible and any other value a timed actor; for type 9 cell 1, 0
     * launches sideways and upward and any other value drops straight down, and only 1 also skips
     * the ready delay.
     */
    private int variant;
    /**
     * +1 when flipFlags is 0, otherwise -1; recomputed in spawn and at the start of each onTick
     * and multiplied into horizontal launch speeds.
     */
    private int direction;
    /**
     * Latches true the first time a falling type 9 cell 1 actor touches the target, so the
     * downward kick is applied only once.
     */
    private boolean launched;
    /**
     * Re-read from canvas.player on every load and spawn.
     */
    private PlayerShip target;
    private MainCanvas canvas;

    public Enemy(final int type, final SpriteSet set, final MainCanvas canvas) {
        super(type, set);
        this.canvas = canvas;
    }

    public final boolean loadFromBytes(byte[] dat) {
        boolean res = super.loadFromBytes(dat);
        // A failed base load returns false and leaves the per-run counters untouched.
        if (!res) {
            return false;
        }
        this.timer = 0;
        this.hideTimer = 0;
        this.target = this.canvas.player;
        this.variant = 0;
        // Load uses 6 here, while spawn sets 8.
        this.maxHeightDiff = 6;
        return true;
    }

    /**
     * Rebuilds the actor from scratch: clears all motion, sets the shared speed caps and gravity,
     * then branches on type and on cellIndex as it stands after setFrame.
     */
    public final void spawn(final int frame, final int x, final int y, final int ls, final int variant) {
        this.posX = x;
        this.posY = y;
        this.homeY = ls;
        this.velX = this.velY = 0;
        this.accelX = this.accelY = 0;
        this.deltaX = this.deltaY = 0;
        this.maxVelX = 15872;
        this.maxVelY = 10240;
        this.gravity = 2048;
        this.variant = variant;
        this.hideTimer = 0;
        this.timer = 0;
        this.target = this.canvas.player;
        this.maxHeightDiff = 8;
        // Kept before the branches below, which read cellIndex and flipFlags.
        this.setFrame(frame);
        this.direction = (this.flipFlags == 0) ? 1 : -1;
        if (this.type == 10) {
            this.ready = true;
            this.looping = flagTable[this.cellIndex];
            switch (this.cellIndex) {
                case 5: {
                    // Cells 5 and 9 live 21 ticks: onTick pre-decrements from 20 and releases once
                    // the timer goes below 0, and a random frameTick starts each copy's animation
                    // at a different tick.
                    this.timer = 20;
                    this.frameTick = GameMIDlet.randomInt(3);
                    break;
                }
                case 9: {
                    this.timer = 20;
                    // Cell 9 also drifts upward.
                    this.velY = -3072;
                    this.frameTick = GameMIDlet.randomInt(4);
                    break;
                }
                case 7: {
                    // onTick post-decrements this, so 5 counts down to -1 and the switch to frame
                    // 8 happens on the seventh tick.
                    this.timer = 5;
                    break;
                }
                case 11: {
                    // Released on the fifth tick: 4 becomes 3, 2, 1, 0, then -1.
                    this.timer = 4;
                    break;
                }
                case 4: {
                    // Cell 4 has no timer and moves at a fixed speed in the facing direction; it
                    // ends when it leaves view.
                    this.velX = 10240 * this.direction;
                    break;
                }
            }
        } else {
            if (this.type == 9) {
                this.launched = false;
                this.looping = true;
                // Cell 0 flies straight and is ready at once.
                if (this.cellIndex == 0) {
                    this.velX = 8192 * this.direction;
                    this.ready = true;
                    return;
                }
                if (this.cellIndex == 1) {
                    // Cell 1 starts not ready and falls under gravity through accelY until
                    // settleOnBase reports landing.
                    if (variant == 0) {
                        this.velX = 8192 * this.direction;
                        this.velY = -5120;
                    } else {
                        this.velY = 5120;
                    }
                    this.accelY = this.gravity;
                    this.ready = false;
                    return;
                }
            } else {
                if (this.type == 8) {
                    // Variant 1 lasts five ticks; other non-zero variants keep timer 0 and are
                    // released on their first tick.
                    if (variant == 1) {
                        this.timer = 4;
                    }
                    this.ready = true;
                    this.looping = true;
                }
            }
        }
    }

    public final void onTick() {
        Enemy e;
        this.direction = (this.flipFlags == 0) ? 1 : -1;
        switch (this.type) {
            case 8: {
                if (this.variant == 0) {
                    int countSecondary = 0;
                    // An item is collected only when the target can act, overlaps it and shows
                    // cell 7; touching it in any other cell marks it with setTarget(this, true)
                    // instead.
                    if (this.target.canAct() && this.collidesWith(this.target)) {
                        if (this.target.cellIndex == 7) {
                            if (this.cellIndex == 0 || this.cellIndex == 1 || this.cellIndex == 2) {
                                // Health items add their damageTable value, capped at 20: at 18
                                // health a cell 1 item adds 10, giving 28, which is then clamped
                                // to 20.
                                this.target.health += this.getDamage();
                                if (this.target.health > 20) {
                                    this.target.health = 20;
                                }
                            } else {
                                // Cells 5 and up map to slot cellIndex - 5, and a slot that is
                                // already available gives 3 power instead.
                                if (PlayerShip.slotAvailable[this.cellIndex - 5] > 0) {
                                    this.target.power += 3;
                                } else {
                                    for (int i = 0; i < PlayerShip.slotAvailable.length; ++i) {
                                        if (PlayerShip.slotAvailable[i] == 1) {
                                            ++countSecondary;
                                        }
                                    }

                                    // With every slot spent, the refilled slot is selected.
                                    if (countSecondary == 0) {
                                        this.target.summonSlot = this.cellIndex - 5;
                                    }

                                    // Set after the count above, so the count sees the slots as
                                    // they were before this pickup.
                                    PlayerShip.slotAvailable[this.cellIndex - 5] = 1;
                                }
                            }
                            this.target.setTarget(this, false);
                            this.release();
                        } else {
                            this.target.setTarget(this, true);
                        }
                    } else {
                        this.target.setTarget(this, false);
                    }
                    // Items more than 10240 behind the stage's scroll minimum are dropped; this
                    // check also runs after a pickup.
                    if (this.posX < this.canvas.stage.scrollMinX - 10240) {
                        this.release();
                        return;
                    }
                } else if (--this.timer < 0) {
                    this.release();
                    return;
                }
                break;
            }
            case 9: {
                switch (this.cellIndex) {
                    case 0: {
                        // A cell 0 shot ends when it leaves view or on its first hit, passing
                        // itself and 0 to takeHit.
                        if (!this.inView()) {
                            this.release();
                            break;
                        }
                        if (this.collidesWith(this.target)) {
                            this.target.takeHit(this, 0);
                            this.release();
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (!this.ready) {
                            // On landing the actor stops spinning and sliding and gets hideTimer
                            // 6.
                            if (this.settleOnBase()) {
                                this.hideTimer = 6;
                                this.rotation = 0;
                                this.velX = 0;
                                break;
                            }
                            // Touching the target in flight drives the actor straight down, once.
                            if (!this.launched && this.collidesWith(this.target)) {
                                this.velY = 10240;
                                this.rotation = 0;
                                this.velX = 0;
                                this.launched = true;
                                break;
                            }
                            if (this.velX != 0) {
                                // While moving sideways, rotation cycles through 0, 90, 180 and 270.
                                this.rotation += 90;
                                this.rotation %= 360;
                                break;
                            }
                            break;
                        } else {
                            // Variants other than 1 wait here: timer values 0 to 5 pass the check,
                            // so the handoff comes on the seventh ready tick.
                            if (this.variant != 1 && this.timer++ <= 5) {
                                break;
                            }
                            // If no actor can be allocated, this one stays and retries on the next
                            // tick.
                            e = (Enemy)this.canvas.stage.allocActor(10, -1);
                            if (e != null) {
                                GameMIDlet.playSound(3, 1, 200);
                                this.release();
                                // The effect takes this actor's position, homeY and flags.
                                e.spawn(10, posX, posY, homeY, 0);
                                e.flags = flags;
                                break;
                            } else {
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 10: {
                switch (this.cellIndex) {
                    case 4: {
                        // Cell 4 checks for hits every tick and ends only when it leaves view.
                        this.checkHits();
                        if (!this.inView()) {
                            this.release();
                            return;
                        }
                        return;
                    }
                    case 3:
                    case 6:
                    case 8: {
                        // Cells 3, 6 and 8 play once and end with their animation.
                        if (this.isAnimDone()) {
                            this.release();
                            break;
                        }
                        break;
                    }
                    case 5:
                    case 9:
                    case 11: {
                        if (--this.timer < 0) {
                            this.release();
                        }
                        break;
                    }
                    case 7: {
                        if (this.timer-- < 0) {
                            this.setFrame(8);
                            break;
                        }
                        break;
                    }
                    case 10: {
                        // Cell 10 checks for hits every tick until its animation ends.
                        this.checkHits();
                        if (this.isAnimDone()) {
                            this.release();
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Reads damageTable; type 8 items give it as health instead.
     */
    public final int getDamage() {
        // Example: type 9 cell 0 reads row 1, column 0 and returns 1; a cellIndex past the row's
        // length throws ArrayIndexOutOfBoundsException.
        return damageTable[this.type - 8][this.cellIndex];
    }
}
