/*
 * Keeps all saved game data in one record of a MIDP record store, serialized through a shared byte
 * buffer and a shared offset. Callers write or read fields in a fixed sequence, and each write or
 * read moves the offset forward. save and load run the section savers and loaders in the same
 * order, so that order is the record layout. openExisting also acts as a guard and refuses while
 * the store is open, so each path closes the store before the next open. A missing or unreadable
 * record is replaced by a fresh default one built by allocateBuffer.
 */
package unnamed;

import com.ixtatec.wcp2010.WCP2010;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class RecordStorage {
   /**
    * True while the store is open; openExisting refuses to open again while it is set.
    */
   private static boolean opened;
   private static RecordStore store;
   /**
    * Identifier of the save record; openExisting takes it as the highest id handed out so far,
    * which assumes the save record was the last one added.
    */
   private static int recordId = 1;
   private static byte[] buffer;
   private static int bufferLength = 0;
   public static int offset = 0;

   /**
    * Creates the store if needed and adds an empty record, then fills it with defaults through
    * allocateBuffer. allocateBuffer calls save, which reopens the store, so the store must be
    * closed first. A full store also turns saving off for the whole program.
    */
   private static final boolean createRecord() {
      try {
         store = RecordStore.openRecordStore("WCP2010.rms", true);
         opened = true;
         recordId = store.addRecord((byte[])null, 0, 0);
         closeStore();
         allocateBuffer();
         return true;
      } catch (RecordStoreFullException e) {
         WCP2010.enabled = false;
         if(opened) {
            closeStore();
         }
         return false;
      } catch (RecordStoreException e) {
         if(opened) {
            closeStore();
         }
         return false;
      }
   }

   private static final synchronized boolean openExisting() {
      if(opened) {
         return false;
      } else {
         try {
            opened = true;
            store = RecordStore.openRecordStore("WCP2010.rms", false);
            recordId = store.getNextRecordID() - 1;
            return true;
         } catch (RecordStoreFullException e) {
            WCP2010.enabled = false;
            opened = false;
            // If opening fails, the store is created and the open is retried once it exists; if
            // creation fails too, false is returned.
            if(createRecord()) {
               return openExisting();
            }
         } catch (RecordStoreException e) {
            opened = false;
            if(createRecord()) {
               return openExisting();
            }
         }

         return false;
      }
   }

   /**
    * Writes big-endian, most significant byte first, so 258 becomes the bytes 0, 0, 1, 2. With
    * skip set only the offset moves, and the four bytes already there are kept.
    */
   public static final void writeInt(int value, boolean skip) {
      if(buffer.length < offset + 4) {
         growBuffer(4);
      }

      if(skip) {
         offset += 4;
      } else {
         buffer[offset++] = (byte)(value >> 24 & 255);
         buffer[offset++] = (byte)(value >> 16 & 255);
         buffer[offset++] = (byte)(value >> 8 & 255);
         buffer[offset++] = (byte)(value & 255);
      }
   }

   public static final void writeByte(byte value, boolean skip) {
      if(buffer.length <= offset) {
         growBuffer(1);
      }

      if(skip) {
         ++offset;
      } else {
         buffer[offset++] = value;
      }
   }

   public static final void writeBoolean(boolean value, boolean skip) {
      if(buffer.length <= offset) {
         growBuffer(1);
      }

      if(skip) {
         ++offset;
      } else if(value) {
         buffer[offset++] = 1;
      } else {
         buffer[offset++] = 0;
      }

   }

   /**
    * Writes a one-byte length, then the low byte of each char; null writes a zero length. The
    * length byte holds only the low eight bits of the length.
    */
   public static final void writeChars(char[] chars) {
      int length = 0;
      if(chars != null) {
         length = chars.length;
      }

      if(buffer.length < offset + length + 1) {
         growBuffer(length + 1);
      }

      buffer[offset++] = (byte)length;

      for(int i = 0; i < length; ++i) {
         buffer[offset++] = (byte)chars[i];
      }

   }

   /**
    * Each reader returns a default of 0, false or an empty array once the buffer is exhausted, so
    * a shorter record still loads and its missing fields get defaults.
    */
   public static final int readInt() {
      if(buffer.length < offset + 4) {
         return 0;
      } else {
         int value = (buffer[offset++] & 255) << 24 | (buffer[offset++] & 255) << 16 | (buffer[offset++] & 255) << 8 | buffer[offset++] & 255;
         return value;
      }
   }

   public static final byte readByte() {
      if(buffer.length <= offset) {
         return 0;
      } else {
         byte value = buffer[offset++];
         return value;
      }
   }

   public static final boolean readBoolean() {
      if(buffer.length <= offset) {
         return false;
      } else {
         return buffer[offset++] == 1?true:false;
      }
   }

   public static final char[] readChars() {
      if(buffer.length <= offset) {
         return "".toCharArray();
      } else {
         byte length = buffer[offset++];
         if(buffer.length < offset + length) {
            return "".toCharArray();
         } else {
            char[] chars = new char[length];
            int i = 0;

            while(i < length) {
               chars[i] = (char)buffer[offset];
               ++i;
               ++offset;
            }

            if(chars.length == 0) {
               chars = "".toCharArray();
            }

            return chars;
         }
      }
   }

   /**
    * Any failure, such as running out of memory, is swallowed, and the buffer keeps its old size.
    */
   private static final void growBuffer(int extra) {
      try {
         byte[] grown = new byte[buffer.length + extra];
         System.arraycopy(buffer, 0, grown, 0, buffer.length);
         buffer = grown;
      } catch (Throwable e) {
         ;
      }

      bufferLength = buffer.length;
   }

   /**
    * Sums the sizes returned by each section's reset so the buffer fits exactly one record, then
    * saves those defaults.
    */
   public static final void allocateBuffer() {
      bufferLength = 0;
      bufferLength += Options.reset();
      bufferLength += Board.reset();
      bufferLength += Unlocks.reset();
      bufferLength += GameStateStore.computeSize();
      bufferLength += ScoreTable.initialize();
      buffer = new byte[bufferLength];
      save();
   }

   /**
    * Makes the same sum as allocateBuffer but neither allocates nor saves.
    */
   private static final void computeSize() {
      bufferLength = 0;
      bufferLength += Options.reset();
      bufferLength += Board.reset();
      bufferLength += Unlocks.reset();
      bufferLength += GameStateStore.computeSize();
      bufferLength += ScoreTable.initialize();
   }

   public static final void flushAll() {
      Unlocks.unlockAll();
   }

   private static final void closeStore() {
      try {
         store.closeRecordStore();
      } catch (RecordStoreException e) {
         ;
      } finally {
         opened = false;
      }

   }

   /**
    * Returns false when saving is disabled or the store is already open. The section savers must
    * run in the same order as the loaders in load.
    */
   public static final synchronized boolean save() {
      if(!WCP2010.enabled) {
         return false;
      } else if(!openExisting()) {
         return false;
      } else {
         try {
            offset = 0;
            Options.save();
            Board.saveState();
            Unlocks.save();
            GameStateStore.save();
            ScoreTable.saveScores();
         } catch (Exception e) {
            return true;
         }

         try {
            // The whole buffer replaces the record, and the finally block closes the store on
            // every path.
            store.setRecord(recordId, buffer, 0, buffer.length);
         } catch (Throwable e) {
            closeStore();
            opened = false;
            return false;
         } finally {
            closeStore();
         }

         return true;
      }
   }

   public static final void load() {
      computeSize();
      if(openExisting()) {
         try {
            // An empty record, as createRecord leaves it, comes back as null and is replaced by
            // defaults. The store is closed before allocateBuffer because its save must reopen it.
            buffer = store.getRecord(recordId);
            if(buffer == null) {
               closeStore();
               allocateBuffer();
               return;
            }

            bufferLength = buffer.length;
            offset = 0;
            Options.load();
            Board.loadState();
            Unlocks.load();
            GameStateStore.load();
            ScoreTable.loadScores();
         } catch (Exception e) {
            closeStore();
            allocateBuffer();
         } finally {
            closeStore();
         }

      }
   }
}
