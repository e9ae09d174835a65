package unnamed;

public final class PathWalker {
   private Ball owner;
   public int index;
   public int timer = 512;
   private byte queued = 0;
   private static int currentTime;
   private static int eventCount = 0;
   private static int mode = 5;
   private static byte[] eventSource = new byte['\u000f'];
   private static byte[] eventTarget = new byte['\u000f'];
   private static byte[] eventType = new byte['\u000f'];
   private static int[] eventTime = new int['\u000f'];
   private static int[] frameTimes = new int[50];
   private static int[] frameMasks = new int[50];
   private static int frameIndex = 0;
   private static int replayIndex = 0;
   private final byte[] slotTarget = new byte[5];
   private byte[] slotType = new byte[5];
   private int[] slotTime = new int[5];
   private Vec2[] outgoing;
   private Vec2[] incoming;
   private int[] flags = new int[10];
   private int[] ids = new int[10];
   public int count = 0;
   private int cursor = 0;
   public Vec2 position = new Vec2();

   public final void ensureBuffers() {
      if(this.outgoing == null) {
         this.outgoing = new Vec2[10];

         for(int i = 0; i < 10; ++i) {
            this.outgoing[i] = new Vec2();
         }
      }

      if(this.incoming == null) {
         this.incoming = new Vec2[10];

         for(int i = 0; i < 10; ++i) {
            this.incoming[i] = new Vec2();
         }
      }

   }

   public static final void beginFrame(int time, int newMode) {
      eventCount = 0;
      currentTime = time + 5;
      mode = newMode;
   }

   public final void planMove(int index, Ball owner, int time) {
      this.index = index;
      this.owner = owner;
      this.timer = time + 5;
      this.queued = 0;
      this.position.set(this.owner.vel);
   }

   public final void resetCursor() {
      this.count = 0;
      this.cursor = 0;
   }

   private void resetPlayback() {
      this.cursor = 0;
   }

   public static final void resetAll() {
      frameIndex = 0;
      replayIndex = 0;
      frameTimes[0] = 2147482647;
      frameMasks[0] = 0;
   }

   public static final void resetAllCursors(Ball[] balls, int ballCount) {
      replayIndex = 0;

      for(int i = ballCount - 1; i >= 0; --i) {
         balls[i].table.resetPlayback();
      }

   }

   public static final int addEventBefore(int source, int target, int time) {
      if(mode == 1 && frameIndex > 0) {
         return currentTime;
      } else {
         int tolerance = 5;
         if(mode == 1) {
            tolerance = 0;
         }

         if(time >= currentTime + 5) {
            return currentTime;
         } else {
            if(time < currentTime) {
               int latest = pruneEvents(time + tolerance);
               if(eventCount >= 15) {
                  if(latest <= time) {
                     return currentTime;
                  }

                  pruneEvents(latest - 1);
               } else if(mode == 1) {
                  eventCount = 0;
               }

               currentTime = time;
            } else if(mode == 1 && (eventCount >= mode || frameIndex >= mode)) {
               return currentTime;
            }

            eventSource[eventCount] = (byte)source;
            eventTarget[eventCount] = (byte)target;
            eventType[eventCount] = 1;
            eventTime[eventCount] = time;
            ++eventCount;
            return currentTime;
         }
      }
   }

   public static final int addEventAfter(int source, int target, int time) {
      if(mode == 1 && frameIndex > 0) {
         return currentTime;
      } else {
         int tolerance = 5;
         if(mode == 1) {
            tolerance = 0;
         }

         if(time > currentTime + tolerance) {
            return currentTime;
         } else {
            if(time < currentTime) {
               int latest = pruneEvents(time + tolerance);
               if(eventCount >= 15) {
                  if(latest <= time) {
                     return currentTime;
                  }

                  pruneEvents(latest - 1);
               } else if(mode == 1) {
                  eventCount = 0;
               }

               currentTime = time;
            } else if(mode == 1 && (eventCount >= mode || frameIndex >= mode)) {
               return currentTime;
            }

            eventSource[eventCount] = (byte)source;
            eventTarget[eventCount] = (byte)target;
            eventType[eventCount] = 0;
            eventTime[eventCount] = time;
            ++eventCount;
            return currentTime;
         }
      }
   }

   // Drops events later than the limit and returns the latest remaining event time.
   private static int pruneEvents(int limit) {
      int latest = -256;

      for(int i = 0; i < eventCount; ++i) {
         if(eventTime[i] > limit) {
            removeEvent(i--);
         } else if(latest < eventTime[i]) {
            latest = eventTime[i];
         }
      }

      return latest;
   }

   private static void removeEvent(int from) {
      for(int i = from; i < eventCount - 1; ++i) {
         eventSource[i] = eventSource[i + 1];
         eventTarget[i] = eventTarget[i + 1];
         eventType[i] = eventType[i + 1];
         eventTime[i] = eventTime[i + 1];
      }

      --eventCount;
   }

   private int addSlot(int time, int target, int type) {
      this.timer = time;
      if(this.queued >= mode) {
         for(int i = this.queued - 1; i >= 0; --i) {
            if(this.slotTime[i] > time) {
               this.slotTarget[i] = (byte)target;
               this.slotType[i] = (byte)type;
               this.slotTime[i] = time;
               break;
            }
         }

         return this.timer;
      } else {
         if(type == 0) {
            for(int i = this.queued - 1; i >= 0; --i) {
               if(this.slotType[i] == 0) {
                  if(this.slotTime[i] > time) {
                     this.slotTarget[i] = (byte)target;
                     this.slotType[i] = (byte)type;
                     this.slotTime[i] = time;
                  }

                  return this.timer;
               }
            }
         }

         this.slotTarget[this.queued] = (byte)target;
         this.slotType[this.queued] = (byte)type;
         this.slotTime[this.queued] = time;
         ++this.queued;
         return this.timer;
      }
   }

   public static final boolean commitFrame(Ball[] balls, int baseTime, int limit) {
      if(currentTime < limit) {
         for(int i = eventCount - 1; i >= 0; --i) {
            frameMasks[frameIndex] |= 1 << eventSource[i];
            if(eventType[i] == 1) {
               balls[eventSource[i]].table.addSlot(currentTime, eventTarget[i], 1);
               balls[eventTarget[i]].table.addSlot(currentTime, eventSource[i], 1);
               frameMasks[frameIndex] |= 1 << eventTarget[i];
            } else {
               balls[eventSource[i]].table.addSlot(currentTime, eventTarget[i], 0);
            }
         }

         frameTimes[frameIndex] = baseTime + currentTime;
         return true;
      } else {
         return false;
      }
   }

   public static final void finishFrame(Ball[] balls) {
      int i;
      for(i = LayoutEngine.activeCount - 1; i >= 0; --i) {
         if((1 << i & frameMasks[frameIndex]) != 0) {
            balls[i].table.buildSlots(balls);
         }
      }

      for(i = LayoutEngine.activeCount - 1; i >= 0; --i) {
         if((1 << i & frameMasks[frameIndex]) != 0) {
            balls[i].table.finishStep();
         }
      }

      ++frameIndex;
      if(frameIndex >= frameTimes.length) {
         int[] grown = new int[frameTimes.length + 5];
         System.arraycopy(frameTimes, 0, grown, 0, frameTimes.length);
         frameTimes = grown;
         grown = new int[frameMasks.length + 5];
         System.arraycopy(frameMasks, 0, grown, 0, frameMasks.length);
         frameMasks = grown;
      }

      frameTimes[frameIndex] = 2147482647;
      frameMasks[frameIndex] = 0;
   }

   public static final void replayFrame(Ball[] balls, int time, int offset) {
      if(frameTimes[replayIndex] <= time + offset) {
         for(int i = LayoutEngine.activeCount - 1; i >= 0; --i) {
            if((frameMasks[replayIndex] & 1 << i) != 0) {
               BilliardsScreen.simBalls[i].table.processSlot(balls[i]);
            }
         }

         ++replayIndex;
      }
   }

   public static final int currentFrameTime() {
      return frameTimes[frameIndex];
   }

   public static final int replayFrameTime() {
      return frameTimes[replayIndex];
   }

   private void addPathPoint(Vec2 out, Vec2 in) {
      if(this.count >= this.outgoing.length) {
         Vec2[] grown = new Vec2[this.outgoing.length + 5];
         System.arraycopy(this.outgoing, 0, grown, 0, this.outgoing.length);

         for(int i = this.outgoing.length; i < grown.length; ++i) {
            grown[i] = new Vec2();
         }

         this.outgoing = grown;
         grown = new Vec2[this.incoming.length + 5];
         System.arraycopy(this.incoming, 0, grown, 0, this.incoming.length);

         for(int i = this.incoming.length; i < grown.length; ++i) {
            grown[i] = new Vec2();
         }

         this.incoming = grown;
      }

      this.outgoing[this.count].set(out);
      this.incoming[this.count].set(in);
      ++this.count;
   }

   private void processSlot(Ball ball) {
      if(this.cursor < this.count) {
         ball.setVelocity(this.outgoing[this.cursor]);
         if(this.flags[this.cursor] == 0) {
            if(this.ids[this.cursor] == -1) {
               ball.flags |= 8;
               ball.targetIndex = MathUtil.nearestIndex(ball.pos);
               SoundBank.playSound(5);
            } else {
               int entry = ActionQueue.findOfKind(ball.mass);
               int pending = ActionQueue.findType(0);
               if(entry != -1 && pending == -1) {
                  if(ActionQueue.getSecondOf(entry) == this.ids[this.cursor] && (ActionQueue.getAt(entry).flags & 16777216) == 0) {
                     SoundBank.playSound(22);
                  }

                  ActionQueue.getAt(entry).addFlags(16777216);
               }

               SoundBank.playSound(13);
            }

            if(this.index == 0 && ball.spin != 0) {
               ball.spin >>= 1;
               ball.spinX /= 7;
               ball.spinY /= 7;
            }
         } else {
            SoundBank.playSound(1);
         }

         ++this.cursor;
         ball.flags |= 1;
         if(ball.kind == 1) {
            ball.updateFromVelocity();
         }
      }

   }

   public final int firstSlotType() {
      return this.queued > 0?this.slotType[0]:-1;
   }

   public final int firstSlotTarget() {
      return this.queued > 0?this.slotTarget[0]:-1;
   }

   public final void buildSlots(Ball[] balls) {
      if(this.count >= this.flags.length) {
         int[] grown = new int[this.flags.length + 5];
         System.arraycopy(this.flags, 0, grown, 0, this.flags.length);
         this.flags = grown;
         grown = new int[this.ids.length + 5];
         System.arraycopy(this.ids, 0, grown, 0, this.ids.length);
         this.ids = grown;
      }

      this.flags[this.count] = 1;

      for(int i = 0; i < this.queued; ++i) {
         if(this.slotType[i] == 1) {
            balls[this.slotTarget[i]].table.steerAway(this.owner.pos, this.owner.vel);
            if(this.index < this.slotTarget[i] && !this.owner.pocketed) {
               ActionQueue.addPairEntry(this.index, this.slotTarget[i], BilliardsScreen.frameTicks, this.owner.pos, balls[this.index].getTableId(), balls[this.slotTarget[i]].getTableId());
            }

            this.ids[this.count] = this.slotTarget[i];
         } else {
            this.flags[this.count] = 0;
            if((this.owner.flags & 8) != 0) {
               this.owner.strike(this.slotTarget[i], Ball.altWalls);
            } else {
               this.owner.strike(this.slotTarget[i], Ball.rails);
            }

            int pocket = Ball.classifyAngle(this.slotTarget[i]);
            if((this.owner.flags & 8) != 0) {
               pocket = -1;
            }

            if(pocket != -1 && !this.owner.pocketed) {
               ActionQueue.addTimedEntry(pocket, this.index, BilliardsScreen.frameTicks, this.owner.pos, this.owner.getTableId());
            }

            this.ids[this.count] = pocket;
         }
      }

   }

   // Removes the part of the stored velocity that points along the line between the two balls.
   public final void steerAway(Vec2 otherPos, Vec2 otherVel) {
      this.owner.flags |= 1;
      Vec2 temp = Vec2.obtain();
      long dx = (long)this.owner.pos.x - otherPos.x;
      long dy = (long)this.owner.pos.y - otherPos.y;
      long lengthSq = dx * dx + dy * dy >> 8;
      long length = MathUtil.sqrt((int)lengthSq);
      dx = (dx << 8) / length;
      dy = (dy << 8) / length;
      long normalX = dx;
      long normalY = dy;
      long dot = (this.position.x - otherVel.x) * normalX + (this.position.y - otherVel.y) * normalY >> 8;
      long pushX = normalX * dot >> 8;
      long pushY = normalY * dot >> 8;
      this.position.x = (int)((long)this.position.x - pushX);
      this.position.y = (int)((long)this.position.y - pushY);
      Vec2.release(temp);
   }

   private void finishStep() {
      this.owner.setVelocity(this.position);
      this.addPathPoint(this.owner.vel, this.owner.pos);
   }
}
