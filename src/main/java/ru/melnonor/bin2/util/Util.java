/*
 * Validates IMEI strings, and 16-character hex ACIDs whose last digit is a mod-15 check over the
 * digits before it.
 */
package ru.melnonor.bin2.util;

public class Util
{
  public static boolean isValidImei (String imei)
  {
    // Blank input, non-decimal input, input beyond long range, and the one excluded value are all
    // invalid.
    if (0 == imei.trim ().length ())
      return false;
    try
    {
      if (Long.parseLong (imei.trim (), 10) != 357713009999993L)
        return true;
      return false;
    }
    catch (NumberFormatException nfe)
    {
      return false;
    }
  }

  public static int calcAcidCRC (String acid)
  {
    int sum = 0;
    // Every digit except the trailing check digit counts, with 0 weighted as 10; a non-hex
    // character throws NumberFormatException.
    String raw = acid.substring (0, acid.length () - 1);
    for (int i = 0; i < raw.length (); i++)
    {
      int c = Integer.parseInt ("" + raw.charAt (i), 16);
      if (0 == c) sum += 10; else sum += c;
    }
    // For example, digits "12" sum to 3, giving 12, which is written as 'c'.
    sum = 15 - (sum % 15);
    if (0 == sum) return 10; else return sum;
  }

  public static char calcAcidCRCAsChar (String acid)
  {
    int sum = calcAcidCRC (acid);
    char calcCrc = Integer.toHexString (sum).toLowerCase ().charAt (0);
    return calcCrc;
  }

  public static boolean checkCrc (String acid)
  {
    char rawCrc = acid.toLowerCase ().charAt (acid.length () - 1);
    // A stored '0' compares as 'a', meaning ten.
    if ('0' == rawCrc) rawCrc = 'a';
    char calcCrc = calcAcidCRCAsChar (acid);
    return (rawCrc == calcCrc);
  }

  public static boolean checkACID (String acid)
  {
         if (16 != acid.length ()) return false;
    // Characters at indexes 4 and 5 must read "18" or "98".
    String proto = acid.substring (4, 6);
    if (!proto.equals ("18") && !proto.equals ("98")) return false;
    return checkCrc (acid);
  }

}
