/*
 * Combines a scene node that shows one icon, drawn as a bitmap-font glyph or as an image, with a
 * static dispatcher for packed UI commands. applyFlags splits an int into three bytes. A byte with
 * bit 0x80 set runs its command at once; the others are queued in pendingFlags by pushFlag and run
 * later, in queue order, by flushFlags. runCommand maps each command number to a change of game,
 * screen, sound or storage state. The node part only sizes itself from its icon and paints it, and
 * most of its layout and input hooks are empty.
 */
package unnamed;

import com.ixtatec.wcp2010.WCP2010;

import javax.microedition.lcdui.Graphics;

public final class Widget extends SceneNode {
   /**
    * Indexed by icon variant; gives the font string id for an icon whose path is "none".
    */
   public static final int[] ICON_IDS = new int[]{4, 5, 19, 9, 7, 14, 10, 8, 38, 12, 294, 11, 140};
   public static WCP2010 host;
   /**
    * Holds up to three queued commands, one per byte, with the first one queued in the lowest
    * byte.
    */
   private static int pendingFlags = 0;
   private static int flagCount = 0;
   private TextInput sprite;
   public static int iconHeight = 0;
   public static int iconWidth = 0;

   public static final void attach(MainCanvas canvas, WCP2010 midlet) {
      host = midlet;
   }

   // Each byte of the value is either a deferred flag or, with bit 0x80 set, a command run at once.
   public static final void applyFlags(int packed) {
      // Only the count is reset, so bytes already in pendingFlags are kept and new ones are ORed
      // in from the lowest byte.
      flagCount = 0;
      // Bytes are handled from high to low. For example, 0x00820005 runs command 2 at once (0x82
      // with bit 7 cleared) and queues 5, while the zero middle byte is ignored.
      int high = packed >> 16 & 255;
      int middle = packed >> 8 & 255;
      int low = packed & 255;
      if(high != 0) {
         if((high & 128) == 0) {
            pushFlag(high);
         } else {
            runCommand(high & -129);
         }
      }

      if(middle != 0) {
         if((middle & 128) == 0) {
            pushFlag(middle);
         } else {
            runCommand(middle & -129);
         }
      }

      if(low != 0) {
         if((low & 128) == 0) {
            pushFlag(low);
         } else {
            runCommand(low & -129);
         }
      }

   }

   public static final void pushFlag(int flag) {
      // A fourth or later flag in the same batch is dropped.
      if(flagCount >= 3) {
         ;
      } else {
         pendingFlags |= flag << 8 * flagCount;
         ++flagCount;
      }
   }

   public static final void flushFlags() {
      int high = pendingFlags >> 16 & 255;
      int middle = pendingFlags >> 8 & 255;
      int low;
      // Runs from the lowest byte up, so commands run in the order they were pushed.
      if((low = pendingFlags & 255) != 0) {
         runCommand(low);
      }

      if(middle != 0) {
         runCommand(middle);
      }

      if(high != 0) {
         runCommand(high);
      }

      pendingFlags = 0;
      flagCount = 0;
   }

   /**
    * Numbers without a case, including 3, 28 and 37, do nothing; 38 falls through into the empty
    * default.
    */
   public static final void runCommand(int command) {
      GameScreen view = RootScene.cueView;
      switch(command) {
      case 2:
         MainCanvas.gameField.reset();
         SoundBank.pauseAll();
         return;
      case 3:
         return;
      case 4:
         GameHud.resetState();

         // removeSibling returns the node after the removed one, so this loop strips every node
         // after the cue view's first child.
         for(SceneNode child = RootScene.cueView.firstChild.nextSibling; child != null; ) {
            child = RootScene.cueView.removeSibling(child);
         }

         RootScene.helpPanel.weight = 0;
         RootScene.helpPanel.detachChildren();
         BilliardsScreen.clearShotFlag();
         BilliardsScreen.cueAngle = 0;
         BilliardsScreen.setCueAngle(0);
         GameScreen.busy = false;
         GameScreen.paused = false;
         GameScreen.waiting = false;
         GameScreen.previewReady = false;
         return;
      case 5:
         view.takeShot();
         return;
      case 6:
         GameHud.resetState();
         LayoutEngine.clearFreeShot();
         if(LayoutEngine.getGameMode(-1) == 2) {
            ActionQueue.setCurrent(ActionQueue.createSelect(LayoutEngine.formation));
         } else {
            ActionQueue.getMatchEvent().setNext(ActionQueue.createFrameEvent(LayoutEngine.getActivePlayer()));
         }

         return;
      case 13:
         ActionQueue.setFrameWinner(0);
         return;
      case 14:
         ActionQueue.setFrameWinner(LayoutEngine.getActivePlayer() ^ 1);
         SceneNode found;
         if((found = ((SceneNode)MainCanvas.getGameField()).findNodeById(5, 33)) != null) {
            found.detachSiblings();
         }
         break;
      case 15:
         // Keeps awarding frames to player 0 and relies on checkFrameWinner to settle a match
         // winner before the loop can stop; case 16 does the same for player 1.
         while(ActionQueue.getMatchWinner() == -1) {
            ActionQueue.setFrameWinner(0);
            GameScreen.checkFrameWinner();
         }

         return;
      case 16:
         while(ActionQueue.getMatchWinner() == -1) {
            ActionQueue.setFrameWinner(1);
            GameScreen.checkFrameWinner();
         }

         return;
      case 17:
         int stars;
         // Raises the star count by one unless it is already 2, so 0 becomes 1 and 2 stays 2. The
         // result then selects the penalty table column.
         if((stars = ScoreTable.getStars(LayoutEngine.formation, -1)) != 2) {
            ++stars;
         }

         int penalty = LayoutEngine.penaltyTable[LayoutEngine.formation][stars];
         LayoutEngine.getCurrentPlayer().total = penalty;
         LayoutEngine.getCurrentPlayer().bestStreak = 1;
         LayoutEngine.getCurrentPlayer().track = 15000L;
         LayoutEngine.getCurrentPlayer().miss = 1;
         ActionQueue.getCurrent().proceed();
         ActionQueue.getCurrent().addFlags(2097152);
         ((SceneNode)MainCanvas.getGameField()).findNodeById(5, 33).detachSiblings();
         return;
      case 20:
         WCP2010.state = 4;
         ((SceneNode)MainCanvas.gameField).unlinkSelf();
         return;
      case 21:
         RecordStorage.save();
         return;
      case 22:
         SoundBank.pauseAll();
         host.saveGame();
         return;
      case 23:
         BilliardsScreen.focusIndex2 = 0;
         MainCanvas.currentLevel = 13;
         ((GameScreen)((SceneNode)MainCanvas.getGameField()).findNodeById(10, 0)).setState(8);
         return;
      case 24:
         MainCanvas.currentLevel = 14;
         ((GameScreen)((SceneNode)MainCanvas.getGameField()).findNodeById(10, 0)).setState(8);
         return;
      case 25:
         LayoutEngine.applyLayout(BilliardsScreen.balls, 8, false);
         LayoutEngine.getPlayer(0).total = 0;
         LayoutEngine.getPlayer(1).total = 0;
         ((SceneNode)MainCanvas.getGameField()).findNodeById(5, 33).detachSiblings();
         return;
      case 26:
         GameHud.resetState();
         MainCanvas.gameField.reset();
         SoundBank.pauseAll();
         SoundBank.stopAll();
         LayoutEngine.snapshots = null;
         GameScreen.shotPhase = 0;
         return;
      case 27:
         MainCanvas.currentLevel = 11;
         ((GameScreen)((SceneNode)MainCanvas.getGameField()).findNodeById(10, 0)).setState(8);
         return;
      case 28:
         return;
      case 29:
         WCP2010.requestRefresh();
         return;
      case 30:
         MainCanvas.currentLevel = 15;
         ((GameScreen)((SceneNode)MainCanvas.getGameField()).findNodeById(10, 0)).setState(8);
         return;
      case 31:
         Board.setupLevel(LayoutEngine.stateSlot);
         LayoutEngine.setPlayerType(1, Board.getCurrentSlot());
         return;
      case 32:
         // Copies the mode and player 0's type into Board before setting up the level, then saves.
         Board.score = LayoutEngine.getMode(-1);
         Board.pocketIndex = LayoutEngine.getPlayerType(0);
         Board.setupLevel(LayoutEngine.stateSlot);
         LayoutEngine.setPlayerType(1, Board.getCurrentSlot());
         RecordStorage.save();
         return;
      case 35:
         GameScreen.loadLevel(LayoutEngine.snapshots, LayoutEngine.savedState, LayoutEngine.savedLevel);
         GameScreen.shotPhase = 1;
         // A commandIndex of 2 selects state 12; any other value selects 13.
         if(RootScene.commandIndex == 2) {
            RootScene.cueView.setState(12);
         } else {
            RootScene.cueView.setState(13);
         }

         MainCanvas.gameField.reset();
         return;
      case 37:
         return;
      case 38:
         LayoutEngine.respotBall(BilliardsScreen.balls[0]);
         GameScreen.menuType = 0;
         RootScene.cueView.setState(6);
      default:
      }
   }

   /**
    * The content is a TextInput sprite created at size zero; setIcon sizes both it and the node.
    */
   public Widget(int id, int x, int y, int width, int style) {
      super(-1, 9, x, y, width, 0, style);
      this.sprite = new TextInput(-1, 1, 0, 0, 0, 0, style, false, false);
      this.setStateFlag(66052, true);
   }

   public final void onEnter() {
      this.sprite.textColor = 0;
   }

   public final void onExit() {
   }

   public final int computeSize() {
      return 0;
   }

   public final void onLayout() {
   }

   public final void onReset() {
   }

   public final void onSelected(boolean selected) {
   }

   public final void onUpdate() {
   }

   public final void setIcon(int icon) {
      // Setting the same icon again does nothing, and a negative icon only lays out the children
      // again.
      if(icon == this.variant) {
         ;
      } else {
         this.variant = icon;
         if(icon <= -1) {
            this.relayoutChildren(0);
         } else {
            this.sprite.resetNode();
            // An icon whose path is "none" is drawn as a font glyph with 5 pixels of padding on
            // the width, so a glyph 10 wide gives a node 15 wide.
            if(SceneNode.uiPaths[icon].compareTo("none") == 0) {
               int charWidth = BitmapFont.getCharWidth(ICON_IDS[icon]);
               this.width = charWidth + 5;
               this.height = BitmapFont.lineHeight;
               this.sprite.height = BitmapFont.lineHeight;
               this.sprite.width = charWidth + 5;
               this.sprite.setText(BitmapFont.getStringChars(ICON_IDS[icon]), false);
               this.sprite.prepare();
            } else {
               try {
                  // Image icons are looked up by the icon number with a high tag bit ORed in. A
                  // failure is swallowed, and the node then takes whatever size the sprite kept.
                  this.sprite.attachImage(268435456 | icon, 0, 0);
                  this.sprite.width = SceneNode.getSpriteWidth(268435456 | icon);
                  this.sprite.height = SceneNode.getSpriteHeight(268435456 | icon);
                  SceneNode.refreshImages();
               } catch (Throwable e) {
                  ;
               }

               this.width = this.sprite.width;
               this.height = this.sprite.height;
            }

            this.sprite.isReady();
            this.sprite.setStyleFlag(64, true);
            this.layoutChildren(0);
         }
      }
   }

   public final boolean isReady() {
      return true;
   }

   public final void onDispose() {
   }

   /**
    * Never claims a touch and returns 0 for any point.
    */
   public final int hitTest(int x, int y, boolean pressed) {
      return 0;
   }

   public final int getPriorityFor(int priority) {
      return priority;
   }

   public final void paintChildren(Graphics g, int x, int y, boolean focused) {
      if(this.sprite != null && this.variant != -1) {
         // The icon is hidden while the parent has any of these three style bits.
         if(!this.parent.hasStyleBits(8192) && !this.parent.hasStyleBits(1024) && !this.parent.hasStyleBits(2048)) {
            this.sprite.paintNode(g, this.offsetX, this.offsetY, this.width, this.height, focused);
         }
      }

      // Debug flag 64 outlines the node's on-screen bounds.
      if((MainCanvas.debugFlags & 64) != 0) {
         TableDrawer.drawBox(g, this.screenX, this.screenY, this.drawWidth, this.drawHeight, 16763904);
      }

   }

   public final void onDrag(int distance) {
   }

   public final boolean isBouncing() {
      return false;
   }

   public final void onChildAdded(SceneNode child) {
   }

   public final void onChildDetached(SceneNode child) {
   }

   public final void paintOverlay(Graphics g) {
   }
}
