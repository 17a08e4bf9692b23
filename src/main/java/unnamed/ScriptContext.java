/*
 * Execution state of one script owned by an actor: per-block parameter and text tables selected by
 * blockIndex, global and scoped local variables, named labels and run flags. resolveValue, hasFlag
 * and textAt all read argument raw of the current block, so blockIndex must be set before they are
 * used. Variables are addressed by one slot range covering globals first, then the current locals.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public final class ScriptContext {

    // Parameters at or above this value refer to variables instead of literals
    private static final int VAR_BASE = 0x100000;

    public ScriptContext(Actor owner) {
        this.owner = owner;
    }

    public final void jumpToMain() {
        final Label label = (Label) labels.get("main");
        if (label == null) {
            // With no label named main, execution starts at block 0.
            blockIndex = 0;
        } else {
            blockIndex = label.target;
        }
    }

    public final String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("参数：");

        for (int parameter = 0; parameter < params[blockIndex].length; ++parameter) {
            buffer.append(params[blockIndex][parameter]);
            buffer.append(" ");
        }

        for (int string = 0; string < texts[blockIndex].length; ++string) {
            buffer.append("\"");
            buffer.append(texts[blockIndex][string]);
            buffer.append("\"");
            buffer.append(" ");
        }

        return buffer.toString();
    }

    /**
     * Values below VAR_BASE are literals; larger ones name a slot counted over globals then
     * locals, so with 3 globals 0x100004 is slot 4, which is locals element 1.
     */
    public final int resolveValue (final int raw) {
        final int value = params[blockIndex][raw];

        if (value < VAR_BASE) {
            return value;
        } else {
            final int slot = value - VAR_BASE;

            return slot < globals.size() ?
                    ((Variable) globals.elementAt(slot)).getValue() :
                    ((Variable) locals.elementAt(slot - globals.size())).getValue();
        }
    }

    public final boolean hasFlag (final int raw) {
        return params[blockIndex][raw] != 0;
    }

    public final String textAt (final int raw) {
        return texts[blockIndex][raw];
    }

    /**
     * Searches only the current local scope, not globals or pushed outer scopes, and returns the
     * first match or null.
     */
    public final Variable findLocal(final String name) {
        for (int var = 0; var < locals.size(); ++var) {
            final Variable v = (Variable) locals.elementAt(var);

            if (v.name.equals(name)) {
                return v;
            }
        }

        return null;
    }

    public final void pushLocals() {
        scopeStack.addElement(locals);
        // The current locals are kept on scopeStack and an empty scope starts; each push needs one
        // matching popLocals.
        locals = new Vector();
    }

    public final void popLocals() {
        // The inner scope is emptied before the outer one comes back; a pop with no earlier push
        // makes Stack.pop throw EmptyStackException.
        locals.removeAllElements();
        locals = (Vector) scopeStack.pop();
    }

    public int counter;
    public int blockIndex;

    public short codes[];

    public int params[][];
    public String texts[][];

    public Vector globals = new Vector();
    public Vector locals = new Vector();

    private Stack scopeStack = new Stack();

    public boolean paused;
    public boolean running;
    public boolean waiting;
    public boolean stopping;
    public boolean repeatable;

    public Actor owner;

    public String name;
    public long timestamp;

    /**
     * Maps label names to Label entries whose target is a block index, as jumpToMain reads it.
     */
    public Hashtable labels = new Hashtable();
}
