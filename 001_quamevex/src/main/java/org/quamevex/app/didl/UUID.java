/*
 * Holds a 128-bit identifier as two longs; the two-long constructor forces the version nibble in
 * hi to 4 and the top two bits of lo to 10, and toString prints 8-4-4-4-12 hex groups.
 */
package org.quamevex.app.didl;

import java.io.Serializable;

public final class UUID implements Serializable {
  private long hi;
  private long lo;

  public UUID(UUID from){
      this.hi=from.hi;
      this.lo=from.lo;
  }
  public UUID(long _hi, long _lo) {
    hi = _hi;
    lo = _lo;

    lo &= 0x3FFFFFFFFFFFFFFFL;
    lo |= 0x8000000000000000L;

    hi &= 0xFFFFFFFFFFFF0FFFL;
    hi |= 0x0000000000004000L;
  }
  
  
  public boolean equals(Object obj) {
    if (this==obj) return true;
    if (obj instanceof UUID) return equals((UUID) obj);
    return false;
  }

  public boolean equals(UUID uuid) {
    return hi==uuid.hi && lo==uuid.lo;
  }

  public int hashCode() {
    return new Long(hi^lo).hashCode();
  }

  public String toString() {
    return hexDigits(hi>>32, 4)+ "-"
           + hexDigits(hi>>16, 2) + "-"
           + hexDigits(hi, 2) + "-"
           + hexDigits(lo>>48, 2) + "-"
           + hexDigits(lo, 6);
  }

  static private String hexDigits(long lVal, int nHexOctets) {
    // A leading 1 digit keeps the zeros that toHexString would drop: 0xAB with two octets gives
    // 0x100AB, then "100ab", then "00ab".
    long tmp = 1L<<(nHexOctets*2*4);
    long result = lVal & (tmp-1L);
    result |= tmp;
    return Long.toHexString(result).substring(1);
  }
}
