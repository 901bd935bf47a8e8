/*
 * Converts between camelCase and separator-joined lowercase names, with underscore and dash
 * wrappers over two general methods. A round trip does not restore a leading capital: main turns
 * "DasIstMeinTest" into "das-ist-mein-test" and back into "dasIstMeinTest".
 */
package com.dorbevel.tools.text;

public class CaseHelper
{
    public static void main(String args[])
    {
        System.err.println(dashToCamelCase(camelCaseToDash("DasIstMeinTest")));
    }

    public static String camelCaseToUnderscore(String source)
    {
        return camelCaseToSeparator(source, '_');
    }

    public static String camelCaseToDash(String source)
    {
        return camelCaseToSeparator(source, '-');
    }

    public static String underscoreToCamelCase(String source)
    {
        return separatorToCamelCase(source, '_');
    }

    public static String dashToCamelCase(String source)
    {
        return separatorToCamelCase(source, '-');
    }

    /**
     * Drops each separator and uppercases the next character: "my-var" gives "myVar". A trailing
     * separator is dropped, and the second of two separators is kept as the uppercased character,
     * so "a--b" gives "a-b".
     */
    public static String separatorToCamelCase(String source, char separator)
    {
        StringBuilder sb = new StringBuilder(source.length() + 5);

        char[] chars = source.toCharArray();

        for (int i = 0; i < chars.length; i++)
        {
            char c = chars[i];
            if (c == separator)
            {
                i++;
                if (i == chars.length)
                    break; // trailing separator
                c = Character.toUpperCase(chars[i]);
            }

            sb.append(c);
        }

        return sb.toString();
    }

    /**
     * Only ASCII A–Z counts as uppercase. A leading capital gets no separator because sb is still
     * empty: "MyVar" gives "my-var" and "URL" gives "u-r-l".
     */
    public static String camelCaseToSeparator(String source, char separator)
    {
        StringBuilder sb = new StringBuilder(source.length() + 5);

        for (char c : source.toCharArray())
        {
            if (c >= 'A' && c <= 'Z')
            {
                if (sb.length() > 0)
                    sb.append(separator);

                c = Character.toLowerCase(c);
            }
            sb.append(c);
        }

        return sb.toString();
    }
}
