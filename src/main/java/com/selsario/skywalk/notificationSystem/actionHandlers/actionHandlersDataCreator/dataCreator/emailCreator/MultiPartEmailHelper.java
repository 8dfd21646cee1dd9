package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.slf4j.Logger;

/**
 * Renders tables of key/value rows as 80-column plain text or as a flat JSON object, and cleans
 * colons and HTML from field pairs.
 */
public final class MultiPartEmailHelper {
	static final String ROW_SEPARATOR   = ": ";
	static final String LINE_BREAK      = "\r\n";
	static final int    TABLE_WIDTH     = 80;
	public static final String FILE_TIMESTAMP_FORMAT = "yyyy-MM-dd-HH-mm-ss";
	
	// Email component stream type key strings
	public static final String HTML_STREAM         = "htmlStream";
	public static final String JSON_STREAM         = "jsonStream";
	public static final String PLAIN_TEXT_STREAM   = "plainTextStream";
	
	// Email component label/table names
	public static final String EVENT_DATA          = "Event Data";
	public static final String EVENT_DETAILS       = "Event Details";
	public static final String EMAIL_DETAILS       = "Email Details";

	// Plain Text Email component labels
	public static final String KNOWLEDGE_BASE_LABEL   = "Knowledge Base: ";
	
    /**
     * One mapper shared by all callers; Jackson's ObjectMapper is thread-safe once configured.
     */
    private static final ObjectMapper jsonObjectMapper = new ObjectMapper();

    @Logging
    protected static Logger logger;


	// writes a centered title framed by two horizontal lines
	private static void makeEmailComponentHeader(String title, StringBuilder plainTextEmail) {		
		int len = title.length();
		String formatToken = "%s";
		if (len < TABLE_WIDTH) { // add white space at this side of the field title to center it
			// Example: a 20-char title leaves 60 spare columns, so 30 leading spaces, and "%50s"
			// right-aligns it to give them. Titles of 80 or more chars get no padding and are only
			// wrapped.
			int numberOfLeadingSpaces = (int)Math.ceil((TABLE_WIDTH - len)/2.0); 
			int padding               = len + numberOfLeadingSpaces; 
			formatToken               = "%" + String.valueOf(padding) + "s";
		}
		
		// write out the table line, the title line, and another line to finish off head 
		plainTextEmail.append(StringUtils.repeat("-", TABLE_WIDTH));
		plainTextEmail.append(LINE_BREAK);
		// Wrapping with long words broken means no title line exceeds 80 columns.
		plainTextEmail.append(String.format(formatToken, WordUtils.wrap(title, TABLE_WIDTH, LINE_BREAK, true)));
		plainTextEmail.append(LINE_BREAK);
		plainTextEmail.append(StringUtils.repeat("-", TABLE_WIDTH));
		plainTextEmail.append(LINE_BREAK);
	}


	// builds each sub-table within a component header
	private static void makeEmailComponentRow(RawJsonData rowEntry, StringBuilder plainTextEmail) {
		// A row reads "key: value" and wraps at 80 columns, breaking long words too.
		String rowLine = rowEntry.getKey() + ROW_SEPARATOR + rowEntry.getValue(); 
		
		// write out the row line
		plainTextEmail.append(String.format("%s", WordUtils.wrap(rowLine, TABLE_WIDTH, LINE_BREAK, true)));
		plainTextEmail.append(LINE_BREAK);
	}
	
	
	public static String makePlainTextStream(JsonComponent emailComponents){
		
		// initialize the plainTextEmail component
		StringBuilder plainTextEmail = new StringBuilder("");
		
		// distill data from the email components into a list of tables with table name, and respective bodies
		List<JsonTableEntry> jsonTables = emailComponents.getContent();
		
		for (JsonTableEntry subTableEntry :  jsonTables){
			String heading = subTableEntry.getKey();
			List<RawJsonData> body = subTableEntry.getValue();
			
			MultiPartEmailHelper.makeEmailComponentHeader(heading, plainTextEmail);
		
			for (RawJsonData rawJsonData : body){
			MultiPartEmailHelper.makeEmailComponentRow(rawJsonData, plainTextEmail);
			}
			// A blank line separates each table from the next.
			plainTextEmail.append(LINE_BREAK);
		}
		
		
		
		return plainTextEmail.toString();
	}
	
	public static String makeJSONStream(JsonComponent emailComponents){
		// flatten all table rows into a single-level key/value payload
		Map<String, String> singleLevelJsonPayload = new LinkedHashMap<String, String>();
		
		// distill data from the email components into a list of tables with table name, and respective bodies
		List<JsonTableEntry> jsonTables = emailComponents.getContent();
		for (JsonTableEntry subTableEntry : jsonTables){
			List<RawJsonData> rawJsonDataList = subTableEntry.getValue();
			
			 for (RawJsonData rawJsonData : rawJsonDataList){
				 // Keys from all tables share one namespace. A repeated key keeps its first
				 // position but takes the last value.
				 singleLevelJsonPayload.put(rawJsonData.getKey(), rawJsonData.getValue());
			 }
		}
		
		// prep for JSON conversion
		String jsonStream = "";
		try{
			jsonStream = jsonObjectMapper.writeValueAsString(singleLevelJsonPayload);
		} catch(Exception e) {
			// Any serialization failure surfaces as a ZebiException, never as an empty string.
			throw new ZebiException("Error in creating email event JSON Stream.", e);
		}
		
		return jsonStream;
	}
	
	public static List<RawJsonData> makeJSONComponent(ArrayList<Pair<String, String>> pairList){
		String key = null;
		String value = null;
		List<RawJsonData> rawJsonDataList = new ArrayList<RawJsonData>();
		
		// A null list yields an empty list rather than failing.
		if (null == pairList){
			return rawJsonDataList;
		}
		
		// remove the colon from the field name, trim and continue
		String[] removeKeyTokenList   = {":"};
		String[] replaceKeyTokenList  = {""};
		// The search and replacement arrays must stay the same length, or replaceEach throws. The
		// "\r\n" put in for "<br/>" survives because replaceEach makes a single pass, so the
		// removed "\n" does not strip it.
		String[] removeValueTokenList = {"<html>", "<body>", "</html>", "</body>", "<br>", "</br>", "<b>", "</b>", "\n",  "<br/>"};
		String[] replaceValueTokenList= {"", "", "", "", "", "", "", "", "", "\r\n"};
		
		for (Pair<String, String> pair : pairList){
			key = pair.getFirst();
			
			// remove the colon from the field name, trim and continue
			if (StringUtil.isWhite(key)){ // don't process key if it is empty
				// A pair with a blank key or a blank value is dropped from the result.
				continue;
			} else {
				value = pair.getSecond();	
			}
			
			// don't process value if it is empty
			if (StringUtil.isWhite(value)){
				continue;
			}
			
			key =  StringUtils.replaceEach(key, removeKeyTokenList, replaceKeyTokenList);
			key = key.trim();
						
			// strip out the HTML and BR tags from the values
			if (KNOWLEDGE_BASE_LABEL.startsWith(key)){
				Set<String> kbLinks = HTMLParserHelper.getKBLinks(value);
				// Knowledge base values become only their links, one per line, separated by "\n",
				// not "\r\n".
				value = kbLinks.stream().map(Object::toString).collect(Collectors.joining("\n"));
			}
			else{
				value =  StringUtils.replaceEach(value, removeValueTokenList, replaceValueTokenList);
				value = value.trim();
			}
			
			// add it to the list
			rawJsonDataList.add(new RawJsonData(key, value));
		}
	
		return rawJsonDataList;
	}
	
	
	/**
	 * Changes the pairs in place and returns the same list. Pairs with blank keys are left
	 * untouched. A null list throws.
	 */
	public static ArrayList<Pair<String, String>> stripColonFromTableFields(ArrayList<Pair<String, String>> pairList){
		String key = null;
		
		// remove the colon from the field name, trim and continue
		String[] removeTokenList  = {":"};
		String[] replaceTokenList = {""};
		
		for (Pair<String, String> pair : pairList){
			key = pair.getFirst();
			
			// remove the colon from the field name, trim and continue
			if (StringUtil.isWhite(key)){ // don't process key if it is empty
				continue;
			} 
						
			key =  StringUtils.replaceEach(key, removeTokenList, replaceTokenList);
			key = key.trim();
			pair.setFirst(key);
		}
	
		return pairList;
	}
	
	
	/**
	 * Removes only the html and body wrappers, so <br> and <b> stay. Pairs are changed in place. A
	 * pair with a blank value keeps its key unchanged, colon included.
	 */
	public static ArrayList<Pair<String, String>> stripExcessHtmlTagsFromTableFields(ArrayList<Pair<String, String>> pairList){
		String key = null;
		String value = null;
		
		// remove the colon from the field name, trim and continue
		String[] removeKeyTokenList   = {":"};
		String[] replaceKeyTokenList  = {""};
		String[] removeValueTokenList = {"<html>", "<body>", "</html>", "</body>"};
		String[] replaceValueTokenList= {"", "", "", ""};
		
		for (Pair<String, String> pair : pairList){
			key = pair.getFirst();
			
			// remove the colon from the field name, trim and continue
			if (StringUtil.isWhite(key)){ // don't process key if it is empty
				continue;
			} else {
				value = pair.getSecond();	
			}
			
			// don't process value if it is empty
			if (StringUtil.isWhite(value)){
				continue;
			}
			
			key =  StringUtils.replaceEach(key, removeKeyTokenList, replaceKeyTokenList);
			key = key.trim();
						
			// strip out the HTML tags from the values
			value =  StringUtils.replaceEach(value, removeValueTokenList, replaceValueTokenList);
			value = value.trim();
			
			pair.setFirst(key);
			pair.setSecond(value);
		}
	
		return pairList;
	}
}
