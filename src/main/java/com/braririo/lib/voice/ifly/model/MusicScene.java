/*
 * Holds a music reply's semantic, data, text and status fields, which Jackson fills from a JSON
 * string through load; load logs failures and hands back null instead of throwing.
 */
package com.braririo.lib.voice.ifly.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.braririo.lib.voice.ifly.model.music.Data;
import com.braririo.lib.voice.ifly.model.music.Semantic;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"semantic", "rc", "operation", "service", "data", "text"})
public class MusicScene {
    final static String TAG = "xxx_MusicScene";
    @JsonProperty("semantic")
    public Semantic semantic;
    // A primitive int, so a reply without rc reads as 0, and unlike the reference fields it is
    // never dropped by the non-null rule.
    @JsonProperty("rc")
    public int rc;
    @JsonProperty("operation")
    public String operation;
    @JsonProperty("service")
    public String service;
    @JsonProperty("data")
    public Data data;
    @JsonProperty("text")
    public String text;


    // Synchronized on the class, so concurrent loads of this type run one at a time, though each
    // call builds its own mapper.
    public static synchronized MusicScene load(String message) {
        MusicScene result = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            result = mapper.readValue(message, MusicScene.class);
            JsonNode tree = mapper.valueToTree(result);
            String userJson = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(tree);
            System.out.println(userJson);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "error!!! " + e.getMessage());
        }
        return result;
    }
}
