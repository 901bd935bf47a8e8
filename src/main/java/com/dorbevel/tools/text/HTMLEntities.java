/*
 * Replaces HTML entity references in text, using the names in entityMap, which holds only quot.
 * Unknown or unterminated references are kept as written.
 */
package com.dorbevel.tools.text;

import java.util.HashMap;
import java.util.Map;

public class HTMLEntities
{
    public static void main(String[] args)
    {
        System.err.println(replaceAllEntities("Hallo &quot;du!"));
    }

    /**
     * "&" starts collecting a name and ";" ends it. "a &quot; b" becomes a " b, "&amp;" stays as
     * it is, and "AT&T" stays because no ";" follows.
     */
    public static String replaceAllEntities(String source)
    {
        final StringBuilder sb = new StringBuilder(source.length());
        final StringBuilder currentEntity = new StringBuilder(25);

        boolean inEntity = false;
 
        for (char c : source.toCharArray())
        {
            // A name reaching 25 characters is given up and written back literally with its "&".
            if (currentEntity.length() >= 25)
            {
                inEntity = false;
                sb.append('&').append(currentEntity);
                currentEntity.setLength(0);
            }

            switch (c)
            {
                case '&':
                    // A second "&" flushes the partial name as text and starts a new one.
                    if (inEntity)
                    {
                        sb.append('&').append(currentEntity);
                        currentEntity.setLength(0);
                        // keep inEntity true
                    }
                    else
                        inEntity = true;
                    break;
                case ';':
                    if (inEntity)
                    {
                        sb.append(resolveEntity(currentEntity.toString()));
                        currentEntity.setLength(0);
                        inEntity = false;
                        break;
                    }
                    // else no break intentionally
                default:
                    // A ";" outside an entity falls through to here and is copied as text.
                    if (inEntity)
                        currentEntity.append(c);
                    else
                        sb.append(c);
                    break;
            }
        }

        if (inEntity)
            sb.append('&').append(currentEntity);

        return sb.toString();
    }


    protected static Map<String, String> entityMap = new HashMap<String, String>();

    static
    {
        entityMap.put("quot", "\"");
    }

    /**
     * An unknown name is rebuilt with "&" and ";", so the text is unchanged.
     */
    public static String resolveEntity(String entity)
    {
        String e = entityMap.get(entity);
        if (e != null)
            return e;

        return "&"+entity+";";
    }

}
