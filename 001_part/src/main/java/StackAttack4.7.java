import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class StackAttack4 extends MIDlet
		implements CommandListener, ItemCommandListener {
	private int screenId;
	public GameScreen canvas;
	private boolean loading;
	private int lives;
	public static SoundManager gameData;
	private Form form;
	byte mode = 1;
	int[][] entities2 = null;
	int[][] grid;
	boolean collided = false;
	String currentLevelName = new String("");
	int cursorX = 0;
	long lastTime = 0L;
	long elapsedTime = 0;
	long frameTime = 0L;
	int[][] levelResults = new int[2][20];
	int[][] enemies = new int[12][4];
	int enemyCount = 0;
	int[][] achievements = new int[2][10];
	SpriteRenderer renderer = new SpriteRenderer(this);
	int difficulty;
	/**
	 * Unlock flags for the second and third characters.
	 */
	public boolean[] unlocked;
	/**
	 * Holds the character portraits, one per difficulty.
	 */
	Image[] images = new Image[3];
	boolean alternate = false;
	int extraFlag = 0;

	public void showCharacterForm(int i) {
		// Paints the full 240 by 320 area before the form is rebuilt.
		renderer.graphics.fillRect(0, 0, 240, 320);
		form.deleteAll();
		if (difficulty == 0) {
			((Displayable)(form)).setTitle(getString2(29));
		} else if (difficulty == 1) {
			((Displayable)(form)).setTitle(getString2(27));
		} else if (difficulty == 2) {
			((Displayable)(form)).setTitle(getString2(31));
		}
		//If any portrait is missing, load them all
		if(images[0] == null || images[1] == null || images[2] == null){
			// All three portraits load in order; a failure stops at that file and leaves the later
			// ones null.
			try {
				images[0] = Image.createImage("/" + currentLevelName + "portrait_red.png");
				images[1] = Image.createImage("/" + currentLevelName + "portrait_blu.png");
				images[2] = Image.createImage("/" + currentLevelName + "portrait_grn.png");
			} catch (Exception ex) {
				//If could not load the image, do nothing
			}
		}
		//Add the image to the form
		if (difficulty == 0) {
			form.append(new ImageItem("", images[0], Item.LAYOUT_TOP | Item.LAYOUT_CENTER, ""));
		} else if (difficulty == 1) {
			form.append(new ImageItem("", images[1], Item.LAYOUT_TOP | Item.LAYOUT_CENTER, ""));
		} else if (difficulty == 2) {
			form.append(new ImageItem("", images[2], Item.LAYOUT_TOP | Item.LAYOUT_CENTER, ""));
		}
		StringItem item = new StringItem("", "");
		item.setLayout(Item.LAYOUT_CENTER);
		// Screen 48 shows no lock text and no spacer before it.
		if (screenId != 48) {
			// unlocked[0] guards difficulty 1 and unlocked[1] guards difficulty 2; difficulty 0 is
			// never locked.
			if (difficulty == 1 && !unlocked[0]) {
				item.setText(getString2(19));
			}
			if (difficulty == 2 && !unlocked[1]) {
				item.setText(getString2(19));
			}
			form.append(new Spacer(240,5));
			form.append(item);
		}
		form.append(new Spacer(240,5));
		StringItem item1 = new StringItem("", "");
		item1.setLayout(Item.LAYOUT_BOTTOM | Item.LAYOUT_CENTER);
		if (difficulty == 0) {
			item1.setText(getString2(30));
		} else if (difficulty == 1) {
			item1.setText(getString2(28));
		} else if (difficulty == 2) {
			item1.setText(getString2(32));
		}
		form.append(item1);
	}

	/**
	 * Returns null when the resource cannot be opened.
	 */
	public InputStream openResource(String filename) {
		InputStream is = null;

		try {
			is = this.getClass().getResourceAsStream(filename);
		} catch (Exception ex) {
		}
		return is;
	}

	/**
	 * Counts rows whose type in column 0 is from 3 up to 26 inclusive.
	 */
	public int countSpecialRows() {
		int i;
		int count = 0;

		for (i = 0; i < entities2.length; i++) {
			if (entities2[i][0] >= 3 &&
					entities2[i][0] < 27) {
				count++;
			}
		}
		return count;
	}

	public int loadLevel(String filename, int lvl, boolean loadExtra) {
		try {
			int i;
			// A missing resource gives a null stream, so close() throws and the method returns 0.
			InputStream is = openResource(filename);
			// Layout: byte 0 and 1 are skipped, 2 is numPlayers, 3 the extra block count, 4 to 7
			// the par time, 8 the enemy count, 9 the bonus time, 10 to 12 the first block, 13 to
			// 15 the second block, 16 the object count, then three bytes per object.
			byte[] data = readBlock(is, lvl);
			is.close();

			int ptr = 0;
			//discard compatibility
			ptr++;
			//get the number of players
			ptr++;
			// A value of -1 means there is no second block, but its three bytes are still read so
			// later offsets stay aligned.
			byte numPlayers = data[ptr];
			ptr++;
			//get number of extra blocks
			cursorX = data[ptr];
			extraFlag = cursorX;
			ptr++;
			//get the par time
			elapsedTime = 
					(int)(((int)data[ptr+3] + 256) % 256) << (3 * 8) |
					(int)(((int)data[ptr+2] + 256) % 256) << (2 * 8) |
					(int)(((int)data[ptr+1] + 256) % 256) << (1 * 8) |
					(int)(((int)data[ptr] + 256) % 256);
			// Little-endian, and each byte is made unsigned by adding 256 modulo 256; bytes 0x2C
			// 0x01 0x00 0x00 give 300.
			ptr += 4;
			//get enemy count
			enemyCount = data[ptr];
			ptr++;
			//get bonus time
			byte timeBonus = data[ptr];
			ptr++;
			//get first block X
			byte first1 = data[ptr];
			ptr++;
			//get first block Y
			byte first2 = data[ptr];
			ptr++;
			//get first block hidden time bonus
			byte first3 = data[ptr];
			ptr++;
			//place first block
			placeObject(1, first1, first2, 0);
			//set the bonus time in table
			levelResults[0][2] = timeBonus;
			// The hidden bonus is stored only when loadExtra is set; the bonus time is always
			// stored.
			if (loadExtra == true) {
				levelResults[0][1] = first3;
			}
			byte second1 = data[ptr];
			ptr++;
			//get second block Y
			byte second2 = data[ptr];
			ptr++;
			//get second block hidden time bonus
			byte second3 = data[ptr];
			ptr++;
			//place second block
			if (numPlayers != -1) {
				placeObject(1, second1, second2, 1);
				//set the bonus time in table
				levelResults[1][2] = timeBonus;
				if (loadExtra) {
					levelResults[1][1] = second3;
				}
			}
			//get number of objects
			byte objectCount = data[ptr];
			ptr++;
			for (i = 0; i < objectCount; i++) {
				//get x
				byte posX = data[ptr];
				ptr++;
				//get y
				byte posY = data[ptr];
				ptr++;
				//get interactive object type
				byte ioType = data[ptr];
				ptr++;
				createObjectAt(ioType, posX, posY);
			}
			// Returns 1 on success and 0 if any read or placement throws, possibly after some
			// objects were already created.
			return 1;
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Reads the same layout as loadLevel but places nothing.
	 */
	public int[] readLevelHeader(String filename, int i) {
		try {
			int ptr = 0;
			InputStream is = openResource(filename);
			byte[] data = readBlock(is, i);
			is.close();
			int[] temp = new int[4];
			//discard
			ptr++;
					//get number of players
			ptr++;
			byte numPlayers = data[ptr];
			ptr++;
			//get num blocks
			temp[0] = data[ptr];
			ptr++;
			//get the par time
			temp[1] =
					(int)(((int)data[ptr+3] + 256) % 256) << (3 * 8) |
					(int)(((int)data[ptr+2] + 256) % 256) << (2 * 8) |
					(int)(((int)data[ptr+1] + 256) % 256) << (1 * 8) |
					(int)(((int)data[ptr] + 256) % 256);
			ptr += 4;
			//discard
			ptr++;
			//discard
			ptr++;
			//discard
			ptr++;
			//discard
			ptr++;
			// Byte at offset 12.
			temp[2] = data[ptr];
			ptr++;
			//discard
			ptr++;
			//discard
			ptr++;
			//discard
			ptr++;
			if (numPlayers != -1) {
				// Byte at offset 16, or -1 when numPlayers is -1.
				temp[3] = data[ptr];
			} else {
				temp[3] = -1;
			}
			return temp;
		} catch (Exception e) {
			// On failure the array has one element, so callers must check the length before
			// reading past index 0.
			int[] temp = new int[1];
			return temp;
		}
	}

	/**
	 * The read order must mirror saveData field for field, or every later value shifts.
	 */
	public int loadSaveData() {
		int ptr = 0;
		byte[] data = readRecord(10);
		//get the frame rate, zero keeps the current one
		byte flag = data[ptr];
		// saveData stores 0 when frameTime is 90, so a 0 here leaves the current frame time
		// unchanged.
		if (flag != 0) {
			frameTime = (byte)data[ptr];
		}
		ptr++;
		//skip the result row count
		ptr += 4;
		//get the result count
		int whichLevel =
				(int) (((int) data[ptr + 3] + 0x100) % 0x100) << 0x18 |
				(int) (((int) data[ptr + 2] + 0x100) % 0x100) << 0x10 |
				(int) (((int) data[ptr + 1] + 0x100) % 0x100) << 0x08 |
				(int) (((int) data[ptr] + 0x100) % 0x100);
		ptr += 4;
		int i, j;
		//result table
		for (i = 0; i < whichLevel; i++) {
			levelResults[0][i] =
					(int) (((int) data[ptr + 3] + 0x100) % 0x100) << 0x18 |
					(int) (((int) data[ptr + 2] + 0x100) % 0x100) << 0x10 |
					(int) (((int) data[ptr + 1] + 0x100) % 0x100) << 0x08 |
					(int) (((int) data[ptr] + 0x100) % 0x100);
			ptr += 4;
		}
		//key table
		int scoreY = (int) (((int) data[ptr + 3] + 0x100) % 0x100) << 0x18 |
				(int) (((int) data[ptr + 2] + 0x100) % 0x100) << 0x10 |
				(int) (((int) data[ptr + 1] + 0x100) % 0x100) << 0x08 |
				(int) (((int) data[ptr] + 0x100) % 0x100);
		ptr += 4;
		int scoreX = (int) (((int) data[ptr + 3] + 0x100) % 0x100) << 0x18 |
				(int) (((int) data[ptr + 2] + 0x100) % 0x100) << 0x10 |
				(int) (((int) data[ptr + 1] + 0x100) % 0x100) << 0x08 |
				(int) (((int) data[ptr] + 0x100) % 0x100);
		ptr += 4;
		// entities2 and grid must already be allocated at least as large as the saved dimensions;
		// an overrun throws, since nothing here catches it.
		for (i = 0; i < scoreY; i++) {
			for (j = 0; j < scoreX; j++) {
				entities2[i][j] = (int) (((int) data[ptr + 3] + 0x100) % 0x100) << 0x18 |
						(int) (((int) data[ptr + 2] + 0x100) % 0x100) << 0x10 |
						(int) (((int) data[ptr + 1] + 0x100) % 0x100) << 0x08 |
						(int) (((int) data[ptr] + 0x100) % 0x100);
				ptr += 4;
			}
		}
		//mapDataTable
		int mapY = (int) (((int) data[ptr + 3] + 0x100) % 0x100) << 0x18 |
				(int) (((int) data[ptr + 2] + 0x100) % 0x100) << 0x10 |
				(int) (((int) data[ptr + 1] + 0x100) % 0x100) << 0x08 |
				(int) (((int) data[ptr] + 0x100) % 0x100);
		ptr += 4;
		int mapX = (int) (((int) data[ptr + 3] + 0x100) % 0x100) << 0x18 |
				(int) (((int) data[ptr + 2] + 0x100) % 0x100) << 0x10 |
				(int) (((int) data[ptr + 1] + 0x100) % 0x100) << 0x08 |
				(int) (((int) data[ptr] + 0x100) % 0x100);
		ptr += 4;
		for (i = 0; i < mapY; i++) {
			for (j = 0; j < mapX; j++) {
				grid[i][j] = (int) (((int) data[ptr + 3] + 0x100) % 0x100) << 0x18 |
						(int) (((int) data[ptr + 2] + 0x100) % 0x100) << 0x10 |
						(int) (((int) data[ptr + 1] + 0x100) % 0x100) << 0x08 |
						(int) (((int) data[ptr] + 0x100) % 0x100);
				ptr += 4;
			}
		}
		//enemy count
		enemyCount = (int) (((int) data[ptr + 3] + 0x100) % 0x100) << 0x18 |
				(int) (((int) data[ptr + 2] + 0x100) % 0x100) << 0x10 |
				(int) (((int) data[ptr + 1] + 0x100) % 0x100) << 0x08 |
				(int) (((int) data[ptr] + 0x100) % 0x100);
		ptr += 4;
		//skip the enemy table sizes
		ptr += 4;
		ptr += 4;
		for (i = 0; i < (int) 12; i++) {
			for (j = 0; j < 4; j++) {
				enemies[i][j] = (int) (((int) data[ptr + 3] + 0x100) % 0x100) << 0x18 |
						(int) (((int) data[ptr + 2] + 0x100) % 0x100) << 0x10 |
						(int) (((int) data[ptr + 1] + 0x100) % 0x100) << 0x08 |
						(int) (((int) data[ptr] + 0x100) % 0x100);
				ptr += 4;
			}
		}
		return 0;
	}

	/**
	 * Besides writing record 10, this resets mode, collided and cursorX before building the
	 * buffer.
	 */
	public int saveData() {
		// Make the save size
		int size = 0;
		int i, j;
		mode = 1;
		collided = true;
		cursorX = 0;
		// The 9 bytes are 1 for the frame time and 4 each for the two levelResults sizes; with 20
		// columns, row 0 adds 80 bytes and the enemy table adds 12 × 4 × 4 = 192.
		size = 9; // frame rate, result rows, result columns
		size += levelResults[0].length * 4;
		size += 4; // entities2.length;
		size += 4; // entities2[0].length;
		// Needs at least one row in entities2, and likewise in grid below.
		size += entities2.length * entities2[0].length * 4;
		size += 4; // grid.length;
		size += 4; // grid[0].length;
		size += grid.length * grid[0].length * 4;
		size += 4; // enemyCount
		size += 4; // enemy table rows
		size += 4; // enemy table columns
		size += enemies.length * enemies[0].length * 4;
		byte[] data = new byte[size];
		int ptr = 0;
		//if frame rate defaults we should kill the frame rate
		int len;
		// 90 is written as 0, and loadSaveData reads 0 as "keep the current value".
		if (frameTime != 90) {
			//frame rate
			data[ptr] = (byte)(frameTime);
		} else {
			//kill frame rate
			data[ptr] = 0;
		}
		ptr++;
		//level data size arrays
		len = levelResults.length;
		data[ptr] = (byte)(len >>>  0);
		data[ptr + 1] = (byte)(len >>>  8);
		data[ptr + 2] = (byte)(len >>> 16);
		data[ptr + 3] = (byte)(len >>> 24);
		ptr += 4;
		//level data size scores
		len = levelResults[0].length;
		data[ptr] = (byte)(len >>>  0);
		data[ptr + 1] = (byte)(len >>>  8);
		data[ptr + 2] = (byte)(len >>> 16);
		data[ptr + 3] = (byte)(len >>> 24);
		ptr += 4;
		//score table
		for (i = 0; i < levelResults[0].length; i++) {
			// size is reused as a scratch value from here on; the buffer length is already fixed.
			size = (int)levelResults[0][i];
			data[ptr] = (byte)(size >>>  0);
			data[ptr + 1] = (byte)(size >>>  8);
			data[ptr + 2] = (byte)(size >>> 16);
			data[ptr + 3] = (byte)(size >>> 24);
			ptr += 4;
		}
		//key data size arrays
		len = entities2.length;
		data[ptr] = (byte)(len >>>  0);
		data[ptr + 1] = (byte)(len >>>  8);
		data[ptr + 2] = (byte)(len >>> 16);
		data[ptr + 3] = (byte)(len >>> 24);
		ptr += 4;
		//key data size scores
		len = entities2[0].length;
		data[ptr] = (byte)(len >>>  0);
		data[ptr + 1] = (byte)(len >>>  8);
		data[ptr + 2] = (byte)(len >>> 16);
		data[ptr + 3] = (byte)(len >>> 24);
		ptr += 4;
		//key table
		for (i = 0; i < entities2.length; i++) {
			for (j = 0; j < entities2[0].length; j++) {
				size = entities2[i][j];
				data[ptr] = (byte)(size >>>  0);
				data[ptr + 1] = (byte)(size >>>  8);
				data[ptr + 2] = (byte)(size >>> 16);
				data[ptr + 3] = (byte)(size >>> 24);
				ptr += 4;
			}
		}
		//map data size arrays
		len = grid.length;
		data[ptr] = (byte)(len >>>  0);
		data[ptr + 1] = (byte)(len >>>  8);
		data[ptr + 2] = (byte)(len >>> 16);
		data[ptr + 3] = (byte)(len >>> 24);
		ptr += 4;
		//map data size scores
		len = grid[0].length;
		data[ptr] = (byte)(len >>>  0);
		data[ptr + 1] = (byte)(len >>>  8);
		data[ptr + 2] = (byte)(len >>> 16);
		data[ptr + 3] = (byte)(len >>> 24);
		ptr += 4;
		//map table
		for (i = 0; i < grid.length; i++) {
			for (j = 0; j < grid[0].length; j++) {
				size = grid[i][j];
				data[ptr] = (byte)(size >>>  0);
				data[ptr + 1] = (byte)(size >>>  8);
				data[ptr + 2] = (byte)(size >>> 16);
				data[ptr + 3] = (byte)(size >>> 24);
				ptr += 4;
			}
		}
		//enemy count
		len = enemyCount;
		data[ptr] = (byte)(len >>>  0);
		data[ptr + 1] = (byte)(len >>>  8);
		data[ptr + 2] = (byte)(len >>> 16);
		data[ptr + 3] = (byte)(len >>> 24);
		ptr += 4;
		//enemy table rows
		data[ptr] = (byte)(12);
		data[ptr + 1] = (byte)(0);
		data[ptr + 2] = (byte)(0);
		data[ptr + 3] = (byte)(0);
		ptr += 4;
		//enemy table columns
		data[ptr] = (byte)(4);
		data[ptr + 1] = (byte)(0);
		data[ptr + 2] = (byte)(0);
		data[ptr + 3] = (byte)(0);
		ptr += 4;
		//enemy table data
		for (i = 0; i < (int)12; i++) {
			for (j = 0; j < 4; j++) {
				size = enemies[i][j];
				data[ptr] = (byte)(size >>>  0);
				data[ptr + 1] = (byte)(size >>>  8);
				data[ptr + 2] = (byte)(size >>> 16);
				data[ptr + 3] = (byte)(size >>> 24);
				ptr += 4;
			}
		}
		writeRecord(data, 10);
		return 0;
	}

	/**
	 * cursorX picks the goal type; any goal met sets alternate and switches to menu mode 3, and
	 * unlisted values never do.
	 */
	public void checkGoal() {
		long time = elapsedTime;
		alternate = false;
		switch (cursorX) {
			case 2: {
				if (achievements[0][3] + achievements[0][4] + achievements[0][5] + achievements[0][6] + achievements[0][7] + achievements[0][8] + achievements[0][9] >= time) {
					alternate = true;
				}
				break;
			}
			case 6: {
				if (lastTime >= elapsedTime) {
					alternate = true;
				}
				break;
			}
			case 4: {
				if (levelResults[0][3] >= elapsedTime) {
					alternate = true;
				}
				break;
			}
			case 1: {
				// Compares against the bonus time that loadLevel stored in levelResults[0][2].
				if (levelResults[0][2] >= time) {
					alternate = true;
				} else {
					boolean blocksLeft = false;
					//scan for extra blocks left
					int i;
					for (i = 0; i < entities2.length; i++) {
						if (entities2[i][0] == 18) {
							blocksLeft = true;
							break;
						}
					}
					// When time runs past the bonus and no row of type 18 remains, the menu switch
					// happens even though alternate stays false.
					if (blocksLeft == false) {
						//there are no extra blocks left
						setMenuMode(3);
					}
				}
				break;
			}
			case 5: {
				if (countSpecialRows() == 0) {
					alternate = true;
				}
				break;
			}
			case 3: {
				if (achievements[0][1] >= time) {
					alternate = true;
				}
				break;
			}
		}
		if (alternate == true) {
			setMenuMode(3);
		}
	}

	/**
	 * Codes not listed play nothing.
	 */
	private void sendEventCode(int code) {
		switch (code) {
			case 4:
			case 5:
			case 6:
			case 7:
				gameData.play(9);
				break;
			case 8:
			case 9:
				gameData.play(10);
				break;
			case 12:
				gameData.play(3);
				break;
			case 13:
				gameData.play(4);
				break;
			case 14:
				gameData.play(5);
				break;
			case 15:
				gameData.play(6);
				break;
			case 16:
				gameData.play(7);
				break;
			case 17:
				gameData.play(-1);
				break;
			case 18:
				gameData.play(8);
				break;
		}
	}

	
	
	/**
	 * Splits the text into lines that each fit within the given width, breaking at break
	 * characters where possible and at existing newlines. The newline characters are removed.
	 * @param text The text to be displayed, that may or may not already contain newlines.
	 * @param designFont The design font of the text within the designated space. This will serve to calculate
	 * 					 the metrics of the text.
	 * @param maxSpaceWidth The maximum width that any line within this text can be.
	 * @return The array of String objects containing the wrapped text, or a single placeholder
	 * string if the text has no width or a single character is wider than the space.
	 */
	public static String[] wrapText(String text, Font designFont, int maxSpaceWidth) {
		int textWidth = textWidth(text, designFont);
		// Empty or null text, or a single character wider than the space, cannot be wrapped and
		// yields the placeholder.
		if (maxSpaceWidth < maxCharWidth(text, designFont) || textWidth == 0) {
			return new String[]{"foobar"};
		}
		char[] breakChars = {'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'};
		String newText = "";
		int newLineWidth = 0;
		int lastBreakChar = -1;
		int startIndex = 0;
		int newLineMarkers = 0;
		int lastWordWidth = 0;
		int breakCharPoint = -1;
		int lastThatDidFit = 0;
		for (int i = 0; i < text.length(); ++i) {
			char currentChar = text.charAt(i);			
			// A newline that is not the last character ends the line here; a space right after it
			// is skipped too.
			if (currentChar == '\n' && i != text.length() - 1 && newLineWidth <= maxSpaceWidth) {
				newText += text.substring(startIndex, i);
				newText += "\n";
				++newLineMarkers;
				startIndex = i + 1;
				if(text.charAt(i+1) == ' ' && i+1 != text.length()-1){
					i++;
					i++;
					startIndex = i;
				}
				lastBreakChar = -1;
				newLineWidth = designFont.charWidth(text.charAt(i));	
				if(newLineWidth <= maxSpaceWidth && breakCharPoint == -1){
					lastThatDidFit = i;
				}
			} else {
				newLineWidth += designFont.charWidth(currentChar);
				if(breakCharPoint == -1){
					lastWordWidth += designFont.charWidth(currentChar);
				}
				if(newLineWidth <= maxSpaceWidth && breakCharPoint == -1){
					lastThatDidFit = i;
				}
				if(newLineWidth  > maxSpaceWidth && i == text.length()-1){
					breakCharPoint = i;
				}
				// A line breaks once it passes twice the width, or passes the width with no break
				// character seen, or when the last character overflows.
				if ((newLineWidth > maxSpaceWidth * 2) || ((newLineWidth > maxSpaceWidth) && lastBreakChar == -1) || breakCharPoint != -1) {
					
					if(lastBreakChar != -1){
						if(startIndex == lastBreakChar){
							lastThatDidFit++;
							newText += text.substring(startIndex, lastThatDidFit);
							i = lastThatDidFit;
							startIndex = lastThatDidFit;
						} else if (lastBreakChar < startIndex){
							newText += text.substring(lastBreakChar, startIndex);
							lastBreakChar++;
						} else {
							if(breakCharPoint != -1 && text.charAt(breakCharPoint) == ' '
									&& (lastWordWidth - designFont.charWidth(' ')) <= maxSpaceWidth){
								lastWordWidth -= designFont.charWidth(' ');
							}
							// If the word after the last break fits on a line of its own, breaking
							// at the break character keeps it whole; otherwise the line is cut at
							// the last character that fit.
							if(lastWordWidth <= maxSpaceWidth){
								lastBreakChar++;
								newText += text.substring(startIndex, lastBreakChar);
								i = lastBreakChar;
								startIndex = lastBreakChar;
							} else{
								lastThatDidFit++;
								newText += text.substring(startIndex, lastThatDidFit);
								i = lastThatDidFit;
								startIndex = lastThatDidFit;
							}
						}
						lastBreakChar = -1;
						breakCharPoint = -1;
						lastThatDidFit = 0;
						lastWordWidth = 0;
					} else{
						newText += text.substring(startIndex, i);
						startIndex = i;
					}
					// A space at the start of the new line is dropped.
					if(text.charAt(i) == ' '&& i != text.length()-1){
						i++;
						startIndex = i;
					}
					newLineWidth = designFont.charWidth(text.charAt(i));	
					if(newLineWidth <= maxSpaceWidth && breakCharPoint == -1){
						lastThatDidFit = i;
					}

					newText += "\n";
					++newLineMarkers;
				}
			}
			// remember the latest break character that still fits
			if (i != text.length() - 1) {
				for (int j = 0; j < breakChars.length; j++) {
					if (text.charAt(i) == breakChars[j]) {
						if (newLineWidth <= maxSpaceWidth) {
							if(text.charAt(i) == '\n'){
								lastBreakChar = i + 1;
							} else {
								lastBreakChar = i;
							}
							lastWordWidth = 0;
							breakCharPoint = -1;
						} else if (lastBreakChar != -1) {
							breakCharPoint = i;
						}
					}
				}
			}			
			// The remaining text always closes the final line, so at least one line is counted.
			if (i == text.length() - 1) {
				newText += text.substring(startIndex, i + 1);
				++newLineMarkers;
				newText += "\n";
			}
		}
		// Each counted newline in newText ends one entry of the result.
		String[] textLines = new String[newLineMarkers];
		int startLineIndex = 0;
		int lineCount = 0;
		for (int i = 0; i < newText.length(); ++i) {
			if (newText.charAt(i) == '\n' && lineCount < textLines.length) {
				textLines[lineCount] = newText.substring(startLineIndex, i);
				startLineIndex = i + 1;
				++lineCount;
			}
		}
		return textLines;
	}

	/**
	 * Retrieves the maximum width of any single character in the text.
	 * @param text The text to be investigated.
	 * @param designFont The font this text will be rendered in.
	 * @return The width of the widest single character.
	 */
	public static int maxCharWidth(String text, Font designFont){
		int charWidth = 0;
		if(text == null){
			return 0;
		}
		for(int i = 0; i < text.length(); i++){
			if(charWidth < designFont.charWidth(text.charAt(i))){
				charWidth = designFont.charWidth(text.charAt(i));
			}
		}
		return charWidth;
	}
	
	/**
	 * Calculates the total width of the text string passed in.
	 * @param text The text to be measured.
	 * @param designFont The Font this text will be rendered in.
	 * @return The total width of the text in pixels.
	 */
	public static int textWidth(String text, Font designFont){
		int width = 0;
		if(text == null){
			return 0;
		}
		for(int i = 0; i < text.length(); i++){
			width += (designFont.charWidth(text.charAt(i)));
		}
		return width;
	}
	

}
