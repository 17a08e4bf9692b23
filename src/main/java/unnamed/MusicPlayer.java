package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The script interpreter (GameView.scriptRunner), not music: SoundPlayer plays music. Each
 * script runs as a ScriptContext; update() steps every running one until it yields (a box opens,
 * it waits, it plays a cut-scene or it ends). Game commands go to the listener
 * (ScriptHandler.runCommand).
 */
public final class MusicPlayer implements SaveableObject {
	// Opcodes (ScriptContext.codes). p(i) = resolveValue(i), t(i) = textAt(i) of the block.
	public static final short COMMAND = 0;	// p0 = game command 1..34, the rest per command; any unknown opcode too
	public static final short END = 1;
	public static final short GOTO = 2;	// t0 = label
	public static final short SET = 3;	// t0 = variable, p0 = value; an unknown name becomes a shared variable
	public static final short IF = 4;	// t0 = variable, p0 = test (0 ==, 1 !=, 2 <, 3 >), p1 = value, t1 = label to jump to when true
	public static final short WAIT = 5;	// p0 = ticks
	public static final short TEXT = 6;	// t0 = text
	public static final short CHOICE = 7;	// t0 = prompt, t1.. = options; the answer goes to the variable "choice"
	public static final short SCROLL = 8;	// t0.. = rows; p0..p3 = row clip x, y, w, h; p4, p5 = messageBox actions of list and bar
	public static final short SKIP = 9;	// t0 = lines split by '|', p0 = x; t1 = optional overlay animation
	public static final short SCENE = 10;	// t0 = .scene name; scripts wait until the scene ends

	private static Vector running = new Vector();
	// Contexts marked waiting start one at a time once no script runs
	private static Vector queue = new Vector();
	// Parsed trigger scripts of the current map, by path
	private static Hashtable parsedScripts = new Hashtable();
	/**
	 * The context being stepped, so writeTo can tell a save made from its own command.
	 */
	private static ScriptContext current;

	private GameView view;
	private ScriptHandler listener;

	public MusicPlayer(GameView view) {
		this.view = view;
		reset();
	}

	public final void setListener(ScriptHandler listener) {
		this.listener = listener;
	}

	/**
	 * Script file layout (DataInputStream, path as given, e.g. "/init"):
	 *   short globalCount, globalCount x (UTF name, int value)
	 *   short labelCount, labelCount x (UTF name, short block)      "main" is the entry, else block 0
	 *   short blockCount, blockCount x (short opcode, byte n, n x int param, byte m, m x UTF text)
	 * A param of 0x100000 + k reads variable slot k: the globals first, then the locals.
	 * A missing or broken file is logged and gives an empty script.
	 */
	private static ScriptContext parse(String path) {
		// The empty block array makes a failed parse stop at once, because step sees blockIndex >=
		// codes.length.
		ScriptContext code = new ScriptContext(null);
		code.codes = new short[0];
		try {
			DataInputStream in = ImageLoader.openStream(path);
			for (int n = in.readShort(); n > 0; n--) {
				code.globals.addElement(new Variable(in.readUTF(), in.readInt()));
			}
			for (int n = in.readShort(); n > 0; n--) {
				code.labels.put(in.readUTF(), new Label(in.readShort()));
			}
			int count = in.readShort();
			short[] codes = new short[count];
			code.params = new int[count][];
			code.texts = new String[count][];
			for (int i = 0; i < count; i++) {
				codes[i] = in.readShort();
				code.params[i] = new int[in.readByte()];
				for (int j = 0; j < code.params[i].length; j++) {
					code.params[i][j] = in.readInt();
				}
				code.texts[i] = new String[in.readByte()];
				for (int j = 0; j < code.texts[i].length; j++) {
					code.texts[i][j] = in.readUTF();
				}
			}
			// Blocks are assigned only after all are read, so a file broken midway still runs as
			// an empty script.
			code.codes = codes;
			in.close();
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
		return code;
	}

	/**
	 * A repeatable script loops: it may run again each time it is triggered. Any other runs
	 * until it has ended once (GameState.storyFlags keeps the paths of those that have).
	 */
	public static ScriptContext createContext(String path, Actor owner, boolean repeatable) {
		// A miss parses the file again on every call; only preloadScript stores a parsed script.
		ScriptContext code = (ScriptContext) parsedScripts.get(path);
		if (code == null) {
			code = parse(path);
		}
		ScriptContext ctx = new ScriptContext(owner);
		ctx.name = path;
		ctx.repeatable = repeatable;
		// Blocks, params, texts and labels are shared with the parsed copy. Globals are copied, so
		// each run starts from the file's values.
		ctx.codes = code.codes;
		ctx.params = code.params;
		ctx.texts = code.texts;
		ctx.labels = code.labels;
		for (int i = 0; i < code.globals.size(); i++) {
			Variable v = (Variable) code.globals.elementAt(i);
			ctx.globals.addElement(new Variable(v.name, v.getValue()));
		}
		ctx.jumpToMain();
		return ctx;
	}

	/**
	 * Starts the script, or queues it when it is waiting. A script already running or queued is
	 * not started twice, so a trigger that fires every tick runs it once at a time.
	 */
	public static void execute(ScriptContext ctx) {
		// Scripts are matched by path, so two contexts of one file never run or wait together.
		if (find(running, ctx.name) != null || find(queue, ctx.name) != null
				|| !ctx.repeatable && GameState.storyFlags.containsKey(ctx.name)) {
			return;
		}
		if (ctx.waiting) {
			queue.addElement(ctx);
		} else {
			start(ctx);
		}
	}

	private static void start(ScriptContext ctx) {
		ctx.running = true;
		running.addElement(ctx);
	}

	private static ScriptContext find(Vector list, String name) {
		for (int i = 0; i < list.size(); i++) {
			ScriptContext ctx = (ScriptContext) list.elementAt(i);
			if (ctx.name.equals(name)) {
				return ctx;
			}
		}
		return null;
	}

	/**
	 * A map is being loaded: its NPCs' scripts are parsed now, so a trigger starts them without
	 * reading the file again.
	 */
	public static void preloadScript(String path, Actor role, boolean repeatable) {
		if (!parsedScripts.containsKey(path)) {
			parsedScripts.put(path, parse(path));
		}
	}

	// Before a map change: the scripts still waiting to start belong to the old map.
	public static void flushQueue() {
		queue.removeAllElements();
	}

	/**
	 * A map loads: the old map's parsed scripts and waiting scripts go. Running scripts go on, so
	 * a script that plays a scene on its own map continues after it.
	 */
	public static void stop() {
		flushQueue();
		parsedScripts.clear();
	}

	/**
	 * New game: no script runs or waits, and the shared variables start over with the names
	 * Variable and GameView read ("choice" holds the answer of a choice box).
	 */
	public static void reset() {
		running.removeAllElements();
		queue.removeAllElements();
		GameState.variableMap.clear();
		for (int i = 0; i < SaveKeys.keys.length; i++) {
			GameState.variableMap.put(SaveKeys.keys[i], new Variable(SaveKeys.keys[i], 0));
		}
		for (int i = 0; i < SceneRegistry.names.length; i++) {
			GameState.variableMap.put(SceneRegistry.names[i], new Variable(SceneRegistry.names[i], 0));
		}
	}

	/**
	 * Called each frame while no box is open. Nothing runs during a cut-scene; once a script
	 * opens a box the other scripts wait for the next frame.
	 */
	public final void update() {
		if (view.currentState == view.cutScene) {
			return;
		}
		// Waiting scripts start one per frame, and only when nothing else runs.
		if (running.isEmpty() && !queue.isEmpty()) {
			start((ScriptContext) queue.elementAt(0));
			queue.removeElementAt(0);
		}
		for (int i = 0; i < running.size(); i++) {
			ScriptContext ctx = (ScriptContext) running.elementAt(i);
			current = ctx;
			step(ctx);
			current = null;
			if (ctx.stopping) {
				// i-- keeps the next context from being skipped after the removal.
				running.removeElementAt(i--);
				ctx.running = false;
				// Marking a one-shot script here makes execute refuse it from then on.
				if (!ctx.repeatable) {
					GameState.storyFlags.put(ctx.name, ctx.name);
				}
			}
			// Once a box, bubble or scene is open, the rest of the list waits for the next frame.
			if (GameState.textActive || GameState.choiceMode || GameState.scrollMode || GameState.skipMode
					|| GameState.bubbleShown || view.currentState == view.cutScene) {
				return;
			}
		}
	}

	// Runs blocks until the script ends, waits, or opens a box, a speech bubble or a scene (opcodes
	// from TEXT up).
	private void step(ScriptContext ctx) {
		for (;;) {
			if (ctx.stopping || ctx.blockIndex >= ctx.codes.length) {
				ctx.stopping = true;
				return;
			}
			short code = ctx.codes[ctx.blockIndex];
			switch (code) {
				case END:
					ctx.stopping = true;
					return;
				case GOTO:
					// continue, not break, so blockIndex is not advanced past the label's block.
					ctx.blockIndex = ((Label) ctx.labels.get(ctx.textAt(0))).target;
					continue;
				case SET: {
					Named var = SceneUtil.resolve(ctx, ctx.textAt(0));
					if (var == null) {
						GameState.variableMap.put(ctx.textAt(0), new Variable(ctx.textAt(0), ctx.resolveValue(0)));
					} else {
						var.setValue(ctx.resolveValue(0));
					}
				} break;
				case IF: {
					// A variable never set reads as 0
					Variable var = SceneUtil.findVariable(ctx, ctx.textAt(0));
					int a = var == null ? 0 : var.getValue();
					int b = ctx.resolveValue(1);
					int test = ctx.resolveValue(0);
					// Any test value other than 0, 1 or 2 acts as '>'.
					if (test == 0 ? a == b : test == 1 ? a != b : test == 2 ? a < b : a > b) {
						ctx.blockIndex = ((Label) ctx.labels.get(ctx.textAt(1))).target;
						continue;
					}
				} break;
				case WAIT:
					// The counter counts frames. With p0 = 3 the calls seeing counter 0, 1 and 2
					// return, and the fourth passes and resets it.
					if (ctx.counter++ < ctx.resolveValue(0)) {
						return;
					}
					ctx.counter = 0;
					break;
				case TEXT:
					showText(ctx, -1, "D" + ctx.textAt(0));
					break;
				case CHOICE: {
					// The choice box is 3/4 of the screen wide and its text is inset 25 px a side; the
					// box is dark, so the prompt starts white as the unselected options are
					SceneUtil.layoutText(ctx, "W" + ctx.textAt(0), (GameState.screenWidth >> 2) * 3 - 50);
					String[] texts = ctx.texts[ctx.blockIndex];
					GameState.choiceLines = new String[texts.length - 1];
					System.arraycopy(texts, 1, GameState.choiceLines, 0, texts.length - 1);
					SceneUtil.getVariable(SceneRegistry.names[2]).setValue(0);
					// Restarts the typing of the box text from its first character.
					GameView.charsShown = 0;
					GameState.choiceMode = true;
				} break;
				case SCROLL: {
					GameState.scrollLines = ctx.texts[ctx.blockIndex];
					for (int i = 0; i < 4; i++) {
						GameState.scrollRect[i] = ctx.resolveValue(i);
					}
					Animation box = GameState.messageBox;
					// Slot 0 plays the list action at 0, 0; slot 1 plays the bar action at the
					// clip's origin.
					box.configureSlot(box.slots, 0, ctx.resolveValue(4), 0, 0, 0, 0, 1, -1, 0, -1, box, 0);
					box.configureSlot(box.slots, 1, ctx.resolveValue(5), GameState.scrollRect[0], GameState.scrollRect[1], 0, 0, 1, -1, 0, -1, box, 0);
					GameState.menuIndex = 0;
					GameState.scrollMode = true;
				} break;
				case SKIP:
					GameState.textLines = ImageLoader.split(ctx.textAt(0), "|");
					GameState.textX = ctx.resolveValue(0);
					// Starts the lines just below the bottom of the screen.
					GameState.textScrollY = GameState.screenHeight;
					if (ctx.texts[ctx.blockIndex].length > 1) {
						view.overlayAnimation = new Animation("/" + ctx.textAt(1));
					}
					GameState.skipMode = true;
					break;
				case SCENE:
					SceneUtil.loadScene(view, ctx.textAt(0));
					break;
				default:
					listener.runCommand(ctx);
			}
			ctx.blockIndex++;
			// Unknown opcodes above SCENE also yield after one block, but negative ones do not.
			if (code >= TEXT || GameState.bubbleShown) {
				return;
			}
		}
	}

	/**
	 * Opens the text box (scripts and the cut-scene text action). openTextBox lays the text out
	 * only for a speaker. The box plays its opening action messageAction once; GameView then holds it
	 * at messageAction + 1 and types the text.
	 */
	public static void showText(ScriptContext ctx, int speaker, String text) {
		// A speaker's text is laid out by openTextBox, so it is laid out here only when there is
		// none.
		if (speaker < 0) {
			SceneUtil.layoutText(ctx, text, GameView.textWrapWidth);
		}
		SceneUtil.openTextBox(ctx, speaker, text);
		Animation box = GameState.messageBox;
		box.configureSlot(box.slots, 0, GameState.messageAction, GameState.messageCenterX, GameState.messageY, 0, 0, 1, -1, 0, 1, box, 0);
		GameState.messageState = 1;
	}

	/**
	 * Save layout: short n, n x UTF path of the one-shot scripts that have ended; short r,
	 * r x (UTF path, bool repeatable, short block, short g, g x int global value) of the running
	 * scripts. A script saved from its own command (autosave) resumes after that command.
	 */
	public final void writeTo(InputEvent out) {
		out.writeShort(GameState.storyFlags.size());
		// Hashtable order is arbitrary; readFrom only puts the paths into a table, so order does
		// not matter.
		for (Enumeration e = GameState.storyFlags.keys(); e.hasMoreElements();) {
			out.writeUTF((String) e.nextElement());
		}
		out.writeShort(running.size());
		for (int i = 0; i < running.size(); i++) {
			ScriptContext ctx = (ScriptContext) running.elementAt(i);
			out.writeUTF(ctx.name);
			out.writeBoolean(ctx.repeatable);
			// During runCommand blockIndex still points at the command, so without the +1 a load
			// would run the saving command again.
			out.writeShort(ctx == current ? ctx.blockIndex + 1 : ctx.blockIndex);
			out.writeShort(ctx.globals.size());
			for (int j = 0; j < ctx.globals.size(); j++) {
				out.writeInt(((Variable) ctx.globals.elementAt(j)).getValue());
			}
		}
	}

	/**
	 * The map was loaded just before (EventBus comes first in the save list) and may have started
	 * its scripts again: the one-shot ones that had ended and those restored here are dropped.
	 */
	public final void readFrom(DataInputStream in) throws IOException {
		for (int n = in.readShort(); n > 0; n--) {
			String path = in.readUTF();
			GameState.storyFlags.put(path, path);
		}
		// Walks backwards so the removals do not shift unvisited entries.
		for (int i = running.size() - 1; i >= 0; i--) {
			ScriptContext ctx = (ScriptContext) running.elementAt(i);
			if (!ctx.repeatable && GameState.storyFlags.containsKey(ctx.name)) {
				running.removeElementAt(i);
			}
		}
		for (int n = in.readShort(); n > 0; n--) {
			// Java evaluates arguments left to right, so the path is read before the flag, in the
			// order writeTo wrote them.
			ScriptContext ctx = createContext(in.readUTF(), null, in.readBoolean());
			ctx.blockIndex = in.readShort();
			for (int j = in.readShort(), k = 0; k < j; k++) {
				((Variable) ctx.globals.elementAt(k)).setValue(in.readInt());
			}
			// Drops a copy of the same script that the map load started, so the restored one
			// replaces it.
			running.removeElement(find(running, ctx.name));
			// This calls start, not execute, so the storyFlags and duplicate checks cannot refuse
			// a restored script.
			start(ctx);
		}
	}
}
