/*
 * Holds one category with Polish and English texts, filled from a pipe-separated field array by
 * parse and written back in the same field order by appendToStringBuilder. getName and getDesc
 * choose the language from Settings.langIsPolish.
 */
package com.aldeno.ostrzegator;

import android.content.Context;

class Category {
	private static final String whereLog = Const.LOG_CATEGORY;
	
	int categoryId = -1;
	// position in the older version's CategorySet (0 = all categories)
	int index = -1;
	String name = "";
	String name_en = "";
	String desc = "";
	String desc_en = "";
	boolean hideable = false;
	boolean selected = false;
	
	String getName() {
		return Settings.langIsPolish ? name : name_en;
	}
	
	String getDesc() {
		return Settings.langIsPolish ? desc : desc_en;
	}
	
	boolean parse(Context context, String[] record, boolean fromFcm) {
		try {
			//FCM records carry an extra leading field
			int pos = fromFcm ? 1 : 0;
			categoryId = Tools.s2i(record[pos ++], categoryId);
			// Any value other than 1 makes the category non-hideable, which forces it selected; a
			// hideable category keeps its current selected value.
			hideable = Tools.s2i(record[pos ++], 1) == 1;
			if(!hideable) {
				selected = true;
			}
			//Language sections: "pl"/"en" followed by name and description
			while(pos < record.length) {
				if(record[pos].equals("pl")) {
					pos ++;
					name = Tools.unescapeFcmStr(record[pos ++]);
					desc = Tools.unescapeFcmStr(record[pos ++]);
				} else if(record[pos].equals("en")) {
					pos ++;
					name_en = Tools.unescapeFcmStr(record[pos ++]);
					desc_en = Tools.unescapeFcmStr(record[pos ++]);
				} else {
					// An unrecognised field is skipped on its own, so [5, 0, x, pl, Nazwa, Opis]
					// still reads the Polish pair.
					pos ++;
				}
			}
		} catch(Exception e) {
			// A language tag without two following fields runs past the array end; the exception
			// is logged and false returned, keeping whatever fields were already read.
			Tools.ERR(context, whereLog, "parse()", e);
			return false;
		}
		return true;
	}
	
	void appendToStringBuilder(StringBuilder sb) {
		// Writes id|hideable|pl|name|desc|en|name_en|desc_en| with a trailing separator and no FCM
		// leading field; selected is not stored.
		sb.append(categoryId);
		sb.append('|');
		sb.append(hideable ? '1' : '0');
		sb.append('|');
		sb.append("pl");
		sb.append('|');
		sb.append(Tools.escapeFcmStr(name));
		sb.append('|');
		sb.append(Tools.escapeFcmStr(desc));
		sb.append('|');
		sb.append("en");
		sb.append('|');
		sb.append(Tools.escapeFcmStr(name_en));
		sb.append('|');
		sb.append(Tools.escapeFcmStr(desc_en));
		sb.append('|');
	}
}
