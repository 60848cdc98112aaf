package com.solsatra.android.ANMP.GloftACRE_scr480;

// An item with a label, a code and a priority.
public class ItemKey
{
    private int code;       // Key code
    private String label;   // Display label
    /**
     * flags takes no part in equals.
     */
    public int flags = 0;
    private int priority;   // Priority

    // Constructor to create an ItemKey with label, code, and priority.
    public ItemKey(String label, int code, int priority)
    {
        this.label = label;
        this.code = code;
        this.priority = priority;
    }

    // Returns the display label.
    public String getLabel()
    {
        return this.label;
    }

    // Returns the code.
    public int getCode()
    {
        return this.code;
    }

    // Compares two ItemKeys by code, priority, and label text.
    @Override
    public boolean equals(Object obj)
    {
        if (obj != null && (obj instanceof ItemKey))
        {
            ItemKey other = (ItemKey)obj;
            // Labels match when their text is equal, or when both are null.
            if (other.code == this.code && other.priority == this.priority && (other.label == null ? this.label == null : other.label.equals(this.label)))
                return true;
            else
                return false;
        }
        else
            return false;
    }
}
