/*
 * Maps JSON keys to per-language entries giving display name, flag, code, authors, date format,
 * files and extra string properties.
 */
package com.bellavio.json;


import java.util.Map;

@JSON.Wrap
public class LanguagesJSONFile{
	@JSON.MapType(LanguageJSONDto.class)
	public Map<String, LanguageJSONDto> JSON;
	
	public static class LanguageJSONDto{
		public String uiName;
		/**
		 * Starts at -1 before any value is read.
		 */
		public int flagID = -1;
		public String code;
		public String authors;
		public String dateFormat;
		
		public String[] files;
		
		@JSON.MapType(String.class)
		public Map<String, String> properties;
	}
}
