/*
 * Captures a weather reply, with its web page, semantic and data parts, from JSON through Jackson.
 * load parses the string and pretty-prints the re-serialized tree to standard output. On any
 * exception it logs the message and returns null, so callers must check for null.
 */
package com.braririo.lib.voice.ifly.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.braririo.lib.voice.ifly.model.weather.Data;
import com.braririo.lib.voice.ifly.model.weather.Semantic;
import com.braririo.lib.voice.ifly.model.weather.WebPage;

/**
 * Unknown keys are ignored, so extra fields in a reply don't fail the parse; null fields are
 * omitted and the rest follow this order when written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"webPage", "semantic", "rc", "operation", "service", "data", "text"})
public class WeatherScene {
    final static String TAG = "xxx_WeatherScene";
    @JsonProperty("webPage")
    public WebPage webPage;
    @JsonProperty("semantic")
    public Semantic semantic;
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


    public static synchronized WeatherScene load(String message) {
        WeatherScene result = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            result = mapper.readValue(message, WeatherScene.class);
            // valueToTree re-serializes the parsed object, so the echo shows only mapped fields,
            // not the raw message.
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
