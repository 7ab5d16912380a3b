/*
 * Key for the bitmap cache: two keys are equal when their element keys are equal, or both null,
 * and their widths and heights match bit for bit.
 */
package com.lanrobex.office.powerpoint;

import com.lanrobex.office.powerpoint.store.EntryKey;

final class BitmapCacheKey
{
  float height;
  EntryKey elementKey;
  float width;

  @Override
  public final boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    Class objClass = obj.getClass();
    Class keyClass = BitmapCacheKey.class;
    if (keyClass != objClass)
      return false;
    BitmapCacheKey other = (BitmapCacheKey) obj;
    // Comparing raw float bits makes NaN equal to NaN and keeps 0.0 apart from -0.0, the same rule
    // hashCode uses.
    if (Float.floatToIntBits(this.height) != Float
        .floatToIntBits(other.height))
      return false;
    if (this.elementKey == null)
    {
      if (other.elementKey != null)
        return false;
    } else if (!this.elementKey.equals(other.elementKey))
      return false;
     if (Float.floatToIntBits(this.width) != Float.floatToIntBits(other.width))
      return false;
    return true;
  }

  @Override
  public final int hashCode()
  {
    int i = Float.floatToIntBits(this.height);
    // Folds height, element key and width with multiplier 31; for example, with all zero and a
    // null key, j = 31*31 = 961 and the result is 31*961 = 29791.
    int j = 31 * (i + 31);
    EntryKey key = this.elementKey;
    int k;
    if (key == null)
      k = 0;
    else {
      k = this.elementKey.hashCode();
    }
    return 31 * (j + k) + Float.floatToIntBits(this.width);
  }
}
