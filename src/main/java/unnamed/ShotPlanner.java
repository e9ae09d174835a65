/*
 * Chooses an aim direction and a power for ball 0, keeping all working state in static fields.
 * initialize stores the ball and point arrays and builds a grid of candidate positions. planShot
 * tries ball 0 on each free grid point and runs adjustShot there, while computeShot runs it from
 * ball 0's current spot. adjustShot first looks for a clear line to a contact point behind a
 * target ball, then falls back to open angle windows, including windows mirrored across four
 * lines. The result sits in scratch[9] and power for getCueAngle and applyShot, so initialize must
 * run first and calls must not interleave.
 */
package unnamed;

import java.util.Random;

public final class ShotPlanner {
    /**
     * Public and read by planShot on every call, but initialize sizes aimCandidates from it, so it
     * must not grow past its value at that time; the grid loop fills rows of three.
     */
    public static int candidateCount;
    private static Vec2[] ballStart;
    private static Vec2[] ballEnd;
    private static Ball[] balls;
    private static int numBalls;
    private static int numTargets;
    private static int ballDiameter;
    /**
     * Shared work vectors: 0 to 4 hold intermediate directions and points, 5 to 7 are used by
     * checkPathBlocked, 8 saves ball 0's position and 9 holds the chosen aim direction.
     */
    private static Vec2[] scratch;
    /**
     * Last power chosen, capped at 1500 on each path of adjustShot that computes it, and passed on
     * by applyShot.
     */
    private static int power;
    /**
     * Read from BilliardsScreen.tableDimensions when the class loads, so those dimensions must be
     * set before ShotPlanner is first used.
     */
    private static final int cellHalfWidth;
    private static final int cellHalfHeight;
    private static int[] aimCandidates;
    /**
     * Indexed [mirror][ball] and filled by computeAngleRange for mirrors 0 to 4; the ball-0 column
     * is never filled and stays zero.
     */
    private static int[][] angleMin;
    private static int[][] angleMax;
    private static int[][] weights;
    /**
     * During adjustShot's search it holds the alignment of the pair being tested, and once the
     * search finishes it holds the best score; planShot reads it after each call.
     */
    private static int lastError;
    /**
     * Set by adjustShot when a pass of its direct search found nothing; planShot then overwrites
     * it with whether every evaluated candidate fell back.
     */
    public static boolean usingFallback;
    public static boolean concedeAllowed;

    static {
        candidateCount = 9;
        power = 0;
        cellHalfWidth = BilliardsScreen.tableDimensions[0] >> 1;
        cellHalfHeight = BilliardsScreen.tableDimensions[1] >> 1;
        usingFallback = false;
    }

    public static final void initialize(final int numBalls, final int numTargets, final Vec2[] ballStart, final Vec2[] ballEnd, final Ball[] balls, final int ballRadius) {
        ShotPlanner.ballStart = ballStart;
        ShotPlanner.ballEnd = ballEnd;
        ShotPlanner.balls = balls;
        ShotPlanner.numBalls = numBalls;
        ShotPlanner.numTargets = numTargets;
        ShotPlanner.ballDiameter = ballRadius << 1;
        angleMin = new int[5][ShotPlanner.numBalls];
        angleMax = new int[5][ShotPlanner.numBalls];
        weights = new int[5][ShotPlanner.numBalls];
        aimCandidates = new int[ShotPlanner.candidateCount << 1];
        // With table dimensions 200 by 100 the half sizes are 100 and 50, so the nine points are x
        // in -100, 0, 100 for each y in -50, 0, 50, stored as x,y pairs row by row.
        int x = -ShotPlanner.cellHalfWidth;
        int y = -ShotPlanner.cellHalfHeight;
        // Rows of three candidate positions, stepping by half a cell in each direction
        for (int i = 0; i < ShotPlanner.candidateCount; i += 3) {
            ShotPlanner.aimCandidates[(i << 1) + 0] = x;
            ShotPlanner.aimCandidates[(i << 1) + 1] = y;
            x += ShotPlanner.cellHalfWidth;
            ShotPlanner.aimCandidates[(i << 1) + 2] = x;
            ShotPlanner.aimCandidates[(i << 1) + 3] = y;
            x += ShotPlanner.cellHalfWidth;
            ShotPlanner.aimCandidates[(i << 1) + 4] = x;
            ShotPlanner.aimCandidates[(i << 1) + 5] = y;
            x = -ShotPlanner.cellHalfWidth;
            y += ShotPlanner.cellHalfHeight;
        }
        ShotPlanner.lastError = 0;
        ShotPlanner.scratch = new Vec2[10];
        for (int i = 0; i < 10; ++i) {
            ShotPlanner.scratch[i] = new Vec2();
        }
    }

    // Returns 1 if a ball blocks the first path, 2 if one blocks the optional second path, else 0
    private static final int checkPathBlocked(final Vec2 origin, final Vec2 direction, final Vec2 target, final Vec2 secondOrigin, final Vec2 secondDirection, final Vec2 secondTarget, final int skipIndex) {
        // scratch[5] is direction turned a quarter turn, so a dot product with it measures
        // sideways offset from the line, while a dot product with direction measures distance
        // along it.
        ShotPlanner.scratch[5].x = direction.y;
        ShotPlanner.scratch[5].y = -direction.x;
        target.subtract(origin, ShotPlanner.scratch[7]);
        // Extent of the first path along direction; a ball blocks only when its projection falls
        // strictly between 0 and this value.
        final int length = ShotPlanner.scratch[7].dot(direction);
        int secondLength = 0;
        if (secondOrigin != null) {
            ShotPlanner.scratch[6].x = secondDirection.y;
            ShotPlanner.scratch[6].y = -secondDirection.x;
            secondTarget.subtract(secondOrigin, ShotPlanner.scratch[7]);
            // Negated because the caller passes a second direction that points from secondTarget
            // back toward secondOrigin, so the raw projection is negative.
            secondLength = -ShotPlanner.scratch[7].dot(secondDirection);
        }
        for (int i = 1; i < ShotPlanner.numBalls; ++i) {
            if (i != skipIndex) {
                // Balls with any of bits 0xE set are skipped here and throughout the class, and
                // ball 0 is excluded by starting at index 1.
                if ((ShotPlanner.balls[i].flags & 0xE) == 0x0) {
                    ShotPlanner.balls[i].pos.subtract(origin, ShotPlanner.scratch[7]);
                    final int lateral;
                    // A ball blocks only when its centre lies strictly within one ball diameter on
                    // either side of the line.
                    if ((lateral = ShotPlanner.scratch[7].dot(ShotPlanner.scratch[5])) > -ShotPlanner.ballDiameter && lateral < ShotPlanner.ballDiameter) {
                        final int along = ShotPlanner.scratch[7].dot(direction);
                        if (along > 0 && along < length) {
                            return 1;
                        }
                    }
                    if (secondOrigin != null) {
                        ShotPlanner.balls[i].pos.subtract(secondOrigin, ShotPlanner.scratch[7]);
                        final int secondLateral;
                        if ((secondLateral = ShotPlanner.scratch[7].dot(ShotPlanner.scratch[6])) > -ShotPlanner.ballDiameter && secondLateral < ShotPlanner.ballDiameter) {
                            final int secondAlong = -ShotPlanner.scratch[7].dot(secondDirection);
                            if (secondAlong > 0 && secondAlong < secondLength) {
                                return 2;
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }

    // Mirrors 1-4 reflect the ball across the bounds given by ballStart[0] and ballStart[5]
    private static final void computeAngleRange(final int ballIndex, final int mirror) {
        int x = ShotPlanner.balls[ballIndex].pos.x;
        int y = ShotPlanner.balls[ballIndex].pos.y;
        switch (mirror) {
            case 0:
                break;
            case 1:
                // With ballStart[0].x at -100 and the ball at -60, the mirrored x is -100 - 40 =
                // -140.
                x = ShotPlanner.ballStart[0].x - (x - ShotPlanner.ballStart[0].x);
                break;
            case 2:
                x = ShotPlanner.ballStart[5].x + (ShotPlanner.ballStart[5].x - x);
                break;
            case 3:
                y = ShotPlanner.ballStart[0].y - (y - ShotPlanner.ballStart[0].y);
                break;
            case 4:
                y = ShotPlanner.ballStart[5].y + (ShotPlanner.ballStart[5].y - y);
                break;
        }
        int scale = 1;
        int diameter = ShotPlanner.ballDiameter;
        int dx = x - ShotPlanner.balls[0].pos.x;
        int dy = y - ShotPlanner.balls[0].pos.y;
        // For offsets beyond 4096 on either axis, dx, dy and the diameter are all divided by 16 so
        // the squares summed below stay small; scale then restores the distance stored in weights.
        if (dx > 4096 || dx < -4096 || dy > 4096 || dy < -4096) {
            dx /= 16;
            dy /= 16;
            diameter /= 16;
            scale = 16;
        }
        // Angles run over 4096 units, and & binds after the subtraction, so an angle of 1536 gives
        // (1024 - 1536) & 0xFFF = 3584.
        final int direction = 1024 - MathUtil.angle(dx, dy) & 0xFFF;
        // The shift applies to the whole sum: dx 300 and dy 400 give 250000 >> 8 = 976 before the
        // root, which is the length reduced by a factor of 16.
        final int distance = MathUtil.sqrt(dx * dx + dy * dy >> 8);
        int halfWidth;
        // Half-width of the ball as seen from ball 0, folded back below 2048 when the angle comes
        // out in the upper half of the circle.
        if ((halfWidth = MathUtil.angle(diameter, distance)) >= 2048) {
            halfWidth = 4096 - halfWidth;
        }
        // Min and max are not wrapped, so they may fall below 0 or above 4095; for that reason the
        // narrowing in adjustShot also checks copies shifted by 4096.
        ShotPlanner.angleMin[mirror][ballIndex] = direction - halfWidth;
        ShotPlanner.angleMax[mirror][ballIndex] = direction + halfWidth;
        ShotPlanner.weights[mirror][ballIndex] = distance * scale;
    }

    public static final int planShot(final int targetMask, final int context, final int skill, final int extra) {
        int bestIndex = 0;
        int bestError = 1;
        int chosenError = 1;
        boolean allFallback = true;
        // Mode 2 limits the search to the first three points, the row at y = -cellHalfHeight.
        final int candidates = (LayoutEngine.getMode(-1) == 2) ? 3 : ShotPlanner.candidateCount;
        final Vec2 bestDirection = new Vec2();
        for (int i = 0; i < candidates; ++i) {
            int free = 1;
            final int offset = i << 1;
            ShotPlanner.balls[0].pos.x = ShotPlanner.aimCandidates[offset];
            ShotPlanner.balls[0].pos.y = ShotPlanner.aimCandidates[offset + 1];
            for (int j = 1; j < ShotPlanner.numBalls; ++j) {
                // A point is rejected as soon as collide reports anything other than -1 for any
                // active ball.
                if ((ShotPlanner.balls[j].flags & 0xE) == 0x0 && ShotPlanner.balls[0].collide(ShotPlanner.balls[j], false) != -1) {
                    free = 0;
                    break;
                }
            }
            if (free != 0) {
                // adjustShot puts ball 0 back where it started, so the grid position set above
                // survives the call.
                adjustShot(targetMask, skill);
                final int error = ShotPlanner.lastError;
                // While every scored point so far used the fallback, allFallback follows
                // usingFallback. The first direct result clears it and resets bestError, so any
                // direct score beats earlier fallback scores, and from then on fallback results
                // are ignored.
                if (allFallback) {
                    allFallback = ShotPlanner.usingFallback;
                    if (!allFallback) {
                        bestError = 1;
                    }
                }
                // Lower is better: usable scores are negative, and 1 means nothing has been chosen
                // yet.
                if (error < bestError && (!ShotPlanner.usingFallback || allFallback)) {
                    bestError = (chosenError = error);
                    bestIndex = offset;
                    bestDirection.set(ShotPlanner.scratch[9]);
                }
            }
        }
        // chosenError stays 1 unless some point was accepted; only then are ball 0's position and
        // the aim set back to the winner, since later candidates overwrote both.
        if (chosenError < 0) {
            ShotPlanner.usingFallback = allFallback;
            ShotPlanner.balls[0].pos.x = ShotPlanner.aimCandidates[bestIndex];
            ShotPlanner.balls[0].pos.y = ShotPlanner.aimCandidates[bestIndex + 1];
            ShotPlanner.scratch[9].set(bestDirection);
        }
        return 0;
    }

    public static final void planLagShot() {
        final Random random = new Random();
        // Java's remainder keeps the sign, so nextInt() % 256 lies in -255..255, the shifted term
        // lies in -51..50 and factor lies in 206..307. This gives a power between 804 and 1199
        // along (0, 256).
        final int factor = 256 - (51 * (random.nextInt() % 256) >> 8);
        ShotPlanner.scratch[9].x = 0;
        ShotPlanner.scratch[9].y = 256;
        ShotPlanner.power = 1000 * factor >> 8;
    }

    /**
     * Plans from ball 0's current position instead of the grid; the score is left in lastError and
     * the return value is always 0.
     */
    public static final int computeShot(final int targetMask, final int context, final int skill, final int extra) {
        adjustShot(targetMask, skill);
        return 0;
    }

    private static int adjustShot(final int targetMask, final int skill) {
        ShotPlanner.usingFallback = false;
        int bestScore = 0;
        // skill must differ from 120, or the remainder divides by zero. With skill 100 the divisor
        // is 20, so errorAdjust falls in 237..256; a larger divisor widens the spread.
        final int errorAdjust = 256 - Math.abs((new Random()).nextInt() % (120 - skill));
        new StringBuffer().append("error_adjust: ").append(errorAdjust).toString();
        // Saved so ball 0 can be put back at the end; all geometry below is measured from this
        // copy.
        ShotPlanner.scratch[8].set(ShotPlanner.balls[0].pos);
        // Break shot: aim through a point one scaled diameter beyond ball 1 on the line from ball
        // 0, and take the power from player 1's adjust of 1500; this path returns without updating
        // lastError.
        if (ActionQueue.isBreakShot()) {
            ShotPlanner.balls[1].pos.subtract(ShotPlanner.balls[0].pos, ShotPlanner.scratch[0]);
            ShotPlanner.scratch[0].normalize();
            ShotPlanner.scratch[0].scale(ShotPlanner.ballDiameter * errorAdjust >> 8);
            ShotPlanner.scratch[0].add(ShotPlanner.balls[1].pos, ShotPlanner.scratch[2]);
            ShotPlanner.scratch[2].subtract(ShotPlanner.scratch[8], ShotPlanner.scratch[3]);
            ShotPlanner.scratch[3].normalize();
            ShotPlanner.scratch[9].set(ShotPlanner.scratch[3]);
            ShotPlanner.power = LayoutEngine.getPlayer(1).adjust(1500);
            return 0;
        }
        // The direct search and the fallback run twice; a second pass replaces an earlier result
        // only with a strictly lower score, and the fallback runs only while bestScore is still 0.
        for (int pass = 0; pass < 2; ++pass) {
            for (int ball = 1; ball < ShotPlanner.numBalls; ++ball) {
                // Only active balls whose bit 1 << ball is set in targetMask are aimed at.
                if ((ShotPlanner.balls[ball].flags & 0xE) == 0x0 && (targetMask & 1 << ball) != 0x0) {
                    for (int target = 0; target < ShotPlanner.numTargets; ++target) {
                        ShotPlanner.balls[ball].pos.subtract(ShotPlanner.ballStart[target], ShotPlanner.scratch[0]);
                        ShotPlanner.scratch[0].normalize();
                        final int alignment;
                        // The direction from ballStart[target] to the ball must agree with
                        // ballEnd[target] by more than 120, or by more than 205 for targets 1 and
                        // 4.
                        if (((alignment = (ShotPlanner.lastError = ShotPlanner.scratch[0].dot(ShotPlanner.ballEnd[target]))) > 120 && target != 1 && target != 4) || ((target == 1 || target == 4) && alignment > 205)) {
                            // Contact point: the ball's centre pushed away from ballStart[target]
                            // by ballDiameter * errorAdjust >> 8, so an errorAdjust below 256
                            // moves it toward the centre; diameter 20 and errorAdjust 230 give an
                            // offset of 17.
                            ShotPlanner.scratch[0].scaleInto(ShotPlanner.ballDiameter * errorAdjust >> 8, ShotPlanner.scratch[1]);
                            ShotPlanner.scratch[1].add(ShotPlanner.balls[ball].pos, ShotPlanner.scratch[2]);
                            ShotPlanner.scratch[2].subtract(ShotPlanner.scratch[8], ShotPlanner.scratch[3]);
                            ShotPlanner.scratch[3].normalize();
                            final int score;
                            // The score adds 48 to the dot product of ball 0's travel direction
                            // with the ball's direction away from ballStart[target]. It must be
                            // negative, and a more negative score means a straighter hit. Both
                            // ball 0's line and the ball's path to ballStart[target] must also be
                            // clear.
                            if ((score = ShotPlanner.scratch[3].dot(ShotPlanner.scratch[0]) + 48) < 0 && score < bestScore && checkPathBlocked(ShotPlanner.scratch[8], ShotPlanner.scratch[3], ShotPlanner.scratch[2], ShotPlanner.balls[ball].pos, ShotPlanner.scratch[0], ShotPlanner.ballStart[target], ball) == 0) {
                                ShotPlanner.scratch[9].set(ShotPlanner.scratch[3]);
                                bestScore = score;
                                ShotPlanner.scratch[2].subtract(ShotPlanner.scratch[8], ShotPlanner.scratch[4]);
                                final int cueDistance = ShotPlanner.scratch[3].dot(ShotPlanner.scratch[4]);
                                ShotPlanner.balls[ball].pos.subtract(ShotPlanner.ballStart[target], ShotPlanner.scratch[4]);
                                // Power grows with half the combined travel of both balls,
                                // weighted by 512 + score. A sum of 600 with a score of -200 gives
                                // 300 * 312 >> 8 = 365, so the power is 665 before the cap.
                                ShotPlanner.power = 300 + ((cueDistance + ShotPlanner.scratch[0].dot(ShotPlanner.scratch[4])) / 2 * (512 + score) >> 8);
                                if (ShotPlanner.power > 1500) {
                                    ShotPlanner.power = 1500;
                                }
                            }
                        }
                    }
                }
            }
            if (bestScore == 0) {
                // No direct line was clear on this pass, so angle windows are built for every
                // active ball, target or not, letting non-targets block.
                ShotPlanner.usingFallback = true;
                for (int mirror = 0; mirror < 5; ++mirror) {
                    for (int other = 1; other < ShotPlanner.numBalls; ++other) {
                        if ((ShotPlanner.balls[other].flags & 0xE) == 0x0) {
                            computeAngleRange(other, mirror);
                        }
                    }
                }
                int maxWeight = 0;
                int widestSide = 0;
                int widestBall = 0;
                for (int side = 0; side < 5; ++side) {
                    for (int ball = 1; ball < ShotPlanner.numBalls; ++ball) {
                        if ((ShotPlanner.balls[ball].flags & 0xE) == 0x0 && (targetMask & 1 << ball) != 0x0) {
                            int low = ShotPlanner.angleMin[side][ball];
                            int high = ShotPlanner.angleMax[side][ball];
                            final int weight;
                            // Tracks the largest weight over all sides for the last-resort aim
                            // below.
                            if ((weight = ShotPlanner.weights[side][ball]) > maxWeight) {
                                widestBall = ball;
                                widestSide = side;
                                maxWeight = weight;
                            }
                            // Narrow the open angle range by the ranges of nearer balls
                            for (int other = 1; other < ShotPlanner.numBalls && low != high; ++other) {
                                if (ball != other) {
                                    if ((ShotPlanner.balls[other].flags & 0xE) == 0x0) {
                                        // otherSide starts at 2 * side and loses side on each
                                        // loop, so a mirrored side checks its own windows and then
                                        // side 0, while side 0 checks only itself. Only balls with
                                        // a smaller weight than this one can narrow the window.
                                        int otherSide = side << 1;
                                        do {
                                            otherSide -= side;
                                            if (weight > ShotPlanner.weights[otherSide][other]) {
                                                // A window that covers [low, high], directly or
                                                // shifted by 4096, closes it. Otherwise a bound that
                                                // falls inside cuts high down or raises low, again
                                                // with 4096 shifts for wraparound, and only the
                                                // first matching case applies.
                                                if (ShotPlanner.angleMin[otherSide][other] <= low && ShotPlanner.angleMax[otherSide][other] >= high) {
                                                    low = high;
                                                } else if (ShotPlanner.angleMin[otherSide][other] + 4096 <= low && ShotPlanner.angleMax[otherSide][other] + 4096 >= high) {
                                                    low = high;
                                                } else if (ShotPlanner.angleMin[otherSide][other] <= low + 4096 && ShotPlanner.angleMax[otherSide][other] >= high + 4096) {
                                                    low = high;
                                                } else if (ShotPlanner.angleMin[otherSide][other] >= low && ShotPlanner.angleMin[otherSide][other] <= high) {
                                                    high = ShotPlanner.angleMin[otherSide][other];
                                                } else if (ShotPlanner.angleMin[otherSide][other] + 4096 >= low && ShotPlanner.angleMin[otherSide][other] + 4096 <= high) {
                                                    high = ShotPlanner.angleMin[otherSide][other] + 4096;
                                                } else if (ShotPlanner.angleMin[otherSide][other] >= low + 4096 && ShotPlanner.angleMin[otherSide][other] <= high + 4096) {
                                                    high = ShotPlanner.angleMin[otherSide][other] - 4096;
                                                } else if (ShotPlanner.angleMax[otherSide][other] >= low && ShotPlanner.angleMax[otherSide][other] <= high) {
                                                    low = ShotPlanner.angleMax[otherSide][other];
                                                } else if (ShotPlanner.angleMax[otherSide][other] + 4096 >= low && ShotPlanner.angleMax[otherSide][other] + 4096 <= high) {
                                                    low = ShotPlanner.angleMax[otherSide][other] + 4096;
                                                } else if (ShotPlanner.angleMax[otherSide][other] >= low + 4096 && ShotPlanner.angleMax[otherSide][other] <= high + 4096) {
                                                    low = ShotPlanner.angleMax[otherSide][other] - 4096;
                                                }
                                            }
                                        } while (otherSide != 0 && low != high);
                                    }
                                }
                            }
                            if (low != high) {
                                final int gap = high - low;
                                // Wider openings score lower, and mirrored openings count a third:
                                // a gap of 240 scores -30 directly or -10 through a mirror. A
                                // first opening that scores 0 or more is forced to -1 so it is
                                // still taken.
                                int candidate = -((side != 0) ? (gap / 3) : gap) / 8;
                                if (bestScore == 0 && candidate >= 0) {
                                    candidate = -1;
                                }
                                if (candidate < bestScore) {
                                    if (side != 0) {
                                        side = side + 1 - 1;
                                    }
                                    bestScore = candidate;
                                    final int middle = (low + high) / 2;
                                    // Taking cos and sin of 1024 - middle undoes the 1024 - angle
                                    // conversion in computeAngleRange.
                                    ShotPlanner.scratch[9].x = MathUtil.cos(1024 - middle);
                                    ShotPlanner.scratch[9].y = MathUtil.sin(1024 - middle);
                                    if (side == 0) {
                                        // A weight of 8000 gives 750 + 15 = 765 on side 0 and 375
                                        // + 250 = 625 through a mirror.
                                        ShotPlanner.power = 750 + weight / 512;
                                    } else {
                                        ShotPlanner.power = 375 + weight / 32;
                                    }
                                    if (ShotPlanner.power > 1500) {
                                        ShotPlanner.power = 1500;
                                    }
                                }
                            }
                        }
                    }
                }
                // If every window closed, aim at the centre of the farthest target ball's window
                // on its side, ignoring blockers, with power 128 + distance / 32. If no active
                // target ball exists, widestBall and widestSide stay 0 and the zeroed ball-0
                // entries are used.
                if (bestScore == 0) {
                    bestScore = -1;
                    final int middle = (ShotPlanner.angleMin[widestSide][widestBall] + ShotPlanner.angleMax[widestSide][widestBall]) / 2;
                    final int distance = ShotPlanner.weights[widestSide][widestBall];
                    ShotPlanner.scratch[9].x = MathUtil.cos(1024 - middle);
                    ShotPlanner.scratch[9].y = MathUtil.sin(1024 - middle);
                    ShotPlanner.power = 128 + distance / 32;
                    if (ShotPlanner.power > 1500) {
                        ShotPlanner.power = 1500;
                    }
                }
            }
        }
        // Callers read the outcome from lastError, scratch[9] and power.
        ShotPlanner.lastError = bestScore;
        ShotPlanner.balls[0].pos.set(ShotPlanner.scratch[8]);
        return 0;
    }

    /**
     * Converts the stored aim vector back to an angle with MathUtil.angle.
     */
    public static final int getCueAngle() {
        return MathUtil.angle(ShotPlanner.scratch[9].x, ShotPlanner.scratch[9].y);
    }

    /**
     * Passes the last power and aim components, plus three zero arguments, to applyShotSpin, so it
     * applies whatever the most recent planning call left behind.
     */
    public static final void applyShot(final Ball ball) {
        ball.applyShotSpin(ShotPlanner.power, ShotPlanner.scratch[9].x, ShotPlanner.scratch[9].y, 0, 0, 0);
    }
}
