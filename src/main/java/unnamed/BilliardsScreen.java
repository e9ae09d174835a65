/*
 * Lays out a pool table in fixed-point table coordinates, steps ball motion over time, previews a
 * cue shot and draws the scene. resize derives focal length, perspective and viewScale from a
 * size, then rebuilds pockets, the rail outline, screen bounds and scratch vectors and hands rails
 * and pocket offsets to Ball. simulate and runFrames advance every active ball in sub-steps that
 * end at the next event time PathWalker reports; runFrames also ends a step at each 256-tick
 * boundary. isReady usually runs one pending setup task per call, from bits that computeSize sets
 * for tasks not yet done. paintAll draws the background, aim disc, balls, shot guide, hint and
 * arrows through projectPoint, plus a debug layer on level 11.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BilliardsScreen extends SceneNode {
   /**
    * Live balls, indexed by ball number; index 0 is the ball every aim, arrow and hint is measured
    * from.
    */
   public static Ball[] balls;
   /**
    * Copy of the balls that runShadowSimulation moves, so a previewed shot leaves the live balls
    * untouched.
    */
   public static Ball[] simBalls;
   public static PathWalker[] walkers;
   public static int scaleUnit;
   public static int scaleThird;
   public static int scaleFifth;
   /**
    * Projected screen centre per ball as x,y pairs at [2i] and [2i+1]; 32 entries hold 16 balls.
    */
   public static int[] ballScreenCoords;
   public static Vec2[] scratchVectors;
   /**
    * Bit i asks paintBalls to erase ball i's last drawn square once; paintBalls clears the bit
    * after erasing.
    */
   public static int pocketedMask;
   public static Vec2[] pocketPositions;
   public static Vec2[] pocketNormals;
   public static Vec2[] pocketOffsets;
   public static Vec2[] railPoints;
   public static Vec2[] railScratch;
   /**
    * [1] is the half length and [0] the half width, which resize derives from [1] and perspective;
    * [2] to [8] size the pockets and rail cut-outs, and [8] is also the pocket circle radius.
    */
   public static int[] tableDimensions;
   public static int selectedIndex;
   private static Image ballSprite;
   private static Image stripeImage;
   private static int ballImageHeight;
   private static int stripeImageWidth;
   /**
    * Screen rectangle as left, top, right, bottom, sorted by computeTableBounds so [0] <= [2] and
    * [1] <= [3].
    */
   public static int[] tableBounds;
   public static int shotScale;
   public static Vec2 aimPoint;
   public static Vec2 cameraTarget;
   public static boolean backgroundPainted;
   public static boolean dirty;
   /**
    * Top-left corner where each ball sprite was last drawn, in the same pair layout as
    * ballScreenCoords.
    */
   private static int[] prevBallCoords;
   public static int frameTicks;
   /**
    * Aim direction with 4096 units per full turn, as passed to MathUtil.cos and sin.
    */
   public static int cueAngle;
   public static int aimMode;
   public static int shadowStep;
   public static final int[] arrowColors;
   private static final int[] arrowLengths;
   public static int[] arrowOffsets;
   private static Vec2 arrowBase;
   private static Vec2 arrowTip;
   /**
    * phase, phaseStep and phaseCounter drive the count-up then count-down animation in
    * updatePhase.
    */
   private static int phase;
   private static int phaseMax;
   private static int phaseStep;
   private static int phaseCounter;
   /**
    * Bit sets of setup tasks: pendingTasks holds those still to run, doneTasks those finished.
    */
   private int pendingTasks;
   private int doneTasks;
   public static boolean shotPending;
   public static int timeScale;
   public static int focusIndex2;
   /**
    * Table units per pixel, shifted by 8 and stored negative, so projecting flips both axes.
    */
   public static int viewScale;
   public static int canvasHeight;
   public static int focalLength;
   public static int tableHalfHeight;
   public static int perspective;
   public static int viewOffsetX;
   public static boolean mirrored;
   public static boolean idle;
   public static int cueDirX;
   public static int cueDirY;

   public void updatePhysics() {
   }

   public final void resize(int w, int h) {
      if (h != -1) {
         canvasHeight = h;
         // Three steps: half the height, then scaled by 200/256; for h = 320 this gives 160, then
         // 125.
         tableHalfHeight = h >> 1;
         tableHalfHeight = tableHalfHeight * 200 >> 8;
         // With no width, the focal length comes from the stored perspective: 125 << 8 / 410 = 78.
         // With a width such as 240 at h = 320, inset = 160 - 125 = 35, focalLength = 120 - 35 =
         // 85 and perspective = 32000 / 85 = 376.
         if (w == -1) {
            focalLength = (tableHalfHeight << 8) / perspective;
         } else {
            int leftInset = h >> 1;
            int inset = leftInset - tableHalfHeight;
            focalLength = (w >> 1) - inset;
            perspective = (tableHalfHeight << 8) / focalLength;
         }

         viewOffsetX = width >> 1;
         viewOffsetX -= w >> 1;
         initTableDimensions();
      }

      // Half width follows from the fixed half length and perspective: 21680 << 8 / 410 = 13536.
      // When h is -1 the step above is skipped, so tableDimensions must already exist.
      int zw = (tableDimensions[1] << 8) / perspective;
      tableDimensions[0] = zw;
      int xsc;
      // In mirrored view the two table axes swap screen directions, so each scale divides the
      // other dimension.
      if (mirrored) {
         xsc = (tableDimensions[1] << 8) / focalLength;
      } else {
         xsc = (tableDimensions[0] << 8) / focalLength;
      }

      int ysc;
      if (mirrored) {
         ysc = (tableDimensions[0] << 8) / tableHalfHeight;
      } else {
         ysc = (tableDimensions[1] << 8) / tableHalfHeight;
      }

      // The larger scale wins so the table fits on both axes. For 13536 and 78 against 21680 and
      // 125, xsc = 44425 and ysc = 44400, so viewScale = -44425 >> 8 = -174.
      if (xsc < ysc) {
         viewScale = -ysc;
      } else {
         viewScale = -xsc;
      }

      viewScale >>= 8;
      // Arrow segment lengths scale with table width: each offset is shadowStep times the fixed
      // length over 40.
      shadowStep = tableDimensions[0] >> 7;
      arrowOffsets[0] = shadowStep * arrowLengths[0] / 40;
      arrowOffsets[1] = shadowStep * arrowLengths[1] / 40;
      arrowOffsets[2] = shadowStep * arrowLengths[2] / 40;
      LayoutEngine.initLayout();
      // Order matters: buildRails reads pocketOffsets, and computeTableBounds needs the new
      // viewScale.
      initPockets();
      initRailPoints();
      computeTableBounds();
      initScratchVectors();
      scaleFifth = focalLength / 5;
      scaleUnit = focalLength;
      scaleThird = scaleUnit / 3;
   }

   public boolean isBouncing() {
      return false;
   }

   public static final void initTableDimensions() {
      // Reuses the array on later calls and writes only [1] to [8]; resize computes [0].
      if (tableDimensions == null) {
         tableDimensions = new int[9];
      }

      tableDimensions[1] = 21680;
      tableDimensions[2] = 1232;
      tableDimensions[3] = 999;
      tableDimensions[4] = 1788;
      tableDimensions[5] = 1272;
      tableDimensions[6] = 1471;
      tableDimensions[7] = 2307;
      tableDimensions[8] = 1973;
   }

   public static final void initRailPoints() {
      if (railPoints == null) {
         railPoints = new Vec2[43];
      }

      buildRails();
   }

   public static final void initPockets() {
      pocketPositions = new Vec2[6];
      pocketNormals = new Vec2[6];
      pocketOffsets = new Vec2[6];
      // Corner pockets sit at the table corners and side pockets at x = ±(halfWidth + [7]) on the
      // centre line.
      pocketPositions[0] = new Vec2(-tableDimensions[0], -tableDimensions[1], 0);
      pocketPositions[1] = new Vec2(-(tableDimensions[0] + tableDimensions[7]), 0, 0);
      pocketPositions[2] = new Vec2(-tableDimensions[0], tableDimensions[1], 0);
      pocketPositions[3] = new Vec2(tableDimensions[0], -tableDimensions[1], 0);
      pocketPositions[4] = new Vec2(tableDimensions[0] + tableDimensions[7], 0, 0);
      pocketPositions[5] = new Vec2(tableDimensions[0], tableDimensions[1], 0);
      // Offsets push corner pockets outward by [5] in x and [6] in y; for side pockets they match
      // the positions.
      pocketOffsets[0] = new Vec2(-(tableDimensions[0] + tableDimensions[5]), -(tableDimensions[1] + tableDimensions[6]), 0);
      pocketOffsets[1] = new Vec2(-(tableDimensions[0] + tableDimensions[7]), 0, 0);
      pocketOffsets[2] = new Vec2(-(tableDimensions[0] + tableDimensions[5]), tableDimensions[1] + tableDimensions[6], 0);
      pocketOffsets[3] = new Vec2(tableDimensions[0] + tableDimensions[5], -(tableDimensions[1] + tableDimensions[6]), 0);
      pocketOffsets[5] = new Vec2(tableDimensions[0] + tableDimensions[5], tableDimensions[1] + tableDimensions[6], 0);
      pocketOffsets[4] = new Vec2(tableDimensions[0] + tableDimensions[7], 0, 0);
      // Each normal points from its pocket toward the table centre; 181 is about 256 / sqrt 2,
      // giving the diagonals.
      pocketNormals[0] = new Vec2(181, 181, 0);
      pocketNormals[0].normalize();
      pocketNormals[1] = new Vec2(256, 0, 0);
      pocketNormals[1].normalize();
      pocketNormals[2] = new Vec2(181, -181, 0);
      pocketNormals[2].normalize();
      pocketNormals[3] = new Vec2(-181, 181, 0);
      pocketNormals[3].normalize();
      pocketNormals[4] = new Vec2(-256, 0, 0);
      pocketNormals[4].normalize();
      pocketNormals[5] = new Vec2(-181, -181, 0);
      pocketNormals[5].normalize();
   }

   public static final void buildRails() {
      System.gc();
      // Nine points: eight on a circle plus a repeat of the first, so arcs can be read across
      // index 0.
      railScratch = new Vec2[9];

      int i;
      int sx;
      int sy;
      int angle;
      // Circle of points around the origin, later shifted onto each pocket
      for(i = 0; i < 8; ++i) {
         // Angle i * 512 gives eighth turns, and the radius is tableDimensions[8] - 1000.
         angle = 4096 * i / 8;
         sx = MathUtil.cos(angle);
         sy = MathUtil.sin(angle);
         railScratch[i] = new Vec2(sx * (tableDimensions[8] - 1000) >> 8, sy * (tableDimensions[8] - 1000) >> 8, 0);
      }

      railScratch[i] = new Vec2(railScratch[0].x, railScratch[0].y, 0);
      // shiftByPocketOffset moves railScratch in place, so every shift is undone before the next
      // to put the circle back at the origin.
      shiftByPocketOffset(railScratch, 2);
      // railPoints is one closed outline walked through pockets 2, 5, 4, 3, 0, 1 and back to 2,
      // alternating arc points around each pocket with straight cushion ends.
      railPoints[0] = new Vec2(railScratch[1].x, railScratch[1].y, 0);
      unshiftByPocketOffset(railScratch, 2);
      railPoints[1] = new Vec2(-tableDimensions[0] + tableDimensions[2], tableDimensions[1], 0);
      railPoints[2] = new Vec2(tableDimensions[0] - tableDimensions[2], tableDimensions[1], 0);
      shiftByPocketOffset(railScratch, 5);
      railPoints[3] = new Vec2(railScratch[7].x, railScratch[7].y, 0);
      railPoints[4] = new Vec2(railScratch[0].x, railScratch[0].y, 0);
      railPoints[5] = new Vec2(railScratch[1].x, railScratch[1].y, 0);
      railPoints[6] = new Vec2(railScratch[2].x, railScratch[2].y, 0);
      railPoints[7] = new Vec2(railScratch[3].x, railScratch[3].y, 0);
      railPoints[8] = new Vec2(tableDimensions[0], railPoints[1].y - tableDimensions[3], 0);
      unshiftByPocketOffset(railScratch, 5);
      shiftByPocketOffset(railScratch, 4);
      railPoints[9] = new Vec2(tableDimensions[0], tableDimensions[4], 0);
      railPoints[10] = new Vec2(railScratch[0].x, railScratch[0].y, 0);
      railPoints[11] = new Vec2(railScratch[1].x, railScratch[1].y, 0);
      railPoints[12] = new Vec2(railScratch[2].x, railScratch[2].y, 0);
      railPoints[13] = new Vec2(railScratch[3].x, railScratch[3].y, 0);
      railPoints[14] = new Vec2(railScratch[4].x, railScratch[4].y, 0);
      railPoints[15] = new Vec2(tableDimensions[0], -tableDimensions[4], 0);
      unshiftByPocketOffset(railScratch, 4);
      shiftByPocketOffset(railScratch, 3);
      // Later cushion ends mirror earlier ones across an axis, which keeps the outline symmetric.
      railPoints[16] = new Vec2(railPoints[8].x, -railPoints[8].y, 0);
      railPoints[17] = new Vec2(railScratch[1].x, railScratch[1].y, 0);
      railPoints[18] = new Vec2(railScratch[2].x, railScratch[2].y, 0);
      railPoints[19] = new Vec2(railScratch[3].x, railScratch[3].y, 0);
      railPoints[20] = new Vec2(railScratch[4].x, railScratch[4].y, 0);
      railPoints[21] = new Vec2(railScratch[5].x, railScratch[5].y, 0);
      railPoints[22] = new Vec2(railPoints[2].x, -railPoints[2].y, 0);
      unshiftByPocketOffset(railScratch, 3);
      shiftByPocketOffset(railScratch, 0);
      railPoints[23] = new Vec2(-railPoints[22].x, railPoints[22].y, 0);
      railPoints[24] = new Vec2(railScratch[3].x, railScratch[3].y, 0);
      railPoints[25] = new Vec2(railScratch[4].x, railScratch[4].y, 0);
      railPoints[26] = new Vec2(railScratch[5].x, railScratch[5].y, 0);
      railPoints[27] = new Vec2(railScratch[6].x, railScratch[6].y, 0);
      railPoints[28] = new Vec2(railScratch[7].x, railScratch[7].y, 0);
      railPoints[29] = new Vec2(-railPoints[16].x, railPoints[16].y, 0);
      unshiftByPocketOffset(railScratch, 0);
      shiftByPocketOffset(railScratch, 1);
      railPoints[30] = new Vec2(-railPoints[15].x, railPoints[15].y, 0);
      railPoints[31] = new Vec2(railScratch[4].x, railScratch[4].y, 0);
      railPoints[32] = new Vec2(railScratch[5].x, railScratch[5].y, 0);
      railPoints[33] = new Vec2(railScratch[6].x, railScratch[6].y, 0);
      railPoints[34] = new Vec2(railScratch[7].x, railScratch[7].y, 0);
      railPoints[35] = new Vec2(railScratch[8].x, railScratch[8].y, 0);
      railPoints[36] = new Vec2(-railPoints[9].x, railPoints[9].y, 0);
      unshiftByPocketOffset(railScratch, 1);
      shiftByPocketOffset(railScratch, 2);
      railPoints[37] = new Vec2(-railPoints[8].x, railPoints[8].y, 0);
      railPoints[38] = new Vec2(railScratch[5].x, railScratch[5].y, 0);
      railPoints[39] = new Vec2(railScratch[6].x, railScratch[6].y, 0);
      railPoints[40] = new Vec2(railScratch[7].x, railScratch[7].y, 0);
      railPoints[41] = new Vec2(railScratch[0].x, railScratch[0].y, 0);
      railPoints[42] = new Vec2(railScratch[1].x, railScratch[1].y, 0);
      unshiftByPocketOffset(railScratch, 2);
      // Ball reads rails and pocket data from here, so this must run again whenever the table
      // dimensions change.
      Ball.setTables(railPoints, railScratch, pocketOffsets);
      System.gc();
   }

   public static final void simulate(Ball[] balls, boolean record) {
      // One frame is 256 ticks, spent in sub-steps.
      int remaining = 256;

      int i;
      for(i = LayoutEngine.activeCount - 1; i >= 0; --i) {
         balls[i].updatePhysics(i);
      }

      while(remaining > 0) {
         int dt = remaining;
         // Recording passes 1 to beginFrame, otherwise 5.
         PathWalker.beginFrame(remaining, record ? 1 : 5);

         for(i = LayoutEngine.activeCount - 1; i >= 0; --i) {
            balls[i].table.planMove(i, balls[i], remaining);
         }

         for(i = LayoutEngine.activeCount - 1; i >= 0; --i) {
            balls[i].collideBalls(balls, i, remaining);
         }

         boolean collisionsFound;
         // When events are found the step stops at the first one: with frameTicks at 0 and an
         // event at 100, balls move 100 ticks and the other 156 remain for the next pass.
         if (collisionsFound = PathWalker.commitFrame(balls, frameTicks, remaining)) {
            dt = PathWalker.currentFrameTime() - frameTicks;
         }

         for(i = LayoutEngine.activeCount - 1; i >= 0; --i) {
            balls[i].moveStep(dt);
         }

         remaining -= dt;
         frameTicks += dt;
         if (collisionsFound) {
            // finishFrame runs only after the balls have moved to the event time.
            PathWalker.finishFrame(balls);
         }
      }

   }

   public static final boolean advanceTime(int elapsed) {
      if (GameScreen.actionPending) {
         // While an action is pending, time runs eight times faster.
         timeScale = 8;
      } else {
         timeScale = 1;
      }

      int movingMask = 0;

      try {
         // Elapsed is scaled by 256 / 100 and by timeScale: 50 gives 128 ticks, or 1024 at 8x.
         int ticks = (elapsed << 8) * timeScale / 100;
         // If runFrames throws, movingMask stays 0 and the method reports true.
         movingMask = runFrames(ticks);
         ActionQueue.drain(frameTicks);
      } catch (Throwable ignored) {
      }

      // True only when no moveStep call set any flag bit during the frames.
      if (movingMask == 0) {
         return true;
      } else {
         return false;
      }
   }

   private static final int runFrames(int ticks) {
      int flags = 0;
      // Position inside the current 256-tick block; frameTicks 300 gives 44.
      int phaseTicks = frameTicks & 255;
      int activeBalls = LayoutEngine.activeCount;
      int remaining = ticks;

      int i;
      while (remaining > 0) {
         int dt;
         if (GameScreen.tableReset) {
            // A pending reset, set here or elsewhere, runs at the start of the next step: friction
            // on ball 0, then a physics update for every ball.
            balls[0].applyFriction();

            for(i = activeBalls - 1; i >= 0; --i) {
               balls[i].updatePhysics(i);
            }

            GameScreen.tableReset = false;
         }

         // Steps never cross a 256-tick boundary
         if (phaseTicks + remaining >= 256) {
            dt = 256 - phaseTicks;
         } else {
            dt = remaining;
         }

         // The step is also cut at the next replay event, so replayFrame sees balls at that
         // event's time.
         if (PathWalker.replayFrameTime() - frameTicks <= dt) {
            dt = PathWalker.replayFrameTime() - frameTicks;
         }

         for(i = activeBalls - 1; i >= 0; --i) {
            flags |= balls[i].moveStep(dt);
         }

         PathWalker.replayFrame(balls, frameTicks, dt);
         phaseTicks += dt;
         frameTicks += dt;
         remaining -= dt;
         // Crossing a block boundary bumps GameScreen.round once. Example: frameTicks 300 and 500
         // ticks give a first step of 212 to 512, then 512 >> 8 = 2 differs from the round and a
         // reset starts.
         if (frameTicks >> 8 != GameScreen.round) {
            GameScreen.tableReset = true;
            ++GameScreen.round;
         }

         if (GameScreen.tableReset) {
            for(i = activeBalls - 1; i >= 0; --i) {
               // At the boundary each moving ball without flag 4 has its speed clamped, and
               // phaseTicks returns to the new block's start.
               if ((balls[i].flags & 4) == 0 && balls[i].isMoving()) {
                  balls[i].clampSpeed();
               }
            }

            phaseTicks -= 256;
         }
      }

      return flags;
   }

   public void onLayout() {
      setStyleFlag(8192, true);
      requestRedraw();
   }

   public static synchronized void shiftByPocketOffset(Vec2[] pts, int pocketIdx) {
      // Indices outside 0 to 5 leave the points unchanged.
      if (pocketIdx >= 6 || pocketIdx < 0) {
         return;
      }

      // Changes every point in place by the pocket offset; unshiftByPocketOffset with the same
      // index undoes it.
      for(int i = 0; i < pts.length; ++i) {
         pts[i].x += pocketOffsets[pocketIdx].x;
         pts[i].y += pocketOffsets[pocketIdx].y;
      }

   }

   public static synchronized void unshiftByPocketOffset(Vec2[] pts, int pocketIdx) {
      if (pocketIdx >= 6 || pocketIdx < 0) {
         return;
      }

      for(int i = 0; i < pts.length; ++i) {
         pts[i].x -= pocketOffsets[pocketIdx].x;
         pts[i].y -= pocketOffsets[pocketIdx].y;
      }

   }

   public final void paintDebug(Graphics g) {
      BitmapFont.initClip(g, width, height);
      Vec2 screenPos = new Vec2();
      Vec2 screenEnd = new Vec2();
      Vec2 tablePos = new Vec2();
      Vec2 tableEnd = new Vec2();
      int r = 0;
      g.setColor(16711680);
      g.setColor(16777215);

      int i;
      for(i = 0; i < 6; ++i) {
         tablePos.set(pocketOffsets[i]);
         projectPoint(tablePos, screenPos, -1);
         // Pockets are drawn only when their centre projects inside the node; the radius is
         // tableDimensions[8] over -viewScale.
         if (screenPos.x >= 0 && screenPos.x <= width && screenPos.y >= 0 && screenPos.y <= height) {
            r = (tableDimensions[8] << 8) / -viewScale;
            r = r >> 8;
            g.fillArc(screenPos.x - r, screenPos.y - r, r << 1, r << 1, 0, 360);
         }
      }

      g.setColor(16719904);

      for(i = 0; i < railPoints.length - 1; ++i) {
         tablePos.set(railPoints[i]);
         tableEnd.set(railPoints[i + 1]);
         projectPoint(tablePos, screenPos, -1);
         projectPoint(tableEnd, screenEnd, -1);
         // A rail segment is drawn only when both ends project inside the node, with a small dot
         // at its start.
         if (screenPos.x >= 0 && screenPos.x <= width && screenEnd.x >= 0 && screenEnd.x <= width && screenPos.y >= 0 && screenPos.y <= height && screenEnd.y >= 0 && screenEnd.y <= height) {
            g.drawLine(screenPos.x, screenPos.y, screenEnd.x, screenEnd.y);
            r = 1;
            g.fillArc(screenPos.x - r, screenPos.y - r, r << 1, r << 1, 0, 360);
         }
      }

      g.setColor(65280);
      // Outlines the current clip in green.
      g.drawRect(g.getClipX(), g.getClipY(), g.getClipWidth() - 1, g.getClipHeight() - 1);
   }

   public static final void setCueAngle(int angle) {
      cueAngle = angle;
      // Brings the angle into (-2048, 2048] with one wrap, so inputs in (-6144, 6144] end in
      // range: 3000 becomes -1096.
      if (cueAngle > 2048) {
         cueAngle -= 4096;
      } else if (cueAngle <= -2048) {
         cueAngle += 4096;
      }

      // While a preview is shown, a new angle sets waiting.
      if (GameScreen.paused) {
         GameScreen.waiting = true;
      }

   }

   private static final void resetPhase() {
      // Starts the arrow animation counting up from zero with step 1 and takes it out of idle.
      phase = 1;
      phaseStep = 1;
      phaseCounter = 0;
      idle = false;
   }

   public static final void clearShotFlag() {
      // Clears busy only when no shot is pending.
      if (!shotPending) {
         GameScreen.busy = false;
      }

   }

   public static final void refreshView() {
      timeScale = 1;
      GameScreen.actionPending = false;
   }

   public static final void jitterAimPoint() {
      aimPoint.set(simBalls[0].pos);
      // The spread shrinks as the player's stat 3 rises and grows with the time limit, halved and
      // floored at 60. Stat 50 and limit 0 give (256 - 128) >> 1 = 64.
      shotScale = PlayerState.lookup(LayoutEngine.getCurrentPlayer().type, 3);
      shotScale = 256 - (shotScale << 8) / 100;
      shotScale += (GameScreen.timeLimit << 7) / 1500;
      shotScale >>= 1;
      if (shotScale < 60) {
         shotScale = 60;
      }

      Random random = new Random();
      // nextInt() % 4096 lies in -4095 to 4095, so the sign flip yields an angle from 0 to 4095;
      // magnitude likewise ends from 0 to 255.
      int angle = random.nextInt() % 4096;
      if (angle < 0) {
         angle = -angle;
      }

      int rand = angle;
      int magnitude = random.nextInt() % 256;
      if (magnitude < 0) {
         magnitude = -magnitude;
      }

      // With cos at 256, shotScale 64 and magnitude 255, 1000 * 64 * 255 >> 16 = 249, so the shift
      // is at most about 1000 * shotScale / 256 units.
      int offset = (1000 * MathUtil.cos(rand) >> 8) * shotScale * magnitude;
      offset >>= 16;
      aimPoint.x += offset;
      offset = (1000 * MathUtil.sin(rand) >> 8) * shotScale * magnitude;
      offset >>= 16;
      aimPoint.y += offset;
      // The jittered point is kept on the table, within the half width and half length.
      if (aimPoint.x < -tableDimensions[0]) {
         aimPoint.x = -tableDimensions[0];
      } else if (aimPoint.x > tableDimensions[0]) {
         aimPoint.x = tableDimensions[0];
      }

      if (aimPoint.y < -tableDimensions[1]) {
         aimPoint.y = -tableDimensions[1];
      } else if (aimPoint.y > tableDimensions[1]) {
         aimPoint.y = tableDimensions[1];
      }

   }

   public static final boolean isAimLocked() {
      return false;
   }

   public static final int aimAtBall(int ballIndex) {
      int gid = 0;
      Vec2 delta = new Vec2();
      int bestDist = Integer.MAX_VALUE;
      int lo = 1;
      int hi = 15;
      Vec2 posA = new Vec2();
      Vec2 posB = new Vec2();
      // Zero or a negative index means search for a target.
      if (ballIndex <= 0) {
         int targeting = GameScreen.target;
         if (LayoutEngine.getMode(-1) == 1) {
            // In mode 1 the target code is shifted down by 4 before the group test.
            targeting -= 4;
         }

         ballIndex = 0;
         // Target 16 limits the search to balls 1 to 7, target 17 to balls 9 to 15; any other
         // keeps 1 to 15.
         if (targeting == 16) {
            hi = 7;
         } else if (targeting == 17) {
            lo = 9;
         }

         // Nearest eligible ball to the cue ball
         for(gid = lo; gid <= hi; ++gid) {
            // A ball qualifies when none of flags 2, 4 or 8 is set and its bit is set in the
            // layout phase mask.
            if ((balls[gid].flags & 14) == 0 && (LayoutEngine.getPhase() & 1 << gid) != 0) {
               posA.set(balls[0].pos);
               // Halving both positions before squaring keeps the summed squares within int range.
               posA.x /= 2;
               posA.y /= 2;
               posB.set(balls[gid].pos);
               posB.x /= 2;
               posB.y /= 2;
               posA.subtract(posB, delta);
               int dist = delta.x * delta.x + delta.y * delta.y;
               dist = MathUtil.sqrt(dist);
               if (dist < bestDist) {
                  bestDist = dist;
                  ballIndex = gid;
               }
            }
         }

         // No ball qualified, so the angle is left unchanged and 0 is returned.
         if (ballIndex == 0) {
            return 0;
         }
      }

      posA.set(balls[0].pos);
      posA.x /= 2;
      posA.y /= 2;
      posB.set(balls[ballIndex].pos);
      posB.x /= 2;
      posB.y /= 2;
      posA.subtract(posB, delta);
      // The second subtraction replaces delta, so the angle points from ball 0 toward the target.
      posB.subtract(posA, delta);
      cueAngle = MathUtil.angle(delta.x, delta.y);
      // While paused, a new aim asks for a fresh preview and hides the old aim disc.
      if (GameScreen.paused) {
         GameScreen.waiting = true;
         GameScreen.previewDirty = true;
         GameScreen.previewReady = false;
      }

      return ballIndex;
   }

   private static final void updatePhase() {
      if (!idle) {
         // Counts up by phaseStep until the counter passes phaseMax, then turns around with the
         // step doubled. From resetPhase the counter runs 1 to 6, then 4, 2, 0, -2, so idle starts
         // on the tenth call.
         if (phase > 0) {
            phaseCounter += phaseStep;
            if (phaseCounter > phaseMax) {
               phase = -1;
               phaseStep <<= 1;
            }
         } else if (phase < 0) {
            phaseCounter -= phaseStep;
            if (phaseCounter < 0) {
               // Ending the animation clears flag 8192, which applyReset set, frees busy and
               // forces a full background repaint.
               ActionQueue.getShotEvent().clearDirtyFlag(8192);
               idle = true;
               GameScreen.busy = false;
               backgroundPainted = false;
               phaseCounter = 0;
            }
         }

      }
   }

   public static final void runShadowSimulation() {
      // With one ball or none there is nothing to hit, so the preview state is cleared.
      if (LayoutEngine.activeCount <= 1) {
         GameScreen.waiting = false;
         GameScreen.paused = false;
      } else {
         int cos = MathUtil.cos(cueAngle);
         int sin = MathUtil.sin(cueAngle);
         // One 25600-tick pass, that is 100 blocks of 256, of the copied balls with ball 0 at
         // radius 1000 moving along cueAngle.
         PathWalker.beginFrame(25600, 1);
         GameScreen.syncSimBalls();
         GameScreen.resetShotRecord();
         simBalls[0].setRadius(1000);
         simBalls[0].setVelocityXY(cos, sin);
         simBalls[0].setPosition(balls[0].pos);
         simBalls[0].vel.scale(2560);

         int hitBallIdx;
         for(hitBallIdx = LayoutEngine.activeCount - 1; hitBallIdx >= 0; --hitBallIdx) {
            simBalls[hitBallIdx].resetBall();
            simBalls[hitBallIdx].table.planMove(hitBallIdx, simBalls[hitBallIdx], 25600);
         }

         // Only ball 0 is tested against the others, since only it moves.
         simBalls[0].collideBalls(simBalls, LayoutEngine.activeCount, 25600);
         PathWalker.commitFrame(simBalls, 0, 25600);
         // Ball 0 then moves to the first event; slot type 1 records which ball it hits first and
         // turns its direction away from that ball.
         hitBallIdx = simBalls[0].table.firstSlotType();
         simBalls[0].moveStep(PathWalker.currentFrameTime());
         if (hitBallIdx == 1) {
            GameScreen.firstHitBall = simBalls[0].table.firstSlotTarget();
            simBalls[0].table.steerAway(simBalls[GameScreen.firstHitBall].pos, simBalls[GameScreen.firstHitBall].vel);
            simBalls[0].vel.normalize();
         } else {
            GameScreen.firstHitBall = -1;
         }

         simBalls[0].table.buildSlots(simBalls);
         if (GameScreen.firstHitBall != -1) {
            simBalls[GameScreen.firstHitBall].table.position.normalize();
         }

         // paintScene passes paused to paintAll, so from here the guide built above is drawn each
         // frame.
         GameScreen.paused = true;
      }
   }

   public static void onEnter2() {
   }

   public int hitTest(int key, int amount, boolean repeat) {
      return 0;
   }

   public static void applyAction(Event event) {
      // Runs only when the event is not busy at step 1, then picks a target and marks the game
      // busy.
      if (!event.isBusy(1)) {
         event.setStep(1);
         GameScreen.chooseTarget(-1);
         GameScreen.busy = true;
      }

   }

   public static void applyReset(Event event) {
      // Sets flags 8192 and 16384; updatePhase clears 8192 again when the animation ends.
      event.setDirtyFlag(24576);
      resetPhase();
   }

   public final void paintOverlay(Graphics g) {
   }

   public void onEnter() {
   }

   public void onExit() {
   }

   public void onReset() {
   }

   public int getPriorityFor(int key) {
      return 0;
   }

   // Maps a table point to screen coordinates; returns the projected radius
   public static final int projectPoint(Vec2 world, Vec2 screen, int radius) {
      // Both axes keep 8 fraction bits until the screen centre is added. With viewScale -174 and
      // screenWidth 240, x = 1740 gives -2560 + 30720 = 28160, then 110 plus viewOffsetX.
      screen.x = (world.x << 8) / viewScale;
      screen.x += MainCanvas.screenWidth >> 1 << 8;
      screen.x = screen.x >> 8;
      screen.x += viewOffsetX;
      screen.y = (world.y << 8) / viewScale;
      screen.y += canvasHeight >> 1 << 8;
      screen.y = screen.y >> 8;
      // A radius of -1, passed by callers that ignore the result, returns -1.
      int ry = (radius << 8) / -viewScale;
      ry = ry >> 8;
      return ry;
   }

   public static void clearMirror() {
      mirrored = false;
   }

   private final void loadImages() {
      // Loads once; a failed load is swallowed and leaves the image null. The collections around
      // it free memory before each large image.
      if (ballSprite == null) {
         prevBallCoords = new int[32];
         System.gc();

         try {
            System.gc();
            ballSprite = Image.createImage("/balls.png");
            System.gc();
            ballImageHeight = ballSprite.getHeight();
            stripeImage = Image.createImage("/stripes.png");
            System.gc();
            stripeImageWidth = stripeImage.getWidth();
         } catch (Throwable ignored) {
         }
      }

      this.doneTasks |= 16;
   }

   private final void layoutViewport() {
      try {
         // Places the view from the width of sprite 1073741842 and sizes the table to that sprite.
         viewOffsetX = this.width - (SceneNode.getSpriteWidth(1073741842) >> 1);
         viewOffsetX -= this.width >> 1;
         ++viewOffsetX;
         resize(SceneNode.getSpriteWidth(1073741842), SceneNode.getSpriteHeight(1073741842));
         this.doneTasks |= 4;
      } catch (Throwable ignored) {
      }
   }

   private final void markReady() {
      try {
         this.doneTasks |= 2;
      } catch (Throwable ignored) {
      }
   }

   public void onDrag(int elapsed) {
      updatePhase();
   }

   public boolean isReady() {
      int t;
      // Runs the first pending task in the order 1, 16, 4, 2, 64 and returns false so the caller
      // keeps calling; -2, -17, -5, -3 and -65 each clear one bit.
      if ((this.pendingTasks & 1) != 0) {
         clearMirror();
         t = this.pendingTasks;
         t &= -2;
         this.pendingTasks = t;
         this.doneTasks |= 1;
         return false;
      } else if ((this.pendingTasks & 16) != 0) {
         loadImages();
         t = this.pendingTasks;
         t &= -17;
         this.pendingTasks = t;
         this.doneTasks |= 16;
         return false;
      } else if ((this.pendingTasks & 4) != 0) {
         layoutViewport();
         t = this.pendingTasks;
         t &= -5;
         this.pendingTasks = t;
         this.doneTasks |= 4;
         return false;
      } else if ((this.pendingTasks & 2) != 0) {
         markReady();
         t = this.pendingTasks;
         t &= -3;
         this.pendingTasks = t;
         this.doneTasks |= 2;
         return false;
      } else if ((this.pendingTasks & 64) != 0) {
         t = this.pendingTasks;
         t &= -65;
         this.pendingTasks = t;
         this.doneTasks |= 64;
         return false;
      } else {
         // Audio holds readiness: every call returns false until SoundBank reports loaded. Bit 128
         // then clears in the same call, which returns true.
         if ((this.pendingTasks & 256) != 0) {
            SoundBank.initAudio();
            if (!SoundBank.isLoaded()) {
               return false;
            }

            t = this.pendingTasks;
            t &= -257;
            this.pendingTasks = t;
            this.doneTasks |= 256;
         }

         if ((this.pendingTasks & 128) != 0) {
            t = this.pendingTasks;
            t &= -129;
            this.pendingTasks = t;
            this.doneTasks |= 128;
         }

         this.pendingTasks = 0;
         return true;
      }
   }

   public int computeSize() {
      // Marks every task not yet done as pending. A fresh instance gets bits 1, 2, 4, 16, 64, 128
      // and 256 and returns 6, because the audio task adds nothing to the count.
      int cnt = 0;
      if ((this.doneTasks & 1) == 0) {
         this.pendingTasks |= 1;
         ++cnt;
      }

      if ((this.doneTasks & 2) == 0) {
         this.pendingTasks |= 2;
         ++cnt;
      }

      if ((this.doneTasks & 4) == 0) {
         this.pendingTasks |= 4;
         ++cnt;
      }

      if ((this.doneTasks & 16) == 0) {
         this.pendingTasks |= 16;
         ++cnt;
      }

      if ((this.doneTasks & 64) == 0) {
         this.pendingTasks |= 64;
         ++cnt;
      }

      if ((this.doneTasks & 128) == 0) {
         this.pendingTasks |= 128;
         ++cnt;
      }

      if ((this.doneTasks & 256) == 0) {
         this.pendingTasks |= 256;
         cnt += 0;
      }

      return cnt;
   }

   public void onSelected(boolean state) {
   }

   public static final void computeTableBounds() {
      // Projects points 1000 units beyond each edge. The negative viewScale flips the axes, so the
      // swaps below restore min-first order.
      Vec2 wp = new Vec2(0, tableDimensions[1] + 1000, 0);
      Vec2 sp = new Vec2();
      projectPoint(wp, sp, -1);
      tableBounds[1] = sp.y;
      wp = new Vec2(0, -tableDimensions[1] - 1000, 0);
      projectPoint(wp, sp, -1);
      tableBounds[3] = sp.y;
      wp = new Vec2(tableDimensions[0] + 1000, 0, 0);
      projectPoint(wp, sp, -1);
      tableBounds[0] = sp.x;
      wp = new Vec2(-tableDimensions[0] - 1000, 0, 0);
      projectPoint(wp, sp, -1);
      tableBounds[2] = sp.x;
      int o;
      if (tableBounds[2] < tableBounds[0]) {
         o = tableBounds[2];
         tableBounds[2] = tableBounds[0];
         tableBounds[0] = o;
      }

      if (tableBounds[3] < tableBounds[1]) {
         o = tableBounds[3];
         tableBounds[3] = tableBounds[1];
         tableBounds[1] = o;
      }

   }

   private static final void initScratchVectors() {
      // Replaces the 10-element array made at class load with five vectors.
      scratchVectors = new Vec2[5];

      for(int i = 0; i < 5; ++i) {
         scratchVectors[i] = new Vec2();
      }

   }

   public void paintChildren(Graphics g, int absX, int absY, boolean clipped) {
      // Scene painting is skipped while any of style bits 9216 is set.
      if (this.isDrawable() && !this.hasStyleBits(9216)) {
         paintScene(g);
      }
   }

   public void onDispose() {
      Vec2.resetPool();
   }

   public void onUpdate() {
   }

   public void onChildAdded(SceneNode child) {
   }

   public void onChildDetached(SceneNode child) {
   }

   public BilliardsScreen(int x, int y, int w, int h) {
      super(0, 10, x, y, w, h, 0);
      this.pendingTasks = 0;
      this.doneTasks = 0;
   }

   static {
      scaleUnit = 0;
      scaleThird = 0;
      scaleFifth = 0;
      ballScreenCoords = new int[32];
      scratchVectors = new Vec2[10];
      selectedIndex = 0;
      ballImageHeight = 0;
      stripeImageWidth = 0;
      tableBounds = new int[4];
      shotScale = 60;
      aimPoint = new Vec2();
      cameraTarget = new Vec2();
      backgroundPainted = false;
      dirty = false;
      frameTicks = 0;
      aimMode = 0;
      arrowColors = new int[]{4210943, 16760832, 8413184};
      arrowLengths = new int[]{1, 26, 13};
      arrowOffsets = new int[3];
      arrowBase = new Vec2();
      arrowTip = new Vec2();
      phaseMax = 5;
      phaseStep = 1;
      phaseCounter = 0;
      shotPending = false;
      // Starts at 256 until advanceTime first sets 1 or 8.
      timeScale = 256;
      focusIndex2 = -1;
      canvasHeight = 0;
      focalLength = 0;
      tableHalfHeight = 0;
      // Used by resize when no width is given, and replaced when one is.
      perspective = 410;
      viewOffsetX = 0;
      // Starts idle so updatePhase does nothing until resetPhase runs.
      idle = true;
   }

   public final void paintScene(Graphics g) {
      paintAll(g, GameScreen.paused);
   }
   
   private static void paintAimGuide(Graphics g) {
      // All seven pooled vectors come from Vec2.obtain and are released at the end; an early
      // return would leak them.
      Vec2 from = Vec2.obtain();
      Vec2 to = Vec2.obtain();
      Vec2 pa = Vec2.obtain();
      Vec2 pb = Vec2.obtain();
      Vec2 refl = Vec2.obtain();
      Vec2 delta = Vec2.obtain();
      Vec2 scaled = Vec2.obtain();
      // Guide length comes from player stat 1. When a ball is hit, it is scaled by the dot product
      // of the two unit directions shifted by 8, so a glancing hit gives a short line, floored at
      // 20.
      int len = 100 * PlayerState.lookup(0, 1) / 100;
      int bumpId = GameScreen.firstHitBall;
      Vec2 cuePos = simBalls[0].pos;
      delta.set(simBalls[0].vel);
      delta.normalize();
      int dp;
      if (bumpId != -1) {
         scaled.set(simBalls[bumpId].table.position);
         scaled.normalize();
         dp = delta.dot(scaled);
         len = len * dp >> 8;
      }

      if (len < 20) {
         len = 20;
      }

      refl.set(simBalls[0].table.position);
      boolean reflVisible = true;
      // A deflection under 16 units on both axes is not drawn.
      if (Math.abs(refl.x) < 4 << 2) {
         if (Math.abs(refl.y) < 4 << 2) {
            reflVisible = false;
         }
      }

      refl.normalize();
      refl.scale(len << 8);
      from.set(balls[0].pos);
      to.set(cuePos);
      projectPoint(from, pa, -1);
      projectPoint(to, pb, -1);
      g.setColor(16777215);
      // Line from the live ball 0 to where the preview ball 0 stopped, with a filled circle there
      // in ball 0's colour.
      g.drawLine(pa.x, pa.y, pb.x, pb.y);
      int cx = ballImageHeight >> 1;
      g.setColor(balls[0].color);
      g.drawArc(pb.x - cx, pb.y - cx, ballImageHeight, ballImageHeight, 0, 360);
      g.fillArc(pb.x - cx, pb.y - cx, ballImageHeight, ballImageHeight, 0, 360);
      // The deflection and hit-ball lines are clipped to the table bounds.
      BitmapFont.pushClip(g, tableBounds[0], tableBounds[1], tableBounds[2] - tableBounds[0], tableBounds[3] - tableBounds[1]);
      if (reflVisible) {
         from.set(cuePos);
         to.set(from);
         to.add(refl);
         projectPoint(from, pa, -1);
         projectPoint(to, pb, -1);
         g.drawLine(pa.x, pa.y, pb.x, pb.y);
      }

      if (bumpId != -1) {
         g.setColor(16777215);
         // The hit ball's line flips between white and the ball's colour on bit 512 of the
         // millisecond clock, about every half second.
         if ((System.currentTimeMillis() & 512L) != 0L) {
            g.setColor(balls[bumpId].color);
         }

         from.set(balls[bumpId].pos);
         scaled.scale(len << 8);
         to.set(from);
         to.add(scaled);
         projectPoint(from, pa, -1);
         projectPoint(to, pb, -1);
         g.drawLine(pa.x, pa.y, pb.x, pb.y);
      }

      BitmapFont.popClip(g);
      Vec2.release(from);
      Vec2.release(to);
      Vec2.release(pa);
      Vec2.release(pb);
      Vec2.release(refl);
      Vec2.release(delta);
      Vec2.release(scaled);
   }
   
   private static void paintAim(Graphics g) {
      // Disc radius in table units grows with shotScale: 60 gives 60 * 15000 >> 8 = 3515.
      int scaleRadius = shotScale * 15000 >> 8;
      Vec2 out = new Vec2();
      int radius = projectPoint(aimPoint, out, scaleRadius);
      int diameter = radius << 1;
      int left = out.x - radius;
      int top = out.y - radius;
      BitmapFont.pushClip(g, tableBounds[0], tableBounds[1], tableBounds[2] - tableBounds[0], tableBounds[3] - tableBounds[1]);
      g.setColor(282127);
      g.fillArc(left, top, diameter, diameter, 0, 360);
      BitmapFont.popClip(g);
   }

   private static void paintArrows(Graphics g) {
      Vec2 p0 = Vec2.obtain();
      Vec2 p1 = Vec2.obtain();
      arrowBase.set(balls[0].pos);
      // While state is 4 the arrows pull back by phaseCounter + 1 steps of the cue direction;
      // otherwise by a fixed 2.
      int pullback = phaseCounter + 1;
      int cueX = cueDirX;
      int cueY = cueDirY;
      if (GameScreen.state == 4) {
         arrowBase.x -= cueX * pullback;
         arrowBase.y -= cueY * pullback;
      } else {
         arrowBase.x -= cueX << 1;
         arrowBase.y -= cueY << 1;
      }

      // Lines are offset across the arrow: sideways when the direction is mostly vertical,
      // vertically otherwise.
      boolean preferHorizontalSpread = Math.abs(cueY) > Math.abs(cueX);
      int segmentCount = arrowOffsets.length;
      projectPoint(arrowBase, p0, -1);

      // Segments are chained: each starts at the previous tip and extends further back along the
      // cue direction by its arrowOffsets length, in its own colour.
      for(int i = 0; i < segmentCount; ++i) {
         arrowTip.x = -cueX;
         arrowTip.y = -cueY;
         arrowTip.scale(arrowOffsets[i] << 5);
         arrowTip.add(arrowBase);
         projectPoint(arrowTip, p1, -1);
         g.setColor(arrowColors[i]);

         // Three parallel lines give the segment its thickness
         for(int spread = -1; spread <= 1; ++spread) {
            if (preferHorizontalSpread) {
               g.drawLine(p0.x + spread, p0.y, p1.x + spread, p1.y);
            } else {
               g.drawLine(p0.x, p0.y + spread, p1.x, p1.y + spread);
            }
         }

         arrowBase.set(arrowTip);
         p0.set(p1);
      }

      Vec2.release(p0);
      Vec2.release(p1);
   }

   private final void paintHint(Graphics g) {
      Vec2 out = new Vec2();
      Ball cue = balls[0];
      int r = cue.radius;
      projectPoint(balls[0].pos, out, r);
      this.acquire(1073741848);
      if (GameScreen.ballInHandShown) {
         // Anchor 3 centres the sprite on ball 0's projected position; which sprite shows depends
         // on ballInHandShown.
         drawSprite(g, 1073741827, out.x, out.y, 3);
      } else {
         drawSprite(g, 1073741828, out.x, out.y, 3);
      }

   }

   private final void paintBalls(Graphics g) {
      Vec2 proj = Vec2.obtain();
      Vec2 dirVec = Vec2.obtain();
      Vec2 shadowVec = Vec2.obtain();
      int dimension = ballImageHeight;
      int halfSize = ballImageHeight >> 1;

      int i;
      // First pass projects every active ball and stores its centre, so the next passes work from
      // screen positions.
      for(i = LayoutEngine.activeCount - 1; i >= 0; --i) {
         Ball b = balls[i];
         b.update();
         projectPoint(b.pos, proj, b.radius);
         ballScreenCoords[(i << 1) + 0] = proj.x;
         ballScreenCoords[(i << 1) + 1] = proj.y;
      }

      // Erase stale ball positions before drawing the new ones
      for(i = LayoutEngine.activeCount - 1; i >= 0; --i) {
         Ball b = balls[i];
         // Balls with flags 2, 4 and 8 all set are not drawn. In state 5 a drawn ball that moved
         // has its old square repainted.
         if ((b.flags & 14) != 14) {
            int slot = i << 1;
            int ballX = ballScreenCoords[slot + 0] - halfSize;
            int ballY = ballScreenCoords[slot + 1] - halfSize;
            if (GameScreen.state == 5 && (prevBallCoords[slot] != ballX || prevBallCoords[slot + 1] != ballY)) {
               paintTableBackground(g, prevBallCoords[slot] + 0, prevBallCoords[slot + 1] + 0, dimension, dimension);
            }
         }
      }

      for(i = LayoutEngine.activeCount - 1; i >= 0; --i) {
         Ball b = balls[i];
         if ((b.flags & 14) != 14) {
            int frame = b.colorIndex;
            int slot = i << 1;
            int x1 = ballScreenCoords[slot + 0] - halfSize;
            int y1 = ballScreenCoords[slot + 1] - halfSize;
            // The sprite sheet holds frames side by side, each ballImageHeight wide; clipping to
            // one cell and shifting left selects a frame. Frame 3 at size 12 is drawn 36 pixels
            // left.
            g.setClip(x1, y1, ballImageHeight, ballImageHeight);
            g.drawImage(ballSprite, x1 - frame * ballImageHeight, y1, 20);
            prevBallCoords[slot + 0] = x1;
            prevBallCoords[slot + 1] = y1;
            // Kind 1 balls get an overlay cell chosen by hitX and hitY, counted in sprite-size
            // steps across and down.
            if (balls[i].kind == 1) {
               int hx = balls[i].hitX;
               int hy = balls[i].hitY;
               hx *= ballImageHeight;
               hy *= ballImageHeight;
               g.drawImage(stripeImage, x1 - hx, y1 - hy, 20);
            }

            BitmapFont.restoreClip(g);
         } else if ((pocketedMask & 1 << i) != 0) {
            // A ball that is not drawn but has its pocketed bit set is erased at its last position
            // once; continue skips the dirty flag for it.
            paintTableBackground(g, prevBallCoords[i << 1], prevBallCoords[(i << 1) + 1], ballImageHeight, ballImageHeight);
            pocketedMask ^= 1 << i;
            continue;
         }

         dirty = true;
      }

      Vec2.release(proj);
      Vec2.release(dirVec);
      Vec2.release(shadowVec);
      BitmapFont.restoreClip(g);
   }

   public final void paintTableBackground(Graphics g, int x, int y, int w, int h) {
      // The first call after backgroundPainted is cleared paints the whole node and clears dirty;
      // later calls paint only the given rectangle.
      if (!backgroundPainted) {
         x = 0;
         y = 0;
         w = this.width;
         h = this.height;
         backgroundPainted = true;
         dirty = false;
      }

      // The full fill and sprites are limited by the intersected clip, so only the rectangle
      // changes.
      BitmapFont.intersectClip(g, x, y, w, h);
      g.setColor(0);
      g.fillRect(0, 0, this.width, this.height);
      SceneNode.drawSprite(g, 1073741848, 0, 0, 20);
      SceneNode.drawSprite(g, 1073741842, this.width, 0, 24);
      BitmapFont.restoreClip(g);
   }

   public final void paintAll(Graphics g, boolean showGuide) {
      // Cue direction at eight times the unit trig scale, read by paintArrows.
      cueDirX = MathUtil.cos(cueAngle) << 3;
      cueDirY = MathUtil.sin(cueAngle) << 3;
      BitmapFont.pushClip(g, 0, 0, this.width, this.height);
      // backgroundPainted is cleared just before the test, so the condition holds and the whole
      // background is repainted each frame.
      backgroundPainted = false;
      if (GameScreen.state != 5 || !backgroundPainted) {
         paintTableBackground(g, 0, 0, this.width, this.height);
      }

      if (GameScreen.previewReady && Options.aimPreviewEnabled) {
         paintAim(g);
      }
      paintBalls(g);
      if (showGuide) {
         paintAimGuide(g);
      }

      if (GameScreen.state == 6) {
         paintHint(g);
      }

      if (GameScreen.busy && GameScreen.state != 6) {
         paintArrows(g);
      }
      // On level 11 rails and pockets are drawn, with the label and value of
      // tableDimensions[selectedIndex]; selectedIndex must be valid for both arrays.
      if (MainCanvas.currentLevel == 11) {
         paintDebug(g);
         if (MainCanvas.currentLevel == 11) {
            BitmapFont.drawText(g, TableNames.tableLabels[selectedIndex], -1, MainCanvas.centerX, MainCanvas.centerY, 33, 0);
            BitmapFont.drawText(g, Integer.toString(tableDimensions[selectedIndex]).toCharArray(), -1, MainCanvas.centerX, MainCanvas.centerY, 17, 0);
         }
      }
   }
}
