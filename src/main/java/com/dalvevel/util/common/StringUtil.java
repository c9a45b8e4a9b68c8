package com.dalvevel.util.common;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * String utilities that are useful.
 *
 */
public class StringUtil {
    
	public static String UTF8 = "utf-8";

    /**
     * @param input The string to check
     * @return true if input is null, or input has no characters after trimming.
     */
    public static boolean isEmpty( String input )
    {
        return input == null ? true : input.trim().length() == 0;
    }

    /**
     * Split a string into word-boundary tokens. Tokens longer than one character
     * are kept, single-character tokens only if they are letters.
     * @param input the input string
     * @return A list of tokens
     */
    public static List<String> split( String input )
    {
        List<String> output = new ArrayList<String>();
        BreakIterator boundary = BreakIterator.getWordInstance();
        boundary.setText(input);
        int start = boundary.first();
        // Each pair of consecutive boundaries is one token, including runs of spaces and
        // punctuation.
        for (int end = boundary.next();
            end != BreakIterator.DONE;
            start = end, end = boundary.next())
        {
            String tmp = input.substring(start,end);
            // Drops single spaces, digits and punctuation; for example, "a, 7 bc" yields [a, bc].
            // An empty input gives an empty list.
            if ( tmp.length() > 1 || Character.isLetter(tmp.charAt(0)) )
                output.add(tmp);
        }
        return output;
    }
}
