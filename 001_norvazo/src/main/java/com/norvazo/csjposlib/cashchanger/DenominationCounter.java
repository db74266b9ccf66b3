/*
 * Keeps one count for each of ten fixed denominations, from 1 to 10000, and answers questions
 * about them. Text in "value:count" form can load the counts or be checked against them, and
 * totals and maxima are summed from the array. canMakeChange and the encode methods test or plan
 * paying out an amount using local copies of the counts. The counts change only through
 * loadCounts; every other method only reads them. formatCounts writes the same text form that
 * loadCounts parses, with 1 to 500 before the ';' and 1000 to 10000 after it.
 */
package com.norvazo.csjposlib.cashchanger;

final class DenominationCounter
{
   /**
    * Lines up index by index with counts: indexes 0 to 5 hold 1 to 500 and 6 to 9 hold 1000 to
    * 10000, the split that getSmallCount and getLargeCount use.
    */
   private int[] denominations = new int[]
   {
      1, 5, 10, 50, 100, 500, 1000, 2000, 5000, 10000
   };
   private int[] counts = new int[10];

   public DenominationCounter()
   {
   }

   // Parses "value:count,...[;value:count,...]" into counts per denomination.
   private boolean parseDenominations(String pairText, int[][] output)
   {
      // output[0] is replaced before any check, so on failure the caller still gets a fresh array,
      // which may be partly filled.
      int[] t = output[0] = new int[10];
      if (pairText == null || pairText.length() == 0)
         return false;
      try
      {
         String[] groups;
         // Both groups are parsed the same way, and either may name any of the ten values. A
         // repeated value adds up, so "10:2,10:3" gives 5 at index 2. Any exception, such as a
         // non-numeric field, makes the result false.
         if ((groups = pairText.split(";", 0)).length > 2)
            return false;
         for (String s : groups[0].split(",", 0))
         {
            String[] pair;
            if ((pair = s.split(":", 0)).length != 2)
               return false;
            int denom = Integer.parseInt(pair[0]);
            int qty, j;
            if ((qty = Integer.parseInt(pair[1])) < 0)
               return false;
            boolean found;
            for (found = false, j = 0; j < denominations.length && !found; ++j)
               if (denominations[j] == denom)
               {
                  t[j] += qty;
                  found = true;
               }
            // One unknown denomination rejects the whole text.
            if (!found)
               return false;
         }
         if (groups.length == 2)
            for (String s : groups[1].split(",", 0))
            {
               String[] pair;
               if ((pair = s.split(":", 0)).length != 2)
                  return false;
               int denom = Integer.parseInt(pair[0]);
               int qty, j;
               if ((qty = Integer.parseInt(pair[1])) < 0)
                  return false;
               boolean found;
               for (found = false, j = 0; j < denominations.length && !found; ++j)
                  if (denominations[j] == denom)
                  {
                     t[j] += qty;
                     found = true;
                  }
               if (!found)
                  return false;
            }
         return true;
      } catch (Exception ex)
      {
         return false;
      }
   }

   /**
    * Replaces all ten counts only when the whole text parses, and values left out of the text
    * become 0. On failure the old counts stay as they were.
    */
   public final boolean loadCounts(String pairText)
   {
      int[][] parsed;
      if (!parseDenominations(pairText, parsed = new int[1][0]))
         return false;
      for (int i = 0; i < counts.length; ++i)
         counts[i] = 0;
      System.arraycopy(parsed[0], 0, counts, 0, counts.length);
      return true;
   }

   /**
    * Returns 0 for any value that is not one of the ten.
    */
   public final int getCount(int denom)
   {
      for (int i = 0; i < denominations.length; ++i)
         if (denominations[i] == denom)
            return counts[i];
      return 0;
   }

   public final int getTotalCount()
   {
      int t = 0;
      for (int i = 0; i < counts.length; ++i)
         t += counts[i];
      return t;
   }

   public final int getSmallCount()
   {
      int t = 0;
      for (int i = 0; i < 6; ++i)
         t += counts[i];
      return t;
   }

   public final int getLargeCount()
   {
      int t = 0;
      for (int i = 6; i < counts.length; ++i)
         t += counts[i];
      return t;
   }

   /**
    * Returns 0 when every count is 0.
    */
   public final int getMaxCount()
   {
      int max = 0;
      for (int i = 0; i < counts.length; ++i)
         if (counts[i] > max)
            max = counts[i];
      return max;
   }

   /**
    * Compares all ten positions, so a value missing from the text only needs a count of 0. With 3
    * held at 10, "10:2" passes and "10:4" fails. Text that does not parse returns false.
    */
   public final boolean hasAtLeast(String pairText)
   {
      int[][] parsed;
      if (!parseDenominations(pairText, parsed = new int[1][0]))
         return false;
      for (int i = 0; i < counts.length; ++i)
         if (counts[i] < parsed[0][i])
            return false;
      return true;
   }

   // Checks whether the amount can be paid out, letting smaller denominations stand in for missing larger ones.
   public final boolean canMakeChange(int amount)
   {
      // Works on local copies, so counts is never changed. Each tier takes the part of the amount
      // its denomination would pay. When there are too few of that value, the shortage comes from
      // the next smaller values, and those copies are lowered so later tiers see less. For
      // example, 15000 with no 10000s and three 5000s uses two 5000s here. That leaves one 5000,
      // which the 5000 tier then needs exactly, so the result is true.
      int c10000 = getCount(10000);
      int c5000 = getCount(5000);
      int c2000 = getCount(2000);
      int c1000 = getCount(1000);
      int c500 = getCount(500);
      int c100 = getCount(100);
      int c50 = getCount(50);
      int c10 = getCount(10);
      int c5 = getCount(5);
      int c1 = getCount(1);
      int remaining = amount;
      int needed = amount / 10000 * 10000;
      int t = needed / 10000;
      if (c10000 < t)
      {
         int shortage = needed - c10000 * 10000;
         if (c5000 >= shortage / 5000)
            c5000 -= shortage / 5000;
         else
         {
            shortage -= c5000 * 5000;
            c5000 = 0;
            // 2000s are used alone only when they divide the shortage evenly. Otherwise as many
            // 2000s as fit are used and 1000s cover the rest. A 5000 shortage with five 2000s uses
            // two of them and one 1000.
            if (c2000 >= shortage / 2000 && shortage % 2000 == 0)
               c2000 -= shortage / 2000;
            else
            {
               int used2000 = Math.min(c2000, shortage / 2000);
               shortage -= used2000 * 2000;
               c2000 -= used2000;
               if (c1000 < shortage / 1000)
                  return false;
               c1000 -= shortage / 1000;
            }
         }
      }
      remaining -= remaining / 10000 * 10000;
      needed = remaining / 5000 * 5000;
      if (c5000 < needed / 5000)
      {
         int shortage = needed - c5000 * 5000;
         if (c2000 >= shortage / 2000 && shortage % 2000 == 0)
            c2000 -= shortage / 2000;
         else
         {
            int used2000 = Math.min(c2000, shortage / 2000);
            shortage -= used2000 * 2000;
            c2000 -= used2000;
            if (c1000 < shortage / 1000)
               return false;
            c1000 -= shortage / 1000;
         }
      }
      remaining -= remaining / 5000 * 5000;
      needed = remaining / 2000 * 2000;
      if (c2000 < needed / 2000)
      {
         int shortage = needed - c2000 * 2000;
         if (c1000 < shortage / 1000)
            return false;
         c1000 -= shortage / 1000;
      }
      remaining -= remaining / 2000 * 2000;
      needed = remaining / 1000 * 1000;
      // The 1000 tier has no smaller fallback, so too few 1000s ends the check.
      if (c1000 < needed / 1000)
         return false;
      remaining -= needed;
      needed = remaining / 500 * 500;
      // From here each tier falls back only to the next smaller value: 500 to 100, 100 to 50, 50
      // to 10, 10 to 5 and 5 to 1.
      if (c500 < needed / 500)
      {
         int shortage = needed - c500 * 500;
         if (c100 < shortage / 100)
            return false;
         c100 -= shortage / 100;
      }
      remaining -= remaining / 500 * 500;
      needed = remaining / 100 * 100;
      if (c100 < needed / 100)
      {
         int shortage = needed - c100 * 100;
         if (c50 < shortage / 50)
            return false;
         c50 -= shortage / 50;
      }
      remaining -= remaining / 100 * 100;
      needed = remaining / 50 * 50;
      if (c50 < needed / 50)
      {
         int shortage = needed - c50 * 50;
         if (c10 < shortage / 10)
            return false;
         c10 -= shortage / 10;
      }
      remaining -= remaining / 50 * 50;
      needed = remaining / 10 * 10;
      if (c10 < needed / 10)
      {
         int shortage = needed - c10 * 10;
         if (c5 < shortage / 5)
            return false;
         c5 -= shortage / 5;
      }
      remaining -= remaining / 10 * 10;
      needed = remaining / 5 * 5;
      if (c5 < needed / 5)
      {
         int shortage = needed - c5 * 5;
         if (c1 < shortage)
            return false;
         c1 -= shortage;
      }
      remaining -= remaining / 5 * 5;
      // Whatever is left below 5 must come from 1s.
      if (c1 < remaining)
         return false;
      return true;
   }

   /**
    * Zero counts are written too, so the text always holds all ten pairs in ascending order and
    * can be fed back to loadCounts.
    */
   public final String formatCounts()
   {
      String s = "";
      s += "1:" + getCount(1);
      s += "," + "5:" + getCount(5);
      s += "," + "10:" + getCount(10);
      s += "," + "50:" + getCount(50);
      s += "," + "100:" + getCount(100);
      s += "," + "500:" + getCount(500);
      s += ";" + "1000:" + getCount(1000);
      s += "," + "2000:" + getCount(2000);
      s += "," + "5000:" + getCount(5000);
      s += "," + "10000:" + getCount(10000);
      return s;
   }

   /**
    * Plans a payout greedily from 10000 down, taking at each value the smaller of what the
    * remainder needs and what is held. The ones left at the end must not exceed the count of 1s.
    * For example, 7600 with one 5000, five 1000s, two 500s and ten 100s takes the 5000, two 1000s,
    * one 500 and one 100. encoded[0] is reset first, so it stays empty when false is returned, and
    * counts is not changed.
    */
   public final boolean encodeAmount(int amount, String[] encoded)
   {
      encoded[0] = "";
      int c10000 = getCount(10000);
      int c5000 = getCount(5000);
      int c2000 = getCount(2000);
      int c1000 = getCount(1000);
      int c500 = getCount(500);
      int c100 = getCount(100);
      int c50 = getCount(50);
      int c10 = getCount(10);
      int c5 = getCount(5);
      int c1 = getCount(1);
      int t = amount / 10000;
      int used10000 = t <= c10000 ? t : c10000;
      t = (amount - used10000 * 10000) / 5000;
      int used5000 = t <= c5000 ? t : c5000;
      t = (amount - used10000 * 10000 - used5000 * 5000) / 2000;
      int used2000 = t <= c2000 ? t : c2000;
      t = (amount - used10000 * 10000 - used5000 * 5000 - used2000 * 2000) / 1000;
      int used1000 = t <= c1000 ? t : c1000;
      t = (amount - used10000 * 10000 - used5000 * 5000 - used2000 * 2000 - used1000 * 1000) / 500;
      int used500 = t <= c500 ? t : c500;
      t = (amount - used10000 * 10000 - used5000 * 5000 - used2000 * 2000 - used1000 * 1000 - used500 * 500) / 100;
      int used100 = t <= c100 ? t : c100;
      t = (amount - used10000 * 10000 - used5000 * 5000 - used2000 * 2000 - used1000 * 1000 - used500 * 500 - used100 * 100) / 50;
      int used50 = t <= c50 ? t : c50;
      t = (amount - used10000 * 10000 - used5000 * 5000 - used2000 * 2000 - used1000 * 1000 - used500 * 500 - used100 * 100 - used50 * 50) / 10;
      int used10 = t <= c10 ? t : c10;
      t = (amount - used10000 * 10000 - used5000 * 5000 - used2000 * 2000 - used1000 * 1000 - used500 * 500 - used100 * 100 - used50 * 50 - used10 * 10) / 5;
      int used5;
      used5 = t <= c5 ? t : c5;
      int used1;
      if ((used1 = amount - used10000 * 10000 - used5000 * 5000 - used2000 * 2000 - used1000 * 1000 - used500 * 500 - used100 * 100 - used50 * 50 - used10 * 10 - used5 * 5) > c1)
         return false;
      if ((amount != 0 + used10000 * 10000 + used5000 * 5000 + used2000 * 2000 + used1000 * 1000 + used500 * 500 + used100 * 100 + used50 * 50 + used10 * 10 + used5 * 5 + used1))
         return false;
      // Uses the same layout as formatCounts, so the 7600 plan reads
      // "1:0,5:0,10:0,50:0,100:1,500:1;1000:2,2000:0,5000:1,10000:0".
      encoded[0] = encoded[0] + "1:" + used1;
      encoded[0] = encoded[0] + "," + "5:" + used5;
      encoded[0] = encoded[0] + "," + "10:" + used10;
      encoded[0] = encoded[0] + "," + "50:" + used50;
      encoded[0] = encoded[0] + "," + "100:" + used100;
      encoded[0] = encoded[0] + "," + "500:" + used500;
      encoded[0] = encoded[0] + ";" + "1000:" + used1000;
      encoded[0] = encoded[0] + "," + "2000:" + used2000;
      encoded[0] = encoded[0] + "," + "5000:" + used5000;
      encoded[0] = encoded[0] + "," + "10000:" + used10000;
      return true;
   }

   /**
    * Follows the same steps as encodeAmount and gives the same result and text for the same amount
    * and counts.
    */
   public final boolean encodeAmountCopy(int amount, String[] encoded)
   {
      encoded[0] = "";
      int c10000 = getCount(10000);
      int c5000 = getCount(5000);
      int c2000 = getCount(2000);
      int c1000 = getCount(1000);
      int c500 = getCount(500);
      int c100 = getCount(100);
      int c50 = getCount(50);
      int c10 = getCount(10);
      int c5 = getCount(5);
      int c1 = getCount(1);
      int t = amount / 10000;
      int used10000 = t <= c10000 ? t : c10000;
      t = (amount - used10000 * 10000) / 5000;
      int used5000 = t <= c5000 ? t : c5000;
      t = (amount - used10000 * 10000 - used5000 * 5000) / 2000;
      int used2000 = t <= c2000 ? t : c2000;
      t = (amount - used10000 * 10000 - used5000 * 5000 - used2000 * 2000) / 1000;
      int used1000 = t <= c1000 ? t : c1000;
      t = (amount - used10000 * 10000 - used5000 * 5000 - used2000 * 2000 - used1000 * 1000) / 500;
      int used500 = t <= c500 ? t : c500;
      t = (amount - used10000 * 10000 - used5000 * 5000 - used2000 * 2000 - used1000 * 1000 - used500 * 500) / 100;
      int used100 = t <= c100 ? t : c100;
      t = (amount - used10000 * 10000 - used5000 * 5000 - used2000 * 2000 - used1000 * 1000 - used500 * 500 - used100 * 100) / 50;
      int used50 = t <= c50 ? t : c50;
      t = (amount - used10000 * 10000 - used5000 * 5000 - used2000 * 2000 - used1000 * 1000 - used500 * 500 - used100 * 100 - used50 * 50) / 10;
      int used10 = t <= c10 ? t : c10;
      t = (amount - used10000 * 10000 - used5000 * 5000 - used2000 * 2000 - used1000 * 1000 - used500 * 500 - used100 * 100 - used50 * 50 - used10 * 10) / 5;
      int used5;
      used5 = t <= c5 ? t : c5;
      int used1;
      if ((used1 = amount - used10000 * 10000 - used5000 * 5000 - used2000 * 2000 - used1000 * 1000 - used500 * 500 - used100 * 100 - used50 * 50 - used10 * 10 - used5 * 5) > c1)
         return false;
      if ((amount != 0 + used10000 * 10000 + used5000 * 5000 + used2000 * 2000 + used1000 * 1000 + used500 * 500 + used100 * 100 + used50 * 50 + used10 * 10 + used5 * 5 + used1))
         return false;
      encoded[0] = encoded[0] + "1:" + used1;
      encoded[0] = encoded[0] + "," + "5:" + used5;
      encoded[0] = encoded[0] + "," + "10:" + used10;
      encoded[0] = encoded[0] + "," + "50:" + used50;
      encoded[0] = encoded[0] + "," + "100:" + used100;
      encoded[0] = encoded[0] + "," + "500:" + used500;
      encoded[0] = encoded[0] + ";" + "1000:" + used1000;
      encoded[0] = encoded[0] + "," + "2000:" + used2000;
      encoded[0] = encoded[0] + "," + "5000:" + used5000;
      encoded[0] = encoded[0] + "," + "10000:" + used10000;
      return true;
   }
}
