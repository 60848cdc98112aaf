/*
 * Value object whose label, id and priority are set once in the constructor, plus a public mutable
 * selected field. equals and hashCode read only those three fields and ignore selected, so
 * changing selected keeps an event's place in a hash set.
 */
package com.solsatra.android.ANMP.GloftACRE_scr320;

public class GameEvent {

    private String label;
    private int id;
    private int priority;
    public int selected = 0;

    public GameEvent(String label, int id, int priority) {
        this.label = label;
        this.id = id;
        this.priority = priority;
    }

    public String getLabel() {
        return this.label;
    }

    public int getId() {
        return this.id;
    }

    public boolean equals(Object obj) {
        if (obj != null && obj instanceof GameEvent) {
            GameEvent other = (GameEvent) obj;

            // Labels are compared by text, so equal text in separate String objects does
            // match, and a null label never matches.
            if (other.id == this.id && other.priority == this.priority && other.label != null && other.label.equals(this.label)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Combines the fields as 31*(31*labelHash+id)+priority, counting a null label as 0.
     */
    public int hashCode() {
        int h = (this.label == null) ? 0 : this.label.hashCode();
        h = 31 * h + this.id;
        return 31 * h + this.priority;
    }
}
