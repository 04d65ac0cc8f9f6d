/*
 * Loads and interprets a compiled event script from a resource, driving game actions on
 * GameCanvas. begin opens the resource, reads the byte variable table and section count, and loads
 * section 0. Other sections are decoded on demand into scripts as arrays of command slots, and
 * their string operands are pooled in the shared strings vector. Nothing runs until jumpToScript
 * or resume sets running; run then steps commands until one halts, and advance still steps past a
 * halting command, so the next run continues after it. Calls and returns use an eight-deep stack
 * of section and command positions, and all interpreter state is static, so one script runs at a
 * time.
 */
import java.io.DataInputStream;
import java.util.Vector;

public final class ScriptPlayer {
	/**
	 * Byte values from the resource header; operands of type 10 index into this array, so
	 * conditions compare signed values from -128 to 127.
	 */
	public static byte[] variables;
	/**
	 * Pool of string operands shared by all sections; operand types 13 and 14 store an index here,
	 * and a slot holding the empty string is treated as free for reuse.
	 */
	public static Vector strings = new Vector();
	/**
	 * Indexed as section, command, slot: slot 0 holds the command code, slot 1 its operand count,
	 * then the operand data; a null section is not loaded yet or was released.
	 */
	public static short[][][] scripts;
	/**
	 * Scratch copy of the current command's operand values without their types; its eight entries
	 * limit a command to eight operands.
	 */
	public static short[] params;
	/**
	 * Saved section and command index for each pending call, eight deep, with stackTop as the
	 * number in use.
	 */
	public static short[][] returnStack;
	public static byte stackTop;
	/**
	 * Together with commandIndex this is the program counter, naming the section and the command
	 * to run next.
	 */
	public static short scriptIndex;
	public static short commandIndex;
	public static boolean running;
	public static String resourcePath;
	public GameCanvas canvas;
	/**
	 * Rows of four operand values recorded by command 3, ten rows at most, filled in order by
	 * recordCount, which only begin resets.
	 */
	public static int[][] optionTable;
	public static int recordCount = 0;

    public ScriptPlayer(GameCanvas canvas) {
        this.canvas = canvas;
    }

	/**
	 * Drops every loaded section and the string pool so a new begin starts empty; begin rebuilds
	 * returnStack and optionTable afterwards.
	 */
	private static void resetState() {
		resourcePath = null;
		optionTable = null;
		returnStack = null;
		params = null;
		scripts = null;
		strings = new Vector();
		variables = null;
		stackTop = 0;
		scriptIndex = 0;
		commandIndex = 0;
		running = false;
	}

	/**
	 * Resets state only if a script was already loaded, then loads section 0 with skip off so the
	 * header replaces variables and sizes scripts by the section count.
	 */
	public final void begin(String path) {
		try {
			if (scripts != null) {
				resetState();
			}
			resourcePath = path;
			optionTable = new int[10][4];
			returnStack = new short[8][2];
			stackTop = 0;
			recordCount = 0;
			scriptIndex = 0;
			commandIndex = 0;
			loadSection(scriptIndex, false);
			params = new short[8];
			running = false;
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * The header is a short byte count, that many variable bytes, then a short section count;
	 * skipping steps over the bytes plus the two-byte count, so the stream ends up at the section
	 * offset table either way.
	 */
	private static void readHeader(DataInputStream stream, boolean skip) {
		try {
			short byteLen = stream.readShort();
			if (skip) {
				stream.skip(byteLen + 2);
				return;
			}
			variables = new byte[byteLen];
			for (int i = 0; i < byteLen; i++) {
				variables[i] = stream.readByte();
			}
			int size = stream.readShort();
			scripts = new short[size][][];
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * With skip set, a section already in memory is left alone and the header is stepped over
	 * instead of replacing variables and scripts.
	 */
	public final void loadSection(int sectionIdx, boolean skip) {
		try {
			// Without skip the section is always reread, which also replaces variables and the
			// scripts array through readHeader.
			if (skip && scripts[sectionIdx] != null) {
				return;
			}
			DataInputStream stream = new DataInputStream(resourcePath
					.getClass().getResourceAsStream(resourcePath));
			readHeader(stream, skip);
			// The offset table holds one short per section: skipping sectionIdx entries and
			// reading the next gives the bytes to skip from just after that entry to the section
			// body; for section 2, four bytes are skipped before the third short is read.
			stream.skip(sectionIdx * 2);
			stream.skip(stream.readShort());
			int count = stream.readShort();
			scripts[sectionIdx] = new short[count][];
			Runtime.getRuntime().gc();
			for (int i = 0; i < count; i++) {
				int writePos = 0;
				short cmd = stream.readShort();
				byte paramCount = stream.readByte();
				// Code -1 is a condition, whose entries take five slots each (left operand,
				// comparison byte, right operand) plus a final jump offset slot, so two entries
				// make 2 + 10 + 1 = 13 slots; other codes take two slots per operand, type then
				// value.
				if (cmd == -1) {
					scripts[sectionIdx][i] = new short[2 + (paramCount * 5) + 1];
				} else {
					scripts[sectionIdx][i] = new short[2 + (paramCount * 2)];
				}
				Runtime.getRuntime().gc();
				scripts[sectionIdx][i][writePos++] = cmd;
				scripts[sectionIdx][i][writePos++] = paramCount;
				for (int j = 0; j < paramCount; j++) {
					// For a condition the left operand and comparison byte are written here, and
					// the readOperand call below then writes the right operand.
					if (cmd == -1) {
						readOperand(stream, scripts[sectionIdx][i], writePos);
						writePos += 2;
						scripts[sectionIdx][i][writePos++] = stream.readByte();
					}
					readOperand(stream, scripts[sectionIdx][i], writePos);
					writePos += 2;
				}
				// writePos now equals length - 1, the jump offset slot that skipBranch reads.
				if (cmd == -1) {
					scripts[sectionIdx][i][writePos] = stream.readShort();
				}
			}
			stream.close();
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

    /**
     * Frees a section and returns its string slots to the pool by setting them to the empty
     * string, so readOperand can reuse them; only commands with codes 0 or above are scanned.
     */
    private static void releaseSection(int idx) {
        try {
        	if (scripts[idx] == null) {
        		return;
        	}
        	for (int i = 0; i < scripts[idx].length; i++) {
        		short cmd = scripts[idx][i][0];
        		if (cmd >= 0) {
                    short paramCount = scripts[idx][i][1];
                    for (int j = 0; j < paramCount; j++) {
                    	short type = scripts[idx][i][2 + j * 2];
                    	if (type == 13 || type == 14) {
                        	short strIdx = scripts[idx][i][3 + j * 2];
                        	strings.setElementAt("", strIdx);
                    	}
                    }
        		}
        	}
        	scripts[idx] = null;
        } catch (Exception err) {
        	err.printStackTrace();
        }
    }
	
    /**
     * Writes the operand type at index and its value at index + 1; types 10, 11, 12 and 17 carry a
     * short, 15 and 16 a byte, 13 and 14 a string whose pool index becomes the value, and any
     * other type writes 0 without reading further.
     */
    private static void readOperand(DataInputStream stream, short[] cmd, int index) {
    	try {
            byte opType = stream.readByte();
            short value = 0;
            switch (opType) {
                case 10:
                case 11:
                case 12:
                case 17:
                	value = stream.readShort();
                    break;
                case 13:
                case 14:
                	String str = "";
                	short strLen = stream.readShort();
                	for (int i = 0; i < strLen; i++) {
                		str = new StringBuffer(String.valueOf(str)).append(
                				stream.readChar()).toString();
                	}
                	String existing = null;
                	// The first free slot is reused and written at once; otherwise the string is
                	// appended and its index is the new last position.
                	for (int i = 0; i < strings.size(); i++) {
                		existing = (String) strings.elementAt(i);
                		if (existing != null && existing.equals("")) {
                			strings.setElementAt(str, i);
                			value = (short) i;
                			cmd[index++] = opType;
                			cmd[index] = value;
                			return;
                		}
                	}
                	strings.addElement(str);
                	value = (short) (strings.size() - 1);
                	break;
                case 15:
                case 16:
                	value = stream.readByte();
                	break;
            }
            cmd[index++] = opType;
            cmd[index] = value;
    	} catch (Exception err) {
    		err.printStackTrace();
    	}
    }

	/**
	 * Every entry must hold to fall through to the next command; at the first failing entry
	 * commandIndex moves by the stored offset and advance adds one more, so at command 10 an
	 * offset of 3 resumes at command 14.
	 */
	private void skipBranch() {
		byte condCount = (byte) scripts[scriptIndex][commandIndex][1];
		for (int i = 0; i < condCount; i++) {
			if (!evaluateCondition(
					scripts[scriptIndex][commandIndex][2 + i * 5],
					scripts[scriptIndex][commandIndex][2 + i * 5 + 1],
					scripts[scriptIndex][commandIndex][2 + i * 5 + 2],
					scripts[scriptIndex][commandIndex][2 + i * 5 + 3],
					scripts[scriptIndex][commandIndex][2 + i * 5 + 4])) {
				// a failed condition jumps by the offset stored in the last slot
				short jumpOffset = scripts[scriptIndex][commandIndex][scripts[scriptIndex][commandIndex].length - 1];
				commandIndex = (short) (commandIndex + jumpOffset);
				return;
			}
		}
	}
	
	/**
	 * Operands of type 10 are variable indices replaced by the variable's value, other types are
	 * literals; comparison codes are 10 equal, 11 not equal, 12 less, 13 greater, 14 less or
	 * equal, 15 greater or equal, and an unknown code yields false.
	 */
	private static boolean evaluateCondition(int leftType, int leftVal,
			int op, int rightType, int rightVal) {
		int left = leftType == 10 ? variables[leftVal] : leftVal;
		int right = rightType == 10 ? variables[rightVal] : rightVal;
		switch (op) {
		case 11:
			if (left != right) {
				return true;
			}
			break;
		case 12:
			if (left < right) {
				return true;
			}
			break;
		case 13:
			if (left > right) {
				return true;
			}
			break;
		case 10:
			if (left == right) {
				return true;
			}
			break;
		case 14:
			if (left <= right) {
				return true;
			}
			break;
		case 15:
			if (left >= right) {
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Starts a section at its first command and leaves the call stack as it is; run still has to
	 * be called.
	 */
	public static void jumpToScript(int sectionIdx) {
		running = true;
		scriptIndex = (short) sectionIdx;
		commandIndex = 0;
	}

	/**
	 * Also returns early when commandIndex is already past the end of a loaded section.
	 */
	public final void run() {
		try {
			while (running) {
				if (scripts[scriptIndex] != null && commandIndex >= scripts[scriptIndex].length) {
					return;
				}
				executeCommand();
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	
	/**
	 * Only clears the flag; commandIndex still advances afterwards, which is how execution resumes
	 * after the halting command.
	 */
	private static void halt() {
		running = false;
		Runtime.getRuntime().gc();
	}

	/**
	 * Continues from the saved commandIndex, unlike jumpToScript, which restarts a section.
	 */
	public static void resume() {
		running = true;
	}

    private void executeCommand() {
        try {
            if (scripts[scriptIndex] == null) {
                loadSection(scriptIndex, true);
            }
        	// An out-of-range index does nothing and does not advance.
        	if (commandIndex < 0 || commandIndex >= scripts[scriptIndex].length) {
        		return;
        	}
            short cmd = scripts[scriptIndex][commandIndex][0];
            if (cmd != -1) {
                short paramCount = scripts[scriptIndex][commandIndex][1];
				// Slot 3 is the first operand's value and every second slot after it holds the
				// next, so the type slots are skipped.
				int dataOff = 3;
            	for (int i = 0; i < paramCount; i++) {
            		params[i] = scripts[scriptIndex][commandIndex][dataOff];
            		dataOff += 2;
            	}
            }
        	switch (cmd) {
			case -6:
				releaseSection(params[0]);
				break;
        	case -5:
        		loadSection(params[0], true);
        		break;
        	// With callers pending, the caller's position is restored; with an empty stack the
        	// script halts without advancing.
        	case -3:
                if (stackTop > 0) {
                    popReturn();
                    // popReturn already stepped past the call, and advance() steps once more.
                    commandIndex--;
                } else {
                	halt();
                	return;
                }
        		break;
        	case -4:
        		endScript();
        		break;
        	// Saves the current position, switches to section params[0] at command 0 and returns
        	// before advance, so the callee's first command runs next.
        	case -2:
        		pushReturn();
        		loadSection(scriptIndex, true);
        		return;
        	case 2:
        		canvas.showPieceMessage((byte) params[0], (String) strings.elementAt(params[1]));
        		GameCanvas.bonusRound = false;
        		if (!GameCanvas.dialogsOff) halt();
        		break;
        	// Records four operand values in the next optionTable row; operand 1 equal to 2 or 3
        	// passes params[2] and the row to setUnitStateById, 4 marks the row as the stage end,
        	// and section params[3] is preloaded.
        	case 3:
        		optionTable[recordCount][0] = params[0];
        		optionTable[recordCount][1] = params[1];
        		optionTable[recordCount][2] = params[2];
        		optionTable[recordCount][3] = params[3];
        		switch (params[1])
        		{
        		case 2:
        		case 3:
        			GameCanvas.setUnitStateById(params[2], recordCount);
        			break;
        		case 4:
        			canvas.stageEndRecord = recordCount;
        			break;
        		}
        		loadSection(optionTable[recordCount][3], true);
        		recordCount++;
        		break;
        	case -1:
        		skipBranch();
        		break;
        	case 4:
        		releaseSection(params[0]);
        		break;
        	case 5:
        		GameCanvas.movePiece((byte) params[0], (byte) params[1],
        				(byte) params[2]);
        		break;
        	// With dialogs off the move happens at once and the script continues; otherwise it is
        	// queued and the script waits.
        	case 6:
				if (GameCanvas.dialogsOff)
				{
					GameCanvas.movePiece((byte) params[0], (byte) params[1],
							(byte) params[2]);
				}
				else {
					GameCanvas.queuePieceMove((byte) params[0], (byte) params[1],
							(byte) params[2]);
					halt();
				}
        		break;
        	case 7:
        		canvas.setMessage((String) strings.elementAt(params[0]));
        		halt();
        		break;
        	case 8:
        		// Falls through so that case 8 also sets bonusRound.
        		GameCanvas.setPieceActive((byte) params[0], (byte) params[1]);
        		//no break
			case 9:
				GameCanvas.bonusRound = true;
				break;
        	case 12:
        		GameCanvas.stageCleared = true;
        		canvas.showPieceMessage((byte) params[0], (String) strings.elementAt(params[1]));
				GameCanvas.bonusRound = false;
				halt();
        		break;
        	case 1:
        		GameCanvas.hasProgress = true;
        		GameCanvas.stageIndex = (byte) params[0];
        		GameCanvas.storyScrolling = (byte) params[1] == 1;
				GameCanvas.battleMode = (byte) params[2] == 1;
        		canvas.pendingText = (String) strings.elementAt(params[3]);
        		GameCanvas.firstRun = true;
				GameCanvas.bonusRound = false;
        		halt();
        		break;
        	case 10:
        		canvas.setCell((byte) params[0], (byte) params[1],
        				(byte) params[2]);
        		break;
        	case 11:
        		canvas.removePiece((byte) params[0]);
        		break;
			}
            advance();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * When the step passes the end of the section, finished calls are popped one after another
     * until a caller still has commands; if a call was the last command of its caller, the pop
     * lands on the end again and the loop pops once more, and with an empty stack the script
     * halts.
     */
    private void advance() {
        try {
        	commandIndex++;
        	while (commandIndex == scripts[scriptIndex].length) {
        		if (stackTop <= 0) {
        			halt();
        			return;
        		}
            	popReturn();
        	}
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

	/**
	 * Saves the position of the call command itself; popReturn adds one so execution resumes after
	 * it.
	 */
	private static void pushReturn() {
        try {
        	returnStack[stackTop][0] = scriptIndex;
        	returnStack[stackTop][1] = commandIndex;
        	stackTop++;
        	scriptIndex = params[0];
        	commandIndex = 0;
        } catch (Exception err) {
        	err.printStackTrace();
        }
	}

	/**
	 * The caller's section is not reloaded here; executeCommand reloads it on the next step if it
	 * was released.
	 */
	private static void popReturn() {
        try {
        	stackTop--;
        	scriptIndex = returnStack[stackTop][0];
        	commandIndex = returnStack[stackTop][1];
			commandIndex++;
        } catch (Exception err) {
        	err.printStackTrace();
        }
	}

    /**
     * Discards all pending calls and moves to the end of the current section so nothing more of it
     * runs, then halts.
     */
    private void endScript() {
        try {
        	stackTop = 0;
        	commandIndex = (short) scripts[scriptIndex].length;
        	halt();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
}
