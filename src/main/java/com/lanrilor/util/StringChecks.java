package com.lanrilor.util;

import java.util.regex.Pattern;

/**
 * Contains useful methods for
 *  <tt>String</tt> manipulation and checks.
 */
public final class StringChecks {

	private StringChecks() {
    }
	
	/**
	 * Constant of the empty string.
	 */
    public static final String EMPTY_STRING = "";
    
    /**
     * Determines if the specified string contains a letter.  Note, this method performs a null check and
     * returns false, so if passing in the above char[] as an argument to this function directly, cast to
     * String first.
     *
     * @param toCheck The string to check
     * @return true if the value if the value contains a letter, false otherwise.
     */
    public static boolean containsLetter(String toCheck)
    {
    	if (toCheck == null)
         return false;
    	
        return containsLetter(toCheck.toCharArray());
    }

    /**
     * Determines if the specified string contains a letter.
     *
     * @param toCheck The string to check
     * @return true if the value if the value contains a letter, false otherwise.
     */
    public static boolean containsLetter(char[] toCheck)
    {
    	if(toCheck == null)
    		return false;
        // Only ASCII letters count; accented or other scripts do not match.
        return Pattern.matches("(?s).*[a-zA-Z]+.*",new StringBuilder().append(toCheck));
    }

    /**
     * Determines if the specified string contains a digit and a letter. Note, this method performs
     * a null check and returns false, so if passing in the above char[] as an argument to this
     * function directly, cast to String first.
     * @param toCheck The string to check
     * @return true if the string contains both a digit and a letter, and false otherwise.
     */
    public static boolean containsLetterAndDigit(final String toCheck)
    {
    	if (toCheck == null)
        {
            return false;
        }
    	
    	// Two arrays are made and scanned; either check failing gives false.
    	return containsDigit(toCheck.toCharArray())
    			&& containsLetter(toCheck.toCharArray());
    }
    
    /**
     * Determines if the specified char array contains a digit and a letter.
     * 
     * @param toCheck The char array to check
     * @return true if the string contains both a digit and a letter, and false otherwise
     */
    public static boolean containsLetterAndDigit(final char[] toCheck)
    {
        // A null array gives false because both checks handle null.
        return containsDigit(toCheck) && containsLetter(toCheck);
    }

    public static boolean hasAscendingSequence(String toCheck)
    {
    	if (toCheck == null)
        {
            return false;
        }
    	
    	return hasAscendingSequence(toCheck.toCharArray());
    }
    
    public static boolean hasAscendingSequence(char[] toCheck)
    {
    	if (toCheck == null || toCheck.length < 3)
        {
            return false;
        }

        // Flags three consecutive chars each one higher, for example "x123"; a run of two is not
        // enough.
        for (int i = 2; i < toCheck.length; i++)
        {
        	if (toCheck[i] == toCheck[i - 1] + 1
        			&& toCheck[i - 1] == toCheck[i - 2] + 1)
            {
                return true;
            }
        }
    	
        return false;
    }

    public static boolean hasRepeatedChar(String toCheck)
    {
    	if (toCheck == null)
        {
            return false;
        }
    	
    	return  hasRepeatedChar(toCheck.toCharArray());
    }
    
    public static boolean hasRepeatedChar(char[] toCheck)
    {
    	if (toCheck == null || toCheck.length < 2)
        {
            return false;
        }

        // Only adjacent repeats count, so "aba" is false.
        for (int i = 1; i < toCheck.length; i++)
        {
        	if (toCheck[i] == toCheck[i - 1])
            {
                return true;
            }
        }
    	
        return false;
    }

    /**
    * Returns whether a string contains a sequence of characters which is either all increasing or all decreasing by one, such as "ABC", "cba", etc.
    * 
    * @param str the string to check
    * @return true if it contains a sequence, false otherwise
    */
    public static boolean hasSequence(final String str)
    {
    	if (str == null)
        {
            return false;
        }
    	
    	return hasAscendingSequence(str) || hasDescendingSequence(str);
    }
    
    /**
     * Returns whether a char array contains a sequence of characters which is either all increasing or all decreasing by one, such as "ABC", "cba", etc.
     * 
     * @param chars the char array to check
     * @return true if it contains a sequence, false otherwise
     */
     public static boolean hasSequence(final char[] chars)
     {
         return hasAscendingSequence(chars) || hasDescendingSequence(chars);
     }

    /**
    * Returns whether a string contains a sequence of characters which is all decreasing by one, such as "dcb", "CBA", etc.
    * 
    * @param str the string to check
    * @return true if it contains a sequence, false otherwise
    */
    public static boolean hasDescendingSequence(final String str)
    {
    	if (str == null)
        {
            return false;
        }
    	
    	return hasDescendingSequence(str.toCharArray());
    }

     /**
     * Returns whether a character array contains a sequence of characters which is all decreasing by one, such as "dcb", "CBA", etc.
     * 
     * @param chars The char array to check
     * @return true if it contains a sequence, false otherwise
     */
      public static boolean hasDescendingSequence(final char[] chars)
      {
    	  if (chars == null || chars.length < 3)
          {
              return false;
          }

          for (int i = 2; i < chars.length; i++)
          {
        	  // Mirror of the ascending check, for example "cba".
        	  if (chars[i] == chars[i - 1] - 1
          			&& chars[i - 1] == chars[i - 2] - 1)
              {
                  return true;
              }
          }
      	
          return false;
      }

    /**
     * Determines if the specified string contains a digit.  Note, this method performs a null
     * check and returns false, so if passing in the above char[] as an argument to this
     * function directly, cast to String first.
     *
     * @param toCheck The string to check
     * @return true if the value if the value contains a digit, false otherwise.
     */
    public static boolean containsDigit(String toCheck)
    {
    	if (toCheck == null)
        {
            return false;
        }
    	
        return containsDigit(toCheck.toCharArray());
    }

    /**
     * Determines if the specified char array contains a digit.
     *
     * @param toCheck The char array to check.
     * @return true if the value if the value contains a digit, false otherwise.
     */
     public static boolean containsDigit(char[] toCheck)
     {
    	if(toCheck == null)
            return false;
        // Uses the Unicode-aware \d only for ASCII digits by default in Java regex.
        return Pattern.matches("(?s).*\\d+.*",new StringBuilder().append(toCheck));
     }

    /**
     * Determines if the specified string is null or empty.
     *
     * @param value The string to check
     * @return true if the value if the value is null or empty, false otherwise.
     */
    public static boolean isEmpty(CharSequence value)
    {
        return value == null || value.length() == 0;
    }

    /**
     * Determine if a string is weak
     * @param pwd A String to check, null must be considered weak.
     * @return true if the string is weak, false otherwise.
     */
    public static boolean isWeak(String pwd)
    {
    	if(pwd == null)
    		return true;
    	return isWeak(pwd.toCharArray());
    }
    
    public static boolean isWeak(char[] pwd)
    {
    	// Empty input is weak; any three-char run or adjacent repeat also makes it weak.
    	if(ArrayUtils.isEmptyChars(pwd))
    		return true;
    	return hasSequence(pwd) || hasRepeatedChar(pwd);
    }

    /**
     * Returns true if the string consists of the same char repeated, such as "aaaa". Note, this method
     * performs a null check and returns false, so if passing in the above char[] as an argument to this
     * function directly, cast to String first.
     *
     * @param toCheck The string to check
     * @return true if it consists of the same char repeated, false otherwise
     */
    public static boolean isAllSameChar(final String toCheck)
    {
    	if (toCheck == null)
        {
            return false;
        }
    	
    	return isAllSameChar(toCheck.toCharArray());
    }
    
    /**
     * Returns true if the string consists of the same char repeated, such as "aaaa"
     *
     * @param toCheck The string to check
     * @return true if it consists of the same char repeated, false otherwise
     */
    public static boolean isAllSameChar(final char[] toCheck)
    {
    	if(toCheck == null)
    		return false;
    	// Needs at least two chars, so a single char or empty string returns false.
    	return Pattern.matches("(.)\\1+",new StringBuilder().append(toCheck));
    }

    /**
     * Checks if this string starts with any of the prefixes in the list.
     * <p>
     * <code>null</code> prefixes are ignored.
     *
     * @param input the {@code String} to check, may be null
     * @param prefixes the array of prefixes to match
     *
     * @return {@code true} if {@code input} starts with any of the given {@code prefixes}, {@code false} if {@code input} is {@code null} or empty,
     * no prefixes are given, or the {@code input} does not start with any of the {@code prefixes}
     */
    public static boolean startsWithAny(String input, String... prefixes)
    {
        if (isEmpty(input) || prefixes == null || prefixes.length == 0)
        {
            return false;
        }

        for (String prefix : prefixes)
        {
            if (prefix != null && input.startsWith(prefix))
            {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Gets the substring before the first occurrence of a separator. The separator is not returned.
     * 
     * @param input the the String to get a substring from, may be null
     * @param separator the String to search for, may be null
     * @return The substring before the first occurrence of the separator or whole string {@code input} if there
     * is no occurrence of the separator or for empty, null, or null separator
     */
    public static String substringBefore(String input, String separator)
    {
    	if (isEmpty(input) || separator == null)
    	{
    		// Returns null for null input and "" for empty input unchanged.
    		return input;
    	}
    	
    	if (separator.isEmpty())
    	{
    		// An empty separator matches at index 0, so nothing precedes it.
    		return EMPTY_STRING;
    	}
    	
    	int indexOfSeparator = input.indexOf(separator);
    	
    	if (indexOfSeparator == -1)
    	{
    		return input;
    	}
    	
    	return input.substring(0, indexOfSeparator);
    }
}
