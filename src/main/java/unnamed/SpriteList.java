/*
 * Keeps a map's actors in a list; each add or remove that changes it asks the owning map to mark
 * everything dirty, while clear unloads each actor without doing so. add skips an actor whose
 * non-negative slot is already present, and remove ignores an actor that is neither head nor
 * linked after another node.
 */
package unnamed;

/**
 * Doubly linked list of actors threaded through their next and prev fields; count tracks its
 * length.
 */
public final class SpriteList {
    public SpriteList(TileMap owner) {
        this.owner = owner;
    }

    // 向链表添加精灵
    public final void add(final Actor s) {
        // The first actor becomes head without any slot check or reset of its links.
        if (head == null) {
            head = s;
            if (GameConfig.debugMode)
                System.out.println("add new role");
        } else {
            // Actors with a negative slot skip the lookup and are always appended.
            if (s.slot < 0 || findById(s.slot) == null) {
                if (GameConfig.debugMode)
                    System.out.println(" not contain " + s.slot);
            } else {
                if (GameConfig.debugMode)
                    System.out.println(" already contain ");
                return;
            }
            final Actor last = tail();
            last.next = s;
            s.prev = last;
        }

        count++;
        owner.markDirtyAll();
    }

    /**
     * Walks from head to the last node, so each append costs a full pass; head must be non-null.
     */
    private Actor tail() {
        if (head.next == null) {
            return head;
        }

        for (Actor p = head; ; p = p.next) {
            if (p.next == null) {
                return p;
            }
        }
    }

    // 按编号获取精灵
    public final Actor findById(final int id) {
        // Returns the first actor with that slot, or null when none matches.
        for (Actor node = head; node != null; node = node.next) {
            if (node.slot == id) {
                return node;
            }
        }

        if (GameConfig.debugMode)
            System.out.println("Sprite get null of id " + id);

        return null;
    }

    public final void clear() {
        if (count == 0) {
            return;
        }
        if (head == null) {
            return;
        }
        for (Actor p = head; p != null; ) {
            Actor t = p;
            // next is read before the node's links are cut, so the walk can go on after each actor
            // is unloaded.
            p = p.next;
            t.unload();
            t.prev = null;
            t.next = null;
        }
        head.prev = null;
        head.next = null;
        head = null;
        count = 0;
    }

    // 从链表移除精灵
    public final void remove(final Actor s) {
        if (head == s) {
            head = s.next;
            s.prev = null;
        } else if (s.prev != null) {
            s.prev.next = s.next;
        } else {
            // A non-head node with no prev is not linked here, so it is left alone and count stays
            // unchanged.
            return;
        }
        if (s.next != null) {
            s.next.prev = s.prev;
        }
        // s.next is kept, so a walk that removes the node it stands on can still step on.
        s.prev = null;
        count--;
        owner.markDirtyAll();
    }

    public int count;
    public Actor head;
    public TileMap owner;
}
