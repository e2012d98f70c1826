/*
 * Models a playback reply, including history, extra results and semantic data, and load turns a
 * JSON string into it with Jackson. The parsed object is converted back to a tree and
 * pretty-printed to standard output as a trace. Any exception is caught and logged under TAG, and
 * load then returns null.
 */
package com.braririo.lib.voice.ifly.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.braririo.lib.voice.ifly.model.play.Data;
import com.braririo.lib.voice.ifly.model.play.MoreResult;
import com.braririo.lib.voice.ifly.model.play.Semantic;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"history", "semantic", "operation", "data", "moreResults", "rc", "text", "service"})
public class PlayScene {
    final static String TAG = "xxx_PlayScene";
    // Declared as Object, so Jackson fills it with generic maps, lists or scalars matching
    // whatever JSON shape arrives.
    @JsonProperty("history")
    public Object history;
    @JsonProperty("semantic")
    public Semantic semantic;
    @JsonProperty("operation")
    public String operation;
    @JsonProperty("data")
    public Data data;
    @JsonProperty("moreResults")
    public List<MoreResult> moreResults = null;
    @JsonProperty("rc")
    public int rc;
    @JsonProperty("text")
    public String text;
    @JsonProperty("service")
    public String service;


    public static synchronized PlayScene load(String message) {
        PlayScene result = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            result = mapper.readValue(message, PlayScene.class);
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
