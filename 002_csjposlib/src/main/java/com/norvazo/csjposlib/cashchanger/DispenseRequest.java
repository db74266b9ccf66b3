/*
 * Holds a piece count for each of ten fixed denominations and answers questions about them.
 * setCounts parses a text spec into the counts, hasEnough compares another spec against them, the
 * total helpers sum piece counts, and canDispense checks whether an amount can be paid from them.
 * Parsing always goes through parseCounts, which fills a separate array, so a rejected spec never
 * alters the held counts.
 */
package com.norvazo.csjposlib.cashchanger;

final class DispenseRequest
{
  /**
   * counts[i] is the number of pieces of denominations[i]; every method relies on this order, with
   * indices 0-5 for the values 1 to 500 and 6-9 for 1000 to 10000.
   */
  private int[] denominations = { 1, 5, 10, 50, 100, 500, 1000, 2000, 5000, 10000 };
  private int[] counts = new int[10];

  public DispenseRequest() {}

  // parses "denomination:count,..." with at most one ';'-separated second section
  private boolean parseCounts(String spec, int[][] result)
  {
    // The caller gets a fresh zeroed array, so any denomination the spec does not name reads as 0.
    result[0] = new int[10];
    if ((spec == null) || (spec.length() == 0)) {
      return false;
    }
    try
    {
      // With limit 0, trailing empty strings are dropped, so "100:2;" gives one section, while
      // three sections such as "a;b;c" are rejected.
      String[] sections = spec.split(";", 0);
      if (sections.length > 2) {
        return false;
      }
      String[] entries = sections[0].split(",", 0);
      int entryCount = entries.length;
      for (int i = 0; i < entryCount; i++)
      {
        // Each entry must be exactly denomination:count; "100" or "100:1:2" fails, and a
        // non-numeric part throws and ends up as false.
        String[] pair = entries[i].split(":", 0);
        if (pair.length != 2) {
          return false;
        }
        int denomination = Integer.parseInt(pair[0]);
        int count = Integer.parseInt(pair[1]);
        if (count < 0) {
          return false;
        }
        boolean found = false;
        for (int j = 0; (j < denominations.length) && (!found); j++) {
          if (denominations[j] == denomination)
          {
            // Repeated denominations add up: "100:2,100:3" leaves 5 at the index for 100.
            result[0][j] += count;
            found = true;
          }
        }
        // A value outside the fixed list, such as 20, rejects the whole spec.
        if (!found) {
          return false;
        }
      }
      // The second section is parsed the same way and adds into the same totals, so "10:1;10:2"
      // gives 3 pieces of 10.
      if (sections.length == 2)
      {
        entries = sections[1].split(",", 0);
        entryCount = entries.length;
        for (int i = 0; i < entryCount; i++)
        {
          String[] pair = entries[i].split(":", 0);
          if (pair.length != 2) {
            return false;
          }
          int denomination = Integer.parseInt(pair[0]);
          int count = Integer.parseInt(pair[1]);
          if (count < 0) {
            return false;
          }
          boolean found = false;
          for (int j = 0; (j < denominations.length) && (!found); j++) {
            if (denominations[j] == denomination)
            {
              result[0][j] += count;
              found = true;
            }
          }
          if (!found) {
            return false;
          }
        }
      }
    }
    catch (Exception e)
    {
      // NumberFormatException and any other exception become a plain false.
      return false;
    }
    return true;
  }
  
  /**
   * Replaces all held counts only when the spec parses; on failure the previous counts stay as
   * they were.
   */
  public final boolean setCounts(String spec)
  {
    int[][] parsed = new int[1][];
    parsed[0] = new int[0];
    if (!parseCounts(spec, parsed)) {
      return false;
    }
    for (int i = 0; i < counts.length; i++) {
      counts[i] = 0;
    }
    System.arraycopy(parsed[0], 0, counts, 0, counts.length);
    return true;
  }
  
  /**
   * An unknown denomination returns 0, the same as an empty slot.
   */
  public final int getCount(int denomination)
  {
    for (int i = 0; i < denominations.length; i++) {
      if (denominations[i] == denomination) {
        return counts[i];
      }
    }
    return 0;
  }
  
  /**
   * Sums piece counts, not money value: 2 pieces of 1000 plus 3 of 10 give 5.
   */
  public final int total()
  {
    int sum = 0;
    for (int i = 0; i < counts.length; i++) {
      sum += counts[i];
    }
    return sum;
  }
  
  /**
   * Covers indices 0-5, the denominations 1 to 500.
   */
  public final int lowTotal()
  {
    int sum = 0;
    for (int i = 0; i < 6; i++) {
      sum += counts[i];
    }
    return sum;
  }
  
  /**
   * Covers indices 6-9, the denominations 1000 to 10000.
   */
  public final int highTotal()
  {
    int sum = 0;
    for (int i = 6; i < counts.length; i++) {
      sum += counts[i];
    }
    return sum;
  }
  
  /**
   * Returns the largest single count, or 0 when every count is zero.
   */
  public final int maxCount()
  {
    int max = 0;
    for (int i = 0; i < counts.length; i++) {
      if (counts[i] > max) {
        max = counts[i];
      }
    }
    return max;
  }
  
  /**
   * True only when every held count is at least the count the spec asks for; a spec that does not
   * parse gives false.
   */
  public final boolean hasEnough(String spec)
  {
    int[][] parsed = new int[1][];
    parsed[0] = new int[0];
    if (!parseCounts(spec, parsed)) {
      return false;
    }
    for (int i = 0; i < counts.length; i++) {
      if (counts[i] < parsed[0][i]) {
        return false;
      }
    }
    return true;
  }
  
  // checks whether the held counts cover the amount, using smaller denominations where one runs short
  public final boolean canDispense(int amount)
  {
    // Works on local copies, so the held counts never change; it goes from 10000 down, taking as
    // many of each denomination as the remaining amount needs.
    int count10000 = getCount(10000);
    int count5000 = getCount(5000);
    int count2000 = getCount(2000);
    int count1000 = getCount(1000);
    int count500 = getCount(500);
    int count100 = getCount(100);
    int count50 = getCount(50);
    int count10 = getCount(10);
    int count5 = getCount(5);
    int count1 = getCount(1);
    int part10000 = amount / 10000 * 10000;
    // A shortfall in 10000 pieces is covered by 5000, then 2000, then 1000 pieces; for example,
    // amount 30000 with one 10000 and four 5000 pieces leaves 20000 missing, 20000/5000 = 4, so
    // all four 5000s are used up.
    if (count10000 < part10000 / 10000)
    {
      int missing = part10000 - count10000 * 10000;
      if (count5000 >= missing / 5000)
      {
        count5000 -= missing / 5000;
      }
      else
      {
        int missing5000 = missing - count5000 * 5000;
        count5000 = 0;
        if (count2000 >= missing5000 / 2000)
        {
          count2000 -= missing5000 / 2000;
          if (count1000 < missing5000 % 2000 / 1000) {
            return false;
          }
          count1000 -= missing5000 % 2000 / 1000;
        }
        else
        {
          int missing2000 = missing5000 - count2000 * 2000;
          count2000 = 0;
          if (count1000 >= missing2000 / 1000) {
            count1000 -= missing2000 / 1000;
          } else {
            return false;
          }
        }
      }
    }
    // The remainder below 10000 goes through the same take-then-substitute step; 27350 leaves
    // 7350, which takes one 5000 and then one 2000, leaving 350.
    int rest10000 = amount - amount / 10000 * 10000;
    int part5000 = rest10000 / 5000 * 5000;
    if (count5000 < part5000 / 5000)
    {
      int missing = part5000 - count5000 * 5000;
      if (count2000 >= missing / 2000)
      {
        count2000 -= missing / 2000;
        if (count1000 < missing % 2000 / 1000) {
          return false;
        }
        count1000 -= missing % 2000 / 1000;
      }
      else
      {
        int missing2000 = missing - count2000 * 2000;
        count2000 = 0;
        if (count1000 >= missing2000 / 1000) {
          count1000 -= missing2000 / 1000;
        } else {
          return false;
        }
      }
    }
    int rest5000 = rest10000 - rest10000 / 5000 * 5000;
    int part2000 = rest5000 / 2000 * 2000;
    if (count2000 < part2000 / 2000)
    {
      int missing = part2000 - count2000 * 2000;
      if (count1000 >= missing / 1000) {
        count1000 -= missing / 1000;
      } else {
        return false;
      }
    }
    int rest2000 = rest5000 - rest5000 / 2000 * 2000;
    int part1000 = rest2000 / 1000 * 1000;
    // A 1000 shortfall has no smaller substitute here and fails at once.
    if (count1000 < part1000 / 1000) {
      return false;
    }
    int rest1000 = rest2000 - part1000;
    int part500 = rest1000 / 500 * 500;
    // Below 1000, a shortfall falls back by only one step: 500 to 100, 100 to 50, 50 to 10, 10 to
    // 5 and 5 to 1.
    if (count500 < part500 / 500)
    {
      int missing = part500 - count500 * 500;
      if (count100 >= missing / 100) {
        count100 -= missing / 100;
      } else {
        return false;
      }
    }
    int rest500 = rest1000 - rest1000 / 500 * 500;
    int part100 = rest500 / 100 * 100;
    if (count100 < part100 / 100)
    {
      int missing = part100 - count100 * 100;
      if (count50 >= missing / 50) {
        count50 -= missing / 50;
      } else {
        return false;
      }
    }
    int rest100 = rest500 - rest500 / 100 * 100;
    int part50 = rest100 / 50 * 50;
    if (count50 < part50 / 50)
    {
      int missing = part50 - count50 * 50;
      if (count10 >= missing / 10) {
        count10 -= missing / 10;
      } else {
        return false;
      }
    }
    int rest50 = rest100 - rest100 / 50 * 50;
    int part10 = rest50 / 10 * 10;
    if (count10 < part10 / 10)
    {
      int missing = part10 - count10 * 10;
      if (count5 >= missing / 5) {
        count5 -= missing / 5;
      } else {
        return false;
      }
    }
    int rest10 = rest50 - rest50 / 10 * 10;
    int part5 = rest10 / 5 * 5;
    if (count5 < part5 / 5)
    {
      int missing = part5 - count5 * 5;
      if (count1 >= missing) {
        count1 -= missing;
      } else {
        return false;
      }
    }
    int rest5 = rest10 - rest10 / 5 * 5;
    // The last remainder below 5 must be covered by 1-unit pieces; 350 takes three 100s and one
    // 50, leaving 0, so that check passes.
    if (count1 < rest5) {
      return false;
    }
    return true;
  }
}
