/*
 * Turns one row of a static item table into a menu entry node, and applies that entry's effect on
 * shared game state when it is confirmed. Each row is found by id with a linear scan. It packs a
 * resolved string id under an upper attribute mask, plus a biased icon index over a sub-type word.
 * The constructor caches the mask and sub-type for its variant. onLayout then creates a TextInput
 * child or a DetailPanel, and isReady sizes the node from it. hitTest reacts to confirm keys by
 * changing static state in Options, LayoutEngine, ActionQueue and ScoreTable, and returns a packed
 * command word. The static isEnabled answers, without an instance, whether a variant is enabled
 * for a given menu id and slot.
 */
package unnamed;

import com.ixtatec.wcp2010.WCP2010;

import javax.microedition.lcdui.Graphics;

/**
 * Instances must live inside a ListMenu: onExit and onSelected cast the parent, and initProgress
 * searches the parent for one.
 */
public final class ListMenuItem extends SceneNode {

    // ── Data Tables ──────────────────────────────────────────────────────────

    // Item table: { id, attrFlags|stringId, packed iconIdx/subType }
    public static final int[][] itemTable = {
        {  1, combineFlags( 125, 0x40000000 ), packEntry(  12, 0, 0, 0 ) },
        {  3, combineFlags( 112, 0x40000000 ), packEntry(  38, 0, 0, 0 ) },
        {  5, combineFlags(  18, 0x40000000 ), packEntry(  10, 0, 0, 0 ) },
        {  6, combineFlags( 290, 0x40000000 ), packEntry(  93, 0, 0, 0 ) },
        {  8, combineFlags(  13, 0x40000000 ), packEntry(  15, 0, 0, 0 ) },
        {  9, combineFlags( 113, 0x40000000 ), packEntry(  13, 0, 0, 0 ) },
        { 11, combineFlags(  30, 0x40000000 ), packEntry(  24, 2, 0, 0 ) },
        { 13, combineFlags(  17, 0x20000000 ), packEntry(  -1, 0, 0, 0 ) },
        {108, combineFlags( -30, 0x20000000 ), packEntry(  -1, 0, 0, 0 ) },
        { 14, combineFlags(  -9, 0x20000000 ), packEntry(  -1, 0, 0, 0 ) },
        { 15, combineFlags( 296, 0x20000000 ), packEntry(  -1, 0, 0, 0 ) },
        {103, combineFlags( -28, 0x20000000 ), packEntry(  -1, 0, 0, 0 ) },
        { 16, combineFlags( 282, 0x40000000 ), packEntry(   6, 0, 0, 0 ) },
        { 17, combineFlags( 119, 0x40000000 ), packEntry(  83, 0, 0, 0 ) },
        { 18, combineFlags(  46, 0x40000000 ), packEntry(  16, 0, 0, 0 ) },
        { 19, combineFlags( 116, 0x40000000 ), packEntry(  17, 0, 0, 0 ) },
        { 20, combineFlags( 117, 0x40000000 ), packEntry(  18, 0, 0, 0 ) },
        { 21, combineFlags(  20, 0x40000000 ), packEntry(  20, 0, 0, 0 ) },
        { 22, combineFlags(  67, 0x40000000 ), packEntry(  19, 0, 0, 0 ) },
        {105, combineFlags(  67, 0x40000000 ), packEntry(  53, 0, 0, 0 ) },
        { 23, combineFlags( 276, 0x40000000 ), packEntry(  21, 0, 0, 0 ) },
        { 24, combineFlags( 109, 0x40000000 ), packEntry(  22, 0, 0, 0 ) },
        { 25, combineFlags( 270, 0x40000000 ), packEntry(  23, 0, 0, 0 ) },
        { 26, combineFlags( 131, 0x40000000 ), packEntry(  55, 0, 0, 0 ) },
        { 27, combineFlags( 132, 0x40000000 ), packEntry(  56, 0, 0, 0 ) },
        { 28, combineFlags( 130, 0x40000000 ), packEntry(  54, 0, 0, 0 ) },
        { 29, combineFlags(  40, 0x40000000 ), packEntry(  29, 0, 0, 0 ) },
        { 36, combineFlags(  73, 0x40000000 ), packEntry(  25, 0, 0, 0 ) },
        { 37, combineFlags( 131, 0x40000000 ), packEntry(   7, 0, 0, 0 ) },
        { 38, combineFlags( 132, 0x40000000 ), packEntry(   7, 0, 0, 0 ) },
        { 39, combineFlags( 130, 0x40000000 ), packEntry(   7, 0, 0, 0 ) },
        { 40, combineFlags( 283, 0x40000000 ), packEntry(   4, 0, 0, 0 ) },
        { 30, combineFlags( 101, 0x40000000 ), packEntry(  30, 0, 0, 0 ) },
        { 46, combineFlags( 126, 0x40000000 ), packEntry(  40, 0, 0, 0 ) },
        { 47, combineFlags( 127, 0x40000000 ), packEntry(  40, 0, 0, 0 ) },
        { 48, combineFlags( 291, 0x40000000 ), packEntry(  98, 0, 0, 0 ) },
        { 49, combineFlags(  68, 0x10100000 ), packEntry(  -1, 0, 0, 0 ) },
        { 50, combineFlags(  69, 0x10100000 ), packEntry(  -1, 0, 0, 0 ) },
        { 51, combineFlags(  70, 0x10100000 ), packEntry(  -1, 0, 0, 0 ) },
        { 52, combineFlags(  71, 0x10100000 ), packEntry(  -1, 0, 0, 0 ) },
        { 53, combineFlags(  72, 0x10100000 ), packEntry(  -1, 0, 0, 0 ) },
        { 55, combineFlags( 238, 0x40000000 ), packEntry(  -1, 154, 0, 0 ) },
        { 65, combineFlags( 186, 0x40000000 ), packEntry(  -1, 0, 0, 0 ) },
        { 56, combineFlags( 101, 0x40000000 ), packEntry(  -1, 154, 0, 0 ) },
        { 57, combineFlags( 196, 0x40000000 ), packEntry(  25, 0, 0, 0 ) },
        { 58, combineFlags(  19, 0x40000000 ), packEntry(  -1, 2, 0, 0 ) },
        { 59, combineFlags(   3, 0x40000000 ), packEntry(  34, 0, 0, 0 ) },
        { 60, combineFlags( 139, 0x40000000 ), packEntry(  85, 0, 0, 0 ) },
        { 61, combineFlags( 151, 0x40000000 ), packEntry(  -1, 6, 2, 0 ) },
        { 64, combineFlags( 151, 0x40000000 ), packEntry(  96, 0, 0, 0 ) },
        { 62, combineFlags( 165, 0x40000000 ), packEntry(  -1, 6, 2, 0 ) },
        { 63, combineFlags( 149, 0x40000000 ), packEntry(  -1, 0, 0, 0 ) },
        { 66, combineFlags(  47, 0x40000000 ), packEntry(  -1, 0, 0, 0 ) },
        { 70, combineFlags(  40, 0x40000000 ), packEntry(  45, 0, 0, 0 ) },
        { 71, combineFlags( 238, 0x40000000 ), packEntry(  46, 0, 0, 0 ) },
        { 72, combineFlags( 238, 0x40000000 ), packEntry(  -1, 0, 0, 0 ) },
        {  7, combineFlags( 110, 0x40000000 ), packEntry(  44, WCP2010.flagF ? 10 : 9, 0, 0 ) },
        { 74, combineFlags(  45, 0x40000000 ), packEntry(  -1, 6, 2, 0 ) },
        { 76, combineFlags(  19, 0x40000000 ), packEntry(  29, 0, 0, 0 ) },
        { 78, combineFlags(  75, 0x40000000 ), packEntry(  33, 0, 0, 0 ) },
        { 80, combineFlags(  76, 0x40000000 ), packEntry(  -1, 154, 13, 0 ) },
        { 81, combineFlags(  77, 0x40000000 ), packEntry(  -1, 154, 14, 0 ) },
        { 82, combineFlags(  78, 0x40000000 ), packEntry(  -1, 154, 15, 0 ) },
        { 83, combineFlags(  79, 0x40000000 ), packEntry(  -1, 154, 16, 0 ) },
        { 84, combineFlags( 279, 0x40000000 ), packEntry(  -1, 26, 17, 0 ) },
        { 85, combineFlags( 280, 0x40000000 ), packEntry(  -1, 26, 18, 0 ) },
        { 79, combineFlags(  81, 0x40000000 ), packEntry(  57, 0, 0, 0 ) },
        { 86, combineFlags(  82, 0x40000000 ), packEntry(  57, 0, 0, 0 ) },
        { 87, combineFlags(  80, 0x40000000 ), packEntry(  57, 0, 0, 0 ) },
        { 88, combineFlags(  84, 0x40000000 ), packEntry(  -1, 2, 0, 0 ) },
        { 89, combineFlags(  39, 0x40000000 ), packEntry(  95, 0, 0, 0 ) },
        { 90, combineFlags(  22, 0x40000000 ), packEntry(  -1, 2, 25, 0 ) },
        { 93, combineFlags(  85, 0x40000000 ), packEntry(  -1, 2, 28, 0 ) },
        { 94, combineFlags( 281, 0x40000000 ), packEntry(  -1, 2, 30, 0 ) },
        { 99, combineFlags(  90, 0x40000000 ), packEntry(   8, 31, 0, 0 ) },
        { 95, combineFlags(  47, 0x40000000 ), packEntry(  41, 0, 0, 0 ) },
        { 96, combineFlags(  47, 0x40000000 ), packEntry(  13, 0, 0, 0 ) },
        { 97, combineFlags(  47, 0x40000000 ), packEntry(  13, 32, 0, 0 ) },
        { 98, combineFlags(  47, 0x40000000 ), packEntry(  29, 0, 0, 0 ) },
        {101, combineFlags(  94, 0x40000000 ), packEntry(  -1, 130, 35, 0 ) },
        {102, combineFlags(  96, 0x40000000 ), packEntry(  43, 0, 0, 0 ) },
        {104, combineFlags(  96, 0x40000000 ), packEntry(  -1, 0, 0, 0 ) },
        { 41, combineFlags(  40, 0x40000000 ), packEntry(  42, 0, 0, 0 ) },
        { 10, combineFlags( 114, 0x40000000 ), packEntry(  82, 0, 0, 0 ) },
        {106, combineFlags(   4, 0x40000000 ), packEntry(   2, 0, 0, 0 ) },
        {107, combineFlags(   5, 0x40000000 ), packEntry(   2, 0, 0, 0 ) },
        {109, combineFlags( 162, 0x40000000 ), packEntry(  -1, 38, 2, 0 ) },
    };

    // Category lookup for extended detail panel
    // { id, category }: 55→1, 56→16, 57→17, 65→4
    private static final int[][] categoryTable = {
        {55,  1},
        {56, 16},
        {57, 17},
        {65,  4},
    };

    // ── Lookup Helpers ───────────────────────────────────────────────────────

    private static int findIndex( int target ) {
        // Returns the first row whose id matches, or -1 when none does. getIconIndex, getSubType,
        // getFlagMask and fetchDisplayValue index the table with the result directly, so they need
        // a variant that is present; only isEnabled checks for -1.
        for ( int i = 0; i < itemTable.length; i++ ) {
            if ( itemTable[i][0] == target ) return i;
        }
        return -1;
    }

    // Resolved string id in the lower bits, attribute mask in the upper bits
    private static final int combineFlags( int id, int mask ) {
        int code = BitmapFont.resolveStringId( id );
        // A negative resolved id is clamped to 0 before the OR. Otherwise its sign-extended upper
        // bits would swallow the mask: -1 | 0x40000000 is still -1.
        if ( code < 0 ) code = 0;
        // The string id must fit in the low 16 bits, because getFlagMask keeps only bits 16–31 and
        // fetchDisplayValue keeps only bits 0–15.
        return code | mask;
    }

    // Packs entries in itemTable[i][2]
    private static final int packEntry( int iconIdx, int subType, int tier, int reserved ) {
        int result = 0;
        // The icon is stored plus one, so that an icon of -1 leaves the top byte 0.
        // packEntry(12,0,0,0) gives 0x0D000000, and packEntry(-1,154,13,0) gives 0x009A0D00.
        result |= ( iconIdx + 1 ) << 24;
        // subType and tier each take one byte, so values above 255 would spill into the
        // neighbouring field.
        result |= subType << 16;
        result |= tier << 8;
        result |= reserved;
        return result;
    }

    private static final int getIconIndex( int id ) {
        // In game mode 1, ids 37–39 return icon 7 without reading the table.
        if ( (id == 38 || id == 37 || id == 39) && LayoutEngine.getGameMode(-1) == 1 ) return 7;
        int idx = findIndex( id );
        // The 0xFF mask undoes sign extension from the arithmetic shift when the stored byte is
        // 0x80 or more. Subtracting 1 removes the bias, so an empty byte comes back as -1.
        return ((itemTable[idx][2] >> 24) & 0xFF) - 1;
    }

    private static final int getSubType( int id ) {
        int idx = findIndex( id );
        // Returns subType, tier and reserved together as one 24-bit value, not subType alone. For
        // id 80 this is 0x9A0D00. A result of 0 means hitTest skips Widget.applyFlags.
        return itemTable[idx][2] & 0x00FFFFFF;
    }

    private static final int getFlagMask( int id ) {
        int idx = findIndex( id );
        // Keeps only the upper attribute bits set by combineFlags. Ids 49–53 yield 0x10100000, and
        // most other rows yield 0x40000000 or 0x20000000.
        return itemTable[idx][1] & 0xFFFF0000;
    }

    private static final int getCategory( int id ) {
        // Only ids 55, 56, 57 and 65 have a category. Any other id gets -1, which onLayout passes
        // straight to DetailPanel.
        for ( int i = 0; i < categoryTable.length; i++ ) {
            if ( categoryTable[i][0] == id ) return categoryTable[i][1];
        }
        return -1;
    }

    // String id shown for an item; score entries use the index directly
    private static final int fetchDisplayValue( int id, int index ) {
        // Ids 104 and 72 are score rows. For them buildLabel treats the returned value as an index
        // into ScoreTable.current, so childIndex is passed through unchanged.
        if ( id != 104 && id != 72 ) {
            int idx = findIndex( id );
            int stringId = itemTable[idx][1] & 0xFFFF;
            switch ( id ) {
                case 40 :
                case 57 :
                case 65 :
                case 71 :
                case 99 :
                    // These items use a run of consecutive string ids, offset by the child
                    // position. Child 2 of id 40 shows the string two past the one stored for that
                    // row.
                    return stringId + index;
                case 95 :
                case 96 :
                case 97 :
                case 98 :
                    // The character items ignore the table's string and use every second id from
                    // 47. Child 3 gives 47 + 6 = 53.
                    return 47 + index * 2;
                default:
                    return stringId;
            }
        }
        return index;
    }

    // ── Action Guard ─────────────────────────────────────────────────────────

    private boolean isActionAllowed() {
        // Gates both hitTest's action and the focus set in onExit. Any variant not listed is
        // allowed.
        switch ( variant ) {
            case 40 :
                // A language entry can act only when it is not the language already stored in
                // Options.
                return Options.language != childIndex ? true : false;

            case 55 :
                // A challenge entry is blocked when ScoreTable.getStars reports -2 for its index.
                return ScoreTable.getStars( childIndex, -1 ) != -2 ? true : false;

            case 56 :
                return ScoreTable.getInvalidId() != -2 ? true : false;

            case 57 :
            case 65 :
                return false;

            case 97 :
            case 98 :
            case 95 :
                // Character entries act only once Unlocks reports their index unlocked.
                return Unlocks.isItemUnlocked( childIndex );

            case 96 :
                // The second-player choice must be unlocked and must also differ from the type
                // already chosen for player 0.
                if ( Unlocks.isItemUnlocked( childIndex ) && LayoutEngine.getPlayerType(0) != childIndex ) {
                    return true;
                } else {
                    return false;
                }

            case 104 :
                return false;
        }
        return true;
    }

    // ── Label Formatter ──────────────────────────────────────────────────────

    private static char[] buildLabel( int id, int param ) {
        // param is a string id from fetchDisplayValue, except for ids 104 and 72, where it is a
        // row index into ScoreTable.current.
        switch ( id ) {
            case 108 : {
                int w = 16;
                // The single format argument is 16, or 15 while flagH is set, so the label tracks
                // the toggle. Cases 13 and 15 apply the same rule to soundEnabled and
                // aimPreviewEnabled.
                if ( Options.flagH ) w--;
                return BitmapFont.formatString( param, new int[] { w } );
            }
            case 13 : {
                int w = 16;
                if ( Options.soundEnabled ) w--;
                return BitmapFont.formatString( param, new int[] { w } );
            }
            case 15 : {
                int w = 16;
                if ( Options.aimPreviewEnabled ) w--;
                return BitmapFont.formatString( param, new int[] { w } );
            }
            case 103 : {
                // Passes the stored counter itself. hitTest case 103 increments it on each
                // confirm.
                int w = Options.valueM;
                return BitmapFont.formatString( param, new int[] { w } );
            }
            case 104 :
            case 72 : {
                int         level;
                String      label;
                int         score;
                String      formatted;
                ItemRecord  rec = ScoreTable.current;
                // Rank, name and score are read at the same index, so param must be within all
                // three arrays of the current record.
                level      = rec.ranks[ param ];
                label      = rec.names[ param ];
                score      = rec.scores[ param ];
                // Joins the three values with single spaces. Rank 1, name "AB" and score 500 give
                // "1 AB 500".
                formatted  = level 
                           + " " 
                           + label
                           + " "
                           + score;
                return new String( formatted ).toCharArray();
            }
            default : {
                // Every other id shows the plain text of its string id.
                return BitmapFont.getStringChars( param );
            }
        }
    }

    // ── Sprite Table Lookup ──────────────────────────────────────────────────

    public static final int getGroup( int iconIndex ) {
        // Returns SceneNode.faceSmallHeight for 95–98, the same values used as character-item
        // variants elsewhere in this class, and 0 for anything else.
        switch ( iconIndex ) {
            case 95 : 
            case 96 :
            case 97 :
            case 98 :
                return SceneNode.faceSmallHeight;
            default:
                return 0;
        }
    }

    // ── Instance Fields ──────────────────────────────────────────────────────

    private int attrMask;
    /**
     * Divisor for the progress bar width. initProgress sets it to 100; nothing else here assigns
     * it.
     */
    private int progressRange;
    /**
     * Value from PlayerState.lookup, drawn as a fraction of progressRange by paintChildren.
     */
    private int progress;
    /**
     * Holds the whole 24-bit word from getSubType. hitTest sets it to 0 for ids 79, 86 and 87,
     * which keeps its applyFlags step from running.
     */
    private int subType;
    /**
     * Created by onLayout when flag bit 2 or 4 is set, and cleared by onDispose. onSelect,
     * updateText, updateIcon and paintChildren read it without a check, so layout must have
     * created it first.
     */
    public TextInput view;
    /**
     * Constructor bits: 1 locks alignment, 2 adds a text view, 4 adds an icon view, 8 adds a
     * DetailPanel, and 128 starts the text at half width.
     */
    private int flags;

    // ── Constructor ──────────────────────────────────────────────────────────

    public ListMenuItem( int variant, int childIndex, int flags,
                      int x, int y, int w, int h, int anchor ) {
        super( variant, 4, x, y, w, h, anchor );
        // The mask and sub-type are read once here. The variant must exist in itemTable, because
        // both helpers index by findIndex's result.
        this.attrMask = getFlagMask( variant );
        this.childIndex = childIndex;
        this.typeFlags = 0xC0005020;
        this.subType = getSubType( variant );
        setStateFlag( 4613, true );
        this.flags = flags;
    }
 
    // ── isEnabled ────────────────────────────────────────────────────────────

    public static final boolean isEnabled( int variant, int menuId, int slot ) {
        int idx = findIndex( variant );
        // An unknown variant gets 0 here instead of failing, so it reaches the switch and normally
        // ends up enabled by default.
        int attrMask = idx < 0 ? 0 : itemTable[idx][1];
        // A flag word with the sign bit set disables the entry outright, before any per-variant
        // rule.
        if ( attrMask < 0 ) return false;

        // Cases that break fall to the final return false, while default returns true. So ids 6, 9
        // and 40 are disabled exactly when their condition fails.
        switch ( variant ) {
            case 6 :
                if ( WCP2010.catalogUrl != null ) {
                    return true;
                }
                break;
            case 9 :
                if ( Options.canContinue ) {
                    return true;
                }
                break;
            case 14 :
            case 20 :
                return false;
            case 12 :
                return !WCP2010.flagF;
            case 41 :
            case 57 :
            case 25 :
            case 36 :
                return true;
            case 23 :
            case 29 :
            case 70 :
                return true;
            case 108 :
                return false;
            case 103 :
                return false;
            case 101 :
                return false;
            case 89 :
                return false;
            case 59: {
                int gameMode = LayoutEngine.getGameMode(-1);
                if ( gameMode == 2 ) {
                    return true;
                } else {
                    return false;
                }
            }
            case 64 : {
                // Id 64 is enabled only in game mode 2, while a current action exists that has
                // started and is not done. Every other path, including a null current action, ends
                // false.
                if ( ActionQueue.getCurrent() != null ) { 
                    int gameMode = LayoutEngine.getGameMode(-1);
                    if ( gameMode == 2 && !ActionQueue.getCurrent().isDone() && ActionQueue.getCurrent().isStarted() ) {
                        return true;
                    }
                } else {
                    break;
                }
                return false;
            }
            case 48 :
                return WCP2010.flagT;
            case 16 :
                return WCP2010.multiLanguage;
            case 15 :
                return true;
            case 13 : {
                // The sound toggle appears only for menu ids 21 and 4.
                if ( menuId == 21 || menuId == 4 ) {
                    return true;
                } else {
                    return false;
                }
            }
            case 40 :
                if ( WCP2010.isLanguageAvailable( slot ) ) {
                    return true;
                } else {
                    break;
                }
            case 76 : {
                PlayerState player = LayoutEngine.getCurrentPlayer();
                // Requires the player's total to exceed the first penalty entry of the current
                // formation, and formation + 1 to be below 15, so formation must be at most 13.
                if ( player.total > LayoutEngine.penaltyTable[ LayoutEngine.formation ][ 0 ] && LayoutEngine.formation + 1 < 15 ) {
                    return true;
                } else {
                    return false;
                }
            }
            case 78 : {
                if ( Options.debugUnlocked ) {
                    return true;
                } else {
                    return false;
                }
            }
            case 80 :
            case 81 :
            case 82 :
            case 83 : {
                if ( ActionQueue.getCurrentFrame() != null ) {
                    return true;
                } else {
                    return false;
                }
            }
            case 84 :
            case 85 : {
                if ( ActionQueue.getCurrent() != null && LayoutEngine.getGameMode(-1) == 2 ) {
                    return true;
                } else {
                    return false;
                }
            }
            case 87 : {
                if ( ActionQueue.getShotEvent() != null && ActionQueue.getCurrentFrame() != null ) {
                    return true;
                } else {
                    return false;
                }
            }
            case 79 : {
                if ( ActionQueue.getShotEvent() != null && GameScreen.state == 1 ) {
                    return true;
                } else {
                    return false;
                }
            }
            case 88 :
                return true;
            case 99 : {
                // Checks unlock number slot + 5, so slot 1 tests item 6.
                return Unlocks.isItemUnlocked( slot + 6 - 1 );
            }
            default :
                return true;
        }

        // Reached only through a break above.
        return false;
    }

    // ── Selection Sync ───────────────────────────────────────────────────────

    public final void onSelect() {
        // Called by hitTest for rows carrying 0x20000000, after their option has flipped. The
        // sound toggle applies the new state first: resume music when the parent's variant is 4,
        // play the sound-on effect otherwise, or pause everything when sound is off.
        switch ( variant ) {
            case 13 : {
                if ( Options.soundEnabled ) {
                    if ( this.parent.variant == 4 ) {
                        SoundBank.resumeMusic();
                    } else {
                        SoundManager.play( SoundBank.soundOn );
                    }
                } else {
                    SoundBank.pauseAll();
                }
                break;
            }
        }

        // Resets the node, then reruns layout (which refreshes the label through updateText when
        // flag bit 2 is set) and resizes itself. Only after that are the view sized and laid out,
        // so the new text is measured before polling and moving.
        onUpdate();
        onLayout();
        isReady();

        view.isReady();
        view.layoutChildren( 0 );

        pollSelection( false );
        view.pollSelection( false );

        tryMove( true, priority );
    }

    private void updateText() {
        // Resolves the string id or score index first, then formats it, so toggled options show
        // their current state.
        int param = fetchDisplayValue( variant, childIndex );
        char[] label = buildLabel( variant, param );
        view.setText( label, false );
    }

    private void updateIcon() {
        switch ( variant ) {
            case 95 : 
            case 96 :
            case 97 :
            case 98 : {
                // A locked character shows face 10 in place of its own.
                if ( Unlocks.isItemUnlocked( childIndex ) ) {
                    int key = packFaceKey( childIndex, true );
                    view.attachImage( 0x20000000 | key, 0, 0 );
                    break;
                } else {
                    int key = packFaceKey( 10, true );
                    view.attachImage( 0x20000000 | key, 0, 0 );
                    break;
                }
            }
        }
    }

    // ── Alignment ────────────────────────────────────────────────────────────

    private void setAlignment( int mode ) {
        // Does nothing without a view or when flag bit 1 is set. Otherwise it writes the mode into
        // view.textColor: onEnter passes 0 and onExit passes 1.
        if ( view == null || ( flags & 1 ) != 0 ) return;
        view.textColor = mode;
    }

    // ── Progress Bar ─────────────────────────────────────────────────────────

    public final void initProgress() {
        // Only rows carrying 0x100000 use a progress value; in the table these are ids 49–53.
        if ( ( attrMask & 0x100000 ) != 0 ) {
            progressRange = 100;
            
            // Search upward from id 33 for the owning list menu
            ListMenu parentMenu = (ListMenu) this.parent.findNodeById( 2, 33 );

            // The empty-body loop advances the id from 33 until the parent holds a ListMenu at
            // that id, so one must exist at some id of 33 or more.
            for ( int i = 33; parentMenu == null; parentMenu = (ListMenu) this.parent.findNodeById( 2, ++i ) ) {
                ;
            }

            // The value is looked up by the owning menu's selection and this item's index, then
            // scaled against 100 when painted.
            progress = PlayerState.lookup( parentMenu.selected, this.childIndex );
        }
    }

    // ── Layout & Paint ───────────────────────────────────────────────────────

    public final void onEnter() {
        setAlignment( 0 );
        // Entering resets focus to -1; onExit may raise it to 3.
        setFocusHigh( -1 );
    }

    public final void onExit() {
        switch ( variant ) {
            case 55 :
                // Leaving a challenge entry installs its select action and reapplies the ball
                // layout, matching what hitTest case 55 sets on confirm.
                ActionQueue.setCurrent( ActionQueue.createSelect( childIndex ) );
                LayoutEngine.applyLayout( BilliardsScreen.balls, 2, false );
                break;
            case 104 : {
                // Leaving a score row clears the current action, then tries to load that entry's
                // stored level.
                ActionQueue.setCurrent( null );

                // The 16 snapshot slots are allocated once and reused by every later score row.
                if ( LayoutEngine.snapshots == null ) {
                    LayoutEngine.snapshots = new Track[16];
                }

                int result;
                // If fillEntries returns -1, nothing more is loaded and the current action stays
                // null.
                if ( (result = ScoreTable.current.fillEntries( childIndex, LayoutEngine.snapshots )) == -1 ) {
                    break;
                }

                LayoutEngine.setStateBits( result );

                GameScreen.loadLevel( LayoutEngine.snapshots, ScoreTable.current.lookupIndex( childIndex ), LayoutEngine.savedLevel );

                // activeCount becomes 10 when the entry's mode is 0, and 16 otherwise.
                LayoutEngine.activeCount = LayoutEngine.getMode( ScoreTable.current.lookupIndex( childIndex ) ) == 0 ? 10 : 16;
                break;
            }
            case 37 : {
                LayoutEngine.setMode( 1 );
                LayoutEngine.applyLayout( BilliardsScreen.balls, 2, false );
                break;
            }
            case 38 : {
                LayoutEngine.setMode( 2 );
                LayoutEngine.applyLayout( BilliardsScreen.balls, 2, false );
                break;
            }
            case 39 : {
                LayoutEngine.setMode( 0 );
                LayoutEngine.applyLayout( BilliardsScreen.balls, 2, false );
                break;
            }
            case 97 :
            case 98 :
            case 95 : {
                LayoutEngine.setPlayerType( 0, this.childIndex );
                break;
            }
            case 96 : {
                LayoutEngine.setPlayerType( 1, this.childIndex );
                break;
            }
        }

        setAlignment( 1 );

        // Focus is raised to 3 only when the parent ListMenu wraps and this item's action is
        // allowed.
        if ( ((ListMenu) this.parent).isWrap() ) {
            if ( isActionAllowed() ) {
                setFocusHigh( 3 );
            }
        }
    }

    public final int computeSize() {
        // Always reports 0; size is set by isReady instead.
        return 0;
    }

    public final void onLayout() {
        TextInput img;

        // The text view is created once but its text is refreshed on every layout. It is placed at
        // half the width when bit 128 is set, and at offsetX otherwise.
        if ( ( flags & 2 ) != 0 ) {
            if ( view == null ) {
                if ( ( flags & 128 ) != 0 ) {
                    img = new TextInput( -1, 1, (width >> 1), 0, width, height, this.anchor, false, false );
                } else {
                    img = new TextInput( -1, 1, this.offsetX, 0, width, height, this.anchor, false, false );
                }
                view = img;
                this.insertChild( img, false, false );
            }

            updateText();
        } else if ( ( flags & 4 ) != 0 ) {
            if ( view == null ) {
                // The icon view sits at the node's origin. isReady later copies its size into this
                // node.
                img = new TextInput( -1, 1, 0, 0, width, height, 0, false, false );
                view = img;
                this.insertChild( img, false, false );
            }
        } else if ( (flags & 8) != 0 ) {
            DetailPanel panel = null;
            // The panel is centred at half width and height, and gets its category from
            // categoryTable (-1 for ids without one).
            panel = new DetailPanel( getCategory( variant ), ( width >> 1 ), ( height >> 1 ), width, height, 3, false , false );
            insertChild( panel, false, false );
        }

        // When style bit 0x800000 is clear, a redraw is requested and style bit 0x2000 is set.
        if ( !hasStyleBits(0x800000) ) {
            requestRedraw();
            setStyleFlag( 0x2000, true );
        }
    }

    public final void paintChildren( Graphics g, int x, int y, boolean flag ) {
        // Debug bit 0x40 outlines the item's bounds in red.
        if ( ( MainCanvas.debugFlags & 0x40 ) != 0 ) {
            TableDrawer.drawBox( g, screenX, screenY, width, height, 0xFF2020 );
        }

        if ( ( this.attrMask & 0x10000000 ) != 0 ) {
            int r1 = this.width;
            // Integer math rounds down. Width 102 and progress 50 give (100 × 50) / 100 = 50
            // pixels, drawn 5 pixels high just below the text.
            int barWidth = ( ( r1 - 2 ) * this.progress ) / this.progressRange;
            g.setColor( 0x9B2A2A );
            g.fillRect( this.screenX + 1, y + view.getTextHeight() + 1, barWidth, 5 );
        }
    }

    public final void paintOverlay( Graphics g ) {
    }

    public final void onReset() {
    }

    public final void onSelected( boolean flag ) {
        ((ListMenu) this.parent).refreshItem( this );
    }

    public final void onUpdate() {
        resetNode();
    }

    public final boolean isReady() {
        // Style bit 0x800000 skips all sizing.
        if ( hasStyleBits(0x800000) ) return true;

        if ( (flags & 4) != 0 ) {
            // The image is attached before width and height are copied, so the node takes the size
            // of the updated view.
            updateIcon();
            width = view.width;
            height = view.height;
        } else if ( ( flags & 8) == 0 ) {
            // Text items take the text height. Progress rows add 5 for the bar and re-read the
            // progress value on every call.
            height = view.getTextHeight();
            if ( ( attrMask & 0x10000000 ) != 0 ) {
                height += 5;
                initProgress();
            }
        }

        return true;
    }

    public final void onDispose() {
        // Drops the view reference and detaches children, so a later onLayout would create a new
        // view.
        view = null;
        detachChildren();
    }

    // ── Key Handling ─────────────────────────────────────────────────────────

    // Applies the item's action on confirm and returns the packed menu command
    public final int hitTest( int key, int param, boolean repeat ) {
        int result = 0;
        // Acts only when the row has 0x40000000 or 0x20000000 set, the key maps to action 14 or
        // 12, the action is allowed, and the key is not a repeat.
        int action = remapKind( key );
        if ( ( attrMask & 0x60000000 ) != 0 && ( action == 14 || action == 12 ) && isActionAllowed() && !repeat ) {
            int icon;
            if ( ( icon = getIconIndex( variant ) ) != -1 ) {
                // An icon with bit 0x40 becomes the icon with that bit removed plus the top bit:
                // id 48's icon 98 gives 0x80000022. Any other icon gets 0x50000000 added, so icon
                // 12 gives 0x5000000C.
                if ( ( icon & 0x40 ) != 0 ) {
                    result = ( icon & ~0x40 ) | 0x80000000;
                } else {
                    result = icon | 0x10000000 | 0x40000000;
                }
            }
            switch ( variant ) {
                case 1 :
                    LayoutEngine.setPhase( 1 );
                    result |= 0x2000000;
                    LayoutEngine.setPlayerCount( 2 );
                    break;
                case 3 :
                    LayoutEngine.setPhase( 0 );
                    ActionQueue.setCurrent( ActionQueue.createBlank() );
                    if ( Options.canContinue ) {
                        // Replaces only the low byte of the command, with 0x34, while
                        // Options.canContinue is set.
                        result = result & ~0xFF | 0x34;
                    }
                    break;
                case 9 :
                    ActionQueue.setCurrent( ActionQueue.createBlank() );
                    GameScreen.restoreSavedGame();
                    LayoutEngine.setPlayerType( 0, Board.pocketIndex );
                    break;
                case 10 :
                    // The command is replaced outright by 0x80000012.
                    result = -2147483630;
                    break;
                case 13 : {
                    Options.soundEnabled = !Options.soundEnabled;
                    RecordStorage.save();
                    break;
                }
                case 14 : {
                    Options.tipsEnabled = !Options.tipsEnabled;
                    RecordStorage.save();
                    break;
                }
                case 15 : {
                    Options.aimPreviewEnabled = !Options.aimPreviewEnabled;
                    if ( Options.aimPreviewEnabled ) {
                        GameScreen.previewDirty = true;
                        GameScreen.previewReady = false;
                    }
                    RecordStorage.save();
                    break;
                }
                case 37 :
                    LayoutEngine.setMode( 1 );
                    // Under a grandparent of variant 8, the low byte of the command becomes 0x27.
                    if ( this.parent.parent.variant == 8 ) {
                        result = result & ~0xFF | 0x27;
                    }
                    break;
                case 38 :
                    LayoutEngine.setMode( 2 );
                    if ( this.parent.parent.variant == 8 ) {
                        result = result & ~0xFF | 0x27;
                    }
                    break;
                case 39 :
                    LayoutEngine.setMode( 0 );
                    if ( this.parent.parent.variant == 8 ) {
                        result = result & ~0xFF | 0x27;
                    }
                    break;
                case 40 :
                    // While no language is stored (-1), any choice other than the default resets
                    // font pages and selects items 51 and 4. Choosing the default instead sets low
                    // byte 4 with the 0x50000000 bits. Either way the choice is stored and saved.
                    if ( Options.language == -1 ) {
                        if ( childIndex != WCP2010.defaultLanguage ) {
                            BitmapFont.resetPageLoad();
                            MainCanvas.gameField.selectItem( RootScene.commandIndex, 51, true );
                            MainCanvas.gameField.selectItem( RootScene.commandIndex, 4, false );
                        } else {
                            result = result & ~0xFF | 4 | 0x10000000 | 0x40000000;
                        }
                        WCP2010.defaultLanguage = childIndex;
                        Options.language = WCP2010.defaultLanguage;
                        RecordStorage.save();
                        break;
                    }
                    // Once a language is stored, picking a different one only sets
                    // defaultLanguage. The command becomes Integer.MIN_VALUE, discarding the icon
                    // part.
                    if ( childIndex != Options.language ) {
                        WCP2010.defaultLanguage = childIndex;
                        result = Integer.MIN_VALUE;
                    }
                    break;
                case 46 :
                    LayoutEngine.setPlayerInputMode( 0, 0 );
                    LayoutEngine.setPlayerInputMode( 1, 1 );
                    break;
                case 47 :
                    LayoutEngine.setPlayerInputMode( 0, 0 );
                    LayoutEngine.setPlayerInputMode( 1, 0 );
                    break;
                case 55 : {
                    LayoutEngine.setPlayerCount( 1 );
                    LayoutEngine.setPhase( 2 );
                    SoundManager.halt( 0 );
                    ActionQueue.setCurrent( ActionQueue.createSelect( childIndex ) );
                    Options.lastChallenge = childIndex;
                    break;
                }
                case 56 : {
                    LayoutEngine.setPlayerCount( 1 );
                    LayoutEngine.setPhase( 3 );
                    ActionQueue.setCurrent( ActionQueue.createForPlayer( childIndex ) );
                    SoundManager.halt( 0 );
                    break;
                }
                case 58 :
                    result = 0x11000000;
                    break;
                case 63 :
                    // Flips the side to the opponent of the active player, then shares 61/74's OR
                    // of 0x11000000. Case 62 only flips.
                    ActionQueue.setSide( LayoutEngine.getActivePlayer() ^ 1 );
                    // fall through
                case 61 :
                case 74 :
                    result |= 0x11000000;
                    break;
                case 62 :
                    ActionQueue.setSide( LayoutEngine.getActivePlayer() ^ 1 );
                    break;
                case 71 :
                    ScoreTable.selectSlot( 1 + childIndex, false );
                    if ( ScoreTable.current.count <= 0 ) {
                        // An empty score slot replaces the command with 0x8000001A.
                        result = -2147483622;
                    }
                    break;
                case 79 :
                    BilliardsScreen.focusIndex2 = 0;
                    MainCanvas.currentLevel = 13;
                    // Clearing subType stops the applyFlags step below from running for this
                    // confirm.
                    subType = 0;
                    result |= 0x20000000;
                    break;
                case 86 :
                    MainCanvas.currentLevel = 11;
                    subType = 0;
                    result |= 0x20000000;
                    break;
                case 87 :
                    MainCanvas.currentLevel = 14;
                    subType = 0;
                    result |= 0x20000000;
                    break;
                case 88 :
                    RootScene.cueView.showMessage( 25, null, null, -1, null );
                    break;
                case 95 :
                    // Ids 95, 97 and 98 share a fall-through chain that always ends by storing the
                    // character and setting player 0's type. Case 95 first installs a pair action,
                    // and sets low byte 0x0D when player 1's input mode is 1.
                    if ( LayoutEngine.getPlayerInputMode( 1 ) == 1 ) {
                        result = result & ~0xFF | 0xD;
                    }
                    Options.lastCharacter = childIndex;
                    ActionQueue.setCurrent( ActionQueue.createPair( childIndex, -1 ) );
                    // fall through
                case 97 :
                    // The id check keeps 95, which falls into this case, from setting canContinue
                    // and the pocket index.
                    if ( variant == 97 ) {
                        Options.canContinue = true;
                        Board.pocketIndex = childIndex;
                    }
                    // fall through
                case 98 :
                    Options.lastCharacter = childIndex;
                    LayoutEngine.setPlayerType( 0, childIndex );
                    break;
                case 96 : {
                    ActionQueue.setCurrent( ActionQueue.createPair( LayoutEngine.getPlayerType( 0 ), childIndex ) );
                    break;
                }
                case 99 :
                    LayoutEngine.stateSlot = childIndex;
                    break;
                case 102 :
                    ScoreTable.selectSlot( 0, false );
                    if ( ScoreTable.current.count <= 0 ) {
                        result = -2147483622;
                    }
                    break;
                case 103 : {
                    // Incremented with no bound here; buildLabel displays the new value.
                    Options.valueM++;
                    RecordStorage.save();
                    break;
                }
                case 106 : {
                    Options.soundEnabled = true;
                    RecordStorage.save();
                    break;
                }
                case 107 : {
                    Options.soundEnabled = false;
                    RecordStorage.save();
                    break;
                }
                case 108 : {
                    Options.flagH = !Options.flagH;
                    RecordStorage.save();
                    break;
                }
                default:
                    break;
            }
            // Toggle rows refresh their own label and layout through onSelect after the option
            // changes.
            if ( ( attrMask & 0x20000000 ) != 0 ) {
                onSelect();
            }
            // A nonzero sub-type adds 0x12000000 and passes the packed word on; id 80 passes
            // 0x9A0D00.
            if ( subType != 0 ) {
                result |= 0x12000000;
                Widget.applyFlags( subType );
            }
        }
        // Bit 0x1000000 is set on every return, so an ignored key still yields 0x1000000.
        return result | 0x1000000;
    }

    public final int getPriorityFor( int childIdx ) {
        // Returns the child index unchanged as its priority.
        return childIdx;
    }

    public final void onDrag( int childIdx ) {
    }

    public final void onChildAdded( SceneNode child ) {
    }

    public final void onChildDetached( SceneNode child ) {
    }
}
