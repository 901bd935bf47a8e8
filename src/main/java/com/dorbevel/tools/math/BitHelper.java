package com.dorbevel.tools.math;

/**
 * Helper class for operations on integer values as bitmasks
 */
public class BitHelper
{
    
    /**
     * Converts a long bitmask into a readable string, the 
     * 64 character string of zeros and ones is returned.<br>
     * The string 1110000000 is interpreted as <br>
     *  Bit position in a string -> 9876543210 <br> 
     *  
     */
    public static String toString(long bits){
        // The rightmost character is bit 0, so 5L becomes 61 zeros followed by "101"; negative
        // values start with '1'.
        return toString(64, bits, '0', '1');
    }
    
    
    
    /**
     * @param zeroChar the character that is inserted for a cleared bit
     * @param oneChar  the character that is inserted in the string for a set bit
     */
    protected static String toString(int bitCount, long bits, char zeroChar, char oneChar){
        char[] chars = new char[bitCount];
        for(int i=bitCount-1; i>=0;i--){
            chars[i] = ((bits & 1) == 1?oneChar:zeroChar);
            // Arithmetic shift keeps the sign bit, but only bitCount bits are read, so this never
            // changes the output.
            bits = bits >> 1; 
        }
        return new String(chars);
        
    }
    
    /**
     * Answers if the position/bit is set
     * @param num the integer bitmask
     * @param pos the bit position/column to test, positions are counted from right to left, the rightmost has position 0
     */
    public static boolean get(long num, int pos){
        // The shift uses only the low six bits of pos, so pos 64 tests bit 0 and pos -1 tests bit
        // 63.
        return ( num & (1L << pos) ) != 0;
    }
    
    
    /**
     * Answers the positions of all set bits in ascending order, counted as in get()
     * @param num The integer bitmask to test
     */
    public static int[] getAll(long num){
        int[] positions = new int[Long.bitCount(num)];
        int count = 0;
        for(int pos=0; pos<64; pos++){
            if(get(num, pos))
                positions[count++] = pos;
        }
        return positions;
    }
    
    public static long set(long num, int pos, boolean set){
        return (set?set(num,pos):unset(num,pos));   
    }
    
    /**
     * sets the position/column to 1
     */
    public static long set(long num, int pos){
        return num | (1L << pos);
        
    }
    

    public static long unset(long num, int pos){
        // The 1L literal matters: an int 1 would wrap at bit 32 and never reach the upper half of
        // the long.
        long mask = 1L << pos;  // 00100000
        mask = ~mask;   // 11011111 
        return num & mask;
        
    }
    

}
