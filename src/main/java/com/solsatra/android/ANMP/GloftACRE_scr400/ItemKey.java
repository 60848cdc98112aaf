/*
 * Key made of a label, an id and a priority, with value equality and a matching hash for use in
 * hash-based collections. The public referenceCount counter takes no part in equality or hashing.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

public class ItemKey
{
  private String label;
  private int id;
  private int priority;
  public int referenceCount = 0;
  
  public ItemKey(String label, int id, int priority)
  {
    this.label = label;
    this.id = id;
    this.priority = priority;
  }
  
  public String getLabel()
  {
    return this.label;
  }
  
  public int getId()
  {
    return this.id;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if ((obj == null) || (!(obj instanceof ItemKey))) {
      return false;
    }
    ItemKey k = (ItemKey)obj;
    // Labels are compared by content, and a null label never matches.
    return (k.id == this.id) && 
      (k.priority == this.priority) && 
      (k.label != null) && k.label.equals(this.label);
  }
  
  @Override
  public int hashCode()
  {
    // Hash example: a null label, id 2 and priority 3 give h = 2, then 31*2+3 = 65.
    int h = (this.label == null) ? 0 : this.label.hashCode();
    h = 31 * h + this.id;
    return 31 * h + this.priority;
  }
}
