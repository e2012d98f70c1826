/*
 * Parses a JSON string and pulls out a single field from the top-level object, with one static
 * method per field. Each call builds a fresh JSONObject from the input, so a caller that needs
 * several fields parses the same text once per field. On any parse or lookup failure the stack
 * trace is printed and a default value is returned instead of an exception.
 */
package com.braririo.service.agent;

import org.json.JSONObject;
import org.json.JSONTokener;

public class VoiceResultJsonParser {

    public static float parseVersion(String str) {
        // Stays 0 when the key is absent, the text is not valid JSON, or the value does not parse
        // as a float; e.g. a "version" of "1.2" gives 1.2f, while "abc" gives 0.
        float reVal = 0;
        try {
            JSONTokener tokener = new JSONTokener(str);
            JSONObject joResult = new JSONObject(tokener);
            if (joResult.has("version")){
                reVal = Float.parseFloat(joResult.getString("version"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return reVal ;
    }

    public static int parseVoiceType(String str) {
        // -1 is returned both when the key is missing and when parsing fails, so callers cannot
        // tell the two apart.
        int reVal = -1 ;
        try {
            JSONTokener tokener = new JSONTokener(str);
            JSONObject joResult = new JSONObject(tokener);
            if (joResult.has("type")){
                reVal = joResult.getInt("type");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reVal ;
    }

    public static String parseVoiceResult(String str) {
        String reVal = "";

        try {
            JSONTokener tokener = new JSONTokener(str);
            JSONObject joResult = new JSONObject(tokener);

            // Unlike "nlp", there is no has() check here, so a missing "result" key throws and the
            // catch turns it into an empty string.
            reVal = joResult.getString("result");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return reVal ;
    }

    public static String parseVoiceNLP(String str) {
        String reVal = "";

        try {
            JSONTokener tokener = new JSONTokener(str);
            JSONObject joResult = new JSONObject(tokener);
            if (joResult.has("nlp")){
                reVal = joResult.getString("nlp");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return reVal ;
    }


    public static String parseClassName(String str) {
        String reVal = "";

        try {
            JSONTokener tokener = new JSONTokener(str);
            JSONObject joResult = new JSONObject(tokener);

            // A missing "class" key also throws and ends as an empty string.
            reVal = joResult.getString("class");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return reVal ;
    }

    public static String parseEngineName(String str) {
        String reVal = "";

        try {
            JSONTokener tokener = new JSONTokener(str);
            JSONObject joResult = new JSONObject(tokener);

            reVal = joResult.getString("engine");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return reVal ;
    }

    public static Object parseExtraData(String str, String key){
        Object reVal = null;

        try{
            JSONTokener whole = new JSONTokener(str);
            JSONObject obj = new JSONObject(whole);

            // The raw value is returned, so the caller must cast it; null means the key is missing
            // or the text failed to parse.
            if (obj.has(key))
                reVal = obj.get(key);
        }catch (Exception e){
            e.printStackTrace();
        }
        return reVal;
    }
}
