/*
 * Two unrelated helpers: one converts density-independent pixels to device pixels, and one parses
 * an ampersand-separated key=value string into a map.
 */
package com.mellario.pay;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ConvertUtil
{
  private static Logger log = Logger.create("[SkyPayConverter]");

  /**
   * Adding 0.5 before truncating rounds positive values to the nearest whole pixel. At density
   * 1.5, 10 dp gives 15.5, which truncates to 15, and 3 dp gives 4.5 + 0.5 = 5.
   */
  public static int dpToPx(Context context, float dp)
  {
    return (int)(0.5F + dp * context.getResources().getDisplayMetrics().density);
  }

  /**
   * Returns null, not an empty map, for null or empty input. Pairs without "=" are skipped, and
   * keys are trimmed but values are not. A literal "null" value becomes empty only on a key's
   * first occurrence. Example: "a=1&b=null&a=2" gives a="1,2" and b="".
   */
  public static Map<String, String> keyValueToMap(String queryString)
  {
    log.logInfo("Convert KeyValueToMap enter queryString = " + queryString);
    if ((queryString == null) || (queryString.length() == 0))
    {
      log.logError("Convert KeyValueToMap queryString is null");
      return null;
    }
    HashMap<String, String> map = new HashMap<String, String>();
    int start = 0;
    do
    {
      int end = queryString.indexOf("&", start);
      if (-1 == end)
        end = queryString.length();
      String pair = queryString.substring(start, end);
      // Because start moves past the "&", a trailing "&" ends the loop: start then equals the
      // length.
      start = end + 1;
      int eqIndex = pair.indexOf("=");
      if (-1 != eqIndex)
      {
        String key = pair.substring(0, eqIndex).trim();
        String value = pair.substring(eqIndex + 1);
        String existing = map.get(key);
        if (existing == null)
        {
          if ("null".equals(value))
            value = "";
          map.put(key, value);
        }
        else
        {
          // repeated keys are joined with a comma
          map.put(key, existing + "," + value);
        }
      }
    }
    while (start < queryString.length());
    return map;
  }
}
