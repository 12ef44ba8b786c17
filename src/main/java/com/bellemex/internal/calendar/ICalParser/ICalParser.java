/*
 * Turns iCalendar text into an ICal object using regular expressions. parseICal cuts the input
 * into VCALENDAR blocks and reads VERSION and PRODID from each one. It then splits each block into
 * its V-components. For each component, parseName gives the key, parseComponent builds a property
 * map from that component's alternation in propertiesList, and getAlarms reads the nested VALARM
 * blocks. All property values come from getValue, and all multi-match searches go through match,
 * which is multiline and case-insensitive.
 */
package com.bellemex.internal.calendar.ICalParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ICalParser {

	private HashMap<String, String> propertiesList;

	/**
	 * Appended as an alternative to every list so that extension names starting with x- are
	 * accepted; it stops at the first ':' or ';'.
	 */
	private String xprops = "x-[^:;]+";

	/**
	 * Last alternative of every list, tried only after the named ones fail: a word character
	 * followed by anything up to ':' or ';'.
	 */
	private String ianaprops = "[\\w]+[^:;]+";

	public ICalParser() {

		createPropertiesList();

	}

	private void createPropertiesList() {

		propertiesList = new HashMap<String, String>();
		propertiesList
				.put("event",
						"dtstamp|uid|dtstart|class|created|description|geo|last-mod|location|organizer|priority|seq|status|summary|transp|url|recurid|rrule|dtend|duration|attach|attendee|categories|comment|contact|exdate|rstatus|related|resources|rdate" + "|"
								+ xprops + "|" + ianaprops);
		propertiesList
				.put("freebusy",
						"dtstamp|uid|contact|dtstart|dtend|organizer|url|attendee|comment|freebusy|rstatus" + "|" + xprops + "|" + ianaprops);
		propertiesList
				.put("journal",
						"dtstamp|uid|class|created|dtstart|last-mod|organizer|recurid|seq|status|summary|url|rrule|attach|attendee|categories|comment|contact|description|exdate|related|rdate|rstatus" + "|" + xprops + "|"
								+ ianaprops);
		propertiesList
				.put("todo",
						"dtstamp|uid|class|completed|created|description|dtstart|geo|last-mod|location|organizer|percent|priority|recurid|seq|status|summary|url|rrule|due|duration|attach|attendee|categories|comment|contact|exdate|rstatus|related|resources|rdate"
								+ "|" + xprops + "|" + ianaprops);
		propertiesList.put("alarm", "trigger|action|description" + "|" + xprops + "|" + ianaprops);

	}

	/**
	 * Throws ICalParseException when no VCALENDAR block is found. With several blocks a single
	 * ICal collects every component, while VERSION and PRODID keep the values of the last block.
	 */
	public ICal parseICal(String ics) throws ICalParseException {

		ICal iCal = null;

		// The lazy +? makes each match stop at the nearest END:VCALENDAR, so two calendars in one
		// string give two entries rather than one.
		ArrayList<String> cals = match(ics, "BEGIN:VCALENDAR\\r?\\n(.*\\r?\\n)+?END:VCALENDAR", 0);

		if ((cals == null) || (cals.isEmpty())) {

			throw new ICalParseException();
		} else {

			for (String cal : cals) {

				if (iCal == null) iCal = new ICal();

				// Get CAL version and prodid
				iCal.setVersion(getValue("VERSION", cal));
				iCal.setProdid(getValue("PRODID", cal));

				// Cleanup
				cal = cal.replaceAll("BEGIN:VCALENDAR\\r?\\n", ""); //$NON-NLS-1$

				// The opening VCALENDAR line was removed first so BEGIN:(V.*?) cannot match the
				// calendar itself. The back-reference \1 requires an END with the same name, and
				// since find resumes after each match, a VALARM nested in a VEVENT stays inside
				// the VEVENT text.
				ArrayList<String> matchList = match(cal, "BEGIN:(V.*?)\\r?\\n(.*\\r?\\n)+?END:\\1", 0);

				for (String match : matchList) {

					// Get VComponent name
					String name = parseName(match);

					// Get VComponent properties
					Map<String, List<ICalProperty>> componentMap = parseComponent(name, match);

					// Get VALAM by VComponent
					List<ICalAlarm> alarms = getAlarms(match);

					// Components in which no accepted property was found are skipped, together
					// with their alarms.
					if (componentMap != null) {

						iCal.add(name, componentMap, alarms);

					}
				}
			}
		}

		return iCal;

	}

	/**
	 * Builds one ICalAlarm per VALARM block inside the component text; returns an empty list when
	 * there is none.
	 */
	private List<ICalAlarm> getAlarms(String match) {

		ArrayList<String> matchedAlarms = match(match, "BEGIN:VALARM\\r?\\n(.*\\r?\\n)+?END:VALARM", 0);

		List<ICalAlarm> alarms = new ArrayList<ICalAlarm>();

		for (String matchedAlarm : matchedAlarms) {

			ICalAlarm theAlarm = new ICalAlarm();

			ArrayList<String> props = match(matchedAlarm, "^(?:" + propertiesList.get("alarm") + "(:;).*)", 0); //$NON-NLS-1$ //$NON-NLS-2$

			for (String prop : props) {

				// Find property name
				String nom = prop.replaceAll("(:;).*$/", ""); //$NON-NLS-1$ //$NON-NLS-2$

				// The key is lower-cased; the value is the first occurrence of that name found in
				// the alarm block.
				theAlarm.add(nom.toLowerCase(), getValue(nom, matchedAlarm));

			}

			alarms.add(theAlarm);
		}

		return alarms;

	}

	/** parse properties */
	private Map<String, List<ICalProperty>> parseComponent(String name, String vComponent) {

		// Remove multiline
		vComponent = vComponent.replaceAll("\\r?\\n[\\s]+", ""); //$NON-NLS-1$ //$NON-NLS-2$
		// Without MULTILINE, ^ anchors only at the start of the text, so this clears the
		// component's own BEGIN line; .* stops at the line break.
		vComponent = vComponent.replaceAll("(^BEGIN|^END):.*", ""); //$NON-NLS-1$ //$NON-NLS-2$
		// A nested alarm's lines are its own (getAlarms reads them), not the component's.
		vComponent = vComponent.replaceAll("(?is)BEGIN:VALARM.*?END:VALARM", ""); //$NON-NLS-1$ //$NON-NLS-2$

		ArrayList<String> props = match(vComponent, "^(?:" + propertiesList.get(name.toLowerCase()) + "(:;).*)", 0); //$NON-NLS-1$

		Map<String, List<ICalProperty>> components = null;

		if ((props != null) && (!props.isEmpty())) {

			components = new HashMap<String, List<ICalProperty>>();

			for (String prop : props) {

				// Find property name
				String nom = prop.replaceAll("(:;).*$/", ""); //$NON-NLS-1$ //$NON-NLS-2$

				List<ICalProperty> propList = components.get(nom.toLowerCase());

				if (propList == null) {

					propList = new ArrayList<ICalProperty>();
					components.put(nom.toLowerCase(), new ArrayList<ICalProperty>());
				}

				// getValue scans the whole component text and returns the first occurrence of nom,
				// or null when its pattern finds none; a null is stored as an element.
				propList.add(getValue(nom, vComponent));

				// Putting the list back replaces the empty list stored just above with the one
				// that now holds the value.
				components.put(nom.toLowerCase(), propList);

			}

		}

		return components;
	}

	/** get the component name */
	private String parseName(String vComponent) {
		return mmatch(vComponent, "BEGIN:V([^\\s]+)").group(1);
	}

	/* Value getter (dirty calendar file support) */
	public ICalProperty getValue(String propertyName, String line) {

		line = line.trim();

		Pattern reg = Pattern.compile("(" + propertyName + ")((?:;[^=]*=[^;:\n]*)*):([^\n\r]*)");
		Matcher matcher = reg.matcher(line);

		boolean matches = matcher.find();

		if (matches) {

			// Simple value
			String value = matcher.group(3);

			Map<String, String> tab_params = new HashMap<String, String>();

			String secondGroup = matcher.group(2);

			// Group 2 is empty when the property has no parameters; otherwise its leading ';' is
			// dropped before splitting.
			if (secondGroup.length() > 0) {

				String[] params = secondGroup.substring(1).split(";"); //$NON-NLS-1$
				for (String param : params) {

					String[] pairs = param.split("="); //$NON-NLS-1$

					if (pairs.length > 1) {

						tab_params.put(pairs[0], pairs[1]);
					} else {

						// A parameter without '=' is stored with its own text as both key and
						// value.
						tab_params.put(pairs[0], pairs[0]);
					}
				}

			}

			return new ICalProperty(propertyName, value, tab_params);
		}

		return null;
	}

	/**
	 * Collects the given group of every match, scanning multiline and case-insensitive; returns an
	 * empty list, never null, when nothing matches.
	 */
	public ArrayList<String> match(String inputString, String pattern, final int groupNumber) {

		ArrayList<String> result = new ArrayList<String>();
		Pattern regexResult = Pattern.compile(pattern, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
		Matcher mtchr = regexResult.matcher(inputString);
		while (mtchr.find()) {
			result.add(mtchr.group(groupNumber));
		}
		return result;
	}

	/** match pattern on input string and returns matcher object */
	public Matcher mmatch(String inputString, String pattern) {
		Pattern regexResult = Pattern.compile(pattern);
		Matcher mtchr = regexResult.matcher(inputString);
		if (mtchr.find()) {
			return mtchr;
		} else {
			return null;
		}
	}

}
