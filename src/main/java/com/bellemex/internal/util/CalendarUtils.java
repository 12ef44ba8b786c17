package com.bellemex.internal.util;

import com.bellemex.internal.calendar.ICalParser.ICalEvent;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class CalendarUtils {
	private static final String FREQ = "FREQ";
	private static final String UNTIL = "UNTIL";
	private static final String BYDAY = "BYDAY";
	private static final String BYMONTHDAY = "BYMONTHDAY";
	private static final String BYYEARDAY = "BYYEARDAY";
	private static final String BYMONTH = "BYMONTH";
	public static final int MILLISECOND_MINUTE_CONVERTION_UNIT = 60000;
	
	/**
	 * Keyed by JavaScript day index 1 to 7. An unknown index maps to null, and the text "null" is
	 * appended.
	 */
	private static final Map<Integer, String> weekDayMap = new HashMap<Integer, String>();
	static {
		// Javascript starts from 1 -> Monday to 7 -> Sunday
		weekDayMap.put(1, "MO");
		weekDayMap.put(2, "TU");
		weekDayMap.put(3, "WE");
		weekDayMap.put(4, "TH");
		weekDayMap.put(5, "FR");
		weekDayMap.put(6, "SA");
		weekDayMap.put(7, "SU");
	}

	public enum EventTransparency {
		OPAQUE(0), TRANSPARENT(1);
		private int transparency;
		EventTransparency(int transparency) {
			this.transparency = transparency;
		}

		public int getTransparency() {
			return transparency;
		}
	}
	
	public enum EventStatus {
		TENTATIVE(0), PENDING(0), CONFIRMED(1), CANCELLED(2);
		
		private int status;
		EventStatus(int status) {
			this.status = status;
		}
		
		public int getStatus() {
			return status;
		}
	}

	public static ICalEvent buildCalendarEvent(JSONObject jsonObject)
			throws ParseException {
		return new ICalEvent(jsonObject);
	}

	/**
	 * Based on Javascript Event JSON Object, builds the recurrence rule string
	 * 
	 * @param jsonRecurrenceRule the recurrence rule as a JSON string
	 * @return the recurrence rule string, or null if it could not be built
	 */
	public static String createEventRRule(String jsonRecurrenceRule) {
		String eventRecurrenceRuleAsString = null;
		if ( !StringUtils.isBlank(jsonRecurrenceRule) ) {
			try {
				// Attempt to convert all the recurrence information
				StringBuilder recurrenceRule = new StringBuilder();
				JSONObject jsonRecurrenceRuleObject = new JSONObject(jsonRecurrenceRule);
				
				// Each part is optional and ends with ';'. optString gives "" for a missing key,
				// so missing and blank fields, and empty arrays, are all skipped.
				recurrenceRule.append(!fieldIsBlank(jsonRecurrenceRuleObject, "frequency")?FREQ+"="+jsonRecurrenceRuleObject.optString("frequency")+";":"");
				recurrenceRule.append(!fieldIsBlank(jsonRecurrenceRuleObject, "daysInWeek")?BYDAY+"="+getWeekDays(jsonRecurrenceRuleObject.optString("daysInWeek"))+";":"");
				// Strips the JSON array brackets, e.g. [1,15] becomes 1,15.
				recurrenceRule.append(!fieldIsBlank(jsonRecurrenceRuleObject, "daysInMonth")?BYMONTHDAY+"="+jsonRecurrenceRuleObject.optString("daysInMonth").replaceAll("[\\[\\]]", "")+";":"");
				recurrenceRule.append(!fieldIsBlank(jsonRecurrenceRuleObject, "monthsInYear")?BYMONTH+"="+jsonRecurrenceRuleObject.optString("monthsInYear").replaceAll("[\\[\\]]", "")+";":"");
				recurrenceRule.append(!fieldIsBlank(jsonRecurrenceRuleObject, "daysInYear")?BYYEARDAY+"="+jsonRecurrenceRuleObject.optString("daysInYear").replaceAll("[\\[\\]]", "")+";":"");
				
				/* The zone offset after a '+' or '-' sign is stripped, '-', ',' and ':' are removed
				 * and the result is padded with "00".
				 */
				recurrenceRule.append(!fieldIsBlank(jsonRecurrenceRuleObject, "expires")?UNTIL+"="+ jsonRecurrenceRuleObject.optString("expires").split("[+]|-(?=\\d\\d:\\d\\d$)")[0].replaceAll("[-,:]", "")+"00"+";":"");
				// INTERVAL=1 is always appended, even if no other field was present.
				recurrenceRule.append("INTERVAL=1;");
				// The whole rule is upper-cased, so a frequency of "weekly" becomes WEEKLY.
				eventRecurrenceRuleAsString = recurrenceRule.toString().toUpperCase();
			} catch (Exception e) {
				// On any failure a null string is returned
			}
		}
		// Null for blank input or any parse failure, including a non-numeric day.
		return eventRecurrenceRuleAsString;
	}
	
	public static boolean fieldIsBlank(JSONObject jsonRecurrenceRuleObject, String key){
		return StringUtils.isBlank( jsonRecurrenceRuleObject.optString( key ).replaceAll("[\\[\\]]", "") ) ;
	}

	/**
	 * Converts the JS day values to the corresponding recurrence rule day codes. They both
	 * represent the <code>index</code> of the day in the week.
	 */
	public static String getWeekDays(String availableWeekDays) {
		StringBuilder returnValue = new StringBuilder();

		if (!StringUtils.isBlank(availableWeekDays)) {
			// '[', ',' and ']' are all delimiters, so "[1,3,5]" yields 1, 3, 5 and then
			// "MO,WE,FR". A non-numeric token throws NumberFormatException.
			StringTokenizer daySplitter = new StringTokenizer(availableWeekDays, "[,]");
			while (daySplitter.hasMoreTokens()) {
				returnValue.append(weekDayMap.get(Integer.parseInt(daySplitter.nextToken())) + ",");
			}
			// Removes the trailing comma left by the loop.
			return returnValue.toString().substring(0,
					returnValue.toString().length() - 1);
		} else {
			return returnValue.toString();
		}
	}
}
