/*
 * Models one ball in fixed point with 8 fractional bits (256 is 1.0): position, velocity, a bit
 * set of state flags, spin, and, for kind 1, a rolling orientation that yields a highlight offset.
 * Each step, collideBalls predicts contacts with other balls and wall polylines and registers them
 * through PathWalker; moveStep advances the position, strike rebounds the walker's vector off a
 * wall segment, updatePhysics steers toward and captures into a pocket, and applyFriction trades
 * spin for velocity. Wall and pocket arrays are statics set by setTables, and all instances share
 * the temporary vectors tmpA–tmpE. Flag bit 1 means moving, and bits 2, 4 and 8 together mean
 * pocketed.
 */
package unnamed;

public final class Ball {

    public int kind;

    /**
     * Displacement gathered since the last rotate: moveStep adds each step's movement, and rotate
     * consumes it and zeroes it.
     */
    public int x = 0;

    public int y = 0;

    /**
     * Unit rotation axis perpendicular to the velocity, captured by updateFromVelocity and read by
     * rotate.
     */
    private int savedDx = 0;

    private int savedDy = 0;

    /**
     * Distance rolled since the last resetDisplay, which rotate turns into an angle.
     */
    private int spinAngle = 0;

    /**
     * Highlight offset computed by updateDisplayVec, centred on 7.
     */
    public int hitX = 7;

    public int hitY = 7;

    public Vec2 pos;

    public Vec2 vel;

    public static Vec2 scratch = new Vec2();

    /**
     * Pocket captured by updatePhysics, or the index chosen by strike on an unclassified segment;
     * -1 means none.
     */
    public int targetIndex = -1;

    /**
     * Wall polyline used while flag 8 is clear; altWalls takes its place once flag 8 is set.
     */
    public static Vec2[] rails;

    public static Vec2[] altWalls;

    /**
     * Pocket centres indexed by the 0–5 result of cushionIndex.
     */
    private static Vec2[] pockets;

    public PathWalker table;

    private static Vec2 tmpA = new Vec2();

    private static Vec2 tmpB = new Vec2();

    private static Vec2 tmpC = new Vec2();

    private static Vec2 tmpD = new Vec2();

    private static Vec2 tmpE = new Vec2();

    private Vec2 displayVec;

    private Vec2 baseVec;

    public int mass;

    public int flags;

    public int radius;

    public int diameter;

    /**
     * Static, so the last setRadius call sets the contact distance that checkBalls uses for every
     * ball.
     */
    public static int radiusSq;

    public int colorIndex;

    public int color;

    public int spinX;

    public boolean pocketed = false;

    public int spinY;

    /**
     * Side spin: strike adds it to a rebound and halves it, and applyFriction decays it.
     */
    public int spin;

    public int offset = 0;

    public Ball(int kind, int mass, PathWalker table) {
        this.pos = new Vec2();
        this.vel = new Vec2();
        this.flags = 0;
        this.spin = 0;
        this.spinY = 0;
        this.spinX = 0;
        this.kind = kind;
        this.mass = mass;
        this.table = table;
        
        // Kind 1 starts facing (1.0, 0, 0), and hitX/hitY are computed from that orientation
        // before any movement.
        if (kind == 1) {
            this.displayVec = new Vec2();
            this.baseVec = new Vec2();
            this.baseVec.set(1 << 8, 0, 0);
            this.displayVec.set(baseVec);
            updateDisplayVec();
        }
    }

    public final void setKind(int type) {
        this.kind = type;
        // Switching to kind 1 resets the orientation; other kinds keep their current vectors.
        if (type == 1) {
            displayVec = new Vec2();
            baseVec = new Vec2();
            baseVec.set(1 << 8, 0, 0);
            displayVec.set(baseVec);
            updateDisplayVec();
        }
    }

    public final void setPosition(Vec2 pos) {
        this.pos.set(pos);
    }

    public final void addOffset(Vec2 off) {
        this.pos.set(off);
    }

    public final void setPosition(int x, int y, int h) {
        this.pos.x = x;
        this.pos.y = y;
        this.pos.z = h;
    }

    public final void setPositionXY(int x, int y) {
        this.pos.x = x;
        this.pos.y = y;
    }

    public final void addPosition(int x, int y, int h) {
        this.pos.x = x;
        this.pos.y = y;
        this.pos.z = h;
    }

    public final void setVelocity(Vec2 v) {
        this.vel.set(v);
        // -2 clears bit 1 and |= 1 sets it, so isMoving always matches whether the velocity is
        // nonzero.
        if (this.vel.x == 0 && this.vel.y == 0) {
            this.flags &= -2;
        } else {
            this.flags |= 1;
        }
    }

    public final void setVelocityXY(int x, int y) {
        this.vel.x = x;
        this.vel.y = y;
        if (this.vel.x == 0 && this.vel.y == 0) {
            this.flags &= -2;
        } else {
            this.flags |= 1;
        }
    }

    public static final void setTables(Vec2[] rails, Vec2[] altWalls, Vec2[] pockets) {
        Ball.rails = rails;
        Ball.altWalls = altWalls;
        Ball.pockets = pockets;
    }

    public final void setRadius(int r) {
        this.radius = r;
        this.diameter = r + r;
        // The squared centre distance at contact for two equal balls, in fixed point; e.g. r =
        // 1792 (7.0) gives diameter 3584 and radiusSq = 3584 * 3584 >> 8 = 50176 (196.0).
        radiusSq = this.diameter * this.diameter >> 8;
    }

    public final boolean isMoving() {
        if ((this.flags & 1) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isInPocket() {
        if ((this.flags & 14) == 14) {
            return true;
        }
        return false;
    }

    public final void setColorIndex(int index) {
        this.colorIndex = index;
        this.color = LayoutEngine.palette[index];
    }

    public final boolean isNear(int range, Vec2 b) {
        int d;
        // A square test on x and y only; the z coordinate is ignored.
        if ((d = this.pos.x - b.x) <= range && d >= -range && (d = this.pos.y - b.y) <= range && d >= -range) {
            return true;
        }
        return false;
    }

    /**
     * Returns -1 when the centres lie outside a box of the combined radii, 1 for a box overlap
     * when actual is false, and otherwise the centre distance through MathUtil.sqrt.
     */
    public final int collide(Ball other, boolean actual) {
        int dx = this.pos.x - other.pos.x;
        int sumR = this.radius + other.radius;
        if (dx <= sumR && dx >= -sumR) {
            int dy;
            if ((dy = this.pos.y - other.pos.y) <= sumR && dy >= -sumR) {
                if (actual) {
                    return MathUtil.sqrt(dx * dx + dy * dy >> 8);
                }
                return 1;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Builds the unit normal (-n.y, n.x) to the segment direction and subtracts twice the
     * velocity's projection on it, which mirrors the velocity across the segment.
     */
    private static void reflect(Vec2 velocity, Vec2 normal) {
        tmpA.x = -normal.y;
        tmpA.y = normal.x;
        tmpA.normalize();
        int dot = velocity.x * tmpA.x + velocity.y * tmpA.y >> 8;
        tmpA.scale(dot << 1);
        velocity.subtract(tmpA);
    }

    /**
     * Maps wall segment indices in groups of three (0–2, 7–9, 14–16, 21–23, 28–30, 35–37) to wall
     * directions 3, 2, 1, 0, 5, 4; any other index returns -1, which strike handles by setting
     * flag 8.
     */
    public static int classifyAngle(int angle) {
        if (angle != 0 && angle != 1 && angle != 2) {
            if (angle != 7 && angle != 8 && angle != 9) {
                if (angle != 14 && angle != 15 && angle != 16) {
                    if (angle != 21 && angle != 22 && angle != 23) {
                        if (angle != 28 && angle != 29 && angle != 30) {
                            if (angle != 35 && angle != 36 && angle != 37) {
                                return -1;
                            }
                            return 4;
                        }
                        return 5;
                    }
                    return 0;
                }
                return 1;
            }
            return 2;
        }
        return 3;
    }

    /**
     * tableDimensions[0] and [1] act as half extents: beyond both gives one of the four corners,
     * and beyond x with |y| under threshold gives the middle of the left or right end.
     */
    private static final int cushionIndex(Vec2 pos, int threshold) {
        int w = BilliardsScreen.tableDimensions[0];
        int h = BilliardsScreen.tableDimensions[1];
        if (pos.x > w) {
            if (pos.y > h) {
                return 5;
            }
            if (pos.y < -h) {
                return 3;
            }
            if (pos.y < threshold && pos.y > -threshold) {
                return 4;
            }
        } else if (pos.x < -w) {
            if (pos.y > h) {
                return 2;
            }
            if (pos.y < -h) {
                return 0;
            }
            if (pos.y < threshold && pos.y > -threshold) {
                return 1;
            }
        }
        return -1;
    }

    private final int findPocket(int threshold) {
        int idx;
        if ((idx = cushionIndex(this.pos, threshold)) == -1) {
            return -1;
        }
        // Both sides are shifted by 8, so the squared distances are compared at the same
        // fixed-point scale.
        int threshSq = threshold * threshold >> 8;
        int distX = pockets[idx].x - this.pos.x;
        int distY = pockets[idx].y - this.pos.y;
        int distSq;
        if ((distSq = distX * distX + distY * distY >> 8) < threshSq) {
            return idx;
        }
        return -1;
    }

    /**
     * Returns the bit 1 << table.index for a ball that moved and 0 for one at rest, so callers can
     * OR the results together; the x/y accumulators feed rotate.
     */
    public final int moveStep(int step) {
        if ((this.flags & 1) == 0) {
            return 0;
        }
        this.vel.scaleInto(step, tmpA);
        this.pos.add(tmpA);
        this.x += tmpA.x;
        this.y += tmpA.y;
        return 1 << this.table.index;
    }

    public final void updatePhysics(int time) {
        if ((this.flags & 1) == 0) {
            return;
        }
        // A pocketed ball that still has velocity is stopped here.
        if ((this.flags & 14) == 14) {
            setVelocityXY(0, 0);
        }
        int ptr = 0;
        // Half of tableDimensions[8] is tried first, and a hit there fixes targetIndex as a
        // capture; otherwise the full radius only picks a pocket to steer toward.
        if (this.targetIndex == -1) {
            this.targetIndex = findPocket(BilliardsScreen.tableDimensions[8] >> 1);
            if (this.targetIndex == -1) {
                ptr = findPocket(BilliardsScreen.tableDimensions[8]);
            } else {
                ptr = this.targetIndex;
            }
        } else {
            ptr = this.targetIndex;
        }
        if (ptr != -1 && (this.flags & 14) != 14) {
            // Bit 4 marks being within range of a pocket; applyFriction skips a ball with this bit
            // set.
            this.flags |= 4;
            Vec2 pocketVec = new Vec2();
            pocketVec.x = pockets[ptr].x - this.pos.x;
            pocketVec.y = pockets[ptr].y - this.pos.y;
            pocketVec.normalize();
            if (this.targetIndex != -1) {
                // Queues one pocket event per time value, then marks the ball pocketed, stops it
                // and sets its height to 5000.
                if (ActionQueue.findPocketEvent(0, time) == -1) {
                    ActionQueue.addEntry(this.targetIndex, time, BilliardsScreen.frameTicks, pockets[this.targetIndex]);
                }
                this.flags |= 14;
                setVelocityXY(0, 0);
                setPosition(this.pos.x, this.pos.y, 5000);
                if (GameScreen.state == 5) {
                    SoundBank.playSound(5);
                }
            } else {
                // Near but not captured: the velocity becomes half the unit vector toward the
                // pocket, so the ball drifts in.
                this.vel.x = pocketVec.x >> 1;
                this.vel.y = pocketVec.y >> 1;
            }
        } else if ((this.flags & 14) != 14) {
            // Clears bit 4 once the ball leaves pocket range.
            this.flags &= -5;
        }
    }

    public final int collideBalls(Ball[] balls, int count, int t) {
        boolean flag = false;
        // Balls with any of bits 2, 4 or 8 set skip ball contacts; a moving ball also tests
        // stationary others.
        if ((this.flags & 14) == 0) {
            if ((this.flags & 1) != 0) {
                flag = true;
            }
            checkBalls(balls, count, flag, t);
        }
        if ((this.flags & 1) != 0) {
            if ((this.flags & 8) != 8) {
                bounceWalls(rails, t);
            } else {
                // The shared altWalls array is shifted for this pocket and shifted back straight
                // after, so other balls see it unchanged.
                BilliardsScreen.shiftByPocketOffset(altWalls, this.targetIndex);
                bounceWalls(altWalls, t);
                BilliardsScreen.unshiftByPocketOffset(altWalls, this.targetIndex);
            }
        }
        return this.table.timer;
    }

    private int checkBalls(Ball[] balls, int count, boolean flag, int timer) {
        int eventTime = timer;
        Vec2 pos = tmpA;
        Vec2 vel = tmpB;
        for (int i = count - 1; i >= 0; i--) {
            Ball other;
            // A pair is tested when the other ball has any of bits 1–8 set or this ball is moving;
            // the ball itself and pocketed balls are skipped.
            if ((((other = balls[i]).flags & 15) != 0 || flag) && i != this.table.index && (other.flags & 14) != 14) {
                this.pos.subtract(other.pos, pos);
                this.vel.subtract(other.vel, vel);
                long dotPV;
                long dotSq = (dotPV = pos.dot(vel)) * dotPV >> 8;
                long velMagSq;
                // Zero relative velocity is replaced by 1 so the divisions below never divide by
                // zero.
                if ((velMagSq = (long) vel.x * vel.x + (long) vel.y * vel.y >> 8) == 0L) {
                    velMagSq = 1L;
                }
                long distSq = (long) pos.x * pos.x + (long) pos.y * pos.y >> 8;
                // Time of contact from the quadratic in relative position and velocity
                long disc = dotSq - (velMagSq * (distSq - radiusSq) >> 8);
                long t1;
                long t2;
                // The earlier root (-p·v - sqrt(disc)) / |v|², scaled by 256, gives the contact
                // time; a contact within [0, timer + 5) is registered 5 units early.
                if ((t1 = (-dotPV - MathUtil.sqrt((int) disc) << 8) / velMagSq) > -100L && t1 <= timer + 100
                        && (t2 = (-dotPV - MathUtil.sqrt((int) disc) << 8) / velMagSq) >= 0L && t2 < timer + 5) {
                    eventTime = PathWalker.addEventBefore(this.table.index, i, (int) (t2 - 5L));
                }
            }
        }
        return eventTime;
    }

    private final void bounceWalls(Vec2[] wallArray, int timer) {
        tmpA.set(this.vel);
        int nx = this.pos.x + tmpA.x;
        int ny = this.pos.y + tmpA.y;
        // The path is only tested when timer exceeds one step (256) or the predicted point leaves
        // the ±tableDimensions box.
        if (timer > 256 || nx >= BilliardsScreen.tableDimensions[0] || nx <= -BilliardsScreen.tableDimensions[0] || ny >= BilliardsScreen.tableDimensions[1] || ny <= -BilliardsScreen.tableDimensions[1]) {
            int segCount = wallArray.length - 1;
            Vec2 wallStart = tmpB;
            Vec2 wallEnd = tmpC;
            Vec2 predStart = tmpD;
            predStart.set(this.pos.x, this.pos.y, 0);
            Vec2 predEnd = tmpE;
            predEnd.set(nx, ny, 0);
            for (int s = 0; s < segCount; s++) {
                wallStart.set(wallArray[s]);
                wallEnd.set(wallArray[s + 1]);
                // The cross product of the two directions; zero means the path and the wall are
                // parallel, with no single crossing.
                int denom = (wallEnd.y - wallStart.y) * (predEnd.x - predStart.x) - (wallEnd.x - wallStart.x) * (predEnd.y - predStart.y);
                if (denom == 0) {
                    continue;
                }
                int ta = (wallEnd.x - wallStart.x) * (predStart.y - wallStart.y) - (wallEnd.y - wallStart.y) * (predStart.x - wallStart.x);
                int tb = (predEnd.x - predStart.x) * (predStart.y - wallStart.y) - (predEnd.y - predStart.y) * (predStart.x - wallStart.x);
                // ta/denom is the crossing parameter along the movement and tb/denom the one along
                // the wall, both in 32.32 fixed point; frac rescales the movement parameter to
                // 1/256 steps, so a halfway crossing (2^31) gives 128.
                long betaL = ((long) ta << 32) / denom;
                long betaFrac = ((long) tb << 32) / denom;
                long frac = (int) (betaL * 256L / 4294967296L);
                if (frac < 0L || frac >= timer + 5) {
                    continue;
                }
                // The crossing must lie on the segment, with its wall parameter between 0 and 1.0
                // (2^32).
                if (betaFrac < 0L || betaFrac > 4294967296L) {
                    continue;
                }
                // The event is keyed by segment index and placed 5 units before the crossing.
                PathWalker.addEventAfter(this.table.index, s, (int) (frac - 5L));
            }
        }
    }

    public final void strike(int segment, Vec2[] wallArray) {
        Vec2 end1 = Vec2.obtain();
        Vec2 end2 = Vec2.obtain();
        Vec2 pair = Vec2.obtain();
        Vec2 shift = Vec2.obtain();
        int wallDir = classifyAngle(segment);
        // Once flag 8 is set, every segment is treated as unclassified.
        if ((this.flags & 8) != 0) {
            wallDir = -1;
        }
        pair.set(wallArray[segment]);
        shift.set(wallArray[segment + 1]);
        // scratch holds the segment direction, and reflect mirrors the walker's position vector
        // across it.
        pair.subtract(shift, scratch);
        reflect(this.table.position, scratch);
        if (wallDir == -1) {
            // An unclassified segment sets flag 8, which switches collideBalls to altWalls, and
            // quarters the speed.
            this.targetIndex = MathUtil.nearestIndex(this.pos);
            this.flags |= 8;
            this.table.position.x = this.table.position.x >> 2;
            this.table.position.y = this.table.position.y >> 2;
        } else {
            // A classified wall keeps three quarters of the speed, so an x of 400 becomes 300.
            this.table.position.x = this.table.position.x * 3 >> 2;
            this.table.position.y = this.table.position.y * 3 >> 2;
            if (this.spin != 0) {
                int px = this.pos.x;
                int py = this.pos.y;
                int spinVal = this.spin;
                // Side spin pushes the rebound by twice the spin along the wall: the sign follows
                // the side of the table (y for directions 3 and 0, x for the rest), and the spin
                // is then halved.
                if (wallDir == 3 || wallDir == 0) {
                    if (py < 0) {
                        this.table.position.x += (spinVal << 1);
                    } else {
                        this.table.position.x -= (spinVal << 1);
                    }
                    this.spin >>= 1;
                } else if (wallDir == 2 || wallDir == 1 || wallDir == 4 || wallDir == 5) {
                    if (px > 0) {
                        this.table.position.y += (spinVal << 1);
                    } else {
                        this.table.position.y -= (spinVal << 1);
                    }
                    this.spin >>= 1;
                }
                // Scales both spin components by 10/64, so 640 becomes 100.
                this.spinX = this.spinX * 10 >> 6;
                this.spinY = this.spinY * 10 >> 6;
            }
        }
        // Each vector obtained at the start is released here.
        Vec2.release(end1);
        Vec2.release(end2);
        Vec2.release(pair);
        Vec2.release(shift);
    }

    public final int getTableId() {
        return this.table.count;
    }

    public final void clampSpeed() {
        int vx = this.vel.x;
        if (vx < 0) {
            vx = -vx;
        }
        int vy = this.vel.y;
        if (vy < 0) {
            vy = -vy;
        }
        int mag;
        int maxSpeed;
        // over equals max(mag - 20, 0); above 5 the velocity is rescaled to length over, so a
        // speed of 100 becomes 80, while a speed of 24 (over 4) stops the ball.
        int over = (mag = MathUtil.sqrt(vx * vx + vy * vy >> 8)) - (maxSpeed = Math.min(mag, 20));
        if (mag > 5 && over > 5) {
            this.vel.x = this.vel.x * over / mag;
            this.vel.y = this.vel.y * over / mag;
            this.flags |= 1;
        } else {
            this.vel.x = 0;
            this.vel.y = 0;
            this.flags &= -2;
        }
    }

    public final void setSpin(int spinX, int spinY) {
        this.spinX = spinX;
        this.spinY = spinY;
    }

    public final void setSpin(int spin) {
        this.spin = spin;
    }

    public final void update() {
        if (this.kind == 1) {
            rotate();
        }
    }

    public final void applyFriction() {
        // Balls with bit 4 or 8 set keep their spin and speed.
        if ((this.flags & 12) != 0) {
            return;
        }
        int beforeX = this.spinX;
        int beforeY = this.spinY;
        if (this.spinX != 0 || this.spinY != 0) {
            int div;
            int ax = this.spinX;
            int ay = this.spinY;
            if (ax < 0) {
                ax = -ax;
            }
            if (ay < 0) {
                ay = -ay;
            }
            // The smaller component is weighted by 350/256 to estimate the magnitude, and 256
            // (1.0) is taken off it; at zero or below, the spin stops.
            if (ax < ay) {
                ax = ax * 350 >> 8;
            } else {
                ay = ay * 350 >> 8;
            }
            if ((div = (ax + ay) - 256) <= 0) {
                this.spinY = 0;
                this.spinX = 0;
            } else {
                ax += ay;
                int scale;
                // Rescales both components to the reduced estimate: spin (1024, 0) gives div 768
                // and scale 192, so spinX becomes 768.
                scale = (div << 8) / ax;
                this.spinX = this.spinX * scale >> 8;
                this.spinY = this.spinY * scale >> 8;
                this.flags |= 1;
            }
            int dx = beforeX - this.spinX;
            int dy = beforeY - this.spinY;
            // A third of the spin removed is taken from the velocity; the example above lowers
            // vel.x by 256 / 3 = 85.
            this.vel.x -= dx / 3;
            this.vel.y -= dy / 3;
        }
        if (this.spin != 0) {
            // Decays by 1/256 per call, and the arithmetic shift leaves positive values below 256
            // unchanged.
            this.spin -= this.spin >> 8;
        }
    }

    public final void resetBall() {
        this.targetIndex = -1;
        this.table.resetCursor();
    }

    private void resetDisplay() {
        // The current orientation becomes the new base, so later rotations build on it from angle
        // 0.
        this.baseVec.set(this.displayVec);
        this.spinAngle = 0;
    }

    public final void updateFromVelocity() {
        resetDisplay();
        // The axis is the velocity turned a quarter turn in the table plane; vel (256, 0) gives
        // (0, 256) before normalizing.
        tmpA.x = -this.vel.y;
        tmpA.y = this.vel.x;
        tmpA.normalize();
        this.savedDx = tmpA.x;
        this.savedDy = tmpA.y;
    }

    private void rotate() {
        if (this.x != 0 || this.y != 0) {
            tmpA.set(this.savedDx, this.savedDy, 0);
            this.spinAngle += MathUtil.sqrt(this.x * this.x + this.y * this.y >> 8);
            // The rolled distance becomes an angle wrapped to 0–4095 for MathUtil.sin and cos.
            int a = (this.spinAngle * 4096 / 6281 & 0xFFF);
            int cos = 0x100 - MathUtil.sin(a);
            int sin = MathUtil.cos(a);
            Matrix transform = new Matrix();
            // The entries follow the axis–angle rotation form, with MathUtil.sin(a) on the
            // diagonal and MathUtil.cos(a) in the cross terms; tmpA.z is 0 here.
            transform.m00 = ((tmpA.x * tmpA.x >> 8) * cos >> 8) + MathUtil.sin(a);
            transform.m01 = ((tmpA.x * tmpA.y >> 8) * cos >> 8) + (tmpA.z * sin >> 8);
            transform.m02 = ((tmpA.x * tmpA.z >> 8) * cos >> 8) - (tmpA.y * sin >> 8);
            transform.m10 = ((tmpA.x * tmpA.y >> 8) * cos >> 8) - (tmpA.z * sin >> 8);
            transform.m11 = ((tmpA.y * tmpA.y >> 8) * cos >> 8) + MathUtil.sin(a);
            transform.m12 = ((tmpA.y * tmpA.z >> 8) * cos >> 8) + (tmpA.x * sin >> 8);
            transform.m20 = ((tmpA.x * tmpA.z >> 8) * cos >> 8) + (tmpA.y * sin >> 8);
            transform.m21 = ((tmpA.y * tmpA.z >> 8) * cos >> 8) - (tmpA.x * sin >> 8);
            transform.m22 = ((tmpA.z * tmpA.z >> 8) * cos >> 8) + MathUtil.sin(a);
            // The base orientation is multiplied by the matrix as a row vector and renormalized.
            this.displayVec.x = this.baseVec.x * transform.m00 + this.baseVec.y * transform.m10 + this.baseVec.z * transform.m20 >> 8;
            this.displayVec.y = this.baseVec.x * transform.m01 + this.baseVec.y * transform.m11 + this.baseVec.z * transform.m21 >> 8;
            this.displayVec.z = this.baseVec.x * transform.m02 + this.baseVec.y * transform.m12 + this.baseVec.z * transform.m22 >> 8;
            this.displayVec.normalize();
            // Clearing the accumulators means each displacement is used only once.
            this.y = 0;
            this.x = 0;
            updateDisplayVec();
        }
    }

    private final void updateDisplayVec() {
        int a = this.displayVec.x;
        int b = this.displayVec.y;
        // Mirrors x and y when z is positive.
        if (this.displayVec.z > 0) {
            a = -a;
            b = -b;
        }
        int length = MathUtil.sqrt(a * a + b * b >> 8);
        int scale = (length << 8) / 0x100;
        int sx = a * scale >> 8;
        int sy = b * scale >> 8;
        int normX;
        int normY;
        // Scales the projection down by 36 and centres it on 7, so a vector pointing straight
        // along z gives (7, 7).
        normX = sx / 36;
        normY = sy / 36;
        normX += 7;
        normY += 7;
        this.hitX = normX;
        this.hitY = normY;
    }

    public final void shoot(int power, int direction, int perpendicular, int parallel, int spin) {
        applyShotSpin(power, MathUtil.cos(direction), MathUtil.sin(direction), perpendicular, parallel, spin);
    }

    public final void applyShotSpin(int power, int cosDir, int sinDir, int perpendicular, int parallel, int spin) {
        int localX = cosDir * power >> 8;
        int localY = sinDir * power >> 8;
        // Turns the perpendicular and parallel cue offsets into the table frame: with cosDir 256,
        // sinDir 0 and power 100, spinX is parallel * 100 >> 8, spinY is -perpendicular * 100 >>
        // 8, and the velocity becomes (200, 0).
        this.spinX = (perpendicular * localY + parallel * localX) >> 8;
        this.spinY = (parallel * localY - perpendicular * localX) >> 8;
        this.spin = spin;
        this.spinX *= 2;
        this.spinY *= 2;
        this.spin *= 2;
        int vx = localX * 2;
        int vy = localY * 2;
        this.vel.x = vx;
        this.vel.y = vy;
        this.flags |= 1;
    }
}
