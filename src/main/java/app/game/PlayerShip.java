/*
 * Player-controlled ship sprite covering motion, a state machine, keyboard input, combat and
 * power-based scoring. onTick picks its work from world.stage.prevState: in normal play it runs
 * updateStates and then handleInput, and other states freeze the ship or run scripted events.
 * update applies velocity, collision and camera clamping, and keeps the companion Enemy attached.
 * updateStates switches on cellIndex, and setFrame calls move between the same numbered states.
 * Attacks go through tryAction, which spends nothing but compares power with powerThresholds.
 * Landed hits come back through onHitLanded and recordScore, which share static tables such as
 * slotAvailable and trailEntries; loadFromBytes must run first to reset them.
 */
package app.game;

public final class PlayerShip extends Sprite
{

    /**
     * Counts ticks spent in states 0 and 1 since the last landed hit; onHitLanded and
     * loadFromBytes reset it to 0.
     */
    private int idleTicks;
    /**
     * Per-state tick counter. States 2, 3, 15 and 16 count it up from 0, while states 6 and 18
     * count it down from a start value set on entry (2 after a bounce, 6 for a summon).
     */
    private int stateTimer;
    /**
     * Counts ticks while prevState is 3; event 21 acts on the fourth. The prevState 1 freeze and
     * loadFromBytes reset it.
     */
    private int phaseCounter;
    /**
     * Knockback kind recorded by takeHit (0, 1 or 2). State 3 consumes 1 or 2 for a single bounce
     * and then resets it to 0.
     */
    private int hitType;
    /**
     * Ticks since the last key handled in handleInput. A repeat of the same direction while it is
     * 1 or 2 counts as a double tap.
     */
    private int pressTicks;
    /**
     * Minimum power for each action number 0 to 12 in tryAction; for example action 3 needs power
     * 70, and actions 0, 4 and 12 need none.
     */
    public static final byte[] powerThresholds = new byte[] {
        0, 10, 30, 70, 0, 20, 40, 80, 50, 90, 60, 60, 0
    };
    /**
     * Key code of the previous press, compared with the current key to detect a double tap.
     */
    private int lastInput;
    /**
     * world.frameCount of the last call that added power, so power rises at most once per frame.
     */
    private int lastScoreStamp;
    /**
     * Damage per action, indexed by lastAction in getDamage when the ship is not in summon state
     * 18.
     */
    private static final byte[] attackDamage = new byte[] {
        1, 1, 2, 2, 0, 1, 1, 1, 1, 2,
        3, 0, 0
    };
    /**
     * Damage while in summon state 18, indexed by summonSlot.
     */
    public static final byte[] summonDamage = {
        4, 5, 6, 5
    };
    /**
     * Indexed by slot 0 to 3, as are summonDamage and summonFlash. 0 means the slot has been used.
     */
    public static byte slotAvailable[] = {
        1, 1, 1, 1
    };
    /**
     * Two values per summon slot, passed as the first two arguments of startTransition when that
     * slot is summoned.
     */
    private static final int[][] summonFlash = {
        {
            255, 0xffffff
        }, {
            0, 0xffffff
        }, {
            255, 0xffffff
        }, {
            0xff00, 0xffffff
        }
    };
    /**
     * 16 rows of {age, x, y, combo} written by recordScore. A row counts as free when its first
     * value is 6 or more.
     */
    public static int[][] trailEntries = new int[16][4];
    /**
     * Reset to 20 on every load or respawn and reduced in takeHit by the attacker's getDamage.
     */
    public int health;
    /**
     * Read from spawnData offset 7. The code tests 0 and 1: 1 doubles movement speed and skips the
     * walk frame, and the companion kind also depends on it.
     */
    public int variant;
    /**
     * Air attack step: 0 jump, 1 bounce, 2 dive allowed, 3 diving, 4 hovering after a dive hit, 5
     * window for a follow-up strike.
     */
    public int attackPhase;
    /**
     * Action last accepted by tryAction, or -1 when the combo chain is broken; it selects combo
     * follow-ups and damage.
     */
    public int lastAction;
    /**
     * Current summon slot, 0 to 3.
     */
    public int summonSlot;
    /**
     * 16-bit value loaded from save bytes 6 and 7 and raised by recordScore.
     */
    public int power;
    /**
     * Power level at which the next extra life is counted; a life is due once power is 200 past
     * it.
     */
    public int powerMilestone;
    /**
     * Decremented on each respawn and capped at 9 by recordScore.
     */
    public int lives;
    /**
     * Opens a combo window after a landed hit. tryAction clears it, and so does the fourth idle
     * tick in states 0 and 1.
     */
    private boolean actionPending;
    /**
     * Set during prevState 1 once the ship is frozen, so that updateStates stops running; onTick
     * clears it as soon as prevState changes.
     */
    private boolean attackLocked;
    /**
     * While true, the attack key only plays frame 7 instead of starting an attack.
     */
    private boolean targetLocked;
    /**
     * True during the respawn drop and during a summon; it blocks canAct and takeHit.
     */
    private boolean recovering;
    private Sprite target;
    /**
     * Enemy actor allocated on each load and moved with the ship in update; may be null if
     * allocation fails.
     */
    public Enemy companion;
    private MainCanvas world;

    public PlayerShip(int index, SpriteSet spriteSet, MainCanvas world)
    {
        super(index, spriteSet);
        this.world = world;
        flags = 6;
    }

    /**
     * A non-null spawnData loads the ship from save data. Null respawns it instead: one life
     * is spent and the ship drops from the camera top with recovering set. It always returns true.
     */
    public final boolean loadFromBytes(byte[] spawnData)
    {
        if(spawnData != null)
        {
            super.loadFromBytes(spawnData);
            // Builds power big-endian from save bytes 6 and 7 and masks it to 0..65535; bytes
            // 0x01, 0x2C give 300.
            power = GameMIDlet.saveData[6] & 0xff;
            power <<= 8;
            power |= GameMIDlet.saveData[7] & 0xff;
            power &= 0xffff;
            // Milestone is built the same way from save bytes 10 and 11.
            powerMilestone = GameMIDlet.saveData[10] & 0xff;
            powerMilestone <<= 8;
            powerMilestone |= GameMIDlet.saveData[11] & 0xff;
            powerMilestone &= 0xffff;
            lives = GameMIDlet.saveData[9] & 0xff;
            variant = GameMIDlet.bytesToInt(spawnData, 7, 1);
            ready = true;
            recovering = false;
        } else
        {
            lives--;
            // Respawn starts at the camera's top edge, falling with velY and accelY both 0x2000.
            // ready stays false until update sees settleOnBase succeed.
            posY = MainCanvas.cameraY;
            velX = 0;
            velY = 0x2000;
            accelY = 0x2000;
            active = true;
            ready = false;
            recovering = true;
            looping = true;
            setFrame(5 | flipFlags);
        }
        // Both paths reset combat state, health and gravity.
        idleTicks = 0;
        stateTimer = 0;
        phaseCounter = 0;
        lastAction = 0;
        health = 20;
        maxHeightDiff = 8;
        gravity = 0x2000;
        actionPending = false;
        attackLocked = false;
        targetLocked = false;
        target = null;
        // Allocates a fresh companion of type 10 on every load and respawn; a null result leaves
        // the ship without one.
        companion = (Enemy)world.stage.allocActor(10, -1);
        if(companion != null)
        {
            // Variant 0 spawns companion kind 0 at the ship; other variants spawn kind 2 placed
            // 0x1400 lower.
            if(variant == 0)
                companion.spawn(0, posX, posY, homeY, 0);
            else
                companion.spawn(2, posX, posY + 0x1400, homeY + 0x1400, 0);
        }
        // Marks every trail row free, because 10 passes the free test of 6 or more.
        for(int slot = 0; slot < trailEntries.length; slot++)
            trailEntries[slot][0] = 10;

        // Every load, respawn included, makes all four summon slots usable again.
        slotAvailable[0] = 1;
        slotAvailable[1] = 1;
        slotAvailable[2] = 1;
        slotAvailable[3] = 1;
        return true;
    }

    public final void update()
    {
        // deltaX and deltaY take velocity from before this frame's acceleration, so a new accel
        // only moves the ship from the next frame.
        advanceFrame();
        deltaX = velX;
        deltaY = velY;
        velX += accelX;
        // The speed cap applies only in the direction of acceleration, so a velocity set directly
        // past maxVelX with zero accel is kept.
        if(accelX > 0 && velX > maxVelX)
            velX = maxVelX;
        if(accelX < 0 && velX < -maxVelX)
            velX = -maxVelX;
        velY += accelY;
        if(accelY > 0 && velY > maxVelY)
            velY = maxVelY;
        if(accelY < 0 && velY < -maxVelY)
            velY = -maxVelY;
        // While ready, vertical movement collides with tileMap (downward via clampBottom, upward
        // via clampTop), except in prevState 3 where scripted events such as the event 21 rise
        // move the ship freely.
        if(ready)
        {
            if(world.stage.prevState != 3)
                if(deltaY > 0)
                    clampBottom(world.tileMap);
                else
                if(deltaY < 0)
                    clampTop(world.tileMap);
        } else
        if(settleOnBase())
        {
            if(canAct())
            {
                accelX = 0;
                velX = 0;
                setFrame(0 | flipFlags);
            } else
            if(recovering && world.stage.prevState != 1)
            {
                accelX = 0;
                velX = 0;
                hideTimer = 20;
                recovering = false;
                setFrame(0 | flipFlags);
            }
            lastAction = -1;
        } else
        if(attackPhase == 4)
        {
            accelY = 0;
            deltaY = 0;
            velY = 0;
            if(homeY - posY < 10240)
                posY -= 0x1000;
            else
            if(homeY - posY > 20480)
                posY += 0x1000;
        }
        posX += deltaX;
        posY += deltaY;
        // Keeps the ship at least 8192 inside both the left and right camera edges.
        if(posX < MainCanvas.cameraX + 8192)
            posX = MainCanvas.cameraX + 8192;
        else
        if(posX > (MainCanvas.cameraX + MainCanvas.viewWidth) - 8192)
            posX = (MainCanvas.cameraX + MainCanvas.viewWidth) - 8192;
        // homeY follows posY only while ready, so in the air it keeps the last ground height for
        // hovering and for the companion.
        if(ready)
            homeY = posY;
        // Companion cell 0 sits at homeY with its own homeY 2048 above; any other cell sits 0x2000
        // below with homeY 2048 below.
        if(companion != null)
        {
            companion.posX = posX;
            if(companion.cellIndex == 0)
            {
                companion.posY = homeY;
                companion.homeY = homeY - 2048;
            } else
            {
                companion.posY = homeY + 0x2000;
                companion.homeY = homeY + 2048;
            }
        }
    }

    public final void onTick()
    {
        switch(world.stage.prevState)
        {
        // handleInput returns at once unless prevState is 0, so states 4 and 5 only animate.
        case 0:
        case 4:
        case 5:
            updateStates();
            handleInput();
            break;

        case 1:
            if(!attackLocked)
                updateStates();
            // While prevState is 1, a ready ship that can act is stopped, and stage idleTime grows
            // by one on every such tick.
            if(ready && canAct())
            {
                attackLocked = true;
                velY = 0;
                velX = 0;
                accelY = 0;
                accelX = 0;
                phaseCounter = 0;
                world.stage.idleTime++;
                if(cellIndex != 0)
                    setFrame(0 | flipFlags);
            }
            break;

        case 2:
            // During a positive timeout, any key between 3 and 35 cuts it to 1. At timeout 0, only
            // stage actions 8, 12 and 18 show their message above the ship.
            if(world.stage.timeout > 0)
            {
                if(world.stage.timeout < 36 && world.stage.timeout > 2 && world.keyMask != 0)
                    world.stage.timeout = 1;
                break;
            }
            if(world.stage.lastAction != 8 && world.stage.lastAction != 12 && world.stage.lastAction != 18)
                break;
            world.stage.showMessage(world.stage.lastAction, posX, posY - 0xf000);
            break;

        case 3:
            phaseCounter++;
            switch(world.stage.event)
            {
            case 0:
                // Event 0 shows message 4 above the ship on every tick of the event.
                world.stage.showMessage(4, posX, posY - 0xa000);
                break;

            case 21:
                // At the fourth tick of event 21 the ship starts rising. Once the companion (the
                // ship itself when it has none) is above -40960, the event ends.
                if(phaseCounter == 4)
                {
                    velY = -8192;
                    if(companion != null)
                        companion.setFrame(2);
                    break;
                }
                if((companion != null ? companion.posY : posY) < -40960)
                    world.stage.triggerEvent(-2);
                break;

            case 41:
                world.stage.showMessage(15, posX, posY - 0xf000);
                break;
            }
            break;
        }
        // Cleared here so that a later return to prevState 1 freezes the ship again.
        if(world.stage.prevState != 1)
            attackLocked = false;
    }

    private void updateStates()
    {
        // Attack, dash, turn and summon states test for collisions on every tick.
        if(cellIndex == 8 || cellIndex == 9 || cellIndex == 11 || cellIndex == 12 || cellIndex == 13 || cellIndex == 14 || cellIndex == 15 || cellIndex == 17 || cellIndex == 18)
            checkHits();
        // Every state loops its animation except 17, which plays once so that isAnimDone can end
        // it.
        if(cellIndex != 17)
            looping = true;
        switch(cellIndex)
        {
        case 0:
        case 1:
            // The combo window closes on the fourth tick after onHitLanded resets idleTicks and sets
            // actionPending.
            if(idleTicks++ > 2)
            {
                // idleTicks keeps growing after the window closes, so every later idle tick also
                // clears actionPending and runs checkHits.
                actionPending = false;
                lastAction = -1;
                checkHits();
            }
            break;

        case 2:
            // Type 0 hit stun: with stateTimer reset to 0 by takeHit, the ship stands again on the
            // fourth ready tick.
            if(ready && stateTimer++ > 2)
                setFrame(0 | flipFlags);
            break;

        case 3:
            // hitType 0 in state 3 means the bounce has already happened, since type 0 hits go to
            // state 2. After three more ready ticks the ship either dies or stands.
            if(ready && hitType == 0)
            {
                accelX = 0;
                velX = 0;
                if(stateTimer++ > 2)
                    if(health <= 0)
                    {
                        if(variant == 0)
                            clearOwner();
                        hideTimer = 20;
                        setFrame(4 | flipFlags);
                        world.stage.startTransition(0x111111, 0x111111, 0, 0);
                    } else
                    {
                        setFrame(0 | flipFlags);
                    }
                break;
            }
            // First landing of a type 1 or 2 knockback: horizontal speed is halved and the ship
            // bounces once more.
            if(ready && (hitType == 1 || hitType == 2))
            {
                velX >>= 1;
                velY = -10240;
                accelY = gravity;
                ready = false;
                hitType = 0;
            }
            break;

        case 4:
            // Death state ends once hideTimer, set to 20 on entry, drops below 2; the ship is then
            // deactivated and the world is marked knocked out.
            if(hideTimer < 2)
            {
                clearOwner();
                active = false;
                world.state = MainCanvas.STATE_KNOCKED_OUT;
            }
            break;

        case 5:
            // A jump enters 5 with negative velY, so the next tick switches to the rising frame 6.
            if(velY < 0)
                setFrame(6 | flipFlags);
            break;

        case 6:
            // After a ground jump stateTimer is 0, so the first tick already allows a dive; after
            // a bounce it starts at 2, so the dive opens on the second tick.
            if(--stateTimer <= 0 && (attackPhase == 0 || attackPhase == 1))
                attackPhase = 2;
            if(velY > gravity)
                setFrame(5 | flipFlags);
            break;

        case 7:
            if(isAnimDone())
                setFrame(0 | flipFlags);
            break;

        case 8:
        case 10:
        case 11:
        case 12:
            if(isAnimDone())
                setFrame(0 | flipFlags);
            break;

        case 9:
            // Dash strike (action 1) lasts one tick: the slide stops and state 10 plays until its
            // animation ends.
            velX = 0;
            setFrame(10 | flipFlags);
            break;

        case 13:
            // The dive frame becomes 14 once onHitLanded reports a hit by setting attackPhase 4.
            if(attackPhase == 4)
                setFrame(14 | flipFlags);
            break;

        case 14:
            // One tick at phase 5 leaves handleInput, which runs right after, the chance to chain
            // actions 6 or 7. Without a chain, the next tick pushes the ship 8192 back and bounces
            // it up.
            if(attackPhase == 4)
                attackPhase = 5;
            else
            if(attackPhase == 5)
            {
                if(flipFlags == 0)
                {
                    posX -= 8192;
                    velX = -4096;
                } else
                {
                    posX += 8192;
                    velX = 4096;
                }
                stateTimer = 2;
                velY = -15360;
                accelY = gravity;
                attackPhase = 1;
                setFrame(6 | flipFlags);
            }
            break;

        case 15:
            // Dash: the slide stops on the third tick and the ship stands on the seventh;
            // handleInput ignores input for the first three ticks.
            stateTimer++;
            if(stateTimer > 6)
                setFrame(0 | flipFlags);
            else
            if(stateTimer > 2)
                velX = 0;
            break;

        case 16:
            // Entered from onHitLanded with stateTimer 0, so the ship stands on the twelfth tick;
            // combo and dash input stay open meanwhile.
            if(stateTimer++ > 10)
                setFrame(0 | flipFlags);
            break;

        case 17:
            looping = false;
            if(isAnimDone() && stateTimer++ > 5)
            {
                // Flips the facing back, undoing the flip made when state 17 began.
                flipFlags = flipFlags != 0 ? 0 : 0x80000000;
                setFrame(0 | flipFlags);
            }
            break;

        case 18:
            // Counting down from 6: the fourth tick (value 2) raises maxHeightDiff to 128, and the
            // seventh (value -1) ends the summon.
            stateTimer--;
            if(stateTimer == 2)
            {
                maxHeightDiff = 128;
                break;
            }
            if(stateTimer < 0)
            {
                maxHeightDiff = 8;
                recovering = false;
                setFrame(0 | flipFlags);
                // switch to the next slot that is still available
                int next = summonSlot;
                for(int step = 0; step < 4; step++)
                {
                    next++;
                    next %= 4;
                    if(slotAvailable[next] > 0)
                    {
                        summonSlot = next;
                        break;
                    }
                }

            }
            break;
        }
    }

    private void handleInput()
    {
        // Input is ignored outside prevState 0, when the ship cannot act, in states 7 to 11 and
        // 18, and during the first three ticks of dash state 15.
        if(world.stage.prevState != 0 || !canAct() || cellIndex == 7 || cellIndex == 8 || cellIndex == 9 || cellIndex == 10 || cellIndex == 11 || cellIndex == 18 || cellIndex == 15 && stateTimer < 3)
            return;
        // keyMask is compared by equality, so a mask with two bits set matches no key and falls
        // through to the idle branch.
        if(world.keyMask == 1)
        {
            // A press against the current facing only turns the ship in place; the next press
            // moves it.
            if(ready)
                if(flipFlags == 0)
                {
                    velY = 0;
                    velX = 0;
                    setFrame(0x80000000);
                } else
                {
                    velY = 0;
                    // Double tap: the same key again after one or two idle ticks, with power for
                    // action 8, starts dash state 15. keyMask is cleared so that the dash does not
                    // repeat.
                    if(cellIndex == 0 || cellIndex == 16)
                        if(pressTicks > 0 && pressTicks < 3 && lastInput == 1 && tryAction(8))
                        {
                            stateTimer = 0;
                            velX = -10240;
                            world.keyMask = 0;
                            setFrame(0x8000000f);
                        } else
                        {
                            velX = -5120;
                            if(variant == 0)
                                setFrame(0x80000001);
                            else
                                velX <<= 1;
                        }
                }
            // lastInput and pressTicks update even when the ship is not ready, so an airborne
            // press still counts toward a double tap.
            lastInput = 1;
            pressTicks = 0;
        } else
        if(world.keyMask == 2)
        {
            if(ready)
                if(flipFlags != 0)
                {
                    velY = 0;
                    velX = 0;
                    setFrame(0);
                } else
                {
                    velY = 0;
                    if(cellIndex == 0 || cellIndex == 16)
                        if(pressTicks > 0 && pressTicks < 3 && lastInput == 2 && tryAction(8))
                        {
                            stateTimer = 0;
                            velX = 10240;
                            world.keyMask = 0;
                            setFrame(15);
                        } else
                        {
                            velX = 5120;
                            if(variant == 0)
                                setFrame(1);
                            else
                                velX <<= 1;
                        }
                }
            lastInput = 2;
            pressTicks = 0;
        } else
        if(world.keyMask == 4)
        {
            // Vertical move of 2048 per tick, doubled to 4096 for variant 1, which keeps its
            // current frame.
            if(ready)
            {
                velX = 0;
                velY = -2048;
                if(cellIndex != 1 && variant == 0)
                    setFrame(1 | flipFlags);
                else
                if(variant == 1)
                    velY <<= 1;
            }
            lastInput = 4;
            pressTicks = 0;
        } else
        if(world.keyMask == 8)
        {
            if(ready)
            {
                velX = 0;
                velY = 2048;
                if(cellIndex != 1 && variant == 0)
                    setFrame(1 | flipFlags);
                else
                if(variant == 1)
                    velY <<= 1;
            }
            lastInput = 8;
            pressTicks = 0;
        } else
        if(world.keyMask == 256 || world.keyMask == 512)
        {
            // Key 256 jumps toward negative x with the flip bit set, and key 512 jumps toward
            // positive x.
            int dir = world.keyMask != 512 ? -1 : 1;
            int flip = world.keyMask != 512 ? 0x80000000 : 0;
            if(ready)
            {
                stateTimer = 0;
                velX = 5120 * dir;
                velY = -18432;
                accelY = gravity;
                ready = false;
                attackPhase = 0;
                lastAction = -1;
                setFrame(5 | flip);
            } else
            if(attackPhase == 2 && tryAction(5))
            {
                velX = 5120 * dir;
                velY = 9216;
                attackPhase = 3;
                setFrame(13 | flip);
            } else
            if((attackPhase == 5 || attackPhase == 6) && (lastAction == 5 && tryAction(6) || lastAction == 6 && tryAction(7)))
            {
                velY = 0;
                velX = 3072 * dir;
                attackPhase = 4;
                setFrame(13 | flip);
            }
            lastInput = world.keyMask;
            pressTicks = 0;
            world.keyMask = 0;
        } else
        if(world.keyMask == 16)
        {
            if(ready)
            {
                velY = 0;
                velX = 0;
                if(targetLocked)
                    setFrame(7 | flipFlags);
                else
                if(actionPending)
                    switch(lastAction)
                    {
                    case 0:
                        if(tryAction(1))
                        {
                            velX = flipFlags != 0 ? -10240 : 10240;
                            setFrame(9 | flipFlags);
                        }
                        break;

                    case 1:
                        if(tryAction(2))
                            setFrame(11 | flipFlags);
                        break;

                    case 2:
                        if(tryAction(3))
                            setFrame(12 | flipFlags);
                        break;

                    case 8:
                        if(tryAction(9))
                            setFrame(12 | flipFlags);
                        break;

                    case 11:
                        if(cellIndex == 16 && tryAction(10))
                        {
                            stateTimer = 0;
                            flipFlags = flipFlags != 0 ? 0 : 0x80000000;
                            setFrame(17 | flipFlags);
                        }
                        break;
                    }
                else
                if(tryAction(0))
                    setFrame(8 | flipFlags);
            }
            lastInput = 16;
            pressTicks = 0;
            world.keyMask = 0;
        } else
        if(world.keyMask == 64)
        {
            if(ready && slotAvailable[summonSlot] > 0)
            {
                velX = 0;
                velY = 0;
                Enemy turret = (Enemy)world.stage.allocActor(8, -1);
                Enemy drone = (Enemy)world.stage.allocActor(10, -1);
                // The slot is spent only when both actors are allocated. The turret is placed 6144
                // toward negative x when flipFlags is 0 (positive otherwise) and 28672 above, with
                // kind 5 to 8 for slots 0 to 3.
                if(turret != null && drone != null)
                {
                    int offsetX = flipFlags == 0 ? -6144 : 6144;
                    int baseY = posY - 28672;
                    int spawnX = offsetX + posX;
                    turret.spawn(summonSlot + 5, spawnX, baseY, homeY + 2048, 1);
                    drone.spawn(11, spawnX, baseY + 2048, homeY, 0);
                    // Action 12 needs no power, so it always succeeds and records lastAction 12,
                    // for which onHitLanded awards no score.
                    tryAction(12);
                    stateTimer = 6;
                    maxHeightDiff = 0;
                    slotAvailable[summonSlot] = 0;
                    setFrame(18 | flipFlags);
                    recovering = true;
                    world.stage.startTransition(summonFlash[summonSlot][0], summonFlash[summonSlot][1], 6, 4);
                }
            }
            lastInput = 64;
            pressTicks = 0;
            world.keyMask = 0;
        } else
        if(world.keyMask == 128)
        {
            // pressTicks > 0 requires at least one tick with no key since the previous press.
            if(ready && cellIndex == 0 && pressTicks > 0)
            {
                int next = summonSlot;
                // Searches from the slot after summonSlot, wrapping mod 4. Example: from slot 3 it
                // checks 0, 1, 2, 3. If no slot is available, summonSlot stays the same.
                for(int step = 0; step < 4; step++)
                {
                    next++;
                    next %= 4;
                    if(slotAvailable[next] > 0)
                    {
                        summonSlot = next;
                        break;
                    }
                }

            }
            lastInput = 128;
            pressTicks = 0;
            world.keyMask = 0;
        } else
        {
            // With no key, a moving ship stops: variant 0 leaves walk frame 1, and variant 1 stops
            // in state 0.
            pressTicks++;
            if(ready)
            {
                if(cellIndex == 1)
                {
                    velX = 0;
                    velY = 0;
                    setFrame(0 | flipFlags);
                } else
                if(cellIndex == 0 && variant == 1)
                {
                    velX = 0;
                    velY = 0;
                }
            }
        }
    }

    /**
     * Refuses and returns false while dead, hidden, recovering, dying, stunned, outside prevState
     * 0, or when isFreshFor(other) rejects the attacker.
     */
    public final boolean takeHit(Sprite other, int hit)
    {
        // Damage equals the attacker's getDamage(). A killing blow or a hit taken in the air always
        // becomes a type 1 knockback.
        if(health <= 0 || hideTimer > 0 || recovering || cellIndex == 4 || !canAct() || world.stage.prevState != 0 || !isFreshFor(other))
            return false;
        // Resets the timer used by states 2 and 3 and cancels any air chain through attackPhase 0.
        stateTimer = 0;
        gravity = 0x2000;
        attackPhase = 0;
        health -= other.getDamage();
        // Example: health 3 hit for 4 leaves -1, so the ship flashes and a requested type 0
        // becomes type 1.
        if(health <= 0)
        {
            world.stage.startTransition(0xff0000, 0xffffff, 1000, 5);
            if(hit == 0)
                hit = 1;
        }
        if(!ready && hit == 0)
            hit = 1;
        hitType = hit;
        if(hitType == 0)
        {
            velY = 0;
            velX = 0;
            setFrame(2 | flipFlags);
        } else
        if(hitType == 1)
        {
            posY -= 10240;
            velY = -10240;
            accelY = gravity;
            ready = false;
            // Pushed the way the attacker faces: a flipped attacker sends the ship toward negative
            // x.
            velX = other.flipFlags != 0 ? -5120 : 5120;
            setFrame(3 | flipFlags);
        } else
        if(hitType == 2)
        {
            // Type 2 lifts the ship twice as far and straight up. Any other hit value is stored
            // but changes no motion or frame.
            posY -= 20480;
            velX = 0;
            velY = -10240;
            accelY = gravity;
            ready = false;
            setFrame(3 | flipFlags);
        }
        return true;
    }

    protected final boolean canHit(Sprite other)
    {
        // Only type 10 sprites carrying flag 1 hurt the ship: cell 4 deals a type 1 hit and is
        // released, and cell 10 deals a type 1 hit and stays. The method always returns false.
        if(!other.hasFlag(1) || other.type != 10)
            return false;
        if(other.cellIndex == 4)
        {
            takeHit(other, 1);
            other.release();
        } else
        if(other.cellIndex == 10)
            takeHit(other, 1);
        return false;
    }

    protected final void onHitLanded(int combo)
    {
        switch(lastAction)
        {
        // A dive-family hit keeps the ship hovering at phase 4, drifting 3072 toward its facing,
        // and scores on this ship.
        case 5:
        case 6:
        case 7:
            accelY = 0;
            velY = 0;
            velX = flipFlags == 0 ? 3072 : -3072;
            attackPhase = 4;
            recordScore(1, combo);
            break;

        case 11:
            // Enters state 16 and clears pending input so that a held key cannot cancel it at
            // once.
            velX = 0;
            stateTimer = 0;
            lastInput = 0;
            world.keyMask = 0;
            setFrame(16 | flipFlags);
            break;

        case 12:
            break;

        default:
            world.player.recordScore(1, combo);
            break;
        }
        // Every landed hit stops vertical motion and opens the combo window read by handleInput.
        accelY = 0;
        velY = 0;
        idleTicks = 0;
        deltaY = 0;
        actionPending = true;
    }

    public final void setTarget(Sprite other, boolean lock)
    {
        // Locking replaces any target; unlocking clears only when the same sprite asks, so a
        // release from another sprite leaves the lock in place.
        if(lock)
        {
            targetLocked = lock;
            target = other;
        } else
        if(target == other)
        {
            targetLocked = lock;
            target = null;
        }
    }

    public final boolean tryAction(int action)
    {
        // Clears actionPending on every call, allowing one combo step per landed hit. On failure,
        // only a ready ship loses lastAction; for example power 50 asking for action 3 (70) gives
        // false.
        actionPending = false;
        if(power >= powerThresholds[action])
        {
            lastAction = action;
            return true;
        }
        if(ready)
            lastAction = -1;
        return false;
    }

    public final int getDamage()
    {
        // Example: after action 2 the damage is 2; in summon state 18 on slot 1 it is 5.
        if(cellIndex == 18)
            return summonDamage[summonSlot];
        else
            return attackDamage[lastAction];
    }

    public final boolean canAct()
    {
        // States 2 and 3 are hit stun and 4 is death.
        return health > 0 && !recovering && cellIndex != 4 && cellIndex != 2 && cellIndex != 3;
    }

    /**
     * Power is gained at most once per frame. The first call in a frame always sets comboCount,
     * and later calls in that frame only raise it. Each call awards at most one life: with
     * milestone 400, reaching power 600 gives one life and moves the milestone to 600. lives
     * stops at 9.
     */
    public final void recordScore(int powerGain, int combo)
    {
        if(lastScoreStamp != world.frameCount)
        {
            power += powerGain;
            lastScoreStamp = world.frameCount;
            if(lives < 9 && (power - powerMilestone) >= 200)
            {
                lives++;
                powerMilestone += 200;
                Level.flashB = 10;
            }
        } else
        if(comboCount >= combo)
            return;
        comboCount = combo;
        // Save byte 8 keeps the highest combo seen.
        if(comboCount > GameMIDlet.saveData[8])
            GameMIDlet.saveData[8] = (byte)comboCount;
        world.stage.count = comboCount;
        Level.flashA = 10;
        // reuse the first free trail entry, stored in screen-relative coordinates
        for(int slot = 0; slot < trailEntries.length; slot++)
            if(trailEntries[slot][0] >= 6)
            {
                // The row starts at age 0. Positions are made camera-relative and shifted right by
                // 10, with y raised 30720 first; posX - cameraX = 51200 stores 50. With no free
                // row, nothing is stored.
                trailEntries[slot][0] = 0;
                trailEntries[slot][1] = posX - MainCanvas.cameraX;
                trailEntries[slot][1] >>= 10;
                trailEntries[slot][2] = (posY - MainCanvas.cameraY) - 30720;
                trailEntries[slot][2] >>= 10;
                trailEntries[slot][3] = comboCount;
                break;
            }

    }

}
