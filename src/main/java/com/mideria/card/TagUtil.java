package com.mideria.card;

import com.mideria.util.StringUtil;

/** Utility related to tags in XML */
public class TagUtil {

    /** Amends if necessary a given string meant to be a XML opening tag to ensure start and ending bracket are present. 
     * Note that it does not check syntax  */ 
    public static String toOpenTag(String sTag) {
      String tag = sTag.trim();
      // The trimmed copy is checked and prefixed; an empty or blank
      // tag throws from charAt.
      if (tag.charAt(0)!='<')
        tag = '<' + tag;
      if (tag.charAt(tag.length()-1) != '>')
        tag = tag + '>';
      return tag;
    }
    
    /** Extracts the content between the first opening tag and the first closing tag of the given name.
     * Returns an empty string if either tag is missing. Note that it does not check the XML for validity   */
    public static String extractContent(String sString, String sTagName) {
      String data = "";
      // if sString is emtpy string or missing, return empty string
      if (sString == null || sString.trim().isEmpty())
        return data;
      // if tagName is missing, return empty
      if (sTagName == null)
        return data;

      String sOpenTag = toOpenTag(sTagName);
      String sCloseTag = toCloseTag(sTagName);

      // try to extract the needed data from the block with the given tag
      int nOpenTag = sString.indexOf(sOpenTag);
      // The first closing tag anywhere is used, so a close before the first open, or nested
      // same-name tags, end the content early or return empty.
      int nCloseTag = sString.indexOf(sCloseTag);
      // if the startTag or endTag are missing, return empty string
      if (nOpenTag < 0 || nCloseTag <= 0 || nCloseTag <= nOpenTag) {
        return data;
      }
      int nLength = sOpenTag.length();
      // For example, "<a>x</a>" with name "a" gives "x".
      data = sString.substring(nOpenTag + nLength, nCloseTag);
      return data;
    }

	
    /** Amends if necessary a given string meant to be a XML closing tag to ensure "&lt;/" and ending bracket are present. 
     * Note that it does not check syntax  */ 
	public static String toCloseTag(String sTag) {
	    String tag = sTag.trim();
	    // A name that already starts with '<' but not "</" gets the '/' inserted, so passing "<a>"
	    // yields "</a>".
	    if (tag.charAt(0)!='<')
	      tag = "</" + tag;
	    else if (tag.length() < 2 || tag.charAt(1) != '/')
	      tag = "</" + tag.substring(1);
	    if (tag.charAt(tag.length()-1) != '>')
	      tag = tag + '>';
	    return tag;
	}
	
	
  /**
   * Wrap content into a tag block
   * @param sContent The body or content of the element (null is treated as empty)
   * @param sTagName The tag to wrap it in. 
   * @return Full XML element with the given tag name
   */
  public static String wrapInTag(String sContent, String sTagName) { 
  	
    String open = toOpenTag(sTagName);
  	String body = (sContent != null) ? sContent : "";  
    String close = toCloseTag(sTagName);

    // Content is inserted without escaping.
    return StringUtil.format("{0}{1}{2}", open, body, close);
  }
  
  
  
}
