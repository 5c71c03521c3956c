package com.belrator.gameutils;

import java.util.Random;

public final class BoundedRandom extends Random {


	// Uniform value in [0, n); a non-positive bound is treated as 1.
	public final int boundedInt(int n) {
	  if (n<=0) n = 1;
	  int r = 0; 
	  int bits = 0; 
	  if ((n & -n) == n) {
		  r = (int) ((n * (long)next(31)) >> 31); 
	  } else {
		  // Overflow to negative marks bits in the incomplete top block; retrying keeps remainders
		  // uniform.
		  do { 
			  bits = next(31); 
			  r = bits % n; 
		  } while (bits - r + (n-1) < 0);
	  }
	  return r;
	}
}
