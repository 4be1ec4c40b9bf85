/*
 * Gives a MIDP canvas shared resource loading, MIDI music, and modal text, list and menu screens.
 * Resources are found by a packed type code whose bit fields pick a segment, a jar pack file and a
 * block. Items live either in those packs or in record-store records that downloadPack unpacks
 * from a jar file, and some of them are LZ-compressed. Each blocking show method sets state, then
 * repaints every 30 ms until handleKey sets state back to 0, while paint draws whatever state
 * names from the shared box, message, item and selection fields. Three MIDI players are prefetched
 * at construction and one more is loaded on demand, with currentTrack and loadedTrack tracking
 * which is playing and which is loaded.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class ClassA{
    private Canvas canvas;
    /**
     * tileSize must be set from outside before the tile conversions are used; the constructor
     * leaves it at 0.
     */
    public int screenWidth,screenHeight,tileSize, frameCounter;
    private static final int TILE_WIDTH = 24;

    private static final int SMALL_STEP = 2;        // 小步进
    private static final int MEDIUM_STEP = 16;      // 中步进

    private static final int PANEL_HEIGHT = 172;    // 面板高度
    private static final int PANEL_WIDTH = 153;     // 面板宽度
    private static final int ANCHOR_NONE = 0;
    private static final int ANCHOR_LEFT = 1;
    private static final int ANCHOR_RIGHT = 2;

    public static String serverAddress = "203.0.113.10";
    private static final int PACK_MIN_SIZE = 5120;

    protected Sound sound;

    public static int currentTrack;
    public static int loadedTrack;
    static Player dynamicPlayer = null, firstPlayer = null, secondPlayer =
                null, thirdPlayer = null;

    public Font font;
    public int fontHeight;
    /**
     * state holds the MODE_ value being shown. 0 means nothing is shown, ends every blocking show
     * loop, and makes paint draw nothing. keyCode is the last key, after FIRE has been mapped to
     * -6.
     */
    public int keyCode,state;

    public static final int MODE_LIST = 1;
    public static final int MODE_DIALOG = 2;
    public static final int MODE_IMAGE = 3;
    public static final int MODE_IMAGE_MENU = 4;
    public static final int MODE_MESSAGE = 16;
    public static final int MODE_CUSTOM = 19;
    public static final int MODE_SCROLL_LIST = 22;
    public Image backgroundImage, menuImage, thumbImage;
    public Image cornerTile;
    /**
     * Frame of the current dialog, message or list, set by each show method and read by paint,
     * drawParagraph and drawFrame.
     */
    public int boxX, boxY,boxWidth,boxHeight;
    public ClassB iconSprite;
    /**
     * Index in message just past the last character drawParagraph fitted; showOverlayText returns
     * it so a caller can tell how much of the text was shown.
     */
    public int charsDrawn;
    /**
     * Text of a dialog or flash message, and in list mode an optional caption drawn above the
     * list; showList and showOverlayText clear it when they return.
     */
    public String message;
    //以下列表相关
    private String[] items;
    private int itemCount;
    /**
     * Shared by the list, image menu and scroll list: the highlighted row in the first two, the
     * first visible line in the scroll list, and -1 after a list is left with key -7.
     */
    public int selectedIndex;
    /**
     * backDisabled stops key -7 from leaving a list and hides its right soft key; showList resets
     * it to false on return, so it must be set before each call. dismissOnScroll makes any up or
     * down move also close the list.
     */
    public boolean  backDisabled,dismissOnScroll;
  
    /**
     * Key that closed the last dialog: -6, -2 or -7.
     */
    public int pressedKey;
    public String[] scrollLines;

    // 资源类型
    public static final int RES_SEGMENT_B = 65536;
    /**
     * Type codes pack three fields: bits 16 and up pick a segmentOffsets slot and record, bits 8
     * to 15 pick a packPaths entry, and the low byte picks a block. RES_OBJECT_GIF is 0x20001:
     * segment 2, pack 0, block 1.
     */
    public static final int RES_OBJECT_GIF = 131073;
    public static final int RES_TYPE_TWO = 2;
    public static final int RES_TYPE_THREE = 3;
    public static final int RES_TYPE_FOUR = 4;

    public static final int RES_ITEM_BLOCK = 196864;
    /**
     * Per segment, the lowest pos that openResource serves from the record store rather than from
     * a jar pack; it is also subtracted from pos to index within the record, except for
     * RES_SKIPPED_TABLE.
     */
    public static byte[] segmentOffsets = new byte[] {127, 8, 61, 16, 20, 101};
    /**
     * RES_COMPRESSED is 0x40101 (segment 4, pack 1, block 1) and RES_SKIPPED_TABLE is 0x50102
     * (segment 5, pack 1, block 2); when read from a record, both are LZ-decompressed by
     * openResource first.
     */
    public static final int RES_COMPRESSED = 262401;
    public static final int RES_SKIPPED_TABLE = 327938;
    /**
     * 0x103 and 0x104: segment 0, pack 1, blocks 3 and 4. The config block is read whole into
     * configBlock, while the MIDI bank is searched item by item, one track per pos.
     */
    public static final int RES_CONFIG_BLOCK = 259;
    public static final int RES_MIDI_BANK = 260;
    public static final int SLOT_0 = 0;
    public static final int SLOT_1 = 1;
    public static final int SLOT_2 = 2;
    public static final int SLOT_3 = 3;
    public static final int SLOT_4 = 4;
    public static final int SLOT_5 = 5;
    public static final int SLOT_6 = 6;
    public static final int SLOT_7 = 7;
    public static final int OPT_0 = 0;
    public static final int OPT_1 = 1;
    public static final int OPT_2 = 2;
    public static final int OPT_3 = 3;
    public static final int OPT_4 = 4;
    /**
     * Indexed by bits 8 to 15 of a type code, so those bits must be 0 or 1.
     */
    private final String[] packPaths = new String[] {"/image.pak", "/data.pak"};

//StoreName
    public final String storeName="down", recordTag="rc";

    public int scaleFactor;
    public static final int IMG_0 = 0;
    public static final int IMG_1 = 1;
    public static final int IMG_2 = 2;
    public static final int IMG_3 = 3;
    /**
     * downloadPack writes five unpacked records and then the pack id as the sixth. In a freshly
     * created store, record ids start at 1, so the pack id lands in record 6, which readStatusByte
     * reads.
     */
    private static final int MAX_RECORD_INDEX = 6;
    private static final int RECORD_COUNT = 6;
    /**
     * Bytes of block RES_CONFIG_BLOCK without its size prefix, loaded by every constructor and
     * read through openSkipped by readIntTable and readStringEntry.
     */
    private static byte[] configBlock = null;
    public ClassA(Canvas canvas) {
        this.canvas = null;
        this.font = null;
        this.fontHeight = 0;

        this.backgroundImage = null;
        this.menuImage = null;
        this.thumbImage = null;
        this.cornerTile = null;
        this.boxX = 0;
        this.boxY = 0;
        this.boxWidth = 0;
        this.boxHeight = 0;
        this.iconSprite = null;
        this.charsDrawn = 0;
        this.message = null;

        this.items = null;
        this.itemCount = 0;
        this.selectedIndex = 0;
        this.backDisabled = false;
        this.dismissOnScroll = false;

        this.scrollLines = null;
        this.scaleFactor = 1;

        this.sound=new Sound(1,100L);
        
        font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        state=0;
        // canvas is set before the screen size is read and before any show method can repaint it.
        this.canvas=canvas;

        screenWidth=this.canvas.getWidth();
        screenHeight=this.canvas.getHeight();

        // cornerTile must be loaded before any drawFrame call, which reads its size for every
        // frame.
        cornerTile = loadImage(RES_TYPE_FOUR, 0);
        configBlock = readResourceBytes(RES_CONFIG_BLOCK);
        loadMusicPlayers();
        // -1 means nothing is playing, so the first playTrack has nothing to stop.
        currentTrack=-1;
    }


     /**
     * 载入所有音乐播放器
     * 由构造函数调用
     */
	public  void loadMusicPlayers() {
            // Each of the three preloaded tracks has its own try, so a failing track leaves only
            // its own player null and the others still load.
            try {
                InputStream in0 = openResource(RES_MIDI_BANK, OPT_0);
                // Each bank item is a 2-byte little-endian length followed by that many bytes of
                // MIDI data.
                int audioSize0 = readUnsigned(in0, 2);
                byte[] data = new byte[audioSize0];
                readFully(in0, data, 0, audioSize0);
                in0.close();

                firstPlayer = Manager.createPlayer(new ByteArrayInputStream(data),
                                "audio/midi");
                // realize and prefetch here move the loading cost to start-up, so playTrack can
                // start these players at once.
                firstPlayer.realize();
                firstPlayer.prefetch();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                InputStream in1 = openResource(RES_MIDI_BANK, OPT_1);
                int audioSize1 = readUnsigned(in1, 2);
                byte[] data = new byte[audioSize1];
                readFully(in1, data, 0, audioSize1);
                in1.close();

                secondPlayer = Manager.createPlayer(new ByteArrayInputStream(data),
                                "audio/midi");
                secondPlayer.realize();
                secondPlayer.prefetch();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                InputStream in2 = openResource(RES_MIDI_BANK, OPT_2);
                int audioSize2 = readUnsigned(in2, 2);
                byte[] data = new byte[audioSize2];
                readFully(in2, data, 0, audioSize2);
                in2.close();

                thirdPlayer = Manager.createPlayer(new ByteArrayInputStream(data),
                                "audio/midi");
                thirdPlayer.realize();
                thirdPlayer.prefetch();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
     /**
     * 加载动态音轨（非预载的音轨）
     */
	public void loadTrack(int trackIndex) {
		try {
			// Only one dynamic track is held at a time. The old player is closed, and memory is
			// collected between pauses, before the next track's bytes are allocated.
			if (dynamicPlayer != null) {
				dynamicPlayer.close();
				sleepMs(100);
				System.gc();
				sleepMs(100);
			}

			InputStream inputStream = openResource(RES_MIDI_BANK,
					trackIndex);
			int audioDataLength = readUnsigned(inputStream, 2);
			byte[] audioByteData = new byte[audioDataLength];
			readFully(inputStream, audioByteData, 0, audioDataLength);
			inputStream.close();

			dynamicPlayer = Manager.createPlayer(new ByteArrayInputStream(
					audioByteData), "audio/midi");
			dynamicPlayer.realize();
			dynamicPlayer.prefetch();

			// Waits, with no timeout, until the player reports PREFETCHED.
			while (dynamicPlayer.getState() != Player.PREFETCHED) {
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			// Nothing is loaded, so the next play of a dynamic track loads it again.
			loadedTrack = -1;
		}
	}
	/**
	 * play a track by index
	 *
	 * 0-2 为预载音轨，其他索引动态加载
         *
	 * @param trackIndex
	 */
	public void playTrack(int trackIndex) {
		// 如果请求的轨道就是当前已经播放的，就不做任何操作
                if(currentTrack==trackIndex){
                    return;
                }
		if (currentTrack != -1) {
			stopTrack();
		}
		// A fixed 200 ms pause between stopping one track and starting the next.
		sleepMs(200);

		try {
			Player player=null;
			switch (trackIndex) {
			case 0:
                            player=firstPlayer;
				break;
			case 1:
                            player=secondPlayer;
                                break;
			case 2:
                            player=thirdPlayer;
                                break;
			//for tracks that are not preloaded
			default:
				// loadedTrack is set before loadTrack, which resets it to -1 if loading fails.
				// While it matches, the held dynamicPlayer is reused without reading the bank
				// again.
				if(loadedTrack!=trackIndex){
                                        loadedTrack=trackIndex;
					loadTrack(trackIndex);
				}
                                player=dynamicPlayer;

				break;
			}
			// Rewinds so each play starts at the beginning, and a loop count of -1 repeats the
			// track until stopTrack. If the chosen player is null, the exception is only logged
			// and currentTrack stays -1.
			player.setMediaTime(0L);
			player.setLoopCount(-1);
			// Each pass while the player is not prefetched opens a dialog that blocks until a key
			// closes it.
			while(player.getState()!=Player.PREFETCHED){
                            showBottomText("has not prefecthed");
                        }
			player.start();
			// Spins until the player reports STARTED.
			while (player.getState() != Player.STARTED) {
                        }
			// Only a track that started is current, so a failed one is tried again.
			currentTrack = trackIndex;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Stop the sound player
	 */
	public void stopTrack() {
		if(currentTrack==-1){
                    return;
                }
		try {
			// Picks the player by currentTrack the same way playTrack chose it, so any track above
			// 2 stops dynamicPlayer.
			switch (currentTrack) {

			case 0:
				firstPlayer.stop();
				break;
			case 1:
                            secondPlayer.stop();
                                break;
			case 2:
                            thirdPlayer.stop();
                                break;
			default:
				dynamicPlayer.stop();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleared even when stop threw, so the next playTrack does not try to stop it again.
		currentTrack = -1;
        }
	public static void sleepMs(int delayMs) {
		try {
			Thread.sleep(delayMs);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }

    public byte[] loadSourceBytes(String fileName)
    {
        InputStream loading;
        byte[] b=null;
        try{
            // Reads from the jar folder /src/. For a missing file, getResourceAsStream returns
            // null, the read throws, and the method returns null.
            loading=getClass().getResourceAsStream(new StringBuffer("/src/").append(fileName).toString());
            // available() need not give the whole size, so the file is read to its end.
            ByteArrayOutputStream out=new ByteArrayOutputStream();
            byte[] buffer=new byte[1024];
            int n;
            while((n=loading.read(buffer))!=-1){
                out.write(buffer,0,n);
            }
            b=out.toByteArray();
            loading.close();
            loading=null;
        }
        catch(Exception e)
        {
            b=null;
        }
        loading=null;
        return b;
    }
    /**
     * 读取小端整数
     * @param is
     * @param count 字节数
     * @return
     */

    public int readUnsigned(InputStream is, int count) {
        byte[] data = new byte[count];
        int value = 0;
        int i = 0;
        try {
            readFully(is, data, 0, count);
            // Little-endian: byte i is shifted left by 8*i. Bytes 0x34 0x12 with count 2 give 0x34
            // + 0x1200 = 4660. Four bytes with the top bit set give a negative int, and an
            // exception gives -1; a stream that ends early leaves the missing bytes as 0.
            value = data[i] & 0xFF;
            for (i = 1; i < count; i++) {
              value = value + ((data[i] & 0xFF) << i * 8);
            }
            data = null;
            return value;
        } catch (Exception ex) {
            ex.printStackTrace();
            data = null;
            return -1;
        }
    }

    public String readUtfString(InputStream is)
    {
        try {
          // readUTF takes a big-endian 2-byte length and then modified UTF-8 bytes, unlike the
          // little-endian lengths read by readUnsigned; any failure returns null.
          DataInputStream dis = new DataInputStream(is);
          return dis.readUTF();
        } catch (Exception ex) {
          ex.printStackTrace();
          return null;
        }
    }

//Resource-Combine Methods

/*
     skip blockNumber 2-byte entries,
     then one block prefixed by its 2-byte size
*/

    public void skipBlock(InputStream inputStream, int blockNumber)
    {
        try{
            // The stream is at an offset table of 2-byte entries. Entry blockNumber gives the
            // distance from the end of that entry to its block, so after reading it the stream
            // skips that far. For blockNumber 3, bytes 6 and 7 are read as v, and the stream ends
            // at byte 8 + v.
            skipFully(inputStream, blockNumber*2);
            int blockSize = readUnsigned(inputStream, 2);

            skipFully(inputStream, blockSize);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
//Search in the indexBlock by the indexId
    public void findEntry(InputStream inputStream, int targetIndex)
    {
      try {
        int entryId = 0;
        int entryLength = 0;

        // Layout: a 1-byte entry count, then per entry a 1-byte id, a 2-byte length and that many
        // data bytes. On a match the stream is left at that entry's data; with no match it ends
        // past the last entry.
        int entryCount = readUnsigned(inputStream, 1);
        for (int i = 0; i < entryCount; i++) {
          entryId = readUnsigned(inputStream, 1);

          entryLength = readUnsigned(inputStream, 2);

          if (targetIndex == entryId) {
            return;
          }

          skipFully(inputStream, entryLength);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    /*
     the outer use this method to open resource
     get the stream through this method
    */

    public InputStream openResource(int restype, int pos) {
        InputStream inputStream=null;
        // The top field of restype picks a segment. A pos at or above that segment's threshold
        // comes from the record of the same number, which downloadPack wrote; anything lower comes
        // from a jar pack. For RES_COMPRESSED, a pos at or above segmentOffsets[4] reads record 4
        // and seeks item pos minus segmentOffsets[4].
        if(pos>=segmentOffsets[((restype>>16)&255)]){
            inputStream=openRecordStream((restype>>16)&255);
            if(restype!=RES_SKIPPED_TABLE){
                pos-=segmentOffsets[(restype>>16)];
            }
            if((restype == RES_COMPRESSED)||(restype==RES_SKIPPED_TABLE)) {
                // The record holds a 2-byte count and then count + 2 bytes; decompressLz reads the
                // first 2 of those as the decoded length, ahead of the compressed bits.
                int compSize = readUnsigned(inputStream, 2)+2;
                byte[] compData = new byte[compSize];
                try{
                    readFully(inputStream, compData, 0, compSize);
                    inputStream.close();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                byte[] uncompData = decompressLz(compData);
                compData= null;
                System.gc();
                inputStream = new ByteArrayInputStream(uncompData);
                uncompData= null;
                System.gc();
            }
        }else{
            try
            {
                // Bits 8 to 15 of restype pick the pack file. skipBlock then moves to the block
                // named by the low byte, and the block's own 2-byte size is read and dropped, so
                // the stream sits at the block's item table.
                inputStream = getClass().getResourceAsStream(packPaths[((restype >> 8) & 0xFF)]);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            skipBlock(inputStream, restype & 0xFF);
            readUnsigned(inputStream, 2);
        }
        // The stream is now at an item table. RES_SKIPPED_TABLE searches it by id, and every other
        // type takes pos as an offset-table index, leaving the stream at the start of that item.
        switch(restype)
        {
        case RES_SKIPPED_TABLE:
          findEntry(inputStream, pos);
          break;
        default:
          skipBlock(inputStream, pos);
        }

        return inputStream;
    }

    public void readFully(InputStream inputStream, byte[] data, int offset, int totalTarget)
    {
        int bytesRead = 0;
        try{
            do{
                // read may return fewer bytes than asked, so the loop continues until totalTarget
                // bytes are in. At end of stream it returns quietly and leaves the rest of data as
                // it was; callers get no count back.
                int count = inputStream.read(data, offset + bytesRead, totalTarget - bytesRead);
                if(count == -1){
                    return;
                }
                bytesRead += count;
            }while(bytesRead < totalTarget);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void skipFully(InputStream inputStream, long bytesToSkip)
    {
        long bytesSkipped = 0L;
        try
        {
          do
          {
            // Like read, skip may skip fewer bytes than asked; a result of 0 or less stops the
            // loop, so a stream at its end cannot keep it going.
            long skipped = inputStream.skip(bytesToSkip - bytesSkipped);
            if (skipped <= 0L) {
              return;
            }
            bytesSkipped += skipped;
          }while (bytesSkipped < bytesToSkip);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
    }

    public byte[] readRecord(RecordStore recordStore, int recordId)
    {
        int readOffset = 0;
        int bytesRead = 0;
        int bufferSize = 0;
        byte[] data = null;
        try{
            // The buffer is sized to the record, then filled by getRecord copying the record from
            // readOffset. Any failure, including a missing record id, returns null.
            bufferSize = recordStore.getRecordSize(recordId);
            data = new byte[bufferSize];
            do{
                bytesRead = recordStore.getRecord(recordId, data, readOffset);
                if(bytesRead == -1)
                    break;
                readOffset += bytesRead;
            }while(readOffset < bufferSize);
        }catch(Exception e){
            data = null;
        }

        return data;
    }


    public Image loadImage(int restype, int pos)
    {
        Image image = null;
        byte[] imgData = null;
        int size = 0;
        // Object images with pos below segmentOffsets[2] are separate GIF files in the jar, named
        // by pos; for example, pos 5 loads /object/5.gif. A higher pos goes through openResource,
        // which serves it from record 2.
        if((restype == RES_OBJECT_GIF) && (pos < segmentOffsets[2])){
            try{
                image = Image.createImage("/object/" + pos + ".gif");
            }catch(Exception imgException){
                imgException.printStackTrace();
            }
            return image;
        }

        InputStream imgInputStream = openResource(restype,pos);
        // The item starts with its 2-byte little-endian image size, and those bytes are decoded by
        // Image.createImage.
        size = readUnsigned(imgInputStream, 2);
        imgData = new byte[size];
        try{
            readFully(imgInputStream, imgData, 0, size);
            image = Image.createImage(imgData, 0, size);
            imgInputStream.close();
            imgData = null;
        }catch(Exception imgException){
            imgException.printStackTrace();
        }
        //break the reference necessity
        imgInputStream =null;
        return image;
    }

    /** 
     * 从记录存储读取一条记录并返回其输入流
     * @param recIdx 记录ID
     * @return 
     */
    public InputStream openRecordStream(int recIdx) {
        ByteArrayInputStream local = null;
        byte[] b = null;
        
        try {
            // Opening with create true makes the store if it is absent. A missing record leaves b
            // null, so b.length throws and null is returned.
            RecordStore recStore = RecordStore.openRecordStore(storeName, true);
            b = readRecord(recStore, recIdx);
            recStore.closeRecordStore();
            local = new ByteArrayInputStream(b, 0, b.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return local;
    }

    public InputStream openSkipped(byte[] data, int pos)
    {
        // Wraps data, in practice configBlock, and moves to the block named by pos in its offset
        // table; the caller still has to read that block's 2-byte size.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        skipBlock(inputStream, pos);
        return inputStream;
    }

    public byte[] readResourceBytes(int restype)
    {
        InputStream byteInputStream = null;
        byte[] data = null;
        try{
            // Reads only from a jar pack, never from the record store. The result is the block's
            // bytes after its 2-byte size, or null if an exception occurs before the array is
            // made.
            byteInputStream = getClass().getResourceAsStream(packPaths[((restype >> 8) & 0xFF)]);
            skipBlock(byteInputStream, restype & 0xFF);
            int size = readUnsigned(byteInputStream, 2);
            data = new byte[size];
            readFully(byteInputStream, data, 0, size);
            byteInputStream.close();
        }catch(Exception byteException){
            byteException.printStackTrace();
        }
        return data;
    }
//状态读取
    /**
     * 读取状态字节
     * @return 
     */
    protected int readStatusByte() {
        int result = 0;
        byte[] data = null;
        RecordStore recStore = null;
        try {
            recStore = RecordStore.openRecordStore(storeName, true);
            // Fewer than six records means no pack has been fully unpacked, because downloadPack
            // adds its status record last, and 0 is returned. Otherwise the first byte of record 6
            // is returned as a signed value, and -1 on any failure.
            if (recStore.getNumRecords() < RECORD_COUNT) {
                recStore.closeRecordStore();
                return 0;
            }
            data = readRecord(recStore, MAX_RECORD_INDEX);
            result = data[0];
            recStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
        return result;
    }

    /**
     * 将资源包解开到记录存储
     * @param packId 包ID
     * @return 0=成功或已解开 -1=资源包不存在 1=资源包过小 2=存储满 负数=解开出错
     */
    public int downloadPack(int packId) {
        RecordStore recStore = null;
        // The status byte matches packId only after a full unpack of this pack, so a repeat call
        // returns 0 at once.
        if (readStatusByte() == packId) {
            return 0;
        }

        flashMessage("请选择移动梦网网络接入点..");
        sleepMs(600);
        flashMessage(new StringBuffer().append("正在下载资源包").append(packId).append(".......").toString());
        sleepMs(1000);

        // The pack file is read whole from the jar. A missing file returns -1 and one shorter than
        // PACK_MIN_SIZE bytes returns 1, both before the store is touched.
        byte[] record0 = loadSourceBytes(new StringBuffer().append(packId).append(".src4").toString());

        if (record0 == null) {
          return -1;
        }
        if (record0.length < PACK_MIN_SIZE) {
          return 1;
        }
        flashMessage("正在解开资源包....");
        int res = 0;
        boolean opened = false;
        try{
            // Opening with create before deleting makes sure deleteRecordStore finds a store.
            // Recreating it clears old records, so new ids start again at 1.
            recStore = RecordStore.openRecordStore(storeName, true);
            recStore.closeRecordStore();
            RecordStore.deleteRecordStore(storeName);
            recStore = RecordStore.openRecordStore(storeName, true);
            opened = true;
            // 包头为5个2字节偏移，每个条目为2字节长度加数据
            for (int i = 0; i < 5; i++) {
                flashMessage(new StringBuffer().append("正在解开资源包").append(i).append("/").append(6)
                        .append("....").toString());
                // Header entry i is a little-endian 2-byte offset counted from the end of that
                // entry. If bytes 0 and 1 hold 10, entry 0 is at 2 + 10 = 12, its size is read
                // from bytes 12 and 13, and its data starts at 14.
                int entryOffset = (i + 1) * 2 + (record0[i * 2] & 0xFF) + ((record0[i * 2 + 1] & 0xFF) << 8);
                int entrySize = (record0[entryOffset] & 0xFF) + ((record0[entryOffset + 1] & 0xFF) << 8);
                entryOffset += 2;
                recStore.addRecord(record0, entryOffset, entrySize);
                // res counts the records added so far; the catch for other errors turns it into
                // -10 times that count, for example -20 when the third add fails.
                res++;
            }
            flashMessage("正在解开资源包6/6....");
            // 第6条记录保存已解开的包ID
            record0[0] = (byte) packId;
            recStore.addRecord(record0, 0, 1);
            recStore.closeRecordStore();
            opened = false;
            res = 0;
        }catch(RecordStoreFullException e){
            res = 2;
        }catch(Exception e){
            e.printStackTrace();
            res = -res * 10;
        }
        // opened stays true only when an exception left the store open, so it is closed here.
        if(opened){
            try{
                recStore.closeRecordStore();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        record0 = null;

        System.gc();
        return res;
    }


    //Key related methods
        
    public void handleKey(int scancode) {
        // Drives the modal state machine; the blocking show methods loop until this sets state to
        // 0. KEY_NUM2 and KEY_NUM8 are taken alongside -1 and -2 for up and down.
        this.keyCode = scancode;
        // FIRE from any key is folded into -6, so every mode handles it like -6.
        if (canvas.getGameAction(this.keyCode) == Canvas.FIRE) {
            this.keyCode = -6;
        }
        switch (state) {
        case MODE_LIST:
        case MODE_IMAGE_MENU:

          switch (keyCode) {
          case -2:
          case Canvas.KEY_NUM8:
            selectedIndex += 1;
            if (selectedIndex >= itemCount) {
              selectedIndex = 0;
            }
            if (dismissOnScroll) {
              state = 0;
            }
            break;
          case -1:
          case Canvas.KEY_NUM2:
            selectedIndex -= 1;
            if (selectedIndex < 0) {
              selectedIndex = itemCount - 1;
            }
            if (dismissOnScroll) {
              state = 0;
            }
            break;
          case -6:
            state = 0;
            break;
          case -7:
            // In the image menu, and with backDisabled, -7 is ignored, so the menu can only be
            // left by selecting.
            if ((backDisabled) || (state == MODE_IMAGE_MENU)) {
              break;
            }
            state = 0;
            selectedIndex = -1;
            break;
          }
          break;
        case MODE_DIALOG:
          // Only -6, -2 and -7 close a dialog; other keys are ignored and the dialog stays open.
          if ((keyCode != -6) && (keyCode != -2)  && (keyCode != -7)) {
            break;
          }
          state = 0;
          pressedKey = keyCode;
          break;
        case MODE_SCROLL_LIST:
          switch (keyCode) {
          case -7:
            state = 0;
            break;
          case -2:
          case Canvas.KEY_NUM8:
            // Scrolling clamps at the ends instead of wrapping as lists do, since selectedIndex is
            // the first line shown.
            if (selectedIndex < scrollLines.length - 1) {
              selectedIndex += 1;
            }
            break;
          case -1:
          case Canvas.KEY_NUM2:
            if (selectedIndex > 0) {
              selectedIndex -= 1;
            }
            break;
          }
          break;
        }
     }

// Renderer Modules
    
    public void paint(Graphics g)
    {
        if(state==0){
            return;
        }
        // Text is laid out with font's metrics, so it is drawn in font too.
        g.setFont(font);
        switch(state)
        {
            case MODE_MESSAGE:
            case MODE_DIALOG:
                drawParagraph(g);
                break;
            case MODE_IMAGE:
                // showImageMenu holds MODE_IMAGE for a single repaint, which draws only the
                // background.
                g.drawImage(backgroundImage,0,0,ANCHOR_NONE);
                break;
            case MODE_IMAGE_MENU:
                paintImageMenu(g);
                break;
            case MODE_LIST:
                drawFrame(g,boxX,boxY,boxWidth,boxHeight);
                for(int i=0;i<itemCount;i++)
                {
                    if(i==selectedIndex)
                    {
                        g.setColor(0xffff00);
                    }else
                    {
                        g.setColor(0xffffff);
                    }
                    // Rows are 14 pixels apart from boxY + 8, whatever fontHeight is. With anchor
                    // 0, which MIDP treats as top-left, y is the top of the text.
                    g.drawString(items[i],boxX+8,boxY+8+(i*14),ANCHOR_NONE);
                }

                if(message!=null)
                {
                    // The caption frame starts 8 pixels left of the screen centre and is
                    // screenWidth / 2 + 8 wide.
                    drawFrame(g, ((screenWidth / 2) - 8), 16, ((screenWidth / 2) + 8), (16 + fontHeight));
                    g.setColor(0xffffff);
                    g.drawString(message,(screenWidth/2)-SMALL_STEP,16+5,ANCHOR_NONE);
                }
                if(!backDisabled)
                {
                    if(dismissOnScroll)
                    {
                        this.drawSoftKeys(g,"选择","返回",0xffffff);
                    }else
                    {
                        this.drawSoftKeys(g,"选择","返回",0xffffff);
                    }
                }else
                {
                    this.drawSoftKeys(g, "选择", null, 0xffffff);
                }
                break;
            case MODE_SCROLL_LIST:
                // Rows are fontHeight + 4 apart, starting at y = 4. Drawing stops once the next
                // row's bottom would reach screenHeight - fontHeight, which keeps the soft-key
                // line clear; with fontHeight 12 and screenHeight 208, rows are drawn at y = 4 to
                // 180, twelve in all.
                int rowHeight = fontHeight + SMALL_STEP*2;
                int x = SMALL_STEP*2;
                int y = SMALL_STEP*2;
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                g.setColor(0x3197ff);
                for(int i = selectedIndex;i < scrollLines.length;i++){
                    g.drawString(scrollLines[i], x, y, ANCHOR_NONE);
                    y = y + rowHeight;
                    if(y + fontHeight >= (screenHeight - fontHeight )){
                        break;
                    }
                }
                this.drawSoftKeys(g, "上/上翻 下/下翻", "返回", 0xffffff);
                break;
        }
        
    }



    public void drawParagraph(Graphics g)
    {
        // Row count is how many rows of font height + 4 fit in boxHeight - 8. A flashMessage box
        // of fontHeight + 12 gives exactly 1 row, and a showBottomText box with fontHeight 12
        // gives 52 / 16 = 3 rows. Text past the last row is not drawn.
        int visibleRows = (boxHeight - 8) / (font.getHeight() + 4);
        int lineWidth = 0;
        int charsToFetch = 0;
        int pos = 0;
        int textLength = message.length();
        lineWidth = 0;
        int posX = boxX + 5;  // + Padding
        int posY = boxY + 5;
        //绘制对话框边框
        drawFrame(g, boxX, boxY, boxWidth, boxHeight);
        if (iconSprite != null)
        {
          iconSprite.draw(g, boxX + 6, boxY + boxHeight - 25);
          // The icon is drawn near the bottom-left corner and pushes the text 15 pixels right.
          posX += 15;
        }
        //绘制文字
        g.setColor(0xffffff);

        for (int row = 0; row < visibleRows; row++) {
            lineWidth = 0;
            // Adds character widths until the line reaches boxX + boxWidth - posX, and the
            // character that reaches it is left for the next row. With no icon the limit is
            // boxWidth - 5 pixels.
            for (charsToFetch = 0; pos + charsToFetch < textLength; charsToFetch++) {
                lineWidth += font.charWidth(message.charAt(pos + charsToFetch));
                if (lineWidth >= boxX + boxWidth - posX) {
                    break;
                }
            }
            g.drawString(message.substring(pos, pos + charsToFetch), posX, posY, ANCHOR_NONE);
            pos += charsToFetch;
            posY += (font.getHeight() + 4);
        }
        charsDrawn = pos;

        return;
    }
    //绘制对话框边框
    public void drawFrame(Graphics g, int x, int y, int width, int height) {
        // Clipping to the box keeps the corner tiles and lines inside it; the full-screen clip is
        // restored at the end.
        g.setClip(x, y, width, height);
        g.setColor(0xe79e00);
        //取得角图片宽高
        int cornerWidth = cornerTile.getWidth();
        int cornerHeight = cornerTile.getHeight();
        //1颜色填充外层矩形
        g.setColor(0x4b4b45);   //开始填充
        //第1个参数 X axle
        //第2个参数 Y axle
        //第3个参数 横宽
        //第4个参数 纵宽
        g.fillRect(x, y, width, height);
        //2颜色绘制边框线
        g.setColor(0xdd8850);
        g.drawLine((x + cornerWidth), y, ((x + width) - cornerWidth - 1), y);
        g.drawLine((x + cornerWidth), ((y + cornerHeight) - 3), ((x + width) - cornerWidth - 1), ((y + cornerHeight) - 3));
        g.drawLine((x + cornerWidth), ((((y + height) - 1) - cornerHeight) + 3), ((x + width) - cornerWidth - 1), ((((y + height) - 1) - cornerHeight) + 3));
        g.drawLine((x + cornerWidth), ((y + height) - 1), ((x + width) - cornerWidth - 1), ((y + height) - 1));
        g.drawLine((x + 1), (y + cornerHeight), (x + 1), (((y + height) - cornerHeight) - 1));
        g.drawLine((x + 2), (y + cornerHeight), (x + 2), (((y + height) - cornerHeight) - 1));
        g.drawLine((x + 3), (y + cornerHeight), (x + 3), (((y + height) - cornerHeight) - 1));
        g.drawLine((((x + width) - 3) - 1), (y + cornerHeight), (((x + width) - 3) - 1), (((y + height) - cornerHeight) - 1));
        g.drawLine((((x + width) - 2) - 1), (y + cornerHeight), (((x + width) - 2) - 1), (((y + height) - cornerHeight) - 1));
        g.drawLine((((x + width) - 1) - 1), (y + cornerHeight), (((x + width) - 1) - 1), (((y + height) - cornerHeight) - 1));
        g.setColor(0xffe090);
        g.drawLine((x + 4), (y + cornerHeight), (x + 4), (((y + height) - cornerHeight) - 1));
        g.drawLine((((x + width) - 4) - 1), (y + cornerHeight), (((x + width) - 4) - 1), (((y + height) - cornerHeight) - 1));

        //3 draw the corner images at the four corners
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        //第1个参数：绘制源
        //第2个参数：目标区域左上角X坐标
        //第3个参数：目标区域左上角Y坐标
        //第4个参数：锚点
        //第5个参数：变换  0表示无变换  180表示旋转180度
        dg.drawImage(cornerTile, x, y, ANCHOR_NONE, 0);
        // One corner image serves all four corners, mirrored or rotated.
        dg.drawImage(cornerTile, ((x + width) - cornerWidth), y, ANCHOR_NONE, DirectGraphics.FLIP_HORIZONTAL);
        dg.drawImage(cornerTile, x, ((y + height) - cornerHeight), ANCHOR_NONE, DirectGraphics.FLIP_VERTICAL);
        dg.drawImage(cornerTile, ((x + width) - cornerWidth), ((y + height) - cornerHeight), ANCHOR_NONE, DirectGraphics.ROTATE_180);

        dg = null;
        //恢复全屏剪切区
        g.setClip(0, 0, screenWidth, screenHeight);
    }
    /**
     * 绘制软键
     * @param g
     * @param left
     * @param right
     * @param color 
     */
    public void drawSoftKeys(Graphics g, String left, String right, int color) {
        g.setColor(color);
        if (left != null) {
            // Both labels sit fontHeight + 3 pixels above the bottom edge, the left one 2 pixels
            // from the left and the right one right-aligned with a 2-pixel margin.
            g.drawString(left, SMALL_STEP, screenHeight - fontHeight - 3, ANCHOR_NONE);
        }
        if (right != null) {
            g.drawString(right, (screenWidth - font.stringWidth(right) - SMALL_STEP),
                         (screenHeight - fontHeight - 3), ANCHOR_NONE);
        }
    }

    public void paintImageMenu(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(backgroundImage, 0, 0, ANCHOR_NONE);
      g.setColor(0xffffff);
      // The label sits at a fixed 60, 176, whatever the screen size.
      g.drawString(items[selectedIndex], 60, 176, ANCHOR_NONE);
      drawSoftKeys(g, "选择", null, 0xffffff);
    }

    public int showOverlayText(String text, int x, int y, int width, int height, ClassB sprite)
    {
        message = text;
        boxX = x;
        boxY = y;
        boxWidth = width;
        boxHeight = height;
        iconSprite = sprite;
        state = MODE_DIALOG;
        // Blocks the calling thread, repainting every 30 ms, until handleKey in dialog mode sets
        // state to 0. repaint plus serviceRepaints paints each frame before the sleep.
        while(state == MODE_DIALOG){
            canvas.repaint();
            canvas.serviceRepaints();
            sleepMs(30);
        }
        message = null;
        keyCode = 0;
        return charsDrawn;
    }

    public int showBottomText(String text) {
      // A box 7/8 of the screen wide and three text rows high, placed 1/16 of the width from the
      // left, with its top 1/12 of the height above the centre.
      int boxW = screenWidth * 7 / 8;
      int boxH = (font.getHeight() + 8) * 3;
      int x = screenWidth / 16;
      int y = screenHeight / 2 - screenHeight / 12;
      showOverlayText(text, x, y, boxW, boxH ,null);

      return 0;
    }

    public int showCenteredText(String text) {
      int boxTop = 0;
      // Fixed at 106 pixels wide and one text row high, centred horizontally.
      int boxW = 106;
      int boxH = 0;
      int boxLeft = 0;

      boxH = font.getHeight() + 12;
      boxLeft = screenWidth / 2 - boxW / 2;
      boxTop = screenHeight / 2 - screenHeight / 12;

      showOverlayText(text, boxLeft, boxTop, boxW, boxH, null);

      return 0;
    }

    public int showList(String[] labels, int x, int y, int width, int height) {
        items = labels;
        itemCount = items.length;
        selectedIndex = 0;
        boxX = x;
        boxY = y;
        boxWidth = width;
        boxHeight = height;
        canvas.repaint();
        canvas.serviceRepaints();
        state = MODE_LIST;
        while (state == MODE_LIST) {
          canvas.repaint();
          canvas.serviceRepaints();
          sleepMs(30);
        }
        // items, message and backDisabled are reset for the next caller, while dismissOnScroll
        // keeps its value.
        items = null;
        message = null;
        backDisabled = false;
        keyCode = 0;
        return selectedIndex;
    }
        /**
     * 显示图片菜单
     * @param labels 标签
     * @param bg 背景图
     * @param menuImg 菜单项
     * @param thumb 缩略图
     * @return 
     */
    public int showImageMenu(String[] labels, Image bg, Image menuImg, Image thumb) {
        items = labels;
        itemCount = items.length;
        selectedIndex = 0;
        backgroundImage = bg;
        // The background is painted once in MODE_IMAGE before the menu loop starts; each menu
        // repaint then draws it again under the item label.
        state = MODE_IMAGE;
        canvas.repaint();
        canvas.serviceRepaints();
        state = MODE_IMAGE_MENU;
        while (state == MODE_IMAGE_MENU) {
            canvas.repaint();
            canvas.serviceRepaints();
            sleepMs(30);
        }
        backgroundImage = null;
        menuImage = null;
        thumbImage = null;
        keyCode = 0;
        items = null;
        return selectedIndex;
    }
    /**
     * 显示短消息
     * @param msg 
     */
    public void flashMessage(String msg) {
        // Paints once, synchronously, and returns without waiting for a key. state goes back to 0
        // right after, so the text stays on screen only until the canvas repaints.
        state = MODE_MESSAGE;
        message = msg;
        boxX = screenWidth / 10;
        boxY = screenHeight / 2 - fontHeight / 2;
        boxWidth = screenWidth * 4 / 5;
        boxHeight = fontHeight + 12;
        iconSprite = null;
        canvas.repaint();
        canvas.serviceRepaints();
        state = 0;
        keyCode = 0;
        message = null;
    }
    /**
     * 显示滚动列表
     * @param lines
     * @return 
     */
    public int showScrollList(String[] lines) {
        scrollLines = lines;
        selectedIndex = 0;
        state = MODE_SCROLL_LIST;
        // Returns when -7 closes it, giving the index of the top line shown at that moment.
        while (state == MODE_SCROLL_LIST) {
            canvas.repaint();
            canvas.serviceRepaints();
            sleepMs(30);
        }
        scrollLines = null;
        keyCode = 0;
        return selectedIndex;
    }
    public int[] decodeDeltas(int[] coords)
    {
        int[] n = new int[2];
        // With tileSize 10 and coords (24, 12), n[0] = (24 - 24 + 240) / 24 = 10 and n[1] = (24 +
        // 24) / 24 = 2. Integer division truncates toward zero.
        n[0] = (((coords[1] << 1) - coords[0] + (tileSize * TILE_WIDTH)) / TILE_WIDTH);
        n[1] = (((coords[1] << 1) + coords[0]) / TILE_WIDTH);
        return n;
    }
    
    public void decodeDeltasInto(int x, int y, int[] result){
        // Same arithmetic as decodeDeltas, written into result instead of a new array.
        result[0] = (((y << 1) - x + tileSize * TILE_WIDTH) / TILE_WIDTH);
        result[1] = (((y << 1) + x) / TILE_WIDTH);
    }
    
    public int[] encodeDeltas(int[] tile){
        int[] result = new int[2];
        // Inverse of decodeDeltas: tile (10, 2) with tileSize 10 gives (12 * 2, 6 * 2) = (24, 12),
        // the coords decoded in the example above.
        result[0] = 12 * (tileSize + tile[1] - tile[0]);
        result[1] = 6 * (tile[0]+ tile[1] - tileSize);
        return result;
    }
    //fill this section with color
    
    protected void fillTiled(Graphics gp, int startX, int startY, 
            int w,int h, int pixel,int alfa) {
        short[] pixels = new short[w];
        for (int i = 0; i < w; ++i) {
            // Each pixel is 16-bit ARGB 4444: alfa in the top 4 bits over the low 12 bits of
            // pixel, so alfa 8 with pixel 0xF00 gives 0x8F00. One row is built once and drawn h
            // times, one line per pass.
            pixels[i] = (short) ((alfa << 12) + (pixel & 0xFFF));
        }
        for (int j = 0; j < h; ++j)
            DirectUtils.getDirectGraphics(gp).drawPixels(pixels, true, 0, w, startX, startY+j, w, 1, 0, 4444);
        pixels = null;
    }

    public int[] readIntTable(int index,int row,int tableLen,int valueSize){
        // Skips row * tableLen bytes, then reads tableLen / valueSize little-endian values of
        // valueSize bytes each. tableLen 12 with valueSize 2 gives 6 two-byte values.
        int[] table = null;
        // openSkipped moves to block index of configBlock, and the block's 2-byte size, read next,
        // is discarded before the rows.
        InputStream content = openSkipped(configBlock,index);
        readUnsigned(content, 2);

        try{
            table = new int[tableLen/valueSize];
            int pos = 0;
            content.skip(row*tableLen);
            for(pos = 0;pos < (tableLen/valueSize);pos++){
                table[pos] = readUnsigned(content, valueSize);
            }
            content.close();
            return table;
        }catch(Exception e){
            e.printStackTrace();
        }
        return table;
    }

    public String readStringEntry(int packedIndex, int row)
    {
        String result = null;
        InputStream content = openSkipped(configBlock,packedIndex);
        readUnsigned(content, 2);
        try{
            int idx = 0;
            // Skips row strings, each with its own 2-byte length, and returns the next one; row 0
            // returns the first string.
            while(idx < row){
                readUtfString(content);
                idx++;
            }
            result = readUtfString(content);
            content.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

//LZ77 Unzip Method
//读取指定的比特位

    protected int readBits(byte[] data, int[] pos, int count)
    {
        int res = 0;
        byte b = 0;
        int i = 0;
        for(i = 0;i < count;i++){
            // Bits are taken least significant first within each byte, and the i-th bit read
            // becomes bit i of the result. Starting at bit 1 of 0x06 with count 2 reads 1 and 1,
            // giving 3. pos[0] is the byte index and pos[1] the bit within it, both advanced in
            // place.
            b = (byte)((data[pos[0]] >> pos[1]) & 1);
            res = res | (b << i);
            pos[1]++;
            if(pos[1] >= 8){
                pos[0]++;
                pos[1] = 0;
            }
        }
        return res;
    }

    protected byte[] decompressLz(byte[] data)
    {
        byte[] res = null;
        int[] readPos = new int[2];
        int copySize = 0;
        int copyLength = 0;
        int windowSize = 4095;
        boolean literal = false;

        // The first two bytes hold the decoded length, little-endian, and the bit stream starts at
        // byte 2.
        int decodedLength = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);

        // The 32 spare bytes absorb the last copy, which can run up to 16 bytes past decodedLength
        // when a 17-byte match starts one byte before the end. Only the first decodedLength bytes
        // are meaningful.
        res = new byte[decodedLength + 32];

        copySize = 0;
        readPos[0] += 2;

        while(copySize < decodedLength){
            // A 0 flag bit is followed by one literal byte. A 1 flag is followed by a 4-bit length
            // and a 12-bit offset, giving copies of 2 to 17 bytes.
            literal = readBits(data,readPos,1) == 0;
            if(literal){
                res[copySize] = (byte)readBits(data,readPos,8);
                copySize += 1;
            }else{
                copyLength = readBits(data, readPos, 4);
                copyLength += 2;
                int copyOffset = readBits(data, readPos, 12);
                // Until 4095 bytes are out, the offset is an absolute index into res; after that
                // it counts from copySize - 4095. At copySize 5000, offset 100 copies from 5000 -
                // 4095 + 100 = 1005.
                if(copySize <= windowSize)
                    System.arraycopy(res, copyOffset, res, copySize, copyLength);
                else
                    System.arraycopy(res, copySize - windowSize + copyOffset, res, copySize, copyLength);
                copySize += copyLength;
            }
        }
        readPos = null;
        return res;
    }
}
