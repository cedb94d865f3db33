/*
 * Converts long counts between binary units, where each step is a factor of 1024. Each constant
 * overrides both conversions. Converting to a larger unit divides and truncates. Converting to a
 * smaller unit multiplies through UnitUtil.multiply with a limit of MAX divided by the factor. The
 * base methods throw AbstractMethodError, so only the constant bodies do real work.
 */
package com.jakewharton.byteunits;

/** 二进制比例单位：1 千字节（KiB） = 1024 字节。 */
public enum BinaryByteUnit {
  // @formatter:off
  BYTES {
    @Override public long toKibibytes(long value) {
      // Integer division truncates, so 1500 bytes gives 1 KiB and 1023 bytes gives 0.
      return value / C1;
    }

    @Override public long toMebibytes(long value) {
      return value / C2;
    }
  },
  KIBIBYTES {
    @Override public long toKibibytes(long value) {
      return value;
    }

    @Override public long toMebibytes(long value) {
      return value / C1;
    }
  },
  MEBIBYTES {
    @Override public long toKibibytes(long value) {
      // Scaling up can overflow, so UnitUtil.multiply gets the factor and MAX / C1 as the limit beyond which
      // multiplying is unsafe.
      return UnitUtil.multiply(value, C1, MAX / C1);
    }

    @Override public long toMebibytes(long value) {
      return value;
    }
  },
  GIBIBYTES {
    @Override public long toKibibytes(long value) {
      // GiB to KiB multiplies by C2 = 1048576, so 2 GiB becomes 2097152 KiB.
      return UnitUtil.multiply(value, C2, MAX / C2);
    }

    @Override public long toMebibytes(long value) {
      return UnitUtil.multiply(value, C1, MAX / C1);
    }
  },
  TEBIBYTES {
    @Override public long toKibibytes(long value) {
      return UnitUtil.multiply(value, C3, MAX / C3);
    }

    @Override public long toMebibytes(long value) {
      return UnitUtil.multiply(value, C2, MAX / C2);
    }
  },
  PEBIBYTES {
    @Override public long toKibibytes(long value) {
      return UnitUtil.multiply(value, C4, MAX / C4);
    }

    @Override public long toMebibytes(long value) {
      return UnitUtil.multiply(value, C3, MAX / C3);
    }
  };

  // Handy constants for conversion methods
  private static final long C0 = 1L;
  private static final long C1 = C0 * 1024L;
  private static final long C2 = C1 * 1024L;
  private static final long C3 = C2 * 1024L;
  /**
   * C4 = 1024^4 = 1099511627776, and only PEBIBYTES.toKibibytes uses it.
   */
  private static final long C4 = C3 * 1024L;
  private static final long MAX = Long.MAX_VALUE;
  // @formatter:on

  BinaryByteUnit() {
  }

  public long toKibibytes(long value) {
    // Every constant above overrides this, so the body is reached only by a new constant that
    // leaves out its own override.
    throw new AbstractMethodError();
  }

  public long toMebibytes(long value) {
    throw new AbstractMethodError();
  }
}
