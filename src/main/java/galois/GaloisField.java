/*
 * Implements arithmetic in a binary finite field of size 2^n. It precomputes exponent and
 * logarithm tables from a primitive polynomial, so multiplication and inversion reduce to table
 * lookups. The shared fields are built once as constants.
 */
package galois;

public final class GaloisField {

  public static final GaloisField GF_4201_4096 = new GaloisField(0x1069, 1<<12, 1);
  public static final GaloisField GF_1033_1024 = new GaloisField(0x409, 1<<10, 1);
  public static final GaloisField GF_67_64 = new GaloisField(0x43, 1<<6, 1);
  public static final GaloisField GF_19_16 = new GaloisField(0x13, 1<<4, 1);
  public static final GaloisField GF_285_256 = new GaloisField(0x11D, 1<<8, 0);
  public static final GaloisField GF_301_256 = new GaloisField(0x012D, 1<<8, 1);

  public static final GaloisField DATA_MATRIX_FIELD = GF_301_256;
  public static final GaloisField AZTEC_FIELD = GF_67_64;

  public final int[] expTable;
  public final int[] logTable;
  public final GaloisFieldPoly zero;
  public final GaloisFieldPoly one;
  public final int size;
  public final int primitive;
  public final int generatorBase;

  
  /**
   * b is stored as generatorBase and takes no part in building the tables.
   */
  public GaloisField(int primitive, int size, int b) {
    this.primitive = primitive;
    this.size = size;
    this.generatorBase = b;
    
    expTable = new int[size];
    logTable = new int[size];
    
    // Build the exponent table, reducing by the primitive polynomial on overflow
    int x = 1;
    for (int i = 0;i < size;i++) {
      expTable[i] = x;
      // Doubling overflows at size, so XOR with the primitive reduces the value and the mask
      // clears the overflow bit. With size 16 and primitive 0x13, x goes 1, 2, 4, 8, and then 16
      // becomes 3.
      x = x * 2;
      if (x >= size) {
        x ^= primitive;
        x &= size-1;
      }
    }
    
    // When the polynomial is primitive, expTable[size-1] has wrapped back to 1, so stopping before
    // it keeps logTable[1] at 0. logTable[0] stays unused because zero has no logarithm.
    for (int i = 0;i < size-1;i++) {
      logTable[expTable[i]] = i;
    }
    
    zero = new GaloisFieldPoly(this, new int[] { 0 });
    one = new GaloisFieldPoly(this, new int[] { 1 });
  }
  
  @Override
  public final String toString() {
    return "GF(0x" + Integer.toHexString(primitive) + ',' + size + ')';
  }

  public final int multiply(int x, int y) {
    if(x != (0) && y != (0)) {
      
      int[] logTable = this.logTable;
      int logSum = logTable[x] + logTable[y];
      
      // A log sum reaches at most 2*(size-2), so the modulus folds it back into the table. In size
      // 16, multiply(8, 3) adds logs 3 and 4 and returns expTable[7] = 11.
      return expTable[logSum % (size -1)];
    }
    
    return 0;
  }

  public final int inverse(int a) {
    if (a == 0) {
      throw new ArithmeticException();
    }
    // The index size-1 minus log a makes the two logs sum to size-1, the full cycle. For a = 2 in
    // size 16 it reads expTable[14].
    return expTable[size - logTable[a] - 1];
  }
}
