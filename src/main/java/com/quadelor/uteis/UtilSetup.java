package com.quadelor.uteis;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.nio.charset.Charset;

/**
 * Class to setup features of this platform.
 * 
 */
public class UtilSetup {
	
	/**
	 *  Force to set default character Charset as UTF-8.
	 */
	public static void setFileEncodindUtf8() {
		setFileEncodind("UTF-8");
	}
	
	/**
	 *  Force to set default character Charset to the given encoding.
	 */
	public static void setFileEncodind(String fileEncoding) {
		// The property must be set before the cached charset is cleared, because the next
		// defaultCharset() call rebuilds it from file.encoding.
		System.setProperty("file.encoding",fileEncoding);
		try {
		    // Reset the cached default charset so it is recomputed from file.encoding
		    Field charset = Charset.class.getDeclaredField("defaultCharset");
		    charset.setAccessible(true);
		    charset.set(null,null);
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {}

		Charset c = Charset.defaultCharset();
		// The check runs even when the reflective reset failed, so a JVM whose charset was fixed
		// at startup still fails here unless it was started with the matching file.encoding.
		if (!c.name().equals(fileEncoding)) {
			throw new RuntimeException("Charset diferente de UTF-8 use -Dfile.encoding=UTF-8" +
					" como par\u00c3\u00a2metro do comando Java!");
		}

	}
	
	/**
	 * Read a configuration property.
	 * 
	 * @param def - Allow null.
	 */
	public static Boolean readConfig(JsonObject confObj, String memberName, Boolean def) throws Exception {
		JsonElement memberElement = confObj.get(memberName);
		// A missing member and an explicit JSON null both count as absent, so both fall back to
		// the default.
		if (memberElement == null || memberElement == JsonNull.INSTANCE) {
			if (def != null)
				return def;
			else
				throw new Exception("Configuration property '" + memberName + ": boolean' missed!");
		} else {
			// A present value that is not a boolean primitive makes Gson throw instead of
			// returning the default.
			return memberElement.getAsBoolean();
		}
	}

	/**
	 * Read a configuration property.
	 * 
	 * @param def - Allow null.
	 */
	public static String readConfig(JsonObject confObj, String memberName, String def) throws Exception {
		JsonElement memberElement = confObj.get(memberName);
		if (memberElement == null || memberElement == JsonNull.INSTANCE) {
			if (def != null)
				return def;
			else
				throw new Exception("Configuration property '" + memberName + ": String' missed!");
		} else {
			return memberElement.getAsString();
		}
	}
	/**
	 * Read a configuration property.
	 */
	public static JsonArray readConfigAsJsonArray(JsonObject confObj, String memberName) throws Exception {
		JsonElement memberElement = confObj.get(memberName);
		if (memberElement == null || memberElement == JsonNull.INSTANCE) {
			throw new Exception("Configuration property '" + memberName + ": JsonArray' missed!");
		} else {
			// Gson throws if the member exists but is not an array.
			return memberElement.getAsJsonArray();
		}
	}

}
