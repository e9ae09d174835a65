/*
 * Keeps a pool of 80 Event records as a log in call order, and answers rule questions by scanning
 * that log. A separate chain of Event objects, reached through the current event, holds match,
 * frame, lag and shot state. The add methods append records that carry bit flags and up to five
 * values. Slot 0 holds a ball, slot 1 a second ball or group, and slot 2 a time; when the pool is
 * full, low-depth records are trimmed to make room. Queries search the log forward or backward by
 * required and excluded flag bits, and drain walks it from a shared cursor to score records up to
 * a limit. reset must run before any add method, because it allocates the pool.
 */
package unnamed;

public final class ActionQueue {
   /**
    * Only indexes below count are live; the slots above it hold spare objects that insertSlot
    * reconfigures in place.
    */
   private static Event[] entries;
   private static Event current;
   /**
    * Live records always sit at indexes 0 to count-1 in the order they were added, because removal
    * shifts later records down.
    */
   private static int count = 0;
   /**
    * Index of the next record drain will score; removals do not move it back, only clearAll and
    * resetCursor do.
    */
   public static int cursor = 0;
   public static int level = 0;
   /**
    * Row g lists the slot-1 values that earlier records of the same ball may keep when a group-g
    * record arrives; rows 1 and 4 hold two values padded with -1. addEntry indexes this by its
    * group argument, so that argument must be 0 to 5.
    */
   public static final int[][] groups = new int[][]{{3, 2, 1}, {2, 1, -1}, {0, 2, 1}, {3, 4, 5}, {4, 5, -1}, {0, 4, 5}};

   /**
    * Allocates the pool only on the first call; later calls just empty the log, keep the objects
    * and leave the cursor as it was.
    */
   public static final void reset() {
      byte i = 0;
      if(entries == null) {
         entries = new Event[80];

         for(i = 0; i < 80; ++i) {
            entries[i] = new Event(1);
         }
      }

      count = 0;
   }

   /**
    * Empties the log and rewinds drain to the start; unlike reset it allocates nothing, so the
    * pool must already exist.
    */
   public static void clearAll() {
      count = 0;
      cursor = 0;
   }

   public static final void resetCursor() {
      cursor = 0;
   }

   public static final void setLevel(int value) {
      level = value;
   }

   /**
    * Returns null for any index outside the live range, which is how drain sees that it has caught
    * up.
    */
   public static Event getAt(int index) {
      return index < count && index >= 0?entries[index]:null;
   }

   /**
    * Reuses the pooled object at index count instead of allocating; value5 and value6 are not
    * stored. On a full pool it first calls trimSlots with the new record's depth, and returns
    * null, dropping the record, if nothing at or below that depth can go.
    */
   private static Event insertSlot(int flags, int value0, int value1, int value2, int value3, int value4, int value5, int value6, int depth, Vec2 vector) {
      if(count >= 80 && !trimSlots(depth)) {
         return null;
      } else {
         entries[count].configure(1, flags, value0, value1, value2, value3, value4, depth, vector);
         ++count;
         return entries[count - 1];
      }
   }

   /**
    * Stores the caller's object itself in the next slot, so the pool no longer holds the object
    * that was there. On a full pool with nothing trimmable, the event is dropped silently.
    */
   private static void pushSlot(Event event) {
      if(count >= 80 && !trimSlots(event.depth)) {
         ;
      } else {
         entries[count] = event;
         ++count;
      }
   }

   /**
    * Records a 32768 entry for a ball, then for any ball but 0 prunes it against earlier 4096
    * records and links them. The link bits 1, 2, 4, 8 and 16 are set on both the new and the
    * earlier records.
    */
   public static void addEntry(int group, int ball, int time, Vec2 position) {
      Event entry;
      (entry = new Event(1)).addFlags(32768);
      // Bit 2048 when LayoutEngine.testBit fails for this ball at the current level, 1024
      // otherwise; findContactEvent and the pocket counts split on bit 2048.
      if(!LayoutEngine.testBit(ball, level)) {
         entry.addFlags(2048);
      } else {
         entry.addFlags(1024);
      }

      entry.setDepth(2);
      entry.setVector(position);
      entry.setValue(0, ball);
      entry.setValue(1, group);
      entry.setValue(2, time);
      entry.setValue(3, BilliardsScreen.simBalls[ball].x * 1);
      if(ball != 0) {
         int scan = count - 1;
         int linked = 0;

         // drop earlier entries of this ball whose group is not listed for the new group
         while(scan >= 0) {
            int found;
            // findPartner with 16384 returns only single-ball records whose slot 0 is this ball.
            // scan then drops below the hit, so removeAt shifting later records cannot skip any; a
            // miss makes scan -2 and ends the loop.
            scan = (found = findPartner(scan, ball, 16384)) - 1;
            if(found != -1 && !inGroup(group, getSecondOf(found))) {
               removeAt(found);
            }
         }

         // Second pass walks back through at most five 4096 records involving target. target
         // starts as this ball and may switch to a pair partner; each hit adds one to linked.
         scan = count - 1;
         int target = ball;
         int steps = 0;

         while(scan >= 0 && steps < 5) {
            int found;
            scan = (found = findPartner(scan, target, 0)) - 1;
            ++steps;
            if(found == -1) {
               continue;
            }

            Event previous = entries[found];
            ++linked;
            // Single-ball record: both records get bit 1 unless the target is ball 0. The walk
            // goes on only if another earlier record for the same target exists; otherwise it
            // breaks.
            if((previous.flags & 16384) != 0) {
               if(target != 0) {
                  previous.addFlags(1);
                  entry.addFlags(1);
               }

               if(findPartner(scan, target, 0) != -1) {
                  continue;
               }
            } else {
               if((previous.flags & 8192) == 0) {
                  continue;
               }

               int partner;
               // partner is the other ball of the pair: slot 1 if slot 0 is the target, else slot
               // 0.
               if((partner = getPartner(found, target)) != 0 && ball != 0) {
                  // Bit 2 when no earlier record involves this ball, bit 16 when one does. The
                  // earlier record also gets 32 or 64 if the new record already carried 2 or 16
                  // from a previous step of this walk.
                  if(findPartner(scan, ball, 0) == -1) {
                     previous.addFlags(2);
                     if((entry.flags & 2) != 0) {
                        previous.addFlags(32);
                     }

                     entry.addFlags(2);
                  } else {
                     previous.addFlags(16);
                     if((entry.flags & 16) != 0) {
                        previous.addFlags(64);
                     }

                     entry.addFlags(16);
                  }

                  // The walk moves on to the partner only once the current target has no earlier
                  // records left.
                  if(findPartner(scan, target, 0) == -1) {
                     target = partner;
                  }
                  continue;
               }

               // Partner is ball 0 here. The nearest earlier ball-0 record also counts in linked,
               // and both records get 4 if it is single-ball or 8 if it is a pair.
               int other;
               if((other = findPartner(scan, 0, 0)) != -1) {
                  ++linked;
                  if((entries[other].flags & 16384) != 0) {
                     entries[other].addFlags(4);
                     entry.addFlags(4);
                  } else if((entries[other].flags & 8192) != 0) {
                     entries[other].addFlags(8);
                     entry.addFlags(8);
                  }
               }
            }

            // Any step that does not continue ends the walk after handling one hit.
            break;
         }

         // Example: two single-ball hits on this ball with no third record make linked 2, so value
         // 4 is 2.
         entry.setValue(4, linked);
      }

      pushSlot(entry);
      // The new record's bits 1 to 16 (mask 31) are ORed into the shot event, so it gathers every
      // link kind seen across calls.
      if(GameScreen.state != 12) {
         getShotEvent().addFlags(entry.flags & 31);
      }

   }

   /**
    * index is overwritten before use. Bit 0x20000 is added only when three things hold. The ball
    * already has a record carrying both 32768 and 65536. It has no 0x20000 record yet. It passes
    * isNear with 5000 against the pocket position indexed by that record's second value. So a ball
    * gets the mark at most once. Depth 1 lets these records be trimmed before depth-2 ones.
    */
   public static void addTimedEntry(int group, int ball, int time, Vec2 position, int index) {
      Event pending = null;
      if((index = findBySlot(ball)) != -1) {
         pending = getAt(index);
      }

      int extra;
      if(pending != null && findOfKind(ball) == -1 && BilliardsScreen.simBalls[ball].isNear(5000, BilliardsScreen.pocketPositions[pending.getSecondValue()])) {
         extra = 131072;
      } else {
         extra = 0;
      }

      insertSlot(20480 | extra, ball, group, time, BilliardsScreen.simBalls[ball].x, 0, 0, 0, 1, position);
   }

   /**
    * extraFlags and owner are overwritten, so the caller's values are ignored. Only the first pair
    * record in the log gets depth 2 and may get 2048, set when the non-zero ball of the pair fails
    * testBit. That ball is first unless first is 0. Later pair records get depth 0, the first to
    * be trimmed. Values stored are both balls, the time and each ball's x.
    */
   public static void addPairEntry(int first, int second, int time, Vec2 position, int extraFlags, int owner) {
      extraFlags = 0;
      byte depth = 2;
      if(countMatching(12288, 0, 0) > 0) {
         depth = 0;
      } else {
         owner = first == 0?second:first;
         if(!LayoutEngine.testBit(owner, level)) {
            extraFlags = 2048;
         }
      }

      insertSlot(12288 | extraFlags, first, second, time, BilliardsScreen.simBalls[first].x * 1, BilliardsScreen.simBalls[second].x * 1, 0, 0, depth, position);
   }

   /**
    * Uses Event.matchesFlags for the test, unlike countMatching, which requires all of required
    * and none of excluded.
    */
   private static int countFlagged(int flags, int from) {
      int total = 0;

      for(int i = from; i < count; ++i) {
         if(entries[i].matchesFlags(flags)) {
            ++total;
         }
      }

      return total;
   }

   private static int countMatching(int required, int excluded, int from) {
      int total = 0;

      for(int i = from; i < count; ++i) {
         if(entries[i].hasAllFlags(required) && (entries[i].flags & excluded) == 0) {
            ++total;
         }
      }

      return total;
   }

   /**
    * Keeps order by shifting later records down, and parks the removed object in the freed last
    * slot so the pool keeps 80 objects. Example: removing index 1 of [A,B,C] leaves [A,C] live and
    * B at index 2.
    */
   private static void removeAt(int index) {
      Event removed = entries[index];

      for(int i = index; i < count - 1; ++i) {
         entries[i] = entries[i + 1];
      }

      entries[count - 1] = removed;
      --count;
   }

   /**
    * Removes a single record: the earliest with depth 0 and no child, else the earliest with depth
    * 1, and so on up to maxDepth. The newest live record is never a candidate. Returns false when
    * none qualifies.
    */
   private static boolean trimSlots(int maxDepth) {
      boolean trimmed = false;

      for(int depth = 0; !trimmed && depth <= maxDepth; ++depth) {
         for(int i = 0; i < count - 1; ++i) {
            if(entries[i].depth == depth && entries[i].child == null) {
               removeAt(i);
               trimmed = true;
               break;
            }
         }
      }

      return trimmed;
   }

   private static int indexOfFlag(int flags, int from) {
      for(int i = from; i < count; ++i) {
         if(entries[i].matchesFlags(flags)) {
            return i;
         }
      }

      return -1;
   }

   private static int indexOfMatch(int required, int excluded, int from) {
      for(int i = from; i < count; ++i) {
         if(entries[i].hasAllFlags(required) && (entries[i].flags & excluded) == 0) {
            return i;
         }
      }

      return -1;
   }

   private static int indexOfExact(int required, int excluded, int from, int slot, int value) {
      for(int i = from; i < count; ++i) {
         if(entries[i].hasAllFlags(required) && (entries[i].flags & excluded) == 0 && entries[i].getValue(slot) == value) {
            return i;
         }
      }

      return -1;
   }

   /**
    * A start of -5 or one past the end means searching from the newest record.
    */
   private static int lastIndexOf(int from, int required, int excluded) {
      if(from >= count || from == -5) {
         from = count - 1;
      }

      for(int i = from; i >= 0; --i) {
         if(entries[i].hasAllFlags(required) && (entries[i].flags & excluded) == 0) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Matches records with 32768 and 2048 but not 65536 whose value 0 equals value.
    */
   public static int findContactEvent(int from, int value) {
      return indexOfExact(34816, 65536, from, 0, value);
   }

   public static int findPocketEvent(int from, int value) {
      return indexOfExact(32768, 65536, from, 0, value);
   }

   /**
    * Forward search from from; callers step through hits by passing the returned index plus one.
    */
   public static int findType(int from) {
      return indexOfMatch(32768, 65536, from);
   }

   /**
    * Requires both 32768 and 65536 on the record.
    */
   private static int findBySlot(int value) {
      return indexOfExact(98304, 0, 0, 0, value);
   }

   public static int findOfKind(int value) {
      return indexOfExact(0x20000, 0, 0, 0, value);
   }

   /**
    * True when any pair record (4096|8192) carries 2048, the bit addPairEntry may set on the first
    * pair.
    */
   public static boolean isWrongFirstContact() {
      return indexOfMatch(14336, 0, 0) != -1;
   }

   /**
    * True when the log holds no pair record at all.
    */
   public static boolean isNoContact() {
      return indexOfMatch(12288, 0, 0) == -1;
   }

   /**
    * Backward search where from is the highest index checked; -5 means the newest, and -1 finds
    * nothing. Pair records match on either ball, single-ball (16384) records only on slot 0.
    * extraFlags narrows the search to records also carrying those bits.
    */
   private static int findPartner(int from, int ball, int extraFlags) {
      if(from == -5) {
         from = count;
      }

      while(from > -1) {
         int found;
         from = (found = lastIndexOf(from, 0x1000 | extraFlags, 0)) - 1;
         if(found != -1) {
            if((entries[found].flags & 8192) != 0) {
               if(ball == entries[found].getValue(0) || ball == entries[found].getValue(1)) {
                  return found;
               }
            } else if((entries[found].flags & 16384) != 0 && ball == entries[found].getValue(0)) {
               return found;
            }
         }
      }

      return -1;
   }

   /**
    * Same match rule as findPartner, but searching forward, where -5 means index 0.
    */
   public static final int findEventOfType(int from, int ball, int extraFlags) {
      if(from == -5) {
         from = 0;
      }

      int found;
      while(from > -1 && (found = indexOfMatch(0x1000 | extraFlags, 0, from)) != -1) {
         from = found + 1;
         if((entries[found].flags & 8192) != 0) {
            if(ball == entries[found].getValue(0) || ball == entries[found].getValue(1)) {
               return found;
            }
         } else if((entries[found].flags & 16384) != 0 && ball == entries[found].getValue(0)) {
            return found;
         }
      }

      return -1;
   }

   /**
    * Presumes ball is one of the pair; if ball matches neither slot, slot 0 is returned. A missing
    * index gives -1.
    */
   private static int getPartner(int index, int ball) {
      if(index != -1) {
         int first;
         return (first = entries[index].getValue(0)) == ball?entries[index].getValue(1):first;
      } else {
         return -1;
      }
   }

   public static final int getSecondOf(int index) {
      return entries[index].getValue(1);
   }

   /**
    * Counts 32768 records lacking both 65536 and 2048; 67584 is their sum.
    */
   public static int getLegalPocketCount() {
      return countMatching(32768, 67584, 0);
   }

   public static int getOpponentPocketCount() {
      return countMatching(34816, 65536, 0);
   }

   /**
    * Example: live records for balls 3 and 9 give (1<<3)|(1<<9) = 520. Ball numbers must stay
    * below 32 to fit the int.
    */
   public static final int getPocketedMask() {
      int index = 0;
      int mask = 0;

      while(index > -1) {
         if((index = indexOfMatch(32768, 65536, index)) != -1) {
            mask |= 1 << entries[index].getValue(0);
            ++index;
         }
      }

      return mask;
   }

   /**
    * Counts records matching 20480 from the first one matching 12288 onward, or 0 if none matches
    * 12288.
    */
   public static int getRailContacts() {
      int start;
      return (start = indexOfFlag(12288, 0)) != -1?countFlagged(20480, start):0;
   }

   public static final Event getActiveEvent() {
      if(current != null) {
         Event target = current.resolveTarget();
         return target;
      } else {
         return null;
      }
   }

   public static final Event getCurrent() {
      return current;
   }

   /**
    * Climbs from current to the nearest ancestor with one bit: 1<<30 here from createMatchEvent,
    * 1<<29 for frames, 1<<28 for shot events and 1<<27 for lag events.
    */
   public static final Event getMatchEvent() {
      if(current != null) {
         Event tagged = current.findAncestorWithFlag(1073741824);
         return tagged;
      } else {
         return null;
      }
   }

   public static final Event getCurrentFrame() {
      if(current != null) {
         Event tagged = current.findAncestorWithFlag(536870912);
         return tagged;
      } else {
         return null;
      }
   }

   public static final Event getShotEvent() {
      if(current != null) {
         Event tagged = current.findAncestorWithFlag(268435456);
         return tagged;
      } else {
         return null;
      }
   }

   /**
    * Unlike the other lookups it does not test current for null, so a current event is required.
    */
   public static final Event getLagSetup() {
      Event tagged = current.findAncestorWithFlag(134217728);
      return tagged;
   }

   /**
    * Each create method returns an Event whose flags are set directly and configures LayoutEngine
    * and GameHud for a phase. Here that is phase 0, with two players using input mode and type 0
    * and 1, and labels and scores zeroed.
    */
   public static final Event createBlank() {
      Event event;
      (event = new Event(2)).flags = Integer.MIN_VALUE;
      LayoutEngine.setPhase(0);
      LayoutEngine.setPlayerCount(2);
      LayoutEngine.setPlayerInputMode(0, 0);
      LayoutEngine.setPlayerInputMode(1, 1);
      LayoutEngine.setPlayerType(0, 0);
      LayoutEngine.setPlayerType(1, 1);
      GameHud.updateMenuLabels();

      for(int i = 0; i < 2; ++i) {
         GameHud.setLabelText(i, 1);
         GameHud.setLabelWidth(i, 0);
         GameHud.setScore(i, 0);
      }

      LayoutEngine.updateAll();
      return event;
   }

   /**
    * -1 for either argument picks it at random. second is re-rolled until it differs from first
    * and Unlocks reports it unlocked. Only second is applied, as player 1's type.
    */
   public static final Event createPair(int first, int second) {
      Event event;
      (event = new Event(2)).flags = Integer.MIN_VALUE;
      LayoutEngine.setPhase(1);
      LayoutEngine.levelIndex = 1;
      if(first == -1) {
         first = MathUtil.random(10, false);
      }

      if(second == -1) {
         second = MathUtil.random(10, false);
      }

      while(first == second || !Unlocks.isItemUnlocked(second)) {
         second = MathUtil.random(10, false);
      }

      for(int i = 0; i < 2; ++i) {
         GameHud.setLabelText(i, 1);
         GameHud.setLabelWidth(i, 0);
         GameHud.setScore(i, 0);
      }

      LayoutEngine.setPlayerType(1, second);
      GameHud.updateMenuLabels();
      return event;
   }

   public static final Event createSelect(int formation) {
      Event event;
      (event = new Event(2)).flags = Integer.MIN_VALUE;
      LayoutEngine.setPhase(2);
      LayoutEngine.levelIndex = 1;
      LayoutEngine.playerCount = 1;
      LayoutEngine.formation = formation;
      LayoutEngine.getPlayer(0).resetCounters();
      LayoutEngine.getPlayer(0).endRun();
      GameHud.resetMenuLabels();
      LayoutEngine.setMode(LayoutEngine.fixedFlags[formation]);
      return event;
   }

   public static final Event createForPlayer(int mode) {
      Event event;
      (event = new Event(2)).flags = Integer.MIN_VALUE;
      LayoutEngine.setPhase(3);
      LayoutEngine.playerCount = 1;
      LayoutEngine.setMode(mode);
      return event;
   }

   /**
    * Value 0 starts at -1 and later holds the winner written by setWinner and read by
    * getMatchWinner.
    */
   public static final Event createMatchEvent(int target, int levelIndex) {
      Event event;
      (event = new Event(2)).flags = 1073741824;
      event.setValue(0, -1);
      LayoutEngine.setPlayerType(1, target);
      LayoutEngine.updateAll();
      LayoutEngine.levelIndex = levelIndex;
      return event;
   }

   public static final Event createFrameEvent(int slotState) {
      LayoutEngine.clearFreeShot();
      GameHud.resetState();
      Event event;
      (event = new Event(2)).flags = 536870912;
      LayoutEngine.activePlayer = slotState;
      event.setValue(0, -1);
      LayoutEngine.applyLayout(BilliardsScreen.balls, 2, false);
      return event;
   }

   public static final Event createLagEvent() {
      Event event;
      (event = new Event(2)).flags = 134217728;
      event.setValue(0, -1);
      return event;
   }

   /**
    * Carries 1<<28, the bit getShotEvent looks for, plus 1<<20, the bit prepareShot sets; value 0
    * is the owner.
    */
   public static final Event createTurnEvent(int value) {
      Event event;
      (event = new Event(2)).flags = 269484032;
      event.setValue(0, value);
      return event;
   }

   public static final int getBreaker() {
      int value = current.getValueWithFlag(134217728, 0);
      return value;
   }

   /**
    * Lag distances use slots from 1 up, so index 0 maps to slot 1 and index 1 to slot 2; slot 0
    * holds the breaker.
    */
   public static final int getLagDistance(int index) {
      int value = current.getValueWithFlag(134217728, 1 + index);
      return value;
   }

   public static final int getFrameWinner() {
      int value = current.getValueWithFlag(536870912, 0);
      return value;
   }

   public static final int getMatchWinner() {
      int value = current.getValueWithFlag(1073741824, 0);
      return value;
   }

   /**
    * Any value other than -1 also calls proceed on the lag event; -1 only stores.
    */
   public static final void setBreakingPlayer(int value) {
      Event tagged;
      if((tagged = getLagSetup()) != null) {
         tagged.setValue(0, value);
         if(value != -1) {
            tagged.proceed();
         }

      }
   }

   public static final void recordLagDistance(int index, int value) {
      current.setValueWithFlag(134217728, 1 + index, value);
   }

   public static final void setFrameWinner(int value) {
      Event tagged;
      if((tagged = getCurrentFrame()) != null) {
         tagged.setValue(0, value);
         if(value != -1) {
            getCurrentFrame().proceed();
         }

         // After storing winner 0, plays sound 10 when game mode is 0 and player 1's total is 0.
         if(value == 0 && LayoutEngine.getGameMode(-1) == 0 && LayoutEngine.getPlayer(1).total == 0) {
            MainCanvas.gameField.playSound(10, 0);
         }

      }
   }

   public static final void setWinner(int value) {
      Event tagged;
      if((tagged = getMatchEvent()) != null) {
         tagged.setValue(0, value);
      }
   }

   /**
    * Values above 1 are clamped to 1, then stored in slot 0 of the event carrying bits 1<<21 and
    * 1<<20.
    */
   public static final void setSide(int speed) {
      if(speed > 1) {
         speed = 1;
      }

      current.setValueWithFlag(3145728, 0, speed);
   }

   /**
    * Always false while the screen state is 12.
    */
   public static boolean isFoul() {
      return GameScreen.state != 12?current.hasFlag(2048):false;
   }

   public static boolean isPushOut() {
      return current.hasFlag(4096);
   }

   /**
    * With no current event these scan the log for a pocket record of ball 0, 8 or 9; with one they
    * read a flag on current.
    */
   public static boolean isTurnLost() {
      return current == null?findPocketEvent(0, 0) != -1:current.hasFlag(131072);
   }

   public static boolean isEightBallPocketed() {
      return current == null?findPocketEvent(0, 8) != -1:current.hasFlag(65536);
   }

   public static boolean isNineBallPocketed() {
      return current == null?findPocketEvent(0, 9) != -1:current.hasFlag(8192);
   }

   public static boolean isNoRailFoul() {
      return current.hasFlag(16384);
   }

   public static boolean isWrongBallFoul() {
      return current.hasFlag(32768);
   }

   public static boolean isLagShot() {
      return current.hasFlag(134217728);
   }

   /**
    * Sets bit 1<<19 only with more than one player; isOpenTable reads that same bit on current.
    */
   public static void endTurn() {
      if(LayoutEngine.getPlayerCount() > 1) {
         getShotEvent().addFlags(524288);
      }

   }

   public static boolean isOpenTable() {
      return current.hasFlag(524288);
   }

   public static boolean isBreakShot() {
      return current.hasFlag(262144);
   }

   /**
    * With no shot event, creates one with bits 1<<28 and 1<<21 after the root of the current
    * chain. Otherwise it switches the existing one from 1<<20 to 1<<21, clears 1<<22 and 1<<23 and
    * calls clearDirty; prepareShot is the mirror image.
    */
   public static final void commitTurn() {
      Event action;
      if((action = getShotEvent()) == null) {
         (action = new Event(2)).configure(2, 270532608, 0, 0, 0, 0, 0, 0, (Vec2)null);
         current.findRoot().setNext(action);
      } else {
         action.addFlags(2097152);
         action.removeFlag(1048576);
         action.removeFlag(12582912);
         action.clearDirty();
      }

   }

   /**
    * owner -1 keeps the owner, or on two-player open tables (bit 1<<19) hands it to the other
    * player via activePlayer ^ 1. A new shot event returns early, so only an existing one reaches
    * the input-mode-1 planning.
    */
   public static final void prepareShot(int owner) {
      Event action;
      if((action = getShotEvent()) == null) {
         if(owner == -1) {
            owner = LayoutEngine.getActivePlayer();
         }

         (action = new Event(2)).configure(2, 269484032, owner, 0, 0, 0, 0, 0, (Vec2)null);
         current.findRoot().setNext(action);
         return;
      } else {
         action.addFlags(1048576);
         action.removeFlag(2097152);
         action.removeFlag(12582912);
         action.clearDirty();
         if(owner != -1) {
            action.setValue(0, owner);
         } else if(isOpenTable()) {
            LayoutEngine.getCurrentPlayer().endTurn();
            if(LayoutEngine.getPlayerCount() > 1) {
               GameHud.resetMenu(LayoutEngine.getActivePlayer());
               action.setValue(0, LayoutEngine.getActivePlayer() ^ 1);
            }
         }

         LayoutEngine.getCurrentPlayer().setAutoFlag(true);
      }

      if(LayoutEngine.getInputMode() == 1) {
         // Break shots and menu type 2 use computeShot, other shots planShot; both get the same
         // phase, game mode and two PlayerState values for the active player's type.
         if(GameScreen.menuType != 2 && !isBreakShot()) {
            ShotPlanner.planShot(LayoutEngine.getPhase(), LayoutEngine.getGameMode(-1), PlayerState.lookup(LayoutEngine.getPlayer(LayoutEngine.getActivePlayer()).type, 1), PlayerState.lookup(LayoutEngine.getPlayer(LayoutEngine.getActivePlayer()).type, 0));
         } else {
            ShotPlanner.computeShot(LayoutEngine.getPhase(), LayoutEngine.getGameMode(-1), PlayerState.lookup(LayoutEngine.getPlayer(LayoutEngine.getActivePlayer()).type, 1), PlayerState.lookup(LayoutEngine.getPlayer(LayoutEngine.getActivePlayer()).type, 0));
         }
      }

   }

   /**
    * Scores live records from cursor in order until one has a third value above limit. cursor
    * stays on that record, so a later call with a larger limit resumes there. Example: third
    * values 10, 20 and 30 with limit 20 handle two records and leave cursor at 2.
    */
   public static final void drain(int limit) {
      Event event;
      while((event = getAt(cursor)) != null) {
         if(event.getThirdValue() > limit) {
            return;
         }

         int flags = event.flags;
         // 4096 records score only when they carry one of bits 1 to 16; 32768 records score unless
         // they carry 65536.
         if((flags & 4096) != 0 && (flags & 31) != 0) {
            GameScreen.addScore(event);
         }

         if((flags & 32768) != 0 && (flags & 65536) == 0) {
            GameScreen.addScore(event);
            if(GameScreen.state == 5) {
               PowerGauge.clearRow(event.getFirstValue());
            }
         }

         ++cursor;
      }

   }

   /**
    * Checks all three cells of the row, so the -1 padding would match a value of -1.
    */
   private static boolean inGroup(int group, int value) {
      for(int i = 0; i < 3; ++i) {
         if(groups[group][i] == value) {
            return true;
         }
      }

      return false;
   }

   /**
    * Also sets GameScreen.state to 11 on every call.
    */
   public static final void setCurrent(Event event) {
      current = event;
      GameScreen.state = 11;
   }
}
