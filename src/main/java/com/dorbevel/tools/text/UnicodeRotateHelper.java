/*
 * Turns text upside down by replacing each char with a look-alike from a static table and
 * reversing the order. The table is filled once in the static block, completed with reverse
 * entries for single-char replacements, and afterwards only read by rotate.
 */
package com.dorbevel.tools.text;

import java.util.HashMap;
import java.util.Map;

public class UnicodeRotateHelper
{
	private static final Map<Character, String> upsideDownMap = new HashMap<Character, String>();

	
	/**
	 * The loop at the end iterates over a copy because it adds keys while looping, which would
	 * otherwise throw ConcurrentModificationException; it never replaces an existing key, so
	 * explicit entries win.
	 */
	static
	{

	    // simple ASCII A-Za-z,.?!() 
	    upsideDownMap.put('!',"\u00a1");
	    upsideDownMap.put('"',"\u201e");
	    upsideDownMap.put('&',"\u214b");
	    // No explicit entry for ')' exists; the reverse pass adds ')' mapping back to "(".
	    upsideDownMap.put('(',")");
	    upsideDownMap.put('.',"\u02d9");
	    upsideDownMap.put('3',"\u0190");
	    upsideDownMap.put('4',"\u152d");
	    // '6' maps to "9" here, and the reverse pass adds '9' mapping to "6".
	    upsideDownMap.put('6',"9");
	    upsideDownMap.put('7',"\u2c62");
	    upsideDownMap.put(';',"\u061b");
	    upsideDownMap.put('<',">");
	    upsideDownMap.put('?',"\u00bf");
	    upsideDownMap.put('A',"\u2200");
	    // This value is a surrogate pair, two chars long, so the reverse pass adds no entry for
	    // it.
	    upsideDownMap.put('B',"\ud801\udc12");
	    upsideDownMap.put('C',"\u2183");
	    upsideDownMap.put('D',"\u25d6");
	    upsideDownMap.put('E',"\u018e");
	    upsideDownMap.put('F',"\u2132");
	    upsideDownMap.put('G',"\u2141");
	    upsideDownMap.put('J',"\u017f");
	    upsideDownMap.put('K',"\u22ca");
	    upsideDownMap.put('L',"\u2142");
	    upsideDownMap.put('M',"W");
	    upsideDownMap.put('N',"\u1d0e");
	    upsideDownMap.put('P',"\u0500");
	    upsideDownMap.put('Q',"\u038c");
	    upsideDownMap.put('R',"\u1d1a");
	    upsideDownMap.put('T',"\u22a5");
	    upsideDownMap.put('U',"\u2229");
	    upsideDownMap.put('V',"\u1d27");
	    upsideDownMap.put('Y',"\u2144");
	    upsideDownMap.put('[',"]");
	    upsideDownMap.put('_',"\u203e");
	    upsideDownMap.put('a',"\u0250");
	    upsideDownMap.put('b',"q");
	    upsideDownMap.put('c',"\u0254");
	    upsideDownMap.put('d',"p");
	    upsideDownMap.put('e',"\u01dd");
	    upsideDownMap.put('f',"\u025f");
	    upsideDownMap.put('g',"\u0183");
	    upsideDownMap.put('h',"\u0265");
	    upsideDownMap.put('i',"\u0131");
	    upsideDownMap.put('j',"\u027e");
	    upsideDownMap.put('k',"\u029e");
	    upsideDownMap.put('l',"\u0283");
	    upsideDownMap.put('m',"\u026f");
	    // The reverse pass also adds 'u' mapping to "n".
	    upsideDownMap.put('n',"u");
	    upsideDownMap.put('r',"\u0279");
	    upsideDownMap.put('t',"\u0287");
	    upsideDownMap.put('v',"\u028c");
	    upsideDownMap.put('w',"\u028d");
	    upsideDownMap.put('y',"\u028e");
        upsideDownMap.put('\'',",");


        // further brackets and symbols
        upsideDownMap.put('{',"}");
        upsideDownMap.put('\u203f',"\u2040");
        upsideDownMap.put('\u2045',"\u2046");
        upsideDownMap.put('\u2234',"\u2235");

        // every single-char mapping also works backwards, so ')' gives '(' and 'u' gives 'n'
        for (Map.Entry<Character, String> e : new HashMap<Character, String>(upsideDownMap).entrySet())
            if (e.getValue().length() == 1 && !upsideDownMap.containsKey(e.getValue().charAt(0)))
                upsideDownMap.put(e.getValue().charAt(0), String.valueOf(e.getKey()));
	}

    
    
    
	/**
	 * Builds the result by inserting each replacement at the front, which reverses the order: for
	 * "dn", 'd' gives "p", then 'n' inserts "u" before it, returning "up". Unmapped chars are kept
	 * as they are, and a null source throws.
	 */
	public static String rotate(String source)
    {
        final StringBuilder sb = new StringBuilder();
        for (final char c : source.toCharArray())
        {
                final String replacement = upsideDownMap.get(c);
                if (replacement == null)
                        sb.insert(0, c);
                else
                        sb.insert(0, replacement);
        }

        return sb.toString();
    }
}
