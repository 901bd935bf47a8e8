package com.dorbevel.tools.math;

import java.security.SecureRandom;
import java.util.Random;

/**
 * This class contain mathematically operations.<br>
 * <br> 
 */
public class MathHelper
{
	protected static Random rnd;
	
	/**
	 * This methods respects an <code>int</code> as year <br>
	 * (including the starting year), but not values like <code>years=0.5</code>).
	 * @return start´s value raised of <code>years</code> by the interest amount <code>int</code>
	 */
	public static double zinsesZinsByYear(double start, double interest, int years ) {
		// Compound growth, e.g. start 100, interest 0.05, years 2 gives 100 * 1.05^2 = 110.25;
		// negative years discount instead.
		return start * Math.pow(1 + interest, years);
	}
	
	/**
	 * Generate a random value between 0 and <code>max</code> 
	 * @param max generate a value between 0 and <code>max - 1</code>
	 */
	public static int randomInt(int max){
		// Created lazily on first use and shared afterwards; two threads arriving here together
		// may each create one.
		if(rnd ==null)
			rnd=new SecureRandom();
		// Throws IllegalArgumentException when max is zero or negative.
		return rnd.nextInt(max);
	}

	
    /**
     * Rounds a number with a specified number of decimals.<br>
     * Note, you can use {@link java.text.NumberFormat} to create a string with a defined number of fraction digits.
     * @param digits number of decimals; values &lt;= 0 round to a whole number
     * @return a rounded double number
     */
    public static Double round(Number v, int digits){
        // A null input yields null rather than an exception, which is why the return type is the
        // boxed Double.
        if(v == null)
            return null;
        
        // check frequently used calculations
        if(digits <=0)
            return Math.floor(v.doubleValue() + 0.5);
        
        // 10^digits
        double divisor = Math.pow(10, digits);
        // the rounding algorithm
        return Math.floor(v.doubleValue()*divisor + 0.5)/ divisor;
    }
}
