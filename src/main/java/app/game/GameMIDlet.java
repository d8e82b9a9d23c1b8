/*
 * Starts the game by showing the canvas, and on destroy stops it by clearing the canvas's running
 * flag and thread. Static helpers share scratch buffers to read little-endian numbers from
 * resource streams. Resource packs hold an entry count, a table of offsets, then data, so images
 * and sounds are cut out by offset. A 12-byte save array is read, written or reset through a
 * record store, and its byte [1] must be nonzero for any sound to play. Text is pulled from a
 * packed string file into Level.messages.
 */
package app.game;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * 游戏的 MIDlet 入口。
 * 负责显示画布、声音播放、存档读写以及从打包资源中读取数据。
 */

public class GameMIDlet extends MIDlet
{
	MainCanvas gameCanvas = new MainCanvas(this);// 游戏画布
	Display display = Display.getDisplay(this);

	/**
	 * Seeded from the clock in the constructor, so randomInt only works after a GameMIDlet has
	 * been built.
	 */
	public static Random random;
	//用于序列化和反序列化用的buf
	static byte[] oneByteBuf = new byte[1];
	/**
	 * Shared by the static readers; each read overwrites the last, so callers must take the value
	 * before the next read.
	 */
	static byte[] twoByteBuf = new byte[2];
	static byte[] fourByteBuf = new byte[4];

	public static int soundCount = 4;	// 声音的数目

	public static Sound sounds[] = new Sound[soundCount];// 主要是为声音对象的配置
	/**
	 * -1 means nothing has been started yet; afterwards it keeps the id last started.
	 */
	public static int playingSound = -1;//现在播放到的声音 ID

	// 存档数据，共 12 字节，[1] 为声音开关
	public static byte[] saveData = { 0, 1, 0, 0, 0, 3, 0,
		0, 0, 3, 0, 0
	};

	public GameMIDlet() {
		random = new Random();
		random.setSeed(System.currentTimeMillis());
	}

	protected final void pauseApp() {// 游戏暂停
	}

	protected final void startApp() throws MIDletStateChangeException {
		display.setCurrent(gameCanvas);
	}

	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {// 销毁游戏
		display.setCurrent(null);
		gameCanvas.running = false;
		gameCanvas.thread = null;
		notifyDestroyed();
	}

	/**
	 * Flips a negative draw and takes the remainder, giving 0 to range-1; for example -17 with
	 * range 5 gives 2, and range 0 throws ArithmeticException.
	 */
	public static final int randomInt(int range) {
		int i = random.nextInt();
		if (i < 0) i = -i;
		return i % range;
	}

	public static final byte readByte(InputStream is) throws IOException {
		is.read(oneByteBuf);
		return oneByteBuf[0];
	}

	/**
	 * The low byte comes first and is masked so it does not sign-extend, while the high byte keeps
	 * the sign; bytes 0x34, 0x12 give 0x1234.
	 */
	public static final short readShort(InputStream is) throws IOException {
		new DataInputStream(is).readFully(twoByteBuf);
		return (short) ((twoByteBuf[1] << 8) | (twoByteBuf[0] & 0xFF));
	}

	public static final int readInt(InputStream is) throws IOException {
		new DataInputStream(is).readFully(fourByteBuf);
		return bytesToInt(fourByteBuf, 0, 4);
	}

	/**
	 * Walks from the last byte down, shifting 8 bits each step, so bytes[offset] ends lowest; only
	 * the last byte is signed, so FF 00 00 80 gives 0x800000FF, a negative int.
	 */
	public static final int bytesToInt(byte[] bytes, int offset, int BytesLength) {
		int result = 0;
		for (int i = BytesLength - 1; i >= 0; i--) {
			result <<= 8;
			if (i == BytesLength - 1)
				// 最高位是有符号的，所以负数要保持负的，直接填上去就 OK
				result |= bytes[i + offset];
			else
				// 其他位都不是有符号的，不能带负号
				result |= (bytes[i + offset] & 0xff);
		}
		return result;
	}

	public final static String menuItem[] = { "返回游戏", "新游戏", "继续", "声音 开", "最高分",
		"帮助", "关于", "退出", "声音 关" };
	public final static String moveNames[] = { "击一", "击二", "击三", "击四", "跳跃", "跳踢",
		"踢二", "踢三", "冲击", "冲劈", "挑摔" };
	public final static String keyCodes[] = { "5", "55", "555", "5555", "3", "33",
		"333", "3333", "66", "665", "5" };
	public final static String messages[] = {
		"按任意键返回", "按任意键继续", "总击点数:", "剩余生命:", "最 高 分", "第     关完成",
		"技   能", "名 称", "按 键", "击 点", "掌 握",
		"是", "否", "孙悟空抢回了袈裟", "游戏结束", "连击点数:",
		"可取经的路才刚刚开始", "游戏结束" };

	/**
	 * n is unused; gain goes to setGain and play(1) plays once.
	 */
	public static final void playSound(int id, int n, int gain){
		// A new sound starts only if none has started yet or the last started sound's state is no
		// longer 0.
		if (sounds != null && saveData[1] != 0 && sounds[id] != null)
		{
			// 没有声音在播放时才播放新的声音
			if ((playingSound < 0) || (sounds[playingSound].getState() != 0)){
				playingSound = id;
				sounds[id].setGain(gain);
				sounds[id].play(1);
			}
		}
	}


	/**
	 * 存档操作：0 = 读取，1 = 保存，2 = 重置部分数据
	 */
	public static final void loadSaveData(int i) {
		// Mode 2 changes memory only and keeps bytes 1 to 5; the store is opened just for modes 0
		// and 1.
		RecordStore rs = null;
		try {
			if (i == 2) {
				saveData[0] = 0;
				saveData[6] = 0;
				saveData[7] = 0;
				saveData[8] = 0;
				saveData[9] = 3;
				saveData[10] = 0;
				saveData[11] = 0;
				return;
			}
			RecordEnumeration re;
			rs = RecordStore.openRecordStore("TGSKASAYA", true);
			if ((re = rs.enumerateRecords(null, null, false))
					.hasNextElement()) {
				// Only the first enumerated record serves as the save slot.
				int recordId = re.nextRecordId();
				// Reading replaces saveData with the stored array itself, so its length is
				// whatever was saved.
				if (i == 0)
					saveData = rs.getRecord(recordId);
				else if (i == 1)
					rs.setRecord(recordId, saveData, 0, 12);
			} else {
				// With no record yet, mode 0 resets every byte except [1], keeping the sound
				// setting.
				if (i == 0) {
					saveData[0] = 0;
					saveData[2] = 0;
					saveData[3] = 0;
					saveData[4] = 0;
					saveData[5] = 3;
					saveData[6] = 0;
					saveData[7] = 0;
					saveData[8] = 0;
					saveData[9] = 3;
					saveData[10] = 0;
					saveData[11] = 0;
				} else if (i == 1)
					rs.addRecord(saveData, 0, 12);
			}
			re.destroy();
			rs.closeRecordStore();
		} catch (Exception exception) {
			// If openRecordStore itself failed, rs is still null and the inner catch absorbs that
			// too.
			try { rs.closeRecordStore(); } catch (Exception e) {}
			return;
		}
	}


	/**
	 * 从 /res/string.bin 读取文本字符串到 Level.messages
	 *
	 * @param section	 文件中的段号
	 * @param skip		段 0 中要跳过的条目数
	 * @param count		段 0 中要读取的条目数
	 */
	public static final boolean loadStrings(int section, int skip, int count){

		// As read: an int count, that many int offsets, then sections of 16-bit little-endian
		// chars.
		String s = "/res/string.bin";
		InputStream is = null;
		char buf[] = null;

		try{
			is = s.getClass().getResourceAsStream(s);
			int strSum = readInt(is);
			int strLen[] = new int[strSum];

			for (int i = 0; i < strSum; i++) strLen[i] = readInt(is);
			// Byte length halved gives chars; reading strLen[section + 1] needs section below
			// strSum - 1.
			int nameLen = (strLen[(section + 1)] - strLen[section]) / 2;
			new DataInputStream(is).skipBytes(strLen[section] + 2);	// 跳过段开头的 2 个字节

			if (section == 0){
				int num1 = 0;
				for (int i = 0; i < nameLen - 1; i++){
					// Every '=' counts skip down, so with skip 2 the first two entries are passed
					// and reading starts at the third.
					short s1 = readShort(is);

					if (s1 == 61 && --skip < 0){// 61 对应字符 = ，其后是两位十进制的长度，再后是字符串
						s1 = (short) (readShort(is) - 48);

						// For '1', '2' after '=', s1 becomes 1 and len 1*10+2 = 12.
						short len = (short) (s1 * 10 + readShort(is) - 48);

						if (buf == null) buf = new char[35];//最大存 35 个字符

						// 读取字符时沿用外层循环的计数变量
						for (i = 0; i < len; i++) buf[i] = (char)readShort(is);

						Level.messages[num1] = new String(buf, 0, len);
						if (--count <= 0) break;
						num1++;
					}
				}
			} else {
				char a2[] = new char[nameLen - 1];
				for (int i = 0; i < nameLen - 1; i++)
					a2[i] = (char)readShort(is);
				Level.messages[6] = new String(a2);
			}

			is.close();
			System.gc();
		} catch (Exception exception) {
		}

		// Returns true even when reading failed, since errors are swallowed above.
		return true;
	}


	public static final Image loadImage(String s, int i) {
		byte[] is;
		Image image = Image.createImage(is = readResourceBytes(s, i), 0, is.length);
		System.gc();
		return image;
	}

	public static final void loadSounds() {
		for (int i = 0; i < soundCount; i++) {
			byte[] is;
			// A failed read leaves the slot null, which playSound skips; data under 256 bytes gets
			// type 1, larger gets 5.
			if ((is = readResourceBytes("/res/sound.bin", i)) != null)
				sounds[i] = new Sound(is, is.length < 256 ? 1 : 5);
		}
	}

	/**
	 * Offsets count from the end of the table; the caller owns the returned stream and must close
	 * it, and an index past the table gives offset 0.
	 */
	static final DataInputStream openResourceAt(String s, int i) {
		try {
			DataInputStream is;
			(is = new DataInputStream(s.getClass().getResourceAsStream(s))).readFully(fourByteBuf);
			int entryCount = bytesToInt(fourByteBuf, 0, 4);
			int offset = 0;
			for (int index = 0; index < entryCount; index++) {
				is.readFully(fourByteBuf);
				if (index == i)
					offset = bytesToInt(fourByteBuf, 0, 4);
			}
			is.skipBytes(offset);
			return is;
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Length is the next offset minus this one, so for the last entry it stays 0 and an empty
	 * array returns; offsets 0, 120, 300 with i=1 give 180 bytes.
	 */
	static final byte[] readResourceBytes(String s, int i) {
		try {
			DataInputStream is;
			(is = new DataInputStream(s.getClass().getResourceAsStream(s))).readFully(fourByteBuf);
			int entryCount = bytesToInt(fourByteBuf, 0, 4);
			int offset = 0;
			int length = 0;
			byte[] is2 = null;
			for (int index = 0; index < entryCount; index++) {
				is.readFully(fourByteBuf);
				if (index == i) {
					offset = bytesToInt(fourByteBuf, 0, 4);
				} else if (index == i + 1) {
					length = bytesToInt(fourByteBuf, 0, 4) - offset;
				}
			}
			is.skipBytes(offset);
			is2 = new byte[length];
			is.readFully(is2);
			is.close();
			return is2;
		} catch (Exception exception) {
			return null;
		}
	}


}
