package com.nortalix.bsplayeran;

import java.util.Random;

/**
 * Overrides next() with a 64-bit xorshift using shifts 21, 35 and 4. A seed of 0 stays 0 forever;
 * the seed field is set through setSeed, which Random's constructors call too.
 */
public class XorShiftRandom extends Random {

	  private long seed;

	  @Override
	  public synchronized void setSeed(long seed) {
	      super.setSeed(seed);
	      this.seed = seed;
	  }

	  @Override

	  protected int next(int nbits) {
	      // N.B. Not thread-safe!  
	      long x = this.seed;  
	      x ^= (x << 21);  
	      x ^= (x >>> 35);  
	      x ^= (x << 4);  
	      this.seed = x;  
	      x &= ((1L << nbits) - 1);  
	      return (int) x;
	  }
	  
}
